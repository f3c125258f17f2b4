/*
 * Supplies the library with this app's settings: the start page address, sync endpoints built from
 * one server base, notification icons, a user agent, the onboarding pages and resource ids. The
 * remaining settings are passed to ResourceHelperDefaults with this object as argument. The
 * library calls these getters, and the onboarding buttons act later, on views found from the
 * clicked view's root.
 */
package de.fensalia.sorben.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.podcast.defaults.ResourceHelperDefaults;

import de.fensalia.sorben.BuildConfig;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButton;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButtonImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingHorizontalButtonPosition;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingText;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingVerticalButtonPosition;

/**
 * This app's resources and settings for the library. The web app's start page is served by
 * MainActivity.interceptRequest from the synced data store (document "|index.html").
 */
public class ResourceHelper implements de.pelrivo.webapp.library.utils.ResourceHelper {

    public static final String MAIN_URL = "file:///index.html";

    /**
     * The sync server's URL: the setting sync_server_url, or the JVM property of that name where
     * set (e.g. a server on a free port in tests).
     */
    public static String getSyncServerURL() {
        // getProperty returns the resource value only when no property of that name is set. The
        // base must end in a slash, because the endpoint getters append path parts directly.
        return System.getProperty("sync_server_url", Application.getInstance().getString(R.string.sync_server_url));
    }

    @Override
    public String getImageSyncURL() {
        // With a base "X/" this gives "X/images"; without the slash it would be "Ximages".
        return getSyncServerURL() + "images";
    }

    @Override
    public String getDataSyncURL() {
        return getSyncServerURL() + "data_files";
    }

    @Override
    public long getBGSyncInterval() {
        return ResourceHelperDefaults.getBGSyncInterval(this);
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification_small;
    }

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_notification_large;
    }

    @Override
    public String getCustomUserAgent(Context context) {
        // The app name and version name joined by a slash: app_name A and VERSION_NAME v give
        // "A/v".
        return context.getString(R.string.app_name) + "/" + BuildConfig.VERSION_NAME;
    }

    @Override
    public String getCustomDownloadID(String originalDownloadID) {
        return ResourceHelperDefaults.getCustomDownloadID(this, originalDownloadID);
    }

    @Override
    public String getMainURL() {
        return MAIN_URL;
    }

    /**
     * Two pages: a coloured one with a title and a button to the next page, and one on an image
     * with a text and a button that closes the onboarding.
     */
    @Override
    public OnBoardingPage[] getOnBoardingPages() {
        // Strings and colours are read through the Application instance, so it must exist before
        // the pages are built.
        Context context = Application.getInstance();

        // The title is a button image with a null listener, so it does nothing on click; it is
        // white, size 28, centred at 30% of the height.
        OnBoardingText title = new OnBoardingText(context.getString(R.string.onboarding_page1_title));
        title.setTextSize(28);
        title.setColor(Color.WHITE);
        // The next button's listener finds the pager by id from the clicked view's root, not from
        // this object. It selects index 1, the second element of the array returned below.
        OnBoardingPage first = new OnBoardingPage.Builder(
                new OnBoardingBackgroundImage(Color.valueOf(context.getColor(R.color.onboarding_background))))
            .addButton(new OnBoardingButton(OnBoardingHorizontalButtonPosition.CENTER,
                OnBoardingVerticalButtonPosition.PERCENT_30, new OnBoardingButtonImage(title), null))
            .addButton(new OnBoardingButton(OnBoardingHorizontalButtonPosition.RIGHT,
                OnBoardingVerticalButtonPosition.PERCENT_90,
                new OnBoardingButtonImage(context.getString(R.string.onboarding_next)),
                v -> ((ViewPager) v.getRootView().findViewById(R.id.onboarding_pager)).setCurrentItem(1)))
            .build();

        // The last page's start button does not page on: it hides the whole onboarding by setting
        // the view with id onboarding to GONE.
        OnBoardingPage second = new OnBoardingPage.Builder(
                new OnBoardingBackgroundImage(R.drawable.onboarding_background))
            .addButton(new OnBoardingButton(OnBoardingHorizontalButtonPosition.CENTER,
                OnBoardingVerticalButtonPosition.PERCENT_40,
                new OnBoardingButtonImage(context.getString(R.string.onboarding_page2_text)), null))
            .addButton(new OnBoardingButton(OnBoardingHorizontalButtonPosition.CENTER,
                OnBoardingVerticalButtonPosition.PERCENT_90,
                new OnBoardingButtonImage(context.getString(R.string.onboarding_start)),
                v -> v.getRootView().findViewById(R.id.onboarding).setVisibility(View.GONE)))
            .build();

        // Array order is page order, and the first page's button targets index 1, so the second
        // page must stay in the second slot.
        return new OnBoardingPage[] {first, second};
    }

    @Override
    public int getJWTKeyResource() {
        // Returns a string resource id, not the key text.
        return R.string.jwt_key;
    }

    @Override
    public PodcastUpdateChecker getAppPodcastUpdateChecker() {
        return ResourceHelperDefaults.getAppPodcastUpdateChecker(this);
    }

    @Override
    public int getSplashAnimation() {
        return 0;
    }
}
