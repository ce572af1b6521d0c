import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Starts the game's JAD in MicroEmulator's headless host, as a phone starts it, and plays it with
 * keys. The game's classes live in the host's MIDlet class loader, so they are read by reflection.
 */
final class Play {
    /**
     * Arrows, fire and the soft keys are negative codes; digits and '#' are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File HOME = new File(System.getProperty("user.home"));

    final MIDlet midlet;

    private Play(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts with the shipped JAD and no saved records. */
    static Play fresh() throws Exception {
        // With the file RMS the records live under this folder, so deleting it starts the game
        // with none.
        wipe(new File(HOME, ".microemulator"));
        return start(null);
    }

    /**
     * Starts the game with its records kept from the last start; extra lines replace the JAD's
     * attributes of the same name.
     */
    static Play start(String extra) throws Exception {
        String jad = "target/dcevolution.jad";
        if (extra != null) {
            StringBuilder text = new StringBuilder();
            for (String line : Files.readAllLines(Paths.get(jad))) {
                // The name keeps its colon so that only whole attribute names match. A line with
                // no colon gives an empty name, which every extra contains, so such a line is
                // dropped.
                String name = line.substring(0, line.indexOf(':') + 1);
                if (!extra.contains(name)) {
                    text.append(line).append('\n');
                }
            }
            jad = "target/test.jad";
            try (FileWriter out = new FileWriter(jad)) {
                // The extra text goes in as written after the kept lines, so each of its lines
                // must end with a newline.
                out.write(text.append(extra).toString());
            }
        }
        Logger.removeAllAppenders();
        // File records outlive stop(), and the tests that restart the game rely on that.
        Headless.main(new String[] {"--rms", "file", new File(jad).getAbsolutePath()});
        Play play = new Play(MIDletBridge.getCurrentMIDlet());
        // Every helper reads the MIDlet's flow field, so nothing may run before it is set.
        play.waitFor("the flow", () -> play.field("flow") != null);
        return play;
    }

    private static void wipe(File file) {
        // Children are deleted first because a directory that still has entries is not deleted. A
        // missing file lists as null, and its delete does nothing.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                wipe(f);
            }
        }
        file.delete();
    }

    /** Ends the game as the host does when the phone closes it. */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
        Thread.sleep(100);
    }

    /** Presses and releases a key, and lets a few frames run. */
    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(80);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /** Presses the keys in turn. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** The cell of the screen flow now shown (0 main menu, 25 play, 30 stage map, ...). */
    int cell() {
        Object flow = field("flow");
        // Gives -1 while a cell is loading, so waitCell never matches a cell that is still being
        // set up.
        return loading() ? -1 : (Integer) get(flow, "currentIndex");
    }

    boolean loading() {
        return (Integer) field("loadingCell") != -1;
    }

    /** Waits until the flow shows the cell, up to ten seconds. */
    void waitCell(int cell) throws Exception {
        waitFor("cell " + cell, () -> cell() == cell);
    }

    void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; at cell " + cell());
            }
            Thread.sleep(20);
        }
        Thread.sleep(60);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Skips the splashes, answers the first-run questions and passes the trial page. */
    void toMainMenu() throws Exception {
        while (cell() != 0) {
            int cell = cell();
            if (cell == 6 || cell == 7) {
                press(FIRE);
            } else if (cell == 22) {
                press(SOFT_LEFT);
            } else {
                press(FIRE);
            }
        }
    }

    /** Moves the focus of the menu shown to the item and fires it. */
    void choose(int item) throws Exception {
        Object menu = get(field("flow"), "frame");
        // At most 20 presses; if the item is never reached, fire goes to whatever has the focus.
        // Going from focus 0 to item 3 takes three downs.
        for (int n = 0; n < 20 && (Integer) get(menu, "focusIndex") != item; n++) {
            press((Integer) get(menu, "focusIndex") < item ? DOWN : UP);
        }
        press(FIRE);
    }

    Object field(String name) {
        return get(this.midlet, name);
    }

    /** A game class, from the MIDlet's class loader. */
    Class<?> type(String className) throws ClassNotFoundException {
        // Each start loads the game in a new class loader, so the statics read here belong to the
        // current start only.
        return this.midlet.getClass().getClassLoader().loadClass(className);
    }

    /** A static field of a game class. */
    Object statics(String className, String name) {
        try {
            return get(type(className), name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of a game class. */
    Object call(String className, String name, Object... args) throws Exception {
        Class<?> type = type(className);
        for (Method m : type.getDeclaredMethods()) {
            // Matches on name and argument count only, and invoke unboxes the arguments. With two
            // overloads of the same count, the one found first is called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Calls a method of a game object. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // Only the object's own declared methods are searched; inherited ones are not found,
        // unlike in get.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Sets a field of a game object. */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses so that inherited fields are found. A Class target reads
        // static fields with a null receiver.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
