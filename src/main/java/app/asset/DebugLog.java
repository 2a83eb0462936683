package app.asset;

// Logging is switched off: every method is a no-op.
public class DebugLog {

    public static void error(String tag, String message, Throwable e) {
    }
    public static void debug(String tag, String message) {
    }
    public static void warn(String tag, String message) {
    }
    public static void info(String tag, String message) {
    }
    public static void verbose(String tag, String message) {
    }
}
