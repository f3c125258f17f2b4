/*
 * Base for podcast update checks: subclasses report whether checking is enabled and run a check,
 * either over a list of podcasts or, through the one-argument overload, with null. The base
 * supplies fixed counts of 3 new and 3 unlistened episodes to download.
 */
package de.pelrivo.webapp.library.podcasts;

import android.content.Context;

import java.util.List;

public abstract class PodcastUpdateChecker
{
    public  final String TAG = "PodcastUpdateChecker";


    public  final int DOWNLOAD_NEW_EPISODES_CNT = 3;
    public  final int DOWNLOAD_UNLISTEN_EPISODES_CNT = 3;




    public PodcastUpdateChecker() {

    }


    public int getDownloadNewEpisodesCount() {
        return DOWNLOAD_NEW_EPISODES_CNT;
    }

    public int getDownloadUnlistenEpisodesCount() {
        return DOWNLOAD_UNLISTEN_EPISODES_CNT;
    }

    public abstract boolean isPodcastUpdateCheckerEnabled();

    public abstract void checkForPodcastUpdates(Context context, List<String> onlyPodcasts);


    /**
     * Passes null for the podcast list; the subclass decides what a null list means.
     */
    public void checkForPodcastUpdates(Context context) {
        checkForPodcastUpdates(context, null);
    }





}
