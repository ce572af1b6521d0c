/*
 * Connects the game to the MIDP device. It provides a full-screen canvas that paints the game and
 * then a two-slot soft-key bar, and a key queue that the UI thread fills and beginFrame drains. It
 * also reads resource files under /d/ named by six hex digits, per-language string tables,
 * application properties, single-record stores and one sound player. flush paints synchronously
 * and endFrame pads a frame to 40 ms. Commands map to a label string and a side through
 * commandLabels and commandKinds. The static block fills both from commandTable, and addCommand
 * can overwrite them.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's facade over the MIDP host: the full-screen canvas with its soft-key bar, key input,
 * resources under /d/, the language files, application settings, record stores and sound.
 */
public final class Platform {
    /** Application property names of the settings, by index. */
    private static final String[] settingNames = new String[24];
    /** Rows {display name, code}; each code names a string file /lang/code.txt. */
    private static final String[][] languages = {{"English", "en"}, {"Deutsch", "de"}};
    /** Command id, label string id, kind (0 select, shown on the left; 1 on the right). */
    private static final int[] commandTable = {
        0, 3, 0, 1, 4, 0, 2, 5, 0, 5, 6, 1, 6, 7, 1, 7, 8, 1, 9, 9, 1, 12, 10, 0, 13, 6, 1,
        14, 11, 1, 15, 23, 0, 32, 3, 0, 39, 38, 0, 40, 39, 0, 41, 40, 0, 42, 41, 0, 43, 42, 0
    };
    /**
     * Indexed by command id, 0 to 63; a command absent from the table keeps label 0 and kind 0.
     */
    private static final int[] commandLabels = new int[64];
    private static final int[] commandKinds = new int[64];
    /**
     * The command shown on the left and on the right soft key, -1 for none.
     */
    private static final int[] softKeys = {-1, -1};
    /**
     * Pairs of ints, key then event type (0 press, 1 release, 3 soft-key command); keyCount counts
     * pairs, not ints.
     */
    private static int[] keyQueue = new int[32];
    private static int keyCount;
    private static GameMidlet midlet;
    private static View canvas;
    private static Font softKeyFont;
    private static TrialController trial;
    private static Hashtable strings = new Hashtable();
    private static int language;
    private static Player player;
    private static int soundMode;
    private static long frameStart;

    static {
        // Only these eight indexes have a property name; getStringValue answers null for every
        // other index.
        settingNames[2] = "Carrier";
        settingNames[5] = "Link-List";
        settingNames[7] = "Language";
        settingNames[10] = "Trial-URL";
        settingNames[11] = "Trial-Seconds";
        settingNames[12] = "Trial-Launches";
        settingNames[16] = "Cheat-Code";
        settingNames[23] = "Player-Name";
        // Each triple of commandTable is command, label and kind: the first, 0, 3, 0, shows string
        // 3 on the left soft key for command 0.
        for (int i = 0; i < commandTable.length; i += 3) {
            commandLabels[commandTable[i]] = commandTable[i + 1];
            commandKinds[commandTable[i]] = commandTable[i + 2];
        }
    }

