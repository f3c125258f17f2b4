/*
 * Plays a video full screen through the shared Player instance and keeps orientation, system bars
 * and the buffering spinner in step with playback. onCreate reads the stream URL, titles, tag and
 * optional playlist from the intent extras and wires up the views. onStart binds the service, sets
 * up the player view and posts playStreamRunnable, which registers this activity as listener and
 * starts playback once the service is bound. Player callbacks toggle the spinner, save the
 * position and finish on completion; onPause saves the position, unregisters, unbinds and clears
 * pending posts, and onStop resets the player.
 */
package de.pelrivo.webapp.library.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.OrientationManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.ArrayList;
import java.util.List;

public class FullscreenVideoPlayerActivity extends AppCompatActivity implements ExoPlayerService.ExoVideoPlayerListener, ExoPlayerService.ExoPlayerListener, OrientationManager.OrientationChangeListener {

    public static final String LOG_TAG = FullscreenVideoPlayerActivity.class.getSimpleName();

    public Handler handler;
    public String streamUrl;
    public List<PlaylistMediaItem> playlist = new ArrayList<>();
    public String title;
    public String subtitle;
    public String trackingTitle;
    public String tag;
    /**
     * Passed to playStream on each onStart. The next onStart uses whatever value pause, error or
     * onPause last stored.
     */
    public long savedPosition;
    public PlayerView playerView;
    public ProgressBar progressBar;
    public ImageButton fullscreenButton;
    public OrientationManager orientationManager;
    /**
     * Set in onStart and cleared in onStop, so it is non-null only between those calls; onPause,
     * which comes before onStop, relies on this.
     */
    public Player player;

