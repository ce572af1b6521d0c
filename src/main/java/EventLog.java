public final class EventLog {

    static int size;
    static int timer;
    static int[] values;
    static int[] times;
    static int writeIndex;
    static int bestScore;
    static int lastScore;
    static int hits;
    static int misses;
    static Sprite panelA;
    static Sprite panelB;
    static Sprite panelC;
    static int[][] table;
    static int tick;

    /**
     * Only the first 10 records are kept, because writeIndex never wraps; later calls change
     * nothing.
     */
    public static final void addRecord(int score, int time) {
        if (size < 10) {
            ++size;
        }
        if (writeIndex < 10) {
            values[writeIndex] = score;
            times[writeIndex] = time;
            ++writeIndex;
        }
    }

}
