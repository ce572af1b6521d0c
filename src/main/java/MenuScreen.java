/*
 * Runs a static menu that cycles through five entries and keeps the selected index as Progress's
 * form. setup must first be called with op 0 to allocate the arrays, then with ops 1 to 5 to fill
 * each entry, then with a larger op to load the title text and fonts. reset and refresh keep the
 * soft keys and overlay in step with the current entry's flag. onKey changes the selection or sets
 * request flags, and update reports those flags to the caller as -2, -3 or -1 each frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static menu for choosing one of five entries; the selection is stored as Progress's form, so
 * every read and write of the index goes through Progress.
 */
public final class MenuScreen
{
    private static Sprite statusBar;

    private static String[] values;
    private static String[] hints;
    private static Sprite[] items;
    private static Sprite[] icons;

    private static String title;
    private static String valuePrefix;
    private static String hintPrefix;

    private static Font2 font;
    private static Font2 writer;

    private static boolean exitRequested;
    private static boolean backRequested;
    private static boolean quickSelect = false;

    // ----------------------------------------------------------------

    public static void setup(int op, Font2 big, Font2 small)
    {
        // Op 0 allocates the arrays that ops 1 to 5 write into, so it has to run before them.
        if (op == 0)
        {
            values = new String[5];
            hints = new String[5];
            items  = new Sprite[5];
            icons  = new Sprite[5];
            statusBar = ResourceCache.getInstance().getResource(2490372);
        }
        else if (op <= 5)
        {
            // Ops are offset by one, so op 1 fills entry 0 and op 5 fills entry 4.
            int i = op - 1;
            values[i] = Platform.getString(Progress.getLabelKey(i));
            hints[i] = Platform.getString(Progress.getButtonId(i));
            items[i] = ResourceCache.getInstance().acquire(Progress.getImageKey(i), false);
            icons[i] = ResourceCache.getInstance().acquire(Progress.getLockedImageKey(i), false);
        }
        else
        {
            title = Platform.getString(56);
            // The trailing space lets paint join a prefix straight onto an entry's value or hint.
            valuePrefix = Platform.getString(57) + " ";
            hintPrefix = Platform.getString(58) + " ";

            font = big;
            writer = small;
        }
    }

    // ----------------------------------------------------------------

    public static void reset()
    {
        exitRequested = false;
        backRequested = false;

        // Step back to the nearest entry whose flag is set.
        for (int i = Progress.getForm(); ; i--)
        {
            if (Progress.getFlag(i) == false)
                continue;

            Progress.setForm(i);
            break;
        }

        refresh();
    }

    // ----------------------------------------------------------------

    private static void refresh()
    {
        Platform.clearSoftKeys();
        Platform.setSoftKey(5, 0);

        // Soft key 0 and the overlay are offered only while the selected entry is flagged.
        if (Progress.getFlag(Progress.getForm()))
        {
            Platform.setSoftKey(0, 0);
            MessageOverlay.show(3, ResourceCache.getInstance().getResource(2621462));
        }
        else
        {
            MessageOverlay.hide();
        }
    }

    // ----------------------------------------------------------------

    public static int update(int elapsedMillis)
    {
        // Only the selected entry's sprite is advanced, so the other entries stay frozen where
        // they were.
        statusBar.update(elapsedMillis);

        items[Progress.getForm()].update(elapsedMillis);

        // If both requests are set, exit wins. Neither flag is cleared here; only reset clears
        // them.
        if (exitRequested)
        {
            MessageOverlay.hide();
            return -2;
        }

        else if (backRequested)
        {
            MessageOverlay.hide();
            return -3;
        }

        return -1;
    }

    // ----------------------------------------------------------------

    public static void paint(Graphics g)
    {
        int cx = Platform.getWidth() >> 1;
        int height = Platform.getHeight();
        int cy = height >> 1;

        int lineH = font.getHeight();
        int menuH = font.getHeight() * 3;

        // Splits the height left after three text lines and the sprite's height data[3] into six
        // gaps; the title takes one gap above and two below, and each following line one more. For
        // example, height 320, line height 20 and data[3] 140 give (320 - 200) / 6 = 20.
        int gap = (height - (menuH + items[0].data[3])) / 6;
        int y = gap;
        int i = Progress.getForm();

        font.drawString(g, title, cx, y, 17);
        y += lineH + gap + gap;

        writer.drawString(g, valuePrefix + values[i], cx, y, 17);
        y += lineH + gap;

        // For entry 0 the hint is shown only once Config reports complete. y still advances, so
        // the sprite keeps the same position either way.
        if (Progress.getForm() != 0 || Config.isComplete())
            writer.drawString(g, hintPrefix + hints[i], cx, y, 17);

        y += lineH + gap;

        // Flagged entries show their normal sprite, and the rest show the sprite loaded from the
        // locked image key.
        if (Progress.getFlag(Progress.getForm()))
            items[i].draw(g, cx, y);
        else
            icons[i].draw(g, cx, y);

        statusBar.draw(g, cx, cy);
    }

    // ----------------------------------------------------------------

    public static void onKey(int keycode, int type)
    {
        int gameAction = Platform.getGameAction(keycode);
        int i = Progress.getForm();

        // Confirm comes either from type 3 with keycode 0 or from game action 53. It is ignored
        // unless the current entry is flagged.
        if ((type == 3 && keycode == 0) || (type == 0 && gameAction == 53))
        {
            if (Progress.getFlag(i)) exitRequested = true;
            else return;
        }
        else if (type == 3 && keycode == 5)
        {
            backRequested = true;
        }
        else if (type == 0)
        {
            if (gameAction == 52)
            {
                i--;

                // Moving left from 0 wraps around to 4.
                if (i < 0)
                    i = 4;

                Progress.setForm(i);
                refresh();
                // Restarts the newly selected entry's animation from its start.
                items[i].seek(0);
            }
            else if (gameAction == 54)
            {
                i++;

                // Moving right from 4 wraps around to 0.
                if (i >= 5)
                    i = 0;

                Progress.setForm(i);
                refresh();
                items[i].seek(0);
            }
            else if (quickSelect && type == 0 && keycode == 49)
            {
                // With quick select on, key 49 sets the current entry's flag without moving the
                // selection.
                Progress.setFlag(i);
                refresh();
                items[i].seek(0);
            }
        }
    }

    /**
     * Turns the key 49 path in onKey on or off.
     */
    public static void setQuickSelect(boolean quickSelect)
    {
        MenuScreen.quickSelect = quickSelect;
    }
}
