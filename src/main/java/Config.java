/*
 * Shows a scrolling collection of 20 entries, each with a required count, a title, a description
 * and an unlocked sprite, and tracks each entry's progress towards its count. init loads resources
 * in numbered steps. enter places the camera on the selected entry. update eases the camera
 * towards the selected entry and reports menu exits. paint draws the background, every entry and a
 * wrapped text panel that layoutText builds for the selection. handleKey changes the selection.
 * The progress counts and the selection are shared static state, changed by addProgress,
 * unlockRandom and clearProgress and persisted by save and load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Config {

   /**
    * Count each entry needs before isSolved reports it solved; the titles, descriptions, codes,
    * positions and progress arrays all use the same entry index.
    */
   private static final int[] requirements = new int[]{10, 30, 50, 1, 1, 1, 1, 1, 10, 20, 40, 10, 20, 40, 50, 100, 100, 200, 60, 1};

   private static final int[] titleIds = {87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106};

   private static String[] titles;

   private static final int[] descriptionIds = {107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126};

   private static String[] descriptions;

   /**
    * Resource codes of each entry's unlocked sprite, loaded in init step 0; the array's length
    * also bounds the selection wrap in handleKey.
    */
   private static final int[] codes = {2293845, 2293846, 2293844, 2818085, 2818074, 2818082, 2818072, 2818078, 2818073, 2818083, 2818076, 2818077, 2818081, 2818075, 2818084, 2818080, 2818087, 2818086, 2818079, 2818088};

   private static Sprite[] sprites;

   private static Sprite background;

   private static Sprite indicator;

   private static Sprite lockedSprite;

   /**
    * Per-entry x and y inside the background sprite, read in init step 2; paint indexes entries 0
    * to 19, so the data must hold at least 20 records.
    */
   private static int positions[][];

   private static int offsetY;

   private static int contentHeight;

   private static ListMenu menu;

   private static Font2 font;

   /**
    * Current count per entry, compared with requirements by isSolved, written by save and read by
    * load.
    */
   private static int[] progress = new int[20];

   private static String progressFormat;

   private static int selected;

   /**
    * Camera position in background coordinates, moved by update towards the selected entry's
    * position.
    */
   private static int scrollX;

   private static int scrollY;

   private static String[] lines;

   private static int tickAccum;

   /**
    * Screen point where the camera position appears, set by layoutText; paint shifts everything by
    * target minus scroll.
    */
   private static int targetX;

   private static int targetY;

   private static int startX;

   private static int startY;

   private static int panelX;

   private static int textY;

   private static int textWidth;

   private static int textHeight;

   /**
    * Each call runs one numbered loading step; steps 0 to 5 must all have run before enter, update
    * or paint, which use the sprites, positions, indicator, menu, font and format string set here.
    * Other values do nothing.
    */
   public static final void init(int action, Font2 fontResource) {
      ResourceCache cache = ResourceCache.getInstance();

      int count;
      switch(action) {
         case 0:
            count = codes.length;
            sprites = new Sprite[count];

            for(int j = 0; j < count; ++j) {
               sprites[j] = cache.getResource(codes[j]);
            }
            break;
         case 1:
            font = fontResource;
            lockedSprite = cache.getResource(2293847);
            indicator = cache.getResource(2490372);
            break;
         case 2: {
            TiledBackground.load(2949128);
            background = cache.getResource(2818069);
            short[] data = background.data;
            int cursor = background.getDataOffset();
            // The background's frame data starts with a record count followed by five-short
            // records, each with x two shorts and y three shorts past the record start, so the
            // cursor moves five per record.
            count = data[cursor];
            positions = new int[count][2];

            for(int k = 0; k < count; ++k) {
               positions[k][0] = data[cursor += 2];
               positions[k][1] = data[++cursor];
               cursor += 2;
            }

            return;
         }
         case 3: {
            // This sprite is only measured and not kept: the short five past its data offset
            // becomes contentHeight, and data[1] becomes offsetY, both used by layoutText.
            Sprite indicatorSprite = new Sprite(ImageCache.decodeFrame(2883588, false), false);
            short[] data = indicatorSprite.data;
            int cursor = indicatorSprite.getDataOffset();
            cursor += 5;
            contentHeight = data[cursor];
            offsetY = indicatorSprite.data[1];
            break;
         }
         case 4:
            menu = new ListMenu();
            menu.init(ListMenu.LIST, 5, 3);
            menu.softKeyCodes[1] = 5;
            menu.setStyle(ListMenu.STYLE_FULLSCR);
            // The menu covers the screen above the soft-key bar.
            menu.setDrawPosition(0, 0, Platform.getWidth(), Platform.getHeight() - Platform.getSoftKeyHeight());
            break;
         case 5:
            progressFormat = Platform.getString(129);
            break;
      }

   }

   public static final void reset() {
      titles = null;
      descriptions = null;
      sprites = null;
      background = null;
      indicator = null;
      lockedSprite = null;
      positions = null;
      progressFormat = null;
      lines = null;
      TiledBackground.release();
   }

   /**
    * Jumps the camera straight to the selected entry, so no easing plays on entry, then rebuilds
    * the text panel.
    */
   public static final void enter() {
      menu.reset();
      scrollX = positions[selected][0];
      scrollY = positions[selected][1];
      layoutText();
   }

   /**
    * Returns -3 when the menu reports an event whose first value is 0, otherwise -1.
    */
   public static final int update(int ticks) {
      sprites[selected].update(ticks);
      indicator.update(ticks);
      lockedSprite.update(ticks);
      tickAccum += ticks;
      // Easing runs once per 33 or more accumulated ticks, using the whole accumulated time as the
      // step weight before clearing it.
      if (tickAccum >= 33) {
         int elapsed = tickAccum;
         tickAccum = 0;
         int dstX = positions[selected][0];
         int dstY = positions[selected][1];
         int diffX = dstX - scrollX;
         int diffY = dstY - scrollY;
         // Each step covers elapsed/256 of the remaining distance; for example 100 pixels left and
         // 40 ticks gives 4000 >> 8 = 15 pixels.
         int stepX = diffX * elapsed >> 8;
         int stepY = diffY * elapsed >> 8;
         // move at least one pixel per step towards the selected item
         if (stepX <= 1 && stepX >= -1) {
            if (diffX > 0) {
               ++scrollX;
            } else if (diffX < 0) {
               --scrollX;
            }
         } else {
            scrollX += stepX;
         }

         if (stepY <= 1 && stepY >= -1) {
            if (diffY > 0) {
               ++scrollY;
            } else if (diffY < 0) {
               --scrollY;
            }
         } else {
            scrollY += stepY;
         }
      }

      int[] event;
      if ((event = menu.update(ticks)) != null && event[0] == 0) {
         return -3;
      } else {
         return -1;
      }
   }

   /**
    * The camera offset puts the selected entry at (targetX, targetY); unsolved entries share the
    * locked sprite, and text lines are drawn from startY one font height apart.
    */
   public static final void paint(Graphics g) {
      int x = targetX - scrollX;
      int y = targetY - scrollY;
      TiledBackground.paint(g, x, y);
      background.draw(g, x, y);

      for(int i = 0; i < 20; ++i) {
         (!isSolved(i) ? lockedSprite : sprites[i]).draw(g, x + positions[i][0], y + positions[i][1]);
      }

      indicator.draw(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
      NinePatchFrame.drawFrame(g, 2621466, panelX, textY, textWidth, textHeight);
      int lineHeight = font.getHeight();
      int lineY = startY;

      for(int i = 0; i < lines.length; ++i) {
         font.drawString(g, lines[i], startX, lineY, 17);
         lineY += lineHeight;
      }

   }

   /**
    * The menu sees every key first; only events of type 0 move the selection, game action 52 back
    * and 54 forward, wrapping around the entry count and re-laying the text.
    */
   public static final void handleKey(int keyCode, int eventType) {
      menu.handleKey(keyCode, eventType);
      if (eventType == 0) {
         keyCode = Platform.getGameAction(keyCode);
         if (keyCode == 52) {
            --selected;
            if (selected < 0) {
               selected = codes.length - 1;
            }

            layoutText();
         } else if (keyCode == 54) {
            ++selected;
            if (selected >= codes.length) {
               selected = 0;
            }

            layoutText();
            return;
         }
      }

   }

   /**
    * Builds the panel text for the selected entry, a numbered title, then a progress line only for
    * an unsolved entry with a nonzero count, then the description, and wraps, sizes and places the
    * panel.
    */
   private static final void layoutText() {
      int screenWidth = Platform.getWidth();
      int centerX = screenWidth >> 1;
      int screenHeight = Platform.getHeight();
      int fontHeight = font.getHeight();
      panelX = screenWidth >> 5;
      textWidth = screenWidth - panelX - panelX;
      StringBuffer descBuf = new StringBuffer();
      int pad = selected;
      // Entries are numbered from 1; the format receives the current count and the requirement as
      // its two arguments.
      descBuf.append(pad + 1).append(". ").append(getTitle(selected)).append(isSolved(pad) ? "" : (progress[pad] == 0 ? "" : new StringBuffer().append("\\n").append(Platform.format(progressFormat, new String[]{new StringBuffer().append("").append(progress[pad]).toString(), new StringBuffer().append("").append(requirements[pad]).toString()})).toString())).append("\\n");
      pad = selected;
      // Descriptions are fetched per entry on first use and cached until reset.
      if (descriptions == null) {
         descriptions = new String[descriptionIds.length];
      }

      if (descriptions[pad] == null) {
         descriptions[pad] = Platform.getString(descriptionIds[pad]);
      }

      String desc = descBuf.append(descriptions[pad]).toString();
      lines = ListMenu.wrapText(desc, font, textWidth);
      int maxLineWidth = 0;

      // Each line's width gets two font heights of padding, the panel shrinks to the widest padded
      // line and is centred; for example a 240-wide screen gives margin 7 and width 226, and a
      // widest line of 150 with font height 16 gives 182 and panelX 29.
      for(int i = 0; i < lines.length; ++i) {
         pad = fontHeight + fontHeight + font.stringWidth(lines[i]);
         if (pad > maxLineWidth) {
            maxLineWidth = pad;
         }
      }

      if (maxLineWidth < textWidth) {
         textWidth = maxLineWidth;
      }

      panelX = screenWidth - textWidth >> 1;
      textHeight = fontHeight * lines.length;
      // Free height is split into thirds. For example, a height of 320 with contentHeight 200 and
      // 60 of text gives spare 20 and textY 240.
      int spare = (screenHeight - contentHeight - textHeight) / 3;
      textY = contentHeight + spare + spare;
      startX = centerX;
      startY = textY;
      targetX = centerX;
      // targetY places the selected entry offsetY below the spare space at the top, above the text
      // panel.
      targetY = spare + offsetY;
   }

   private static final boolean isSolved(int index) {
      return progress[index] >= requirements[index];
   }

   public static final boolean isComplete() {
      for(int i = 0; i < 20; ++i) {
         if (!isSolved(i)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Counts stop at the requirement: a solved entry is left as is, and the title is logged once,
    * on the increment that reaches it.
    */
   public static final void addProgress(int index) {
      if (!isSolved(index)) {
         ++progress[index];
         if (isSolved(index)) {
            MessageLog.appendLog(getTitle(index));
         }
      }

   }

   /**
    * Picks a random entry and walks forward to the first unsolved one, wrapping from 19 to 0, for
    * at most 21 steps; for example a start of 18 with 18 and 19 solved lands on 0. With all
    * entries solved the final check leaves everything unchanged.
    */
   public static final void unlockRandom() {
      Random random = new Random();
      int index = random.nextInt(20);
      int attempts = 0;

      for(; attempts <= 20 && isSolved(index); index = index == 20 ? 0 : index) {
         ++attempts;
         ++index;
      }

      if (!isSolved(index)) {
         progress[index] = requirements[index];
         MessageLog.appendLog(getTitle(index));
      }

   }

   /**
    * Titles are loaded per entry on first use and cached until reset.
    */
   private static final String getTitle(int index) {
      if (titles == null) {
         titles = new String[titleIds.length];
      }

      if (titles[index] == null) {
         titles[index] = Platform.getString(titleIds[index]);
      }

      return titles[index];
   }

   /**
    * Reads the 20 counts and then the selection, in the same order save writes them, 84 bytes in
    * all.
    */
   public static final void load(DataInputStream input) throws IOException {
      for(int i = 0; i < 20; ++i) {
         progress[i] = input.readInt();
      }

      selected = input.readInt();
   }

   public static final void save(DataOutputStream output) throws IOException {
      for(int i = 0; i < 20; ++i) {
         output.writeInt(progress[i]);
      }

      output.writeInt(selected);
   }

   /**
    * Clears the counts only; the selection and cached strings stay.
    */
   public static final void clearProgress() {
      for(int i = 0; i < 20; ++i) {
         progress[i] = 0;
      }

   }

}
