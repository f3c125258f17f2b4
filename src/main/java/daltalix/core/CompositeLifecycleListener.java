/*
 * Forwards each lifecycle event (start, stop and sync) to every listener in a fixed array, in
 * array order, passing the same context. As declared, the array holds a single
 * DefaultLifecycleListener.
 */
package daltalix.core;

import android.content.Context;

/**
 * Lifecycle-Listener, which invokes callbacks in its delegates
 */
public final class CompositeLifecycleListener implements LifecycleListener {

    public final LifecycleListener[] listeners = {
            new DefaultLifecycleListener()
    };

    @Override
    public void onStart(Context ctx) {
        // A delegate that throws ends the loop, so any later delegates miss the event; the same
        // holds in onStop and onSync.
        for (LifecycleListener l : listeners) {
            l.onStart(ctx);
        }
    }

    @Override
    public void onStop(Context ctx) {
        for (LifecycleListener l : listeners) {
            l.onStop(ctx);
        }
    }

    @Override
    public void onSync(Context ctx) {
        for (LifecycleListener l : listeners) {
            l.onSync(ctx);
        }
    }
}
