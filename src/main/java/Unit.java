/*
 * Models a game object on an IsoMap. It holds a world position, an altitude, a collision box for
 * its type, and a state machine whose states pick animations from ResourceCache by integer id.
 * init sets the box and a starting state. setState picks a resource and whether it loops, loads it
 * into the unit's own Sprite and stamps the start time. On each tick, update changes state when an
 * animation finishes or time runs out, animate advances the Sprite, and render projects the
 * position through IsoMap and draws it. State 7 makes all three of these per-tick methods do
 * nothing. Types 70 to 74 take their animations from frameTable by state and facing.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    /**
     * render draws this number for types 102 and 24.
     */
    public int          value;
    public int          x;
    public int          y;
    /**
     * init clears every bit and then sets 0x2 for some types; setState sets or clears 0x1 for
     * others.
     */
    public int          flags;
    public int          type;
    /**
     * Passed to IsoMap.screenY, so it moves the drawn position; type 102 raises it on every tick.
     */
    public int          altitude;
    public int          state;
    /**
     * Used as a 10-bit angle: lookupFrame masks it with 0x3FF and scales 1024 to 360 degrees, and
     * render masks it the same way for type 52.
     */
    public int          angle;
    /**
     * rescale divides by this value and scales the three velocities by the ratio, so a speed of 0
     * makes rescale do nothing.
     */
    public int          speed;
    public int          velocityX;
    public int          velocityY;
    public int          velocityZ;
    /**
     * World time of the last setState call with a state other than 0; elapsed counts from here.
     */
    private int          startTime;
    /**
     * The Sprite this unit owns. setState loads cached resources into it through copyTo, and frame
     * and repeat are then set here, not on the cached Sprite.
     */
    private Sprite      anim;
    private IsoMap      world;
    public Unit         link;
    /**
     * Offset of the box from x and y. With width and height it forms the rectangle that overlaps
     * tests; only init sets these values.
     */
    private int         offsetX;
    private int         offsetY;
    public int          width;
    private int         height;
    /**
     * Indexed as [type - 70][state column][facing], the way lookupFrame builds the indices. In
     * each row, columns 0 to 2 hold six facings each, and columns 3 and 4 hold one entry each.
     */
    private static int[][][] frameTable;

    static 
    {
        int[][][] s = {
                    {{0x2A0029,0x2A0029,0x2A0012,0x2A0012,0x2A002A,0x2A000D},
                     {0x2A001C,0x2A001C,0x2A0000,0x2A0000,0x2A0003,0x2A0001},
                     {0x2A0025,0x2A0025,0x2A0037,0x2A0037,0x2A0024,0x2A0005},
                     {0x28001B},
                     {0x290003}},
                    {{0x2A0027,0x2A0027,0x2A000C,0x2A000C,0x2A002C,0x2A003B},
                     {0x2A0023,0x2A0023,0x2A0002,0x2A0002,0x2A0011,0x2A0026},
                     {0x2A0022,0x2A0022,0x2A0039,0x2A0039,0x2A0036,0x2A003C},
                     {0x28001C},
                     {0x290004}},
                    {{0x2A0007,0x2A0007,0x2A0004,0x2A0004,0x290009,0x2A000E},
                     {0x2A0014,0x2A0014,0x2A002B,0x2A002B,0x2A000A,0x2A002D},
                     {0x290008,0x290008,0x2A0033,0x2A0033,0x2A000F,0x2A0010},
                     {0x290000},
                     {0x290005}},
                    {{0x2A0043,0x2A0043,0x2A001B,0x2A001B,0x2A000B,0x2A001E},
                     {0x2A003E,0x2A003E,0x2A003D,0x2A003D,0x2A0044,0x2A001F},
                     {0x2A0042,0x2A0042,0x2A0040,0x2A0040,0x29000A,0x2A0041},
                     {0x290001},
                     {0x290006}},
                    {{0x2A004B,0x2A004B,0x2A0051,0x2A0051,0x2A0048,0x2A004E},
                     {0x2A0047,0x2A0047,0x2A004A,0x2A004A,0x2A0049,0x2A0046},
                     {0x2B0002,0x2B0002,0x2B0000,0x2B0000,0x2A0045,0x2A004D},
                     {0x290002},
                     {0x290007}}
            };
        s = new int[][][] {
                    {{0x2A0035,0x2A0029,0x2A0012,0x2A0030,0x2A002A,0x2A000D},
                     {0x2A0017,0x2A001C,0x2A0000,0x2A0028,0x2A0003,0x2A0001},
                     {0x2A002F,0x2A0025,0x2A0037,0x2A002E,0x2A0024,0x2A0005},
                     {0x28001B},
                     {0x290003}},
                    {{0x2A0018,0x2A0027,0x2A000C,0x2A0015,0x2A002C,0x2A003B},
                     {0x2A0016,0x2A0023,0x2A0002,0x2A0009,0x2A0011,0x2A0026},
                     {0x2A0008,0x2A0022,0x2A0039,0x2A003A,0x2A0036,0x2A003C},
                     {0x28001C},
                     {0x290004}},
                    {{0x2A0021,0x2A0007,0x2A0004,0x2A0032,0x290009,0x2A000E},
                     {0x2A001D,0x2A0014,0x2A002B,0x2A0038,0x2A000A,0x2A002D},
                     {0x2A0031,0x290008,0x2A0033,0x2A0013,0x2A000F,0x2A0010},
                     {0x290000},
                     {0x290005}},
                    {{0x2A0006,0x2A0043,0x2A001B,0x2A0034,0x2A000B,0x2A001E},
                     {0x2A0020,0x2A003E,0x2A003D,0x29000B,0x2A0044,0x2A001F},
                     {0x2A003F,0x2A0042,0x2A0040,0x2A0019,0x29000A,0x2A0041},
                     {0x290001},
                     {0x290006}},
                    {{0x2A0052,0x2A004B,0x2A0051,0x2B0001,0x2A0048,0x2A004E},
                     {0x2A004C,0x2A0047,0x2A004A,0x2A001A,0x2A0049,0x2A0046},
                     {0x2A0050,0x2B0002,0x2B0000,0x2A004F,0x2A0045,0x2A004D},
                     {0x290002},
                     {0x290007}}
            };
        frameTable = s;
    }
    
    /**
     * Drops the Sprite, map and link references. Afterwards render skips the null Sprite, but
     * elapsed, setState with a state other than 0, and animate or update in any state but 7 would
     * dereference a null field.
     */
    public final void clear()
    {
        this.anim = null;
        this.world = null;
        this.link = null;
    }
    
    /**
     * Tests the two boxes with strict comparisons, so boxes that only share an edge do not
     * overlap. Example: default boxes at x 0 and x 1024 give this right edge 512 and the other
     * left edge 512; 512 < 512 fails, so the result is false.
     */
    public final boolean overlaps(final Unit unit)
    {
        final int left = unit.x + unit.offsetX;
        final int right = left + unit.width;
        final int top = unit.y + unit.offsetY;
        final int bottom = top + unit.height;
        return right > this.x + this.offsetX && left < this.x + this.offsetX + this.width && bottom > this.y + this.offsetY && top < this.y + this.offsetY + this.height;
    }

    /**
     * Time since the last stamped state change. It drives the 5000 limit on state 20 and the 2000
     * lifetime of type 102.
     */
    public final int elapsed() {
        return this.world.currentTime() - this.startTime;
    }
    
    /**
     * Builds an inert unit in state 7, which stays unused until init gives it a type.
     */
    public Unit(final IsoMap world) {
        this.anim = new Sprite();
        this.world = world;
        this.state = 7;
    }
    
    public Unit(final IsoMap world, final int x, final int y, final int altitude, final int type) {
        this.anim = new Sprite();
        this.world = world;
        this.init(x, y, altitude, type);
    }
    
    /**
     * Resets type, position and flags, sets the box for the type, then calls setState with the
     * type's starting state. Most types start in state 0, which update turns into state 1 with its
     * animation on the next tick. Types 101 and 103 to 105 start in state 4, a one-shot animation
     * after which update moves them to state 7.
     */
    public final void init(final int x, final int y, final int altitude, final int type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.altitude = altitude;
        this.flags = 0;
        int defaultState = 0;
        switch (this.type) {
            case 1:
                // Boxes are in world units around x and y. Here the box spans x - 512 to x + 512
                // and y - 512 to y + 512.
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                this.flags |= 0x2;
                break;
            case 45:
                this.offsetX = -1024;
                this.offsetY = -1024;
                this.width = 2048;
                this.height = 2048;
                break;
            case 56:
                this.offsetX = -1024;
                this.offsetY = -1024;
                this.width = 1898;
                this.height = 2598;
                break;
            case 43:
            case 57:
                // Off centre: spans x - 1224 to x + 1024 and y - 474 to y + 1074.
                this.offsetX = -1224;
                this.offsetY = -474;
                this.width = 2248;
                this.height = 1548;
                break;
            case 52:
            case 100:
                this.offsetX = -256;
                this.offsetY = -256;
                this.width = 512;
                this.height = 512;
                break;
            case 54:
                this.offsetX = -512;
                // The box starts below y: it covers x - 512 to x + 1536 and y + 512 to y + 1024.
                this.offsetY = 512;
                this.width = 2048;
                this.height = 512;
                break;
            case 2:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                this.flags |= 0x2;
                break;
            case 3:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                this.flags |= 0x2;
                break;
            case 55:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 512;
                this.height = 2048;
                break;
            case 53:
                this.offsetX = -1024;
                this.offsetY = -1024;
                this.width = 2048;
                this.height = 2048;
                break;
            case 51:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                break;
            case 42:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                this.flags |= 0x2;
                break;
            case 46:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                break;
            case 49:
                // No box is set, so the unit keeps the offsets and size it had before; a new unit
                // has all four at zero.
                break;
            case 50:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                break;
            case 48:
            case 58:
            // Types 48 and 58, and any type not listed, get the 1024-unit box.
            default:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                break;
            case 6:
                this.offsetX = -512;
                this.offsetY = -512;
                this.width = 1024;
                this.height = 1024;
                this.flags |= 0x2;
                break;
            case 44:
                this.offsetX = -1024;
                this.offsetY = -1024;
                this.width = 1898;
                this.height = 2598;
                break;
            case 103:
            case 104:
            case 105:
            // These types set only the starting state, so they also keep their earlier box.
            case 101: {
                defaultState = 4;
                break;
            }
        }
        this.setState(defaultState);
    }
    
    /**
     * Maps a type from 70 to 74 and a state of 1, 5, 6, 9 or 10 to a resource id from frameTable.
     * Any other type or state gives -1, which setState takes to mean no new animation.
     */
    private int lookupFrame(final int state) {
        int row = -1;
        switch (this.type) {
            case 70: {
                row = 0;
                break;
            }
            case 71: {
                row = 1;
                break;
            }
            case 72: {
                row = 2;
                break;
            }
            case 73: {
                row = 3;
                break;
            }
            case 74: {
                row = 4;
                break;
            }
            default: {
                return -1;
            }
        }
        int column = 0;
        switch (state) {
            case 1: {
                column = 0;
                break;
            }
            case 9: {
                column = 3;
                break;
            }
            case 10: {
                column = 4;
                break;
            }
            case 5: {
                column = 1;
                break;
            }
            case 6: {
                column = 2;
                break;
            }
            default: {
                return -1;
            }
        }
        // quantise the angle (in degrees) into one of six facings
        int direction = (this.angle - 128 & 0x3FF) * 360 >> 10;
        // Facings 1 to 4 each cover 45 degrees, 5 covers 90, and 0 takes the rest. Example: angle
        // 0 gives 896 * 360 >> 10 = 315, so facing 0; angle 384 gives 256 * 360 >> 10 = 90, so
        // facing 2.
        if (direction >= 45) {
            if (direction < 90) {
                direction = 1;
            }
            else if (direction < 135) {
                direction = 2;
            }
            else if (direction < 180) {
                direction = 3;
            }
            else if (direction < 225) {
                direction = 4;
            }
            else if (direction < 315) {
                direction = 5;
            }
            else {
                direction = 0;
            }
        }
        else {
            direction = 0;
        }
        // Columns 3 and 4 hold a single entry, so these states must read index 0.
        if (state == 9 || state == 10) {
            direction = 0;
        }
        return Unit.frameTable[row][column][direction];
    }
    
    /**
     * Returns the resource ids that setState and render use for a type; for type 1 these are the
     * ids for state 1, states 2 and 3, and state 20. A type not listed gets a one-element array
     * holding -1. Each call builds a new array.
     */
    public static int[] frameIds(final int type) {
        int[] result = { -1 };
        switch (type) {
            case 1: {
                result = new int[] { 2359334, 2359339, 2555915 };
                break;
            }
            case 2: {
                result = new int[] { 2490403, 2555922 };
                break;
            }
            case 3: {
                result = new int[] { 2490400, 2555910 };
                break;
            }
            case 6: {
                result = new int[] { 2490392, 2359337 };
                break;
            }
            case 7: {
                result[0] = 2555935;
                break;
            }
            case 8: {
                result[0] = 2621451;
                break;
            }
            case 9: {
                result[0] = 2621458;
                break;
            }
            case 10: {
                result[0] = 2555931;
                break;
            }
            case 11: {
                result[0] = 2555936;
                break;
            }
            case 12: {
                result[0] = 2621440;
                break;
            }
            case 13: {
                result[0] = 2621443;
                break;
            }
            case 14: {
                result[0] = 2621448;
                break;
            }
            case 15: {
                result[0] = 2621455;
                break;
            }
            case 16: {
                result[0] = 2621456;
                break;
            }
            case 17: {
                result[0] = 2555926;
                break;
            }
            case 18: {
                result[0] = 2555924;
                break;
            }
            case 19: {
                result[0] = 2555928;
                break;
            }
            case 20: {
                result[0] = 2555927;
                break;
            }
            case 21: {
                result[0] = 2555932;
                break;
            }
            case 22: {
                result[0] = 2621459;
                break;
            }
            case 23: {
                result[0] = 2621457;
                break;
            }
            case 24: {
                result = new int[] { 2621444, 2555934 };
                break;
            }
            case 26: {
                result[0] = 2621446;
                break;
            }
            case 27: {
                result[0] = 2555935;
                break;
            }
            case 28: {
                result[0] = 2621445;
                break;
            }
            case 42: {
                result[0] = 2490402;
                break;
            }
            case 43: {
                result[0] = 2490404;
                break;
            }
            case 44: {
                result[0] = 2490393;
                break;
            }
            case 45: {
                result = new int[] { 2490397, 2490389 };
                break;
            }
            case 46: {
                result[0] = 2359330;
                break;
            }
            case 48: {
                result = new int[] { 2490388, 2818062 };
                break;
            }
            case 49: {
                result[0] = 2359336;
                break;
            }
            case 50: {
                result[0] = 2359335;
                break;
            }
            case 51: {
                result = new int[] { 2490385, 2490395 };
                break;
            }
            case 52: {
                result = new int[] { 2359341, 2359342, 2555908, 2555917, 2555912, 2555904, 2490394, 2359340 };
                break;
            }
            case 53: {
                result = new int[] { 2555914, 2490401 };
                break;
            }
            case 54: {
                result = new int[] { 2490399, 2555911 };
                break;
            }
            case 55: {
                result = new int[] { 2555905, 2555913 };
                break;
            }
            case 56: {
                result[0] = 2555921;
                break;
            }
            case 57: {
                result[0] = 2490402;
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                // All five types share this one list.
                result = new int[] { 2752565, 2752553, 2752530, 2752560, 2752554, 2752525, 2752536, 2752551, 2752524, 2752533, 2752556, 2752571, 2752545, 2752519, 2752516, 2752562, 2686985, 2752526, 2752518, 2752579, 2752539, 2752564, 2752523, 2752542, 2752594, 2752587, 2752593, 2818049, 2752584, 2752590 };
                break;
            }
            case 101: {
                result[0] = 2555929;
                break;
            }
            case 103: {
                result[0] = 2818060;
                break;
            }
            case 104: {
                result[0] = 2818058;
                break;
            }
            case 105: {
                result[0] = 2818054;
                break;
            }
            case 102: {
                result[0] = 2818089;
                break;
            }
        }
        return result;
    }
    
    /**
     * Records the state and, where the type and state name a resource, restarts that animation at
     * frame 0 with its repeat setting. State 0 only records the state, leaving the clock and
     * animation alone. Pairs that name nothing keep the current animation playing under the new
     * state.
     */
    final void setState(final int state) {
        if (state == 0) {
            this.state = 0;
            return;
        }
        // Stamped before the switch, so even state 11 of types 70 to 74, which returns early,
        // restarts elapsed.
        this.startTime = this.world.currentTime();
        int resource = -1;
        // Looping is the default. The one-shot animations are the ones update waits on with
        // isFinished.
        boolean loop = true;
        switch (this.type) {
            case 1: {
                // This type sets bit 0x1 on every state change. Type 45 instead sets it in state 1
                // and clears it in state 8.
                this.flags |= 0x1;
                switch (state) {
                    case 1: {
                        resource = 2359334;
                        break;
                    }
                    case 20: {
                        resource = 2555915;
                        break;
                    }
                    case 2:
                    case 3: {
                        resource = 2359339;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (state) {
                    case 1: {
                        resource = 2490400;
                        break;
                    }
                    case 8: {
                        resource = 2555910;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 45: {
                switch (state) {
                    case 1: {
                        resource = 2490397;
                        this.flags |= 0x1;
                        break;
                    }
                    case 8: {
                        resource = 2490389;
                        this.flags &= 0xFFFFFFFE;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 53: {
                this.flags |= 0x1;
                switch (state) {
                    case 1: {
                        resource = 2555914;
                        break;
                    }
                    case 8: {
                        resource = 2490401;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (state) {
                    case 1: {
                        resource = 2490403;
                        break;
                    }
                    case 8: {
                        resource = 2555922;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 51: {
                this.flags |= 0x1;
                switch (state) {
                    case 1: {
                        resource = 2490385;
                        break;
                    }
                    case 8: {
                        resource = 2490395;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 54: {
                this.flags |= 0x1;
                switch (state) {
                    case 1: {
                        resource = 2490399;
                        break;
                    }
                    case 8: {
                        resource = 2555911;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 52: {
                // For type 52 this id is the fallback for every state not listed below, state 1
                // included.
                resource = 2359341;
                switch (state) {
                    case 4: {
                        resource = 2359342;
                        loop = false;
                        break;
                    }
                    case 22: {
                        resource = 2555912;
                        break;
                    }
                    case 23: {
                        resource = 2555904;
                        break;
                    }
                    case 20: {
                        resource = 2555908;
                        break;
                    }
                    case 24: {
                        resource = 2490394;
                        break;
                    }
                    case 21: {
                        resource = 2555917;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 46: {
                resource = 2359330;
                break;
            }
            case 50: {
                resource = 2359335;
                break;
            }
            case 48: {
                // For type 48 this looping id covers every state but 4.
                resource = 2818062;
                switch (state) {
                    case 4: {
                        resource = 2490388;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 42: {
                switch (state) {
                    case 4: {
                        loop = false;
                        break;
                    }
                }
                // type 42 also uses the type 57 animation
                resource = 2490402;
                this.flags |= 0x1;
                break;
            }
            case 55: {
                this.flags |= 0x1;
                switch (state) {
                    case 1: {
                        resource = 2555905;
                        break;
                    }
                    case 8: {
                        resource = 2555913;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 43: {
                resource = 2490404;
                this.flags |= 0x1;
                break;
            }
            case 49: {
                resource = 2359336;
                this.flags |= 0x1;
                break;
            }
            case 56: {
                resource = 2555921;
                this.flags |= 0x1;
                break;
            }
            case 44: {
                resource = 2490393;
                this.flags |= 0x1;
                break;
            }
            case 6: {
                switch (state) {
                    case 1: {
                        resource = 2359337;
                        break;
                    }
                    case 4: {
                        resource = 2490392;
                        loop = false;
                        break;
                    }
                }
                break;
            }
            case 7: {
                resource = 2555935;
                break;
            }
            case 8: {
                resource = 2621451;
                break;
            }
            case 9: {
                resource = 2621458;
                break;
            }
            case 10: {
                resource = 2555931;
                break;
            }
            case 11: {
                resource = 2555936;
                break;
            }
            case 12: {
                resource = 2621440;
                break;
            }
            case 13: {
                resource = 2621443;
                break;
            }
            case 14: {
                resource = 2621448;
                break;
            }
            case 15: {
                resource = 2621455;
                break;
            }
            case 16: {
                resource = 2621456;
                break;
            }
            case 17: {
                resource = 2555926;
                break;
            }
            case 18: {
                resource = 2555924;
                break;
            }
            case 19: {
                resource = 2555928;
                break;
            }
            case 20: {
                resource = 2555927;
                break;
            }
            case 21: {
                resource = 2555932;
                break;
            }
            case 22: {
                resource = 2621459;
                break;
            }
            case 23: {
                resource = 2621457;
                break;
            }
            case 24: {
                resource = 2621444;
                break;
            }
            case 26: {
                resource = 2621446;
                break;
            }
            case 27: {
                resource = 2555935;
                break;
            }
            case 28: {
                resource = 2621445;
                break;
            }
            case 101: {
                resource = 2555929;
                loop = false;
                break;
            }
            case 57: {
                resource = 2490402;
                this.flags |= 0x1;
                break;
            }
            case 104: {
                resource = 2818058;
                loop = false;
                break;
            }
            case 105: {
                resource = 2818054;
                loop = false;
                break;
            }
            case 103: {
                resource = 2818060;
                loop = false;
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                switch (state) {
                    case 1: {
                        resource = this.lookupFrame(state);
                        break;
                    }
                    case 5:
                    case 6:
                    case 9:
                    case 10: {
                        if (state == 5) {
                            // Fetches the state 6 animation before update switches to state 6,
                            // which it does once this one-shot animation finishes.
                            ResourceCache.getInstance().getResource(this.lookupFrame(6));
                        }
                        loop = false;
                        resource = this.lookupFrame(state);
                        break;
                    }
                    case 11: {
                        // State 11 follows a finished one-shot in state 9 or 10 and keeps whatever
                        // animation is loaded.
                        this.state = state;
                        return;
                    }
                }
                break;
            }
        }
        // When no resource was chosen, the unit changes state but keeps its current animation and
        // frame.
        if (resource != -1) {
            ResourceCache.getInstance().getResource(resource).copyTo(this.anim);
            this.anim.setRepeat(loop);
            this.anim.setFrame(0);
        }
        this.state = state;
    }
    
    /**
     * Advances the Sprite by delta only while it plays; state changes are left to update.
     */
    final void animate(final int delta) {
        if (this.state == 7) {
            return;
        }
        if (this.anim.isPlaying()) {
            this.anim.update(delta);
        }
    }
    
    /**
     * The checks run in a fixed order. The timed state 20 and the starting state 0 both move to
     * state 1 first. Then a finished one-shot in state 4 or 21 ends the tick early. Example: a
     * type 101 unit from init waits in state 4; once its animation finishes, it moves to state 7
     * and is no longer updated, animated or drawn.
     */
    final void update() {
        if (this.state == 7) {
            return;
        }
        // State 20 holds for just over 5000 units of world time.
        if (this.state == 20 && this.elapsed() > 5000) {
            this.setState(1);
        }
        if (this.state == 0) {
            this.setState(1);
        }
        if (this.state == 4 && this.anim.isFinished()) {
            this.setState(7);
            return;
        }
        if (this.state == 21 && this.anim.isFinished()) {
            this.setState(1);
            return;
        }
        switch (this.type) {
            case 48: {
                break;
            }
            // For types 2, 3, 45 and 53, state 8 plays once and then returns to state 1.
            case 2: {
                switch (this.state) {
                    case 8: {
                        if (this.anim.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.state) {
                    case 8: {
                        if (this.anim.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 45: {
                switch (this.state) {
                    case 8: {
                        if (this.anim.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 53: {
                switch (this.state) {
                    case 8: {
                        if (this.anim.isFinished()) {
                            this.setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 70:
            case 71:
            case 72:
            case 73:
            case 74: {
                switch (this.state) {
                    case 1: {
                        // In state 1 the animation is looked up again on every tick, so the facing
                        // follows angle changes without another call to setState; it is copied only
                        // when the lookup gives another animation, so the current one plays on.
                        final int resource = this.lookupFrame(this.state);
                        final Sprite cached = ResourceCache.getInstance().getResource(resource);
                        if (cached.frames != this.anim.frames) {
                            cached.copyTo(this.anim);
                        }
                        break;
                    }
                    // For types 70 to 74, a finished state 5 leads into state 6, and a finished
                    // state 9 or 10 leads into state 11.
                    case 5: {
                        if (this.anim.isFinished()) {
                            this.setState(6);
                            break;
                        }
                        break;
                    }
                    case 6: {
                        break;
                    }
                    case 9:
                    case 10: {
                        if (this.anim.isFinished()) {
                            this.setState(11);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 102: {
                // Type 102 lives just over 2000 units of world time and then goes to state 7.
                if (this.elapsed() > 2000) {
                    this.setState(7);
                    break;
                }
                // Altitude is what render passes to screenY, so adding 170 every tick moves the
                // drawn sprite for the 2000 units this type lives.
                this.altitude += 170;
                break;
            }
        }
    }
    
    /**
     * Nothing is drawn in state 7. Type 102 draws its value as a number before the sprite is
     * considered. Type 24 draws its value on top of its sprite.
     */
    final void render(final Graphics g) {
        if (this.state == 7) {
            return;
        }
        if (this.type == 102) {
            final int x = IsoMap.screenX(this.x, this.y);
            final int y = IsoMap.screenY(this.x, this.y, this.altitude);
            this.world.drawNumber(g, 2818089, this.value, x, y);
        }
        if (this.anim != null && this.anim.isPlaying()) {
            if (this.type == 52 && this.state == 23) {
                // In state 23, type 52 picks its frame from angle instead of from time. For
                // example, with 8 in data[4], angle 512 gives frame 512 * 8 >> 10 = 4.
                final int a = this.angle & 0x3FF;
                final int f = a * this.anim.data[4] >> 10;
                this.anim.setFrame(f);
            }
            final int x = IsoMap.screenX(this.x, this.y);
            final int y = IsoMap.screenY(this.x, this.y, this.altitude);
            if (this.type == 52) {
                // Type 52 also uses its ground point: z is the map height under its x and y, and
                // y2 is that point projected to the screen.
                final int z = IsoMap.getHeight(this.x, this.y);
                final int y2 = IsoMap.screenY(this.x, this.y, z);
                if (this.state == 1) {
                    // In state 1, a second sprite is drawn at the ground point when isClear passes
                    // a third of a tile above it. In every state, the unit's own sprite is drawn
                    // only when isClear passes a third of a tile above its altitude position.
                    if (this.world.isClear(x, y2 - IsoMap.tileSize / 3, this.x, this.y)) {
                        ResourceCache.getInstance().getResource(2359340).draw(g, x, y2);
                    }
                    if (!this.world.isClear(x, y - IsoMap.tileSize / 3, this.x, this.y)) {
                        return;
                    }
                }
                else if (!this.world.isClear(x, y - IsoMap.tileSize / 3, this.x, this.y)) {
                    return;
                }
            }
            this.anim.draw(g, x, y);
            if (this.type == 24) {
                final int offset = this.anim.getDataOffset();
                // The overlay is placed at the current frame's offset pair, data[offset + 2] and
                // data[offset + 3], added to the unit's screen position.
                this.world.drawNumber(g, 2555934, this.value, x + this.anim.data[offset + 2], y + this.anim.data[offset + 3]);
            }
        }
    }
    
    /**
     * Uses the same projection as render, without altitude; screenY adds altitude.
     */
    public final int screenX() {
        return IsoMap.screenX(this.x, this.y);
    }
    
    public final int screenY() {
        return IsoMap.screenY(this.x, this.y, this.altitude);
    }
    
    /**
     * Types 6 and 46 give 50 and 5. Every other type, 42 and 48 included, gives 0.
     */
    public final int getFuelBonus() {
        int bonus = 0;
        switch (this.type) {
            case 42: {
                bonus = 0;
                break;
            }
            case 48: {
                bonus = 0;
                break;
            }
            case 6: {
                bonus = 50;
                break;
            }
            case 46: {
                bonus = 5;
                break;
            }
        }
        return bonus;
    }
    
    /**
     * A speed of 0 leaves everything untouched, which avoids dividing by zero. The ratio is in
     * 16.16 fixed point. For example, going from 2 to 3 gives f = 98304, so a velocity of 100
     * becomes 150. Large velocity times f products can overflow int.
     */
    public final void rescale(final int newSpeed) {
        if (this.speed != 0) {
            final int f = (newSpeed << 16) / this.speed;
            this.speed = newSpeed;
            this.velocityX = this.velocityX * f >> 16;
            this.velocityY = this.velocityY * f >> 16;
            this.velocityZ = this.velocityZ * f >> 16;
            this.speed = newSpeed;
        }
    }
}
