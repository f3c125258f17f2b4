/*
 * Supplies the per-build values the library needs from the app: sync URLs and interval,
 * notification icons, user agent, onboarding pages, resource ids, the podcast update checker and
 * the splash animation.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

public interface ResourceHelper {

    String getImageSyncURL();

    String getDataSyncURL();

    long getBGSyncInterval();

    int getNotificationSmallIcon();

    int getNotificationLargeIcon();

    String getCustomUserAgent(Context context);

    String getCustomDownloadID(String originalDownloadID);

    /**
     * The only method here with a checked exception. Callers must handle an unsupported build
     * flavor.
     */
    String getMainURL()  throws UnsupportedBuildFlavorException;

    OnBoardingPage[] getOnBoardingPages();

    int getJWTKeyResource();

    PodcastUpdateChecker getAppPodcastUpdateChecker();

    int getSplashAnimation();
}
