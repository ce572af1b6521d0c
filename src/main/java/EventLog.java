public final class EventLog {

    static int itemCount;
    static int timer;
    static int[] itemX;
    static int[] itemY;
    static int writeIndex;
    static int panelX;
    static int panelY;
    static int targetX;
    static int targetY;
    static Sprite itemSprite;
    static Sprite counterPanel;
    static Sprite digitSprite;
    static int[][] digitOffsets;
    static int shownCount;

    /**
     * At most 10 items fly at once (writeIndex does not wrap) and itemCount stops at 10; a call
     * with all 10 slots in flight adds no flying item.
     */
    public static final void addItem(int x, int y) {
        if (itemCount < 10) {
            ++itemCount;
        }
        if (writeIndex < 10) {
            itemX[writeIndex] = x;
            itemY[writeIndex] = y;
            ++writeIndex;
        }
    }

}
