/**
 * Loads two format strings by id and appends entries to one growing log string, each after a fixed
 * separator, counting them.
 */
public final class MessageLog {

    static String singleFormat;
    static String multipleFormat;
    static String log;
    static int logCount;

    public static final void loadStrings() {
        singleFormat = Platform.getString(127);
        multipleFormat = Platform.getString(128);
    }

    public static final void appendLog(String s) {
        if (log == null) {
            log = "";
        }
        log = log + "\\n- " + s;
        logCount++;
    }
}
