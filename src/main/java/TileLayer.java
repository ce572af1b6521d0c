/*
 * Parses a binary cell table read by Platform.readBytes and navigates it. init walks the bytes
 * once: an entry count, that many 16-bit tile ids, the three group sizes, one flag byte and one
 * 16-bit offset per cell, and then the starting tile. After that it reads the link lists of the
 * second and third groups from their offsets. apply moves currentTile, keeps an optional back
 * stack in history and reports each selection to the owner; getPercent turns the timing fields
 * into a progress figure.
 */
import javax.microedition.lcdui.Image;

/**
 * Cells come in three groups: index < tileCount is the first group, then screenCount cells, then
 * conditionCount cells. tileFlags and tileOffsets cover all of them in that order.
 */
public final class TileLayer {
    EvolutionScreen owner;
    byte[] data;
    private short[] tileIds;
    short[] tileOffsets;
    byte[] tileFlags;
    int currentIndex;
    int currentTile;
    ListMenu frame;
    short[] jumpTargets;
    short[] cellCodes;
    ListMenu[] frames;
    short[][] tileLinks;
    short[][] branchLinks;
    short[][] choiceLinks;
    int tileCount;
    int screenBase;
    int screenCount;
    int conditionBase;
    boolean inTile;
    boolean recordStack;
    short[] history;
    int historySize;
    boolean running;
    int totalTime;
    int elapsed;
    int spare;
    int extra;
    int remaining;
    boolean reversed;
    short[] tileSteps;
    byte[] savedFocus;
    boolean finished;
    long startTime;

    public TileLayer(int id, EvolutionScreen owner) {
        this.finished = false;
        this.currentIndex = -1;
        this.currentTile = -1;
        init(id, owner);
    }

    private void init(int id, EvolutionScreen owner) {

        this.owner = owner;
        byte[] bs = Platform.readBytes(id);
        this.data = bs;
        int count = bs[0] & 0xFF;
        // Byte 1 is never read, and one more byte is skipped after the id table.
        int p = 2;

        this.tileIds = new short[count];
        for (int n = 0; n < count; n++) {
            // Ids are big-endian: bytes 0x01 0x2C give 300, and 0xFF 0xFF casts to -1, which apply
            // treats as no target.
            this.tileIds[n] = (short) ((bs[p++] & 0xFF) << 8 | (bs[p++] & 0xFF));
        }
        p++;

        this.tileCount = bs[p++] & 0xFF;
        this.screenBase = this.tileCount;
        this.screenCount = bs[p++] & 0xFF;
        this.conditionBase = this.screenBase + this.screenCount;
        int conditionCount = bs[p++] & 0xFF;

        int total = this.tileCount + this.screenCount + conditionCount;
        this.tileFlags = new byte[total];
        for (int n = 0; n < total; n++) {
            this.tileFlags[n] = bs[p++];
        }

        this.tileOffsets = new short[total];
        for (int n = 0; n < total; n++) {
            this.tileOffsets[n] = (short) ((bs[p++] & 0xFF) << 8 | (bs[p++] & 0xFF));
        }
        // Only the first group has frames and saved focus; the other two hold link lists loaded
        // now.
        this.currentTile = bs[p] & 0xFF;

        this.frames = new ListMenu[this.tileCount];
        this.tileLinks = new short[this.tileCount][];
        this.branchLinks = new short[this.screenCount][];
        this.choiceLinks = new short[conditionCount][];
        this.savedFocus = new byte[this.tileCount];

        // cursor carries absolute cell indices, so the loaders subtract screenBase or
        // conditionBase to find their array slot.
        int cursor = this.tileCount;
        for (int n = 0; n < this.screenCount; n++, cursor++) {
            loadScreenLinks(cursor);
        }
        for (int m = 0; m < conditionCount; m++, cursor++) {
            loadConditionLinks(cursor);
        }

        // history has room for one entry per cell.
        this.history = new short[this.tileCount + conditionCount + this.screenCount];
        this.historySize = 0;
        this.recordStack = false;
    }

    final boolean isMenu(int index) {
        if (index >= 0 && index < this.tileCount) {
            return true;
        }
        return false;
    }

    /**
     * Reads count records of a 4-byte id and a kind byte and returns the offset just past them,
     * count * 5 bytes on. If any id is not -1 and any kind is 2 or 3, all ids become one Sprite in
     * sprites[0]. Otherwise images[0] gets one entry per id: loaded through Platform for kind 0,
     * through ImageCache for kind 1, and null for other kinds. When every id is -1, both outputs
     * stay null.
     */
    static int readImages(byte[] data, int offset, int count, Image[][] images, Sprite[] sprites) {
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] kinds = new byte[count];
        int anySet = 0;
        int spriteKinds = 0;

