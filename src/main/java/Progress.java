/*
 * Holds progress for five types numbered 0 to 4: one unlock flag per type and a single form
 * number, with type 0 unlocked from the start. The lookup methods map a type to fixed label,
 * image, sprite, slot, sound, effect, rank, animation, command and button numbers. For type 0,
 * several of these lookups switch on Config.isComplete. save and load write and read the flags and
 * the form in the same fixed order, and reset returns to the starting state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Progress {

    private static int form = 0;
    /**
     * Indexed by type, so getFlag and setFlag with a type outside 0 to 4 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean[] flags = new boolean[5];

    static {
        // Type 0 starts unlocked, and reset never clears it.
        flags[0] = true;
    }

    public static final int getForm() {
        return form;
    }

    public static final void setForm(int value) {
        form = value;
    }

    public static final boolean getFlag(int type) {
        return flags[type];
    }

    /**
     * Flags are only ever set here; they are cleared only through reset or load.
     */
    public static final void setFlag(int type) {
        flags[type] = true;
    }

    public static final int getLabelKey(int type) {
        switch (type) {
            case 0:
                // Only type 0 changes its label with Config.isComplete; the other types have fixed
                // keys, and unknown types get -1.
                return Config.isComplete() ? 59 : 60;
            case 1:
                return 61;
            case 2:
                return 62;
            case 3:
                return 63;
            case 4:
                return 64;
            default:
                return -1;
        }
    }

    /**
     * For unknown types this method, getLockedImageKey and getSpriteKey all return -1, so callers
     * must check the result before using it as a key.
     */
    public static final int getImageKey(int type) {
        switch (type) {
            case 0:
                return 2293840;
            case 1:
                return 2293839;
            case 2:
                return 2293843;
            case 3:
                return 2293841;
            case 4:
                return 2293842;
            default:
                return -1;
        }
    }

    public static final int getLockedImageKey(int type) {
        switch (type) {
            case 0:
                return 2490376;
            case 1:
                return 2490377;
            case 2:
                return 2490378;
            case 3:
                return 2490379;
            case 4:
                return 2490380;
            default:
                return -1;
        }
    }

    public static final int getSpriteKey(int type) {
        switch (type) {
            case 0:
                return 2293835;
            case 1:
                return 2293834;
            case 2:
                return 2293836;
            case 3:
                return 2293837;
            case 4:
                return 2293838;
            default:
                return -1;
        }
    }

    /**
     * Unlike the image lookups, an unknown type falls back to the type 0 key (70) instead of -1.
     */
    public static final int getSlotKey(int type) {
        switch (type) {
            case 0:
                return 70;
            case 1:
                return 71;
            case 2:
                return 72;
            case 3:
                return 73;
            case 4:
                return 74;
            default:
                return 70;
        }
    }

    /**
     * Unknown types get a default id that none of types 0 to 4 returns.
     */
    public static final int getMusicId(int type) {
        switch (type) {
            case 0:
                return 458753;
            case 1:
                return 524288;
            case 2:
                return 589824;
            case 3:
                return 655360;
            case 4:
                return 720896;
            default:
                return 393216;
        }
    }

    public static final int getEvolveEffect(int type) {
        switch (type) {
            case 0:
                return Config.isComplete() ? 5 : 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    public static final int getRankStep(int type) {
        switch (type) {
            case 0:
                // While Config.isComplete is false, type 0 returns 9999 instead of 5.
                return Config.isComplete() ? 5 : 9999;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Returns the type itself for 0 to 4, and 0 for anything else.
     */
    public static final int getAnimationId(int type) {
        switch (type) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    public static final int getCommandId(int type) {
        switch (type) {
            case 0:
                return 39;
            case 1:
                return 40;
            case 2:
                return 41;
            case 3:
                return 42;
            case 4:
                return 43;
            default:
                return -1;
        }
    }

    /**
     * Each button id is one less than the command id for the same type: type 2 gives 40 here and
     * 41 from getCommandId.
     */
    public static final int getButtonId(int type) {
        switch (type) {
            case 0:
                return 38;
            case 1:
                return 39;
            case 2:
                return 40;
            case 3:
                return 41;
            case 4:
                return 42;
            default:
                return -1;
        }
    }

    /**
     * Reads five booleans and then one int, matching save byte for byte; data written in any other
     * layout would put every field in the wrong place.
     */
    public static final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < 5; ++i) {
            flags[i] = in.readBoolean();
        }
        form = in.readInt();
    }

    public static final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; ++i) {
            out.writeBoolean(flags[i]);
        }
        out.writeInt(form);
    }

    public static final void reset() {
        // Starts at 1 so the type 0 flag stays set while the other flags and the form are cleared.
        for (int i = 1; i < 5; ++i) {
            flags[i] = false;
        }
        form = 0;
    }
}
