public final class MessageLog {

    static String titleText;
    static String bodyText;
    static String log;
    static int logCount;

    public static final void loadStrings() {
        titleText = Platform.getString(127);
        bodyText = Platform.getString(128);
    }

    public static final void appendLog(String s) {
        if (log == null) {
            log = "";
        }
        // Each entry starts with a literal backslash-n sequence, not a line break.
        log = log + "\\n- " + s;
        logCount++;
    }
}
