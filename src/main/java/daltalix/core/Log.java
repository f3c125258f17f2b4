package daltalix.core;

/**
 * The library's logger: debug messages under the tag "DaltaLix".
 */
public final class Log {
    public static final String TAG = "DaltaLix";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }
}
