import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's MIDlet. It creates the fonts and EvolutionScreen, and runs the screen flow held by a
 * TileLayer: cells 0-16 are menus, 17-34 screens and 35-44 conditions. Entering a cell releases the
 * resource groups the cell left behind no longer uses, runs the load steps of its groups and its own
 * behind the progress screen, builds its menu, and hands it to EvolutionScreen.setScreen.
 */
public final class DCEvolution extends GameMidlet {
    /** Resource id of the flow, in TileLayer's layout. */
    static final int FLOW_ID = 0x030000;
    /** Frame sets of ListMenu's scroll arrows: normal, pressed and disabled of each. */
    private static final int[] UP_ARROW = {0x2E0000, 0x2E0001, 0x2E0002};
    private static final int[] DOWN_ARROW = {0x2E0003, 0x2E0004, 0x2E0005};

    private EvolutionScreen screen;
    private TileLayer flow;
    /** The cell left last, conditions included, handed to setScreen. */
    private int lastCell = -1;
    /** Bit g is set while resource group g is loaded. */
    private int loadedGroups;
    /** The cell being loaded, or -1. */
    private int loadingCell = -1;
    private int loadStep;
    /** The load steps: g << 8 | s for step s of group g, -1 - s for the cell's own step s. */
    private int[] steps;

    /**
     * The index picks a row of Platform.getLanguages(); out of range leaves the language as it is,
     * and the row's code, not its name, selects the file.
     */
    public void applyLanguage(int language) {
        String[][] table = Platform.getLanguages();
        if (language >= 0 && language < table.length) {
            Platform.selectLanguage(table[language][1]);
        }
    }

