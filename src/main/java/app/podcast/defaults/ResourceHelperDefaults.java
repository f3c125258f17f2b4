/*
 * Supplies fallback values for a ResourceHelper while ignoring the helper itself: no custom
 * download ID, a zero JWT key resource, a 30-minute background sync interval, and a new
 * GeneralPodcastUpdateChecker on each call.
 */
package app.podcast.defaults;

import de.pelrivo.webapp.library.podcasts.GeneralPodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.utils.ResourceHelper;

/**
 * Default values for {@link de.pelrivo.webapp.library.utils.ResourceHelper}
 */
public final class ResourceHelperDefaults {

    public static String getCustomDownloadID(ResourceHelper resourceHelper, String podcastID) {
        return null;
    }
    
    public static int getJWTKeyResource(ResourceHelper resourceHelper) {
        return 0;
    }

    public static long getBGSyncInterval(ResourceHelper resourceHelper) {
        // 1000 ms × 60 × 30 = 1,800,000 ms; the product is computed as an int, which it fits, and
        // then widened to long.
        return 1000*60*30;
    }

    public static PodcastUpdateChecker getAppPodcastUpdateChecker(ResourceHelper resourceHelper) {
        return new GeneralPodcastUpdateChecker();
    }

}
