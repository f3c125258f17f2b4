/*
 * Kinds of media a selection can hold, None meaning nothing selected.
 */
package de.pelrivo.webapp.library.media.upload.type;

public enum SelectedFileType {
    None, Photo, Video, Audio
}
