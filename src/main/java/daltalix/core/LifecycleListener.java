package daltalix.core;

import android.content.Context;

/**
 * Callbacks for the app's activity start and stop, and for syncing the gathered events.
 */
public interface LifecycleListener {
    void onStart(Context ctx);

    void onStop(Context ctx);

    void onSync(Context ctx);
}