        for (int n = 0; n < count; n++) {
            ids[n] = readInt(data, offset);
            offset += 4;
            anySet |= ids[n] != -1 ? 1 : 0;
            kinds[n] = data[offset++];
            spriteKinds |= (kinds[n] == 2 || kinds[n] == 3) ? 1 : 0;
        }

        if (anySet != 0) {
            if (spriteKinds != 0) {
                sprites[0] = new Sprite(ImageCache.decodeFrames(ids), true);
            } else {
                images[0] = new Image[count];
                for (int n = 0; n < count; n++) {
                    Image image = null;
                    if (kinds[n] == 0) {
                        image = Platform.getImage(ids[n]);
                    } else if (kinds[n] == 1) {
                        image = ImageCache.loadImage(ids[n], 0, 1024);
                    }
                    images[0][n] = image;
                }
            }
        }
        return offset;
    }

    /** Reads the link list of a cell in the second group. */
    final void loadScreenLinks(int index) {
        byte[] data = this.data;
        // screenBase equals tileCount, so the sum is just index.
        int offset = this.tileOffsets[this.tileCount + (index - this.screenBase)];
        int count = data[offset++] & 0xFF;
        short[] links = new short[count];
        for (int n = 0; n < count; n++) {
            links[n] = toShortIndex(data[offset++]);
        }
        this.branchLinks[index - this.screenBase] = links;
    }

    static short toShortIndex(byte value) {
        short s = (short) (value & 0xFF);
        // Byte 255 stands for no link, so links can only name cells 0 to 254.
        if (s == 255) {
            return -1;
        }
        return s;
    }

    public static int readInt(byte[] data, int offset) {
        // Big-endian; the first byte keeps its sign, so FF FF FF FF reads as -1.
        return data[offset++] << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    /** Reads the two links of a cell in the third group. */
    final void loadConditionLinks(int index) {
        byte[] data = this.data;
        // conditionBase equals tileCount + screenCount, so this indexes the third group directly.
        int offset = this.tileOffsets[this.tileCount + this.screenCount + (index - this.conditionBase)];

        short[] links = new short[2];
        links[0] = toShortIndex(data[offset++]);
        links[1] = toShortIndex(data[offset]);
        this.choiceLinks[index - this.conditionBase] = links;
    }

    /** Handles a command: -2 follows the first jump target, -3 steps back, a non-negative code selects a tile. */
    final void apply(int code) {
        // prev is the top of the back stack, or -1 when the stack is empty.
        short prev = -1;
        if (this.historySize > 0) {
            prev = this.history[this.historySize - 1];
        }

        if (code == -1) {
            // No-op.
            return;
        }
        if (code == -2) {
            // Only the first jump target is used; a null or empty list makes -2 do nothing.
            if (this.jumpTargets != null && this.jumpTargets.length > 0) {
                apply(this.jumpTargets[0]);
            }
            return;
        }
        // Stepping back with an empty history does nothing.
        if (code == -3 && this.historySize > 0) {
            this.inTile = false;
            this.currentTile = prev;
            this.historySize--;
            return;
        }
        if (code >= 0) {
            short target = this.tileIds[code];
            if (target != -1) {
                this.inTile = true;
                this.currentTile = target;
                // Before a move, the focus of a menu cell is saved so it can be restored later.
                if (isMenu(this.currentIndex)) {
                    this.savedFocus[this.currentIndex] = (byte) this.frame.focusIndex;
                }
                // Selecting the tile already on top of the stack pops it rather than pushing, so
                // it acts like -3 while still notifying the owner.
                if (prev == target) {
                    this.inTile = false;
                    this.historySize--;
                } else if (this.recordStack) {
                    // What is pushed is currentIndex, the cell being left, and only while
                    // recordStack is set.
                    this.history[this.historySize++] = (short) this.currentIndex;
                }
            }
            // The owner hears every non-negative code, including ones whose tile id is -1 and so
            // leave the position alone.
            this.owner.onCommand(code);
        }
    }

    final void releaseCell(int index) {
        if (this.frames[index] != null) {
            this.frames[index].dispose();
            this.frames[index] = null;
        }
    }

    /** -1 if idle, 100 when finished, or the progress percentage. */
    public final int getPercent() {
        int percent = -1;
        if (this.running) {
            if (finished) {
                percent = 100;
            } else {
                // left is the share not reserved by remaining. Going forward, the figure runs from
                // 0 to left and jumps to 100 only when elapsed equals totalTime and no images are
                // pending; reversed, it starts at left and climbs to 100. With remaining 20,
                // totalTime 1000 and elapsed 500, forward gives 40 and reversed gives 90.
                int left = 100 - this.remaining;
                if (this.reversed) {
                    percent = left + (this.elapsed * this.remaining / this.totalTime);
                } else {
                    percent = this.elapsed * left / this.totalTime;
                    if (this.elapsed == this.totalTime && ImageCache.getPendingCount() == 0) {
                        percent = 100;
                    }
                }
            }
        }
        return percent;
    }
}
