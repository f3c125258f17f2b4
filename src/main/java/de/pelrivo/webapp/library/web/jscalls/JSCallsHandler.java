/*
 * Handler that also keeps a side queue of messages held back until the dispatcher is ready.
 * flushQueue posts them to its own looper in the order enqueue added them.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JSCallsHandler extends Handler {

    public Queue<Message> messageQueue;

    public JSCallsHandler(@NonNull Looper looper, @Nullable Callback callback) {
        super(looper, callback);
        // A concurrent queue lets enqueue and flushQueue be called from different threads without
        // outside locking.
        messageQueue = new ConcurrentLinkedQueue<>();
    }

    public void clearQueue() {
        messageQueue.clear();
    }

    public void flushQueue()
    {
        while(!messageQueue.isEmpty())
        {
            sendMessage(messageQueue.remove());
        }
    }

    public void enqueue(Message msg)
    {
        messageQueue.add(msg);
    }
}
