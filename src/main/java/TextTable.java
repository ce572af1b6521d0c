/*
 * Hands out strings for indexed entries of a fixed table, tracks which have been given, and saves
 * that record together with an enabled flag through the stream methods.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Table of (flag, string id) pairs. An entry is handed out at most once
// until reset(); entries with flag 1 are handed out even without loadAll.
public final class TextTable {

    /**
     * Entry i occupies indexes 2i (flag) and 2i+1 (string id); an id of -1 means the entry has no
     * text, and getText always returns null for it.
     */
    private static final int[] entryInfo = {
        0,-1, 0,-1, 0,-1, 0,134, 0,-1, 0,135, 0,-1,
        0,-1, 0,-1, 0,65576, 0,-1, 0,65574, 0,-1, 0,-1,
        0,-1, 0,65578, 0,-1, 0,-1, 0,-1, 0,-1, 0,-1,
        0,-1, 0,-1, 1,-1, 0,65573, 0,-1, 0,-1,
        0,146, 0,-1, 0,-1, 0,147, 0,-1, 0,-1, 0,148,
        0,-1, 0,-1, 0,-1, 0,-1, 0,-1, 0,-1, 0,-1,
        0,-1, 0,65577, 0,-1, 0,-1, 0,-1, 0,150, 0,-1,
        0,-1, 1,152, 0,-1, 1,158, 0,159, 0,-1, 0,-1,
        0,-1, 0,-1, 0,-1, 0,65572, 0,162, 0,-1, 0,160,
        0,-1, 0,65575, 0,-1, 0,-1, 0,-1, 0,-1, 0,-1,
        0,-1, 0,-1, 0,-1, 0,-1, 1,164, 0,-1, 1,170,
        0,-1, 0,65536, 0,-1, 0,-1, 0,-1, 0,-1, 0,-1,
        0,-1, 0,-1, 0,-1, 0,-1, 0,65537, 0,-1, 0,-1,
        0,-1, 0,-1, 0,65539, 0,-1, 0,-1, 0,-1, 1,65541,
        0,-1, 0,-1, 1,130
    };

    private static boolean enabled;
    
    public static boolean loadAll;

    private static boolean[] loaded;

    static {
        enabled = true;
        // Holds one given-out flag per pair.
        loaded = new boolean[entryInfo.length >> 1];
    }

    public static final boolean isEnabled() {
        return enabled;
    }


    public static final void disable() {
        enabled = false;
    }

    public static final boolean isLoadAll() {
        return loadAll;
    }


    public static final void setLoadAll(boolean val) {
        loadAll = val;
    }


    public static final String getText(int idx) {
        int flag = entryInfo[idx << 1];
        int strId = entryInfo[(idx << 1) + 1];

        String result = null;
        // Null is returned when the entry was already given, has no id, or is permitted by neither
        // loadAll nor flag 1; e.g. entry 3 (flag 0, id 134) is returned once while loadAll is true
        // and never again.
        if (!loaded[idx] && strId != -1 && (loadAll || flag == 1)) {
            result = Platform.getString(strId);
            loaded[idx] = true;
        }
        return result;
    }


    public static final void readState(DataInputStream in) throws IOException {
        // Reads exactly what writeState writes, enabled followed by one boolean per entry, so the
        // table size must match the saved data; loadAll is not part of the saved state.
        enabled = in.readBoolean();
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = in.readBoolean();
        }
    }

    public static final void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(enabled);
        for (int i = 0; i < loaded.length; i++) {
            out.writeBoolean(loaded[i]);
        }
    }

    public static final void reset() {
        // loadAll is left unchanged.
        enabled = true;
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = false;
        }
    }
}
