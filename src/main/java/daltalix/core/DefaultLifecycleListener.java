package daltalix.core;

import android.content.Context;

import de.daltalix.lib.IOLSession;

/**
 * Counts started activities: the first start brings the app to the foreground, the last stop
 * sends it to the background and syncs the session's gathered events.
 */
public final class DefaultLifecycleListener implements LifecycleListener {

    public int startedActivities = 0;

    @Override
    public void onStart(Context ctx) {
        if (startedActivities++ == 0) {
            Log.d("application entered foreground, installation " + InstallationId.getInstallationId(ctx));
        }
    }

    @Override
    public void onStop(Context ctx) {
        if (startedActivities > 0 && --startedActivities == 0) {
            Log.d("application entered background");
            onSync(ctx);
        }
    }

    @Override
    public void onSync(Context ctx) {
        IOLSession.u().sync();
    }
}
