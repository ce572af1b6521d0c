/*
 * Drives a small end-of-round dialog state machine. open either picks a result panel (positive
 * score) or goes straight to a text end state. setPhase records the new state, clears the timer
 * and flags, rebuilds the soft keys through applyState and then runs that state's own setup, such
 * as starting a Transition or wrapping the warning or notice text. The paint methods only read the
 * shared static fields: paintResult draws the wrapped lines, paintPanels and paintCounter draw
 * sprites at hintY, and paintScore draws a formatted count in a box at boxY.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialogs {

    static int state;
    static int timer;
    static boolean skipRequested;
    static boolean confirmed;
    static Sprite currentPanel;
    static Sprite defaultPanel;
    static Sprite secondPanel;
    static Sprite firstPanel;
    static Sprite counterPanel;
    static int[] textOffset;
    static boolean effectsOn;
    static int score;
    static int barFill;
    static int barLevel;
    static Font2 font;
    static String countFormat;
    static String hintText;
    static int boxWidth;
    static String warningText;
    static String noticeText;
    private static String[] lines;
    private static int linesWidth;
    private static int linesHeight;
    static int boxY;
    static int hintY;

    /**
     * A positive score opens the result panels. Otherwise failCode alone picks the end state: 0
     * goes to 4, 4 goes to 6, and anything else goes to 5.
     */
    public static final void open(short panelType, boolean hasCounter, int newScore, int newBarFill, int failCode) {
        if (newScore > 0) {
            // Type 3 and any unknown type both fall back to defaultPanel; only 1 and 2 select a
            // different panel.
            switch (panelType) {
                case 1:
                    currentPanel = firstPanel;
                    break;
                case 2:
                    currentPanel = secondPanel;
                    break;
                case 3:
                    currentPanel = defaultPanel;
                    break;
                default:
                    currentPanel = defaultPanel;
                    break;
            }
            effectsOn = hasCounter;
            score = newScore;
            barFill = newBarFill;
            // In this branch failCode does not choose an end state; it is kept as barLevel
            // instead.
            barLevel = failCode;
            // Result display always starts at state 0.
            setPhase(0);
            return;
        }
        if (failCode == 0) {
            setPhase(4);
        } else if (failCode == 4) {
            setPhase(6);
        } else {
            setPhase(5);
        }
    }

    /**
     * Every change clears the timer and both flags and rebuilds the commands before the state's own
     * setup runs.
     */
    static final void setPhase(int newState) {
        timer = 0;
        skipRequested = false;
        confirmed = false;
        state = newState;
        // applyState runs before the per-state setup below, so states 5 and 6 get their two soft
        // keys before their text is wrapped.
        applyState();
        // The effect spawner is reset only on entering state 1 while the hint is shown.
        if (effectsOn && state == 1) {
            EffectSpawner.reset();
        }

        switch (state) {
            case 3:
            case 4:
            case 7:
                // States 3, 4 and 7 each start a one-second closing Transition.
                Transition.start(1, 1000, null);
                break;
            case 5:
                // Wrapping here fills lines, linesWidth and linesHeight, which paintResult reads
                // for states 5 and 6.
                wrapLines(warningText);
                break;
            case 6:
                wrapLines(noticeText);
                break;
        }
    }

    public static final void applyState() {
        // Soft keys are cleared first, so any state other than 1, 2, 5 and 6 ends up with none.
        Platform.clearSoftKeys();
        switch (state) {
            case 1:
            case 2:
                Platform.setSoftKey(15, 0);
                break;
            case 5:
            case 6:
                Platform.setSoftKey(2, 0);
                Platform.setSoftKey(7, 0);
                break;
        }
    }

    private static final void wrapLines(String text) {
        // The text block is half the screen wide: on a 240-pixel screen the lines wrap at 120
        // pixels, and three lines of a 12-pixel font give a linesHeight of 36.
        int w = Platform.getWidth() >> 1;
        lines = ListMenu.wrapText(text, font, w);
        linesWidth = w;
        linesHeight = font.getHeight() * lines.length;
    }

    static final void paintResult(Graphics g) {
        int cx = Platform.getWidth() >> 1;
        int cy = Platform.getHeight() >> 1;
        // Centres the block vertically: with a height of 320 and a linesHeight of 36, drawing
        // starts at y = 160 - 18 = 142, and the frame covers exactly the text block.
        int y = cy - (linesHeight >> 1);
        NinePatchFrame.drawFrame(g, 2621466, cx - (linesWidth >> 1), y, linesWidth, linesHeight);

        for (int i = 0; i < lines.length; ++i) {
            // Each line is anchored at its top centre, and y then moves down one font height.
            font.drawString(g, lines[i], cx, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
    }

    static final void paintCounter(Graphics g) {
        // Nothing is drawn unless open set effectsOn from its hasCounter argument.
        if (!effectsOn) {
            return;
        }
        int cx = Platform.getWidth() >> 1;
        counterPanel.draw(g, cx, hintY);
        // The text is anchored at its bottom centre and shifted from the panel position by
        // textOffset[0] horizontally and textOffset[1] vertically.
        font.drawString(g, hintText, cx + textOffset[0], hintY + textOffset[1], Graphics.BOTTOM | Graphics.HCENTER);
    }

    static final void paintPanels(Graphics g) {
        int cx = Platform.getWidth() >> 1;
        currentPanel.draw(g, cx, hintY);
    }

    static final void paintScore(Graphics g, int count) {
        int cx = Platform.getWidth() >> 1;
        int h = font.getHeight();
        // The box is boxWidth wide and one font line tall, centred horizontally at boxY.
        NinePatchFrame.drawFrame(g, 2621466, cx - (boxWidth >> 1), boxY, boxWidth, h);
        // The count is turned into a decimal string and passed as the only argument of
        // countFormat.
        font.drawString(g, Platform.format(countFormat, new String[]{new StringBuffer().append(count).append("").toString()}), cx, boxY, Graphics.TOP | Graphics.HCENTER);
    }
}