    public void notifyLifecycle(int event) {
        // Before event 2 has built the screen every other event is dropped; if font creation fails
        // the screen stays null and so does every later event.
        if (this.screen == null && event != 2) {
            return;
        }
        switch (event) {
            case 2:
                Font2 title;
                Font2 primary;
                Font2 secondary;
                // Font2 throws only for a glyph strip without metrics; these fonts have no strip,
                // so the catch cannot run with these arguments.
                try {
                    // Outline -1 means none, so only the title is drawn with a white outline.
                    title = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x203060, 0xFFFFFF);
                    primary = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
                    secondary = new Font2(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x303030, -1);
                } catch (IOException e) {
                    return;
                }
                // The ListMenu defaults and arrows are set before the first cell is entered, since
                // buildMenu creates every ListMenu from then on.
                ListMenu.defaultTitleFont = title;
                ListMenu.defaultItemFont = primary;
                ListMenu.defaultSubFont = secondary;
                ListMenu.upArrow = new Sprite(ImageCache.decodeFrames(UP_ARROW), true);
                ListMenu.downArrow = new Sprite(ImageCache.decodeFrames(DOWN_ARROW), true);
                this.screen = new EvolutionScreen(this, title, primary, secondary);
                this.flow = new TileLayer(FLOW_ID, this.screen);
                enter(this.flow.currentTile);
                break;
            case 0:
                this.screen.setMutedFlag(true);
                break;
            case 1:
                this.screen.setMutedFlag(false);
                this.screen.requestRedraw();
                break;
            case 5:
                this.screen.markDirty();
                break;
            default:
                break;
        }
    }

    /** Offset of the record of a menu cell, just past its fixed header, at its link list. */
    private int menuLinks(int cell) {
        byte[] data = this.flow.data;
        // This skip must match what buildMenu reads: the title-art entries at 5 bytes each, then
        // the two soft-key bytes. Example: with 2 art entries the links start 8 + 1 + 10 + 2 = 21
        // bytes into the record.
        int offset = this.flow.tileOffsets[cell] + 8;
        return offset + 1 + 5 * (data[offset] & 0xFF) + 2;
    }

    /** Moves to the cell the flow now points at, passing through conditions and hidden menus. */
    private void enter(int next) {
        TileLayer flow = this.flow;
        int old = flow.currentIndex;
        while (true) {
            // A condition takes link 0 when it holds and link 1 otherwise; lastCell follows it, so
            // setScreen sees the last condition passed.
            if (next >= flow.conditionBase) {
                this.lastCell = next;
                flow.recordStack = false;
                short[] links = flow.choiceLinks[next - flow.conditionBase];
                flow.apply(links[this.screen.checkCondition(next) ? 0 : 1]);
            } else if (next < flow.tileCount && !this.screen.isMenuAvailable(next)) {
                flow.recordStack = false;
                flow.apply(flow.data[menuLinks(next) + 1] & 0xFF);
            } else {
                break;
            }
            next = flow.currentTile;
        }
        // old is -1 only on the first entry, when there is no cell to leave.
        if (old != -1) {
            this.screen.onAction(old);
            if (flow.isMenu(old)) {
                flow.releaseCell(old);
            }
        }
        // The low byte of tileFlags holds the groups the cell needs; groups loaded but not needed
        // are released before anything loads.
        int groups = flow.tileFlags[next] & 0xFF;
        for (int g = 0; g < 8; g++) {
            if ((this.loadedGroups & ~groups & 1 << g) != 0) {
                this.screen.release(g);
            }
        }
        this.loadedGroups &= groups;
        int count = 0;
        // Steps are packed g << 8 | s, so a group's step s must stay below 256, and all steps of
        // one entry must fit in 256 slots. Example: step 2 of group 3 is 0x302; the cell's own
        // step 0 is -1 and its step 4 is -5.
        int[] list = new int[256];
        for (int g = 0; g < 8; g++) {
            if ((groups & ~this.loadedGroups & 1 << g) != 0) {
                for (int s = 0, n = this.screen.getGroupStepCount(g); s < n; s++) {
                    list[count++] = g << 8 | s;
                }
            }
        }
        for (int s = 0, n = this.screen.getLoadStepCount(next); s < n; s++) {
            list[count++] = -1 - s;
        }
        // Groups count as loaded from here, before their steps run, so the next entry releases or
        // skips them by this mask.
        this.loadedGroups |= groups;
        this.steps = new int[count];
        System.arraycopy(list, 0, this.steps, 0, count);
        this.loadStep = 0;
        this.loadingCell = next;
        flow.running = count > 0;
        flow.finished = false;
        flow.reversed = false;
        flow.remaining = 0;
        flow.elapsed = 0;
        // elapsed counts finished steps against totalTime; the floor of 1 keeps a cell with no
        // steps from a zero total.
        flow.totalTime = Math.max(count, 1);
    }

    /** Runs load steps for about one frame; the cell opens once all ran and no image is pending. */
    private void load() {
        TileLayer flow = this.flow;
        // Each step runs to its end, so a frame can go past the 30 ms; pending images then get
        // only the time that is left.
        long end = System.currentTimeMillis() + 30;
        while (this.loadStep < this.steps.length && System.currentTimeMillis() < end) {
            int step = this.steps[this.loadStep];
            if (step >= 0) {
                this.screen.loadGroupStep(step >> 8, step & 0xFF);
            } else {
                this.screen.loadResource(this.loadingCell, -1 - step);
            }
            flow.elapsed = ++this.loadStep;
        }
        while (ImageCache.getPendingCount() > 0 && System.currentTimeMillis() < end) {
            ImageCache.processPendingLoad();
        }
        if (this.loadStep < this.steps.length || ImageCache.getPendingCount() > 0) {
            return;
        }
        // loadingCell goes back to -1 before setScreen, so update, render and onKey serve the new
        // cell from their next call on.
        int cell = this.loadingCell;
        this.loadingCell = -1;
        flow.running = false;
        ListMenu menu = null;
        // Soft keys are cleared before the menu is built and the screen set, so none of the old
        // cell's keys stay shown.
        Platform.clearSoftKeys();
        // Cells below tileCount are menus; the screens that reach here get no ListMenu.
        if (cell < flow.tileCount) {
            menu = buildMenu(cell);
            menu.scrollToItem(flow.savedFocus[cell]);
            menu.reset();
        }
        // Reaching cell 0 empties the history, whatever path led there.
        if (cell == 0) {
            flow.historySize = 0;
        }
        this.screen.setScreen(this.lastCell, cell, menu);
        this.lastCell = cell;
        // currentIndex changes only here, once the cell opens, so update's check calls enter once
        // per move.
        flow.currentIndex = cell;
        flow.currentTile = cell;
        flow.frame = menu;
        if (menu != null) {
            flow.frames[cell] = menu;
            int offset = menuLinks(cell);
            flow.jumpTargets = new short[this.flow.data[offset] & 0xFF];
            for (int n = 0; n < flow.jumpTargets.length; n++) {
                flow.jumpTargets[n] = TileLayer.toShortIndex(flow.data[offset + 1 + n]);
            }
        } else {
            // A screen takes its targets from branchLinks, indexed from screenBase, not from the
            // record.
            flow.jumpTargets = flow.branchLinks[cell - flow.screenBase];
        }
    }

    /**
     * Builds a menu cell's ListMenu from its record: mode, item count, align, style, title id,
     * title art, enter and exit soft keys, links, then per item its type (0xFF empty), label id,
     * action code and icon art, and for option items the option label ids and option art.
     */
    private ListMenu buildMenu(int cell) {
        EvolutionScreen screen = this.screen;
        byte[] data = this.flow.data;
        int p = this.flow.tileOffsets[cell];
        ListMenu menu = new ListMenu();
        int align = data[p + 2] & 0xFF;
        int count = data[p + 1] & 0xFF;
        // Record header: mode at 0, item count at 1, align at 2, style at 3, title id at 4-7,
        // title art count at 8 with its entries from 9.
        screen.setItems(cell, menu, data[p] & 0xFF, count, align);
        // applyValue runs with 1 before the items are set and with 2 after them, just before
        // layoutMenu.
        screen.applyValue(cell, menu, 1);
        EvolutionScreen.setStyle(menu, data[p + 3] & 0xFF);
        String title = Platform.getString(TileLayer.readInt(data, p + 4));
        Image[][] images = new Image[1][];
        Sprite[] sprites = new Sprite[1];
        p = TileLayer.readImages(data, p + 9, data[p + 8] & 0xFF, images, sprites);
        if (images[0] != null) {
            EvolutionScreen.setTextImage(menu, title, images[0][0], align);
        } else {
            screen.setText(menu, title, sprites[0], align);
        }
        screen.setValue(menu, TileLayer.toShortIndex(data[p]), 0);
        screen.setValue(menu, TileLayer.toShortIndex(data[p + 1]), 1);
        // Skips the two soft-key bytes, the link count byte and that many one-byte links.
        p += 3 + (data[p + 2] & 0xFF);
        for (int i = 0; i < count; i++) {
            int type = data[p] & 0xFF;
            if (type == 0xFF) {
                // An empty slot is a single byte; i still advances, so later items keep their
                // indices.
                p++;
                continue;
            }
            String label = screen.getLabel(cell, TileLayer.readInt(data, p + 1), i);
            int code = TileLayer.toShortIndex(data[p + 5]);
            p = TileLayer.readImages(data, p + 7, data[p + 6] & 0xFF, images, sprites);
            // readImages writes into the shared images and sprites arrays, so the icon must be
            // taken out before an option item's art is read over it.
            Sprite icon = sprites[0];
            Image[] iconImages = images[0];
            if (type == ListMenu.OPTION) {
                // Option labels: a count byte, then a 4-byte string id each, then the option art.
                String[] options = new String[data[p++] & 0xFF];
                for (int n = 0; n < options.length; n++, p += 4) {
                    options[n] = Platform.getString(TileLayer.readInt(data, p));
                }
                p = TileLayer.readImages(data, p + 1, data[p] & 0xFF, images, sprites);
                screen.setChoice(cell, menu, i, label, icon, iconImages, options, sprites[0], images[0], code);
            } else {
                screen.setItem(cell, menu, i, type, label, icon, iconImages, code);
            }
        }
        screen.applyValue(cell, menu, 2);
        screen.layoutMenu(menu);
        return menu;
    }

    public void update(int frameTime) {
        TileLayer flow = this.flow;
        if (flow == null) {
            return;
        }
        if (this.loadingCell != -1) {
            // Loading is not play: the trial clock runs only on frames that play cell 25.
            GameMidlet.skipTimer = true;
            load();
            return;
        }
        int cell = flow.currentIndex;
        flow.recordStack = flow.isMenu(cell);
        int result = this.screen.handleInput(cell, frameTime);
        if (result != -1) {
            flow.apply(result);
        } else if (flow.frame != null) {
            int[] event = flow.frame.update(frameTime);
            if (event != null) {
                // An event of kind 0 carrying the code of soft key slot 1 is applied as -3; any
                // other event applies its own code.
                flow.apply(event[0] == 0 && event[1] == flow.frame.softKeyCodes[1] ? -3 : event[1]);
            }
        }
        if (flow.currentTile != flow.currentIndex) {
            enter(flow.currentTile);
        }
    }

    public void render(Graphics g) {
        TileLayer flow = this.flow;
        if (flow == null) {
            return;
        }
        if (this.loadingCell != -1) {
            // getPercent is floored at 0 before it reaches the progress screen.
            this.screen.paintProgress(g, Math.max(flow.getPercent(), 0));
        } else if (flow.frame != null) {
            this.screen.paintOverlay(flow.currentIndex, g, flow.frame);
        } else {
            this.screen.paint(flow.currentIndex, g);
        }
    }

    public void onKey(int key, int type) {
        TileLayer flow = this.flow;
        // Keys are ignored before the flow exists and while a cell loads; Platform.beginFrame has
        // already taken them off the queue, so they are lost.
        if (flow == null || this.loadingCell != -1) {
            return;
        }
        if (flow.frame != null) {
            flow.frame.handleKey(key, type);
        }
        // The screen sees every key, after the menu if there is one.
        this.screen.onKeyAction(flow.currentIndex, key, type);
    }
}
