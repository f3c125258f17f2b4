package com.pelrivo.media.library.service.helper;

/**
 * The media object an item may carry (ExoPlayerService.MediaInfos.mediaObject). The code only
 * holds it as a field and never reads members of it.
 */
public class MediaDataObject {
}
