import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet: creates the fonts and runs the frame loop of GameMidlet.
 */
public final class DCEvolution extends GameMidlet {
    Font2 titleFont;
    Font2 primaryFont;
    Font2 secondaryFont;
    int frames;

    public void notifyLifecycle(int event) {
        if (event == 2) {
            try {
                this.titleFont = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x203060, 0xFFFFFF);
                this.primaryFont = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
                this.secondaryFont = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x303030, -1);
            } catch (java.io.IOException e) {
            }
        }
    }

    public void update(int frameTime) {
        this.frames++;
    }

    public void render(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        this.primaryFont.drawString(g, "frame " + this.frames, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 17);
    }

    public void onPointer(int key, int type) {
    }
}
