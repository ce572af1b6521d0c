/*
 * Shows a short sequence of illustrated text pages as a state machine: 0 fades in, 1 shows the
 * current page and waits for a key, 2 plays an overlay animation for 700 ms before the next page,
 * and 3 fades out. loadStep steps 0 and 1 and a font must be in place before restart, since
 * entering state 0 lays out text from labels. update returns -1 while running and -2 once the
 * closing fade ends. A firstRun flag, cleared by restart, is saved and restored through the stream
 * methods.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{

    /**
     * frameIndex indexes both frames, built from these ids, and labels, built from textIds, so the
     * two id arrays stay the same length.
     */
    private static final int[] frameIds =
    {
        0x28000D, 0x28000C
    };
    private static Sprite frames[];
    private static Sprite sprite;
    private static Sprite overlay;
    /**
     * Vertical offsets read from the main sprite's first frame, which layout uses to place the
     * sprite relative to the text panel.
     */
    private static int titleOffset;
    private static int footerOffset;
    private static final int textIds[] =
    {
        0x10010, 0x10011
    };
    private static String labels[];
    private static int state;
    private static int stateTime;
    private static int frameIndex;
    private static boolean nextRequested;
    private static boolean skipRequested;
    private static Font2 font;
    private static String lines[];
    private static int textX;
    private static int textY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int textBlockHeight;
    private static int drawX;
    private static int drawY;
    private static boolean firstRun = true;

    public static final void loadStep(int step, Font2 font2)
    {
        font = font2;
        switch(step)
        {
        default:
            break;

        case 1:
            labels = new String[textIds.length];
            for(int i = 0; i < textIds.length; i++)
                labels[i] = Platform.getString(textIds[i]);

            break;

        case 2:
            TiledBackground.load(0x2D0008);
            break;

        case 0:
            ResourceCache cache = ResourceCache.getInstance();
            frames = new Sprite[frameIds.length];
            for(int i = 0; i < frameIds.length; i++)
                frames[i] = cache.getResource(frameIds[i]);

            sprite = cache.getResource(0x28000A);
            overlay = cache.getResource(0x2B0011);
            sprite.setFrame(0);
            // Reads the shorts at getDataOffset()+3 and getDataOffset()+5 of frame 0.
            short data[] = sprite.data;
            int pos = sprite.getDataOffset();
            titleOffset = data[pos += 3];
            footerOffset = data[pos += 2];
            break;
        }
    }

    public static final void unload()
    {
        frames = null;
        sprite = null;
        overlay = null;
        labels = null;
        TiledBackground.release();
    }

    public static final void restart()
    {
        stateTime = 0;
        frameIndex = 0;
        nextRequested = false;
        skipRequested = false;
        setState(0);
        firstRun = false;
    }

    private static final void setState(int state)
    {
        // Clearing the request flags here keeps a key pressed in one state from acting in the
        // next.
        nextRequested = false;
        skipRequested = false;
        stateTime = 0;
        GameScreen.state = state;
        Platform.clearSoftKeys();
        switch(state)
        {
        case 0:
            Transition.start(0, 1100, null);
            layout();
            break;

        case 1:
            // Soft keys 12 and 14 are the codes onKeyEvent treats as next and skip.
            Platform.setSoftKey(12, 0);
            Platform.setSoftKey(14, 4);
            layout();
            break;

        case 2:
            overlay.seek(0);
            break;

        case 3:
            Transition.start(1, 1100, null);
            break;
        }
    }

    public static final int update(int deltaTime)
    {
        stateTime += deltaTime;
        sprite.update(deltaTime);
        switch(state)
        {
        case 0:
            // The fade is finished when Transition.advance reports 2.
            if(Transition.advance(deltaTime) == 2)
                setState(1);
            break;

        case 1:
            if(nextRequested)
            {
                // If more pages remain, the overlay plays first; on the last page, next behaves
                // like skip.
                if(frameIndex < frameIds.length - 1)
                    setState(2);
                else
                    setState(3);
            } else
            if(skipRequested)
                setState(3);
            break;

        case 2:
            overlay.update(deltaTime);
            if(stateTime >= 700)
            {
                // Advancing here and then calling setState(1) re-runs layout, so the text is
                // wrapped for the new page.
                frameIndex++;
                setState(1);
            }
            break;

        case 3:
            if(Transition.advance(deltaTime) == 2)
                return -2;
            break;
        }
        return -1;
    }

    public static final void render(Graphics graphics)
    {
        TiledBackground.paint(graphics, 0, 0);
        switch(state)
        {
        default:
            break;

        // During the page change the overlay replaces the page image and no text is shown.
        case 2:
            overlay.draw(graphics, drawX, drawY);
            sprite.draw(graphics, drawX, drawY);
            break;

        case 1:
            frames[frameIndex].draw(graphics, drawX, drawY);
            sprite.draw(graphics, drawX, drawY);
            drawLines(graphics);
            break;

        case 0:
        case 3:
            frames[frameIndex].draw(graphics, drawX, drawY);
            sprite.draw(graphics, drawX, drawY);
            drawLines(graphics);
            Transition.render(graphics);
            break;
        }
    }

    private static final void drawLines(Graphics graphics)
    {
        NinePatchFrame.drawFrame(graphics, 0x2B0012, panelX, panelY, panelWidth, textBlockHeight);
        for(int i = 0; i < lines.length; i++)
            font.drawString(graphics, lines[i], textX, textY + i * font.getHeight(), 17);

    }

    private static final void layout()
    {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int centerX = width >> 1;
        // The side margin is width/64; e.g. width 240 gives panelX 3 and panelWidth 234.
        panelX = width >> 6;
        panelWidth = width - panelX - panelX;
        lines = ListMenu.wrapText(labels[frameIndex], font, panelWidth);
        textBlockHeight = lines.length * font.getHeight();
        int totalHeight = textBlockHeight + footerOffset;
        int remaining = height - totalHeight;
        // Free height is split in thirds: height 320, text 60 and footer 80 leave 180, so gap is
        // 60, text starts at 60 and drawY is 60 + 60 + 60 minus titleOffset.
        int gap = remaining / 3;
        textX = centerX;
        textY = gap;
        panelY = gap;
        drawX = centerX;
        drawY = gap + (textBlockHeight + gap) - titleOffset;
    }

    public static final void onKeyEvent(int keyCode, int eventType)
    {
        if(state != 1)
            return;
        // Next is requested by event type 3 with key 12, or by event 0 whose game action is 53;
        // event 3 with key 14 requests skip.
        if(eventType == 3 && keyCode == 12 || eventType == 0 && Platform.getGameAction(keyCode) == 53)
            nextRequested = true;
        else if(eventType == 3 && keyCode == 14)
            skipRequested = true;
    }

    public static final boolean isFirstRun()
    {
        return firstRun;
    }

    public static final void readState(DataInputStream dataInputStream)
        throws IOException
    {
        // Must mirror writeState, which writes a single boolean.
        firstRun = dataInputStream.readBoolean();
    }

    public static final void writeState(DataOutputStream dataOutputStream)
        throws IOException
    {
        dataOutputStream.writeBoolean(firstRun);
    }

    public static final void resetFirstRun()
    {
        firstRun = true;
    }

}
