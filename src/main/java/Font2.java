/*
 * Draws and measures text, either by cutting single glyphs out of one bitmap strip or, when no
 * strip is given, by handing the string to a MIDP system font. The constructor turns the
 * per-character advances into running x offsets. stringWidth and draw both map characters through
 * charIndex. drawString paints four offset copies in the outline colour before the fill.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font that draws from a bitmap glyph strip, or through a system font when it has no glyphs.
 * A strip holds the glyphs of the characters from ' ' on side by side; the advance of each comes
 * from the metrics bytes, the last glyph standing in for characters outside the strip.
 */
public final class Font2 {
    Image glyphs;
    byte[] charAdvances;
    /**
     * Blank pixels added after every strip glyph; stays 0 for a system font.
     */
    int charSpacing;
    Font javaFont;
    boolean proportional;
    /**
     * glyphX[i] is the x at which glyph i starts in the strip, the running sum of the advances
     * before it: advances {3, 5, 4} give {0, 3, 8, 12}.
     */
    private int[] glyphX;
    private int color;
    private int outline;

    public Font2(Image glyphs, byte[] advances, Font javaFont, int color, int outline) throws IOException {
        this.glyphs = glyphs;
        this.javaFont = javaFont;
        this.color = color;
        this.outline = outline;
        if (glyphs != null) {
            if (advances == null) {
                throw new IOException("glyph strip without metrics");
            }
            this.charAdvances = advances;
            this.charSpacing = 1;
            this.glyphX = new int[advances.length + 1];
            for (int i = 0; i < advances.length; i++) {
                this.glyphX[i + 1] = this.glyphX[i] + advances[i];
            }
        } else {
            // Only set for system fonts; strip fonts leave it false.
            this.proportional = javaFont.getFace() == Font.FACE_PROPORTIONAL;
        }
    }

    public final int charIndex(char c) {
        // ' ' maps to 0 and 'A' (65) to 33; a code below ' ' or past the strip falls back to the
        // last glyph.
        int index = c - ' ';
        return index >= 0 && index < this.charAdvances.length ? index : this.charAdvances.length - 1;
    }

    public final int getHeight() {
        return this.glyphs != null ? this.glyphs.getHeight() : this.javaFont.getHeight();
    }

    public final int stringWidth(String text) {
        if (this.glyphs == null) {
            return this.javaFont.stringWidth(text);
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // The spacing is added after every character, the last one included: advances 3 and 5
            // give 3 + 1 + 5 + 1 = 10.
            width += this.charAdvances[charIndex(text.charAt(i))] + this.charSpacing;
        }
        return width;
    }

    /** Draws in the font's own colour, with a one-pixel outline unless that colour is -1. */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // Four copies shifted one pixel left, right, up and down form the outline, and the fill
        // drawn last covers their centre.
        if (this.outline != -1) {
            g.setColor(this.outline);
            draw(g, text, x - 1, y, anchor);
            draw(g, text, x + 1, y, anchor);
            draw(g, text, x, y - 1, anchor);
            draw(g, text, x, y + 1, anchor);
        }
        g.setColor(this.color);
        draw(g, text, x, y, anchor);
    }

    private void draw(Graphics g, String text, int x, int y, int anchor) {
        if (this.glyphs == null) {
            g.setFont(this.javaFont);
            g.drawString(text, x, y, anchor);
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        // The caller's clip is saved so it can be put back after each glyph narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            int index = charIndex(text.charAt(i));
            int advance = this.charAdvances[index];
            // clipRect intersects with the current clip, so a glyph never draws outside the
            // caller's area and only advance pixels of the strip show.
            g.clipRect(x, y, advance, getHeight());
            // The whole strip is drawn shifted left by the glyph's offset, so that glyph lands at
            // x.
            g.drawImage(this.glyphs, x - this.glyphX[index], y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            x += advance + this.charSpacing;
        }
    }
}
