/*
 * Runs a trial gate configured by three platform values: a link, a timeout in seconds and a launch
 * limit. The constructor counts launches in the "pc" record and picks which of three ListMenu
 * screens to start on. update builds the screens when needed and, on the first call after the
 * screen changes, only shows it. After that, update maps the screen's actions either to an exit
 * result or to closing the application. handleKey moves between screens from outside, and both
 * handleKey and update return early when enabled is false, which happens when no link value is
 * set.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable {

    ListMenu currentScreen;
    boolean closing;
    private String url;
    int screenIndex = 0;
    private ListMenu[] screens;
    int counter;
    boolean exitRequested;
    int timeoutMillis;
    private int launchCount;
    private int maxLaunches;
    private boolean linkEnabled;
    boolean enabled;

    public TrialController() {
        String timeoutStr;
        this.url = Platform.getStringValue(10);
        // The gate is active only when value 10 exists; the value "nolink" keeps the gate active
        // but hides the link command.
        this.enabled = this.url != null;
        this.linkEnabled = !"nolink".equals(this.url);

        if ((timeoutStr = Platform.getStringValue(11)) != null) {
            // The value is in seconds, so "30" becomes 30000.
            timeoutMillis = Integer.parseInt(timeoutStr) * 1000;
        }

        String maxLaunchesStr = Platform.getStringValue(12);
        if (maxLaunchesStr != null) {
            this.maxLaunches = Integer.parseInt(maxLaunchesStr);
            // A limit of 0 turns off launch counting and leaves launchCount at 0.
            if (maxLaunches != 0) {
                // the "pc" record keeps the number of launches so far
                byte[] data;
                if ((data = Platform.readData("pc")) != null) {
                    // The count is kept in a single signed byte of the record, so only values up
                    // to 127 read back unchanged.
                    this.launchCount = data[0];
                } else {
                    data = new byte[1];
                }
                // Each construction counts one launch and writes it back at once; with a limit of
                // 3 and a stored 3, the count becomes 4 and screen 1 is chosen.
                this.launchCount++;
                data[0] = (byte) this.launchCount;
                Platform.writeData("pc", data, 1);
                if (this.launchCount > maxLaunches) {
                    this.screenIndex = 1;
                }
            }
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        // Key 2 returns to the start screen that fits the launch count; key 4 opens screen 2 and
        // clears any earlier exit request.
        if (keyCode == 2) {
            Platform.clearSoftKeys();
            if (launchCount > maxLaunches) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        }
        if (keyCode == 4) {
            exitRequested = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    public final int update(int keyCode) {
        if (!enabled) {
            // 2 tells the caller the gate is inactive, 4 that the user chose to exit, and 0 that
            // the gate stays open.
            return 2;
        }

        if (closing) {
            return 0;
        }

        int result = 0;

        if (screens == null) {
            buildScreens();
        }

        // A newly shown screen is only reset on this call, so key presses are handled from the
        // next update on.
        if (currentScreen == null || currentScreen != screens[screenIndex]) {
            currentScreen = screens[screenIndex];
            currentScreen.reset();
        } else {
            int[] action;
            if ((action = currentScreen.update(keyCode)) != null) {
                // Actions 1 and 5 request an exit, 24 opens the link and closes, and 6 closes
                // without opening anything.
                if (action[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (action[1] == 24) {
                    GameMidlet.openUrl(url);
                    closing = true;
                } else if (action[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (action[1] == 6) {
                    closing = true;
                }
            }
        }

        if (result != 0) {
            // After an exit the screens are discarded; the next update rebuilds them and starts
            // again at screen 0.
            screenIndex = 0;
            Platform.clearSoftKeys();
            currentScreen = null;
            screens = null;
        }

        if (closing) {
            // destroyApp runs in the update that sets closing, since later updates return at the
            // early closing check; any exception it throws is ignored.
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String status;
        int width;
        String title = Platform.getString(65588);
        String moreInfo;
        if (maxLaunches > 0) {
            // Remaining launches are maxLaunches - launchCount + 1, so with a limit of 5 after the
            // second launch this shows 4. The "\\n" in the source is the two characters backslash
            // and n, not a newline character.
            moreInfo = new StringBuffer().append(title).append("\\n").append(Platform.format(Platform.getString(65589), new String[]{new StringBuffer().append("").append(maxLaunches - launchCount + 1).toString()})).toString();
            status = launchCount > maxLaunches ? Platform.getString(65590) : Platform.getString(65591);
        } else {
            moreInfo = title;
            status = Platform.getString(65591);
        }
        String body;
        String softText;
        if (linkEnabled) {
            // Command 24 is registered only when the link is allowed, which matches the soft keys
            // that screens 1 and 2 receive.
            Platform.addCommand(24, 65592, null, 0);
            body = new StringBuffer().append(status).append("\\n").append(Platform.getString(65593)).toString();
            softText = Platform.getString(65594);
        } else {
            softText = Platform.getString(65595);
            body = new StringBuffer().append(status).append("\\n").append(softText).toString();
        }
        screens = new ListMenu[3];
        String leftKey = Platform.getString(65596);
        screens[0] = new ListMenu();
        screens[0].init(1, 2, 0);
        screens[0].setTitle(leftKey, (Image) null, 1);
        screens[0].setItem(1, 1, moreInfo, null, 0);
        // Screen 0 has a single soft key whose action 1 makes update return 4.
        screens[0].softKeyCodes[0] = 1;
        width = Platform.getWidth();
        screens[0].layout(width, Platform.getHeight(), false);
        screens[1] = new ListMenu();
        screens[1].init(1, 2, 0);
        screens[1].setTitle(leftKey, (Image) null, 1);
        screens[1].setItem(1, 1, body, null, 0);
        if (linkEnabled) {
            screens[1].softKeyCodes[0] = 24;
        }
        screens[1].softKeyCodes[1] = 6;
        width = Platform.getWidth();
        screens[1].layout(width, Platform.getHeight(), false);
        screens[2] = new ListMenu();
        screens[2].init(1, 2, 0);
        screens[2].setTitle(leftKey, (Image) null, 1);
        screens[2].setItem(1, 1, softText, null, 0);
        if (linkEnabled) {
            screens[2].softKeyCodes[0] = 24;
        }
        // Over the limit, screen 2 can only close; otherwise its second key gives action 5, which
        // update turns into result 4.
        if (launchCount > maxLaunches) {
            screens[2].softKeyCodes[1] = 6;
        } else {
            screens[2].softKeyCodes[1] = 5;
        }
        width = Platform.getWidth();
        screens[2].layout(width, Platform.getHeight(), false);

    }

    public final String getUrl() {
        if (!enabled) {
            return null;
        }
        // Looks up string 43; the url field read in the constructor is not what this returns.
        return Platform.getString(43);
    }
}