    /** The canvas: paints the game and then the soft-key bar, and queues key events. */
    static final class View extends Canvas {
        View() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            // The game paints first. The clip is then reset to the whole canvas, since the game
            // may leave it narrowed, and the bar is drawn over the bottom rows.
            GameMidlet.instance.render(g);
            int w = getWidth();
            int h = getHeight();
            int bar = getSoftKeyHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0);
            g.fillRect(0, h - bar, w, bar);
            g.setFont(softKeyFont);
            g.setColor(0xFFFFFF);
            for (int slot = 0; slot < 2; slot++) {
                if (softKeys[slot] != -1) {
                    String label = getString(commandLabels[softKeys[slot]]);
                    if (label != null) {
                        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit on
                        // the bottom pixel row, two pixels in from each edge.
                        g.drawString(label, slot == 0 ? 2 : w - 2, h - 1, slot == 0 ? 36 : 40);
                    }
                }
            }
        }

        /** The x at which a hint drawn after the left soft-key label starts. */
        int getHintX(String label) {
            // Four pixels of gap follow the label.
            return label == null ? 0 : softKeyFont.stringWidth(label) + 4;
        }

        protected void keyPressed(int key) {
            // The soft keys -6 (left) and -7 (right) send the command shown on them, if any.
            if (key == -6 || key == -7) {
                // Only the command reaches the queue, not the raw key, and a soft key with nothing
                // on it is dropped; releases of these two keys are never queued.
                int command = softKeys[key == -6 ? 0 : 1];
                if (command != -1) {
                    queueKey(command, 3);
                }
                return;
            }
            queueKey(key, 0);
        }

        protected void keyReleased(int key) {
            if (key != -6 && key != -7) {
                queueKey(key, 1);
            }
        }
    }

    private static synchronized void queueKey(int key, int type) {
        // The array doubles when every slot is filled, so no key is lost between frames: 16 pairs
        // fill the first 32 ints.
        if (keyCount * 2 == keyQueue.length) {
            int[] queue = new int[keyQueue.length * 2];
            System.arraycopy(keyQueue, 0, queue, 0, keyQueue.length);
            keyQueue = queue;
        }
        keyQueue[keyCount * 2] = key;
        keyQueue[keyCount * 2 + 1] = type;
        keyCount++;
    }

    public static void register(GameMidlet m) {
        midlet = m;
    }

    public static void start(boolean first) {
        softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas = new View();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    public static void initGame() {
        String preset = getStringValue(7);
        selectLanguage(preset != null ? preset : languages[0][1]);
        ImageCache.loadPalettes();
        trial = new TrialController();
    }

    public static TrialController getTrial() {
        return trial;
    }

    /** Delivers the key events queued since the last frame. */
    public static void beginFrame() {
        frameStart = System.currentTimeMillis();
        int[] events;
        int count;
        synchronized (Platform.class) {
            // Events are copied and the queue emptied under the lock, then dispatched outside it.
            // The canvas thread can therefore queue new keys while onKey runs, and those wait for
            // the next frame.
            count = keyCount;
            events = new int[count * 2];
            System.arraycopy(keyQueue, 0, events, 0, count * 2);
            keyCount = 0;
        }
        for (int i = 0; i < count; i++) {
            GameMidlet.instance.onKey(events[i * 2], events[i * 2 + 1]);
        }
    }

    public static void notifyState(int state) {
        if (player == null) {
            return;
        }
        try {
            // State 0 stops the music, state 1 restarts it only while sound is on, and other
            // states do nothing.
            if (state == 0) {
                player.stop();
            } else if (state == 1 && soundMode == 0) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static void flush() {
        canvas.repaint();
        // serviceRepaints makes the paint finish before flush returns.
        canvas.serviceRepaints();
    }

    /** Caps the loop at 25 frames a second, the 40 ms that resetTiming assumes. */
    public static void endFrame() {
        // A frame that took 15 ms sleeps 25; one that took 40 ms or more does not sleep.
        long wait = 40 - (System.currentTimeMillis() - frameStart);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void suspend() {
        synchronized (Platform.class) {
            // Keys pressed before the pause are dropped, not delivered on resume.
            keyCount = 0;
        }
    }

    public static void shutdown() {
        stopSound();
    }

    public static void release() {
        // A fresh empty table drops the strings, so getString answers null until a language is
        // selected again.
        strings = new Hashtable();
        ImageCache.evictUnused();
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    public static int getSoftKeyHeight() {
        return softKeyFont.getHeight() + 2;
    }

    public static View getCanvas() {
        return canvas;
    }

    // ------------------------------------------------------------------ text

    /** The string of the active language, or null for -1 and unknown ids. */
    public static String getString(int id) {
        return (String) strings.get(new Integer(id));
    }

    /** Puts args[n] in place of each {n}. */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int open;
        // Example: "{0} of {1}" with {"3", "5"} gives "3 of 5". An index past args gives an empty
        // string, and a '{' with no closing '}' ends the scan, leaving the rest as it is.
        while ((open = text.indexOf('{', from)) >= 0) {
            int close = text.indexOf('}', open);
            if (close < 0) {
                break;
            }
            out.append(text.substring(from, open));
            int n = Integer.parseInt(text.substring(open + 1, close));
            out.append(n < args.length ? args[n] : "");
            from = close + 1;
        }
        return out.append(text.substring(from)).toString();
    }

    public static String getSuffix(int kind) {
        return "";
    }

    public static String getPlayerName() {
        return getStringValue(23);
    }

    public static String[][] getLanguages() {
        return languages;
    }

    /** Loads the string file of the language with this code; an unknown code keeps the current one. */
    public static void selectLanguage(String code) {
        // The code must be one of languages. The file is read whole and split into lines of
        // id=text, the id trimmed and the text kept as written.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i][1].equals(code)) {
                byte[] file = readFile("/lang/" + code + ".txt");
                Hashtable table = new Hashtable();
                try {
                    InputStreamReader in = new InputStreamReader(new java.io.ByteArrayInputStream(file), "UTF-8");
                    StringBuffer line = new StringBuffer();
                    int c;
                    do {
                        c = in.read();
                        // c == -1 closes the last line even when the file does not end in a
                        // newline; '\r' is dropped, so CRLF files read the same.
                        if (c == '\n' || c == -1) {
                            String text = line.toString();
                            int eq = text.indexOf('=');
                            // eq > 0 skips lines with no '=' and lines with an empty id.
                            if (eq > 0) {
                                table.put(Integer.valueOf(text.substring(0, eq).trim()), text.substring(eq + 1));
                            }
                            line.setLength(0);
                        } else if (c != '\r') {
                            line.append((char) c);
                        }
                    } while (c != -1);
                } catch (Exception e) {
                    // Any failure, a missing file included, returns before strings and language
                    // are replaced, so the previous language stays active.
                    return;
                }
                strings = table;
                language = i;
                return;
            }
        }
    }

    public static int getLanguage() {
        return language;
    }

    // ------------------------------------------------------------------ resources

    private static byte[] readFile(String path) {
        InputStream in = Platform.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns 0 or -1; any I/O error gives null, the same as a missing
            // resource.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The bytes of resource id (pack << 16 | index), stored at /d/ and six hex digits; null if absent. */
    public static byte[] readBytes(int id) {
        // Pads to six digits: 0x30000 gives hex "30000", five digits, so "/d/000000".substring(0,
        // 4) adds one zero, giving /d/030000. Bits above the low 24 of id are masked off.
        String hex = Integer.toHexString(id & 0xFFFFFF).toUpperCase();
        return readFile("/d/000000".substring(0, 9 - hex.length()) + hex);
    }

    public static Image getImage(int id) {
        byte[] data;
        // -1 marks no image and returns before any file is read.
        if (id == -1 || (data = readBytes(id)) == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    // ------------------------------------------------------------------ input and soft keys

    /** Maps a key to the digit codes the game uses: up 50, down 56, left 52, right 54, fire 53. */
    public static int getGameAction(int key) {
        // Digits, '*' (42) and '#' (35) pass through first, so a phone that also maps digit keys
        // to game actions still reports the digit itself.
        if (key == 35 || key == 42 || (key >= 48 && key <= 57)) {
            return key;
        }
        int action;
        try {
            action = canvas.getGameAction(key);
        } catch (Exception e) {
            return key;
        }
        // Directions come back as the character codes of keypad digits 2, 8, 4, 6 and 5, so arrow
        // keys and keypad behave alike; an unmapped key returns unchanged.
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.DOWN:
                return 56;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.FIRE:
                return 53;
            default:
                return key;
        }
    }

    public static int getKeyKind(int command) {
        return command >= 0 && command < commandKinds.length ? commandKinds[command] : -1;
    }

    /** Shows a command on the soft key of its side. */
    public static void setSoftKey(int command, int priority) {
        // Kind 0 takes the left slot and any other kind the right, replacing what was there.
        softKeys[commandKinds[command] == 0 ? 0 : 1] = command;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static void addCommand(int command, int textId, Image icon, int kind) {
        commandLabels[command] = textId;
        commandKinds[command] = kind;
    }

    // ------------------------------------------------------------------ settings and records

    /** The application property of setting n, or null. */
    public static String getStringValue(int n) {
        String name = n >= 0 && n < settingNames.length ? settingNames[n] : null;
        // Reads the MIDlet's application property, from its descriptor or manifest.
        return name == null ? null : midlet.getAppProperty(name);
    }

    /** The single record of the store, or null. */
    public static byte[] readData(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // writeData recreates the store with a single record, so the next record id minus one
            // is that record's id.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(store.getNextRecordID() - 1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data as the single record of the store; null deletes the store. */
    public static void writeData(String name, byte[] data, int mode) {
        try {
            // Deleting first leaves exactly one record after the add; a missing store throws here
            // and is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------------------------ sound

    /** Plays sound resource id, loops times (-1 forever); nothing plays while muted. */
    public static void playSound(int id, int loops) {
        // The previous sound stops even when muted or when the new id has no file.
        stopSound();
        byte[] data = readBytes(id);
        if (data == null || soundMode != 0) {
            return;
        }
        try {
            // A file starting with MT, as a MIDI MThd header does, plays as MIDI; anything else is
            // handed over as WAV.
            String type = data.length > 3 && data[0] == 'M' && data[1] == 'T' ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(new java.io.ByteArrayInputStream(data), type);
            // In MMAPI, a loop count of -1 loops forever.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // A failed start leaves no player, so notifyState and stopSound have nothing to act
            // on.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /** 0 plays sound, any other value mutes it. */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        if (mode != 0) {
            stopSound();
        }
    }

    public static int getSoundMode() {
        return soundMode;
    }
}