    // starts the stream once the player service is bound, otherwise retries after 200 ms
    public Runnable playStreamRunnable = new Runnable() {
        @Override
        public void run() {
            if (!Player.getInstance().isServiceBound()) {
                // The retry loop ends only when the service binds or when onPause removes every
                // pending post.
                handler.postDelayed(playStreamRunnable, 200);
                return;
            }
            String moduleName = getString(R.string.app_name);
            Player.MetaData metaData = new Player.MetaData(title, moduleName, null, null, true, null);
            Player.TrackingData trackingData = new Player.TrackingData();
            trackingData.setAtinternetTitle(trackingTitle);
            trackingData.setFirebaseTitle(trackingTitle);
            trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(trackingTitle, title, moduleName, "", false));

            // Listeners are added here and removed in onPause, so callbacks reach this activity
            // only between a started stream and the next pause.
            Player.getInstance().registerVideoListener(FullscreenVideoPlayerActivity.this);
            Player.getInstance().registerPlayerListener(FullscreenVideoPlayerActivity.this);
            // Without intent extras, the string fields passed here are null and the playlist is
            // the empty list.
            Player.getInstance().playStream(getApplicationContext(), streamUrl, subtitle, tag, true, metaData, trackingData, savedPosition, 1.0f, playlist, true);
        }
    };

    @Override
    public void onBackPressed() {
        // Stops the stream first. Both the toolbar navigation and the home menu item route through
        // this method.
        Player.getInstance().stopStream();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape shows the exit icon and portrait the enter icon. Any other orientation value
        // leaves the icon unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white);
        }
    }

    @Override
    public void onAudioTrackCreated(AudioTrack track) {
        // not used
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        handler = new Handler();

        // Takes over the manager's listener and enables it. onDestroy undoes this only while the
        // listener still points to this activity.
        orientationManager = OrientationManager.getInstance(getApplicationContext());
        orientationManager.setOrientationChangedListener(this);
        orientationManager.enable();

        // A new instance always starts from 0; savedInstanceState is not consulted.
        savedPosition = 0;
        playerView = findViewById(R.id.fullscreen_player_view);
        progressBar = findViewById(R.id.fullscreen_player_buffering_circle);
        FrameLayout mainContainer = findViewById(R.id.fullscreen_main_container);
        fullscreenButton = findViewById(R.id.exo_fullscreen);
        // The tag is the landscape flag: false means portrait was last requested. The click
        // handler and onOrientationChanged both keep it current.
        fullscreenButton.setTag(false);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SourceLockedOrientationActivity")
            public void onClick(View v) {
                // With tag true, a tap requests sensor portrait and stores false; otherwise it
                // requests sensor landscape and stores true. A non-Boolean tag makes the tap do
                // nothing.
                if (v.getTag() instanceof Boolean) {
                    if ((Boolean) v.getTag()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        fullscreenButton.setTag(false);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        fullscreenButton.setTag(true);
                    }
                }
            }
        });
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // The toolbar follows the player controls and is shown only while they are
                // visible.
                if (getSupportActionBar() != null) {
                    if (visibility == View.VISIBLE) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.fullscreen_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Every extra is optional. A missing playlist keeps the empty list, and missing strings
        // leave their fields null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().getSerializable("playlist") != null) {
                playlist = (List<PlaylistMediaItem>) getIntent().getExtras().getSerializable("playlist");
            }

            streamUrl = getIntent().getExtras().getString("streamURL");
            title = getIntent().getExtras().getString("title");
            subtitle = getIntent().getExtras().getString("subtitle");
            trackingTitle = getIntent().getExtras().getString("trackingtitle");
            tag = getIntent().getExtras().getString("tag");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The orientation manager is shared: a video screen opened since keeps it.
        if (orientationManager.listener == this) {
            orientationManager.disable();
            orientationManager.setOrientationChangedListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onOrientationChanged(final int orientationTypeVal) {
        // The button's tag follows, so its next tap leaves the orientation the sensor requested.
        if (orientationTypeVal == Configuration.ORIENTATION_LANDSCAPE) {
            // Values other than landscape and portrait change nothing.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            fullscreenButton.setTag(true);
        } else if (orientationTypeVal == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            fullscreenButton.setTag(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved first, before the listeners are removed and the service is unbound.
        savedPosition = Player.getInstance().getCurrentPosition();
        Player.getInstance().unregisterVideoListener(this);
        Player.getInstance().unregisterPlayerListener(this);
        player.unBindService(this);
        // Drops any pending playStreamRunnable, including a retry still waiting for the service to
        // bind, so playback isn't started while paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Make Activity full screen
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // Hides the status and navigation bars in sticky immersive mode and keeps the screen on
        // while this window is shown.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(FullscreenVideoPlayerActivity.this, R.color.videoplayer_statusbar));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is bound and the view set up before the runnable runs. The 10 ms post defers
        // playback to a later pass of the message loop, and the runnable keeps retrying while
        // binding is still pending.
        player = Player.getInstance();
        player.bindService(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        player.setup(this, playerView, null, Player.STREAM_TYPE_FULLSCREEN_VIDEO);
        handler.postDelayed(playStreamRunnable, 10);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Going back, MainActivity starts before this stop and gives the player its context: that
        // context stays, only what this screen set up is dropped.
        Context started = player.context;
        player.reset();
        // Restores the captured context only when it belongs to another screen. When it was this
        // activity, whatever reset left in place stays.
        if (started != this) {
            player.context = started;
        }
        player = null;
    }

    @Override
    public void onStreamBuffering() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStreamComplete() {
        // Completion closes the screen without calling stopStream, unlike the back path.
        finish();
    }

    @Override
    public void onStreamError(Exception e) {
        // Errors and pauses both record the position and hide the spinner, so the next onStart
        // passes this position to playStream.
        savedPosition = Player.getInstance().getCurrentPosition();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStreamPause() {
        savedPosition = Player.getInstance().getCurrentPosition();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStreamStart() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStreamStop() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // not used
    }

    @Override
    public void onRenderedFirstFrame() {
        // not used
    }

    @Override
    public void onMetaDataUpdate(String metadataTitle, String metadataUrl) {
        // not used
    }
}
