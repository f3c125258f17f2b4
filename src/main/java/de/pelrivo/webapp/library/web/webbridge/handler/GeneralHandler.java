package de.pelrivo.webapp.library.web.webbridge.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The handler for the app's general (non-player) messages. It carries the context that the
 * commands use.
 */
public class GeneralHandler extends Handler {

    public Context mContext;

    public GeneralHandler(Context context, Looper looper, Handler.Callback callback) {
        super(looper, callback);
        mContext = context;
    }
}
