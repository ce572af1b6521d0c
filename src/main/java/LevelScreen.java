/*
 * Runs the world-map and stage-select screen as a static state machine. loadStage builds sprites,
 * layout and strings in numbered steps, and restart picks a starting mode; update, render and
 * onKey then drive it, with the int mode choosing what is drawn and which keys act. Progress lives
 * in 100-entry arrays (opened, scores, states, flagged, done) and a per-level, per-column unlocked
 * table. Entries are numbered across levels and columns by getSlotStart and getSlotCount, and
 * index 99 is kept for the final stage. updateScore records results and opens or unlocks further
 * entries, and save and load write and read that progress in a fixed order. render also feeds back
 * into update by setting scrollTargetY, which update eases scrollY toward.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {

    /**
     * One row per level. Element 0 is the level's world sprite, which supplies startPoints and is
     * drawn as its backdrop. Each later element is one column's sprite, which supplies that
     * column's entry path. Row 0 therefore has one column and the others three, as getColumnCount
     * derives.
     */
    private static final int[][] levelSpriteIds;
    /**
     * Indexed by level; updateScore reads it when a level's last column is completed, to fetch the
     * text later returned by getMessage.
     */
    private static final int[] chapterDoneTextIds;

    /**
     * Global index of the entry last started. Mode 8 sets it to pathOffset plus pathIndex when an
     * entry is chosen, and mode 10 sets it to 99 for the final stage. isEarlyStage, isFinalStage
     * and updateScore read it.
     */
    private static int currentStage;
    /**
     * Set by updateScore when the column just completed was the last one of its level.
     */
    public static boolean lastWasEnd;

    /**
     * Per-level layer sprites that drawLayer draws over each level's world. A layer animates in
     * update only while its row is the current level and its index equals the current column. Rows
     * hold different layer counts, and any null layer is skipped.
     */
    private static final int[][] tileSpriteIds;

    private static Sprite[][] tileSprites;
    /**
     * Filled by loadStage steps 1 to 6; it must exist before step 8 reads paths from it.
     */
    private static Sprite[][] levelSprites;

    private static Sprite background;
    private static Sprite pathSprite;
    private static Sprite playerSprite;
    private static Sprite completeSprite;
    private static Sprite failSprite;

    private static Font2 font;

    /**
     * currentLevel and currentSlot name the selected column. setPosition changes them and clears
     * pathReady so that update rebuilds the walker path.
     */
    private static int currentLevel;
    private static int currentSlot;
    /**
     * Level recorded by restart and by the level slides in modes 5 and 6; getSavedIndex returns
     * it.
     */
    private static int lastLevel;
    /**
     * Set by the exit soft key in mode 4; update answers it by returning 5.
     */
    private static boolean exitRequested;
    /**
     * False until update has read frame 1 of the current column sprite and placed the walkers on
     * it.
     */
    private static boolean pathReady;

    /**
     * Screen state from 0 to 11, changed only through enterMode. modeTicks counts milliseconds
     * since that call and times modes 2, 5 and 6.
     */
    private static int mode;
    private static int modeTicks;

    /**
     * Set by markUnlocked so that the next restart plays the unlock sequence (modes 1, 2, 3) at
     * unlockLevel and unlockSlotIndex; it is saved with the rest of the progress.
     */
    private static boolean pendingUnlock;
    private static int unlockLevel;
    private static int unlockSlotIndex;

    /**
     * Progress arrays indexed by global entry number 0 to 99. ensureArrays or load allocates them,
     * and save writes them.
     */
    private static boolean[] opened;
    private static boolean[] done;
    private static int[] scores;
    /**
     * Per-entry grade: 0 means none, 1 comes from a score of 666 or more, 2 from 333 or more, and
     * 3 from 1 or more; updateScore assigns it.
     */
    private static short[] states;
    private static boolean[] flagged;
    /**
     * unlocked[level][column] marks which columns are open on the world map; drawTiles puts a
     * marker on each locked one.
     */
    private static boolean[][] unlocked;

    /**
     * startPoints[level][column] is each column's marker position on the world, and
     * pathPoints[level][column] holds the entry positions along that column's path. Both are
     * relative to the world origin.
     */
    private static int[][][] startPoints;
    private static int[][][][] pathPoints;

    private static String[][] texts;
    private static String[][] hintTexts;
    /**
     * Wrapped hint text for the current column, drawn inside a frame in mode 4.
     */
    private static String[] lines;
    private static String separatorText;
    private static String message;
    private static String lockedHint;
    private static String unlockHint;
    private static String nextHint;
    private static String perfectText;
    private static String missedText;

    private static Sprite lowGradeSprite;
    private static Sprite midGradeSprite;
    private static Sprite topGradeSprite;
    private static Sprite freshSprite;
    private static Sprite lockSprite;
    private static Sprite cursorSprite;
    private static Sprite flagSprite;
    private static Sprite currentSprite;

    /**
     * Points of the current column's path in mode 8. pathOffset is the global index of its first
     * point, so entry pathOffset + pathIndex is the one under the cursor.
     */
    private static int[][] currentPath;
    private static int pathOffset;

    private static int pathIndex;
    /**
     * Set by the select key in mode 8 and consumed on the next update, which then starts the
     * entry.
     */
    private static boolean startRequested;

    /**
     * scrollY shifts everything drawn vertically. render (through drawTiles and drawCursor) and
     * enterMode set scrollTargetY, and update eases scrollY toward it. frameAccum gathers delta
     * until 33 ms have passed.
     */
    private static int scrollY;
    private static int scrollTargetY;
    private static int frameAccum;

    /**
     * stepWidth is the horizontal distance between neighbouring level worlds. leftLimit is the
     * left extent of a world, used to decide when another world must be drawn to its left.
     * loadStage step 10 reads both.
     */
    private static int stepWidth;
    private static int leftLimit;

    /**
     * Vertical layout read in loadStage step 10. The top fill ends at hudTop + hudTopHeight and
     * the bottom fill starts at hudBottom, both offset by the scrolled centre.
     */
    private static int hudTop;
    private static int hudTopHeight;
    private static int hudBottom;
    private static int hudBottomHeight;

    /**
     * titleX offsets the hint frame from the screen centre, and titleWidth is both the frame's
     * width and the wrap width used by showHint.
     */
    private static int titleX;
    private static int titleWidth;

    private static String titleFormat;
    private static String scoreFormat;

    /**
     * Set when mode 8 walks off either end of a level. After the slide in mode 5 or 6, the path
     * view reopens on the new level instead of the column view.
     */
    private static boolean pendingPrev;
    private static boolean pendingNext;
    /**
     * Enables keys 49 and 50 in mode 8, which set scores directly; set through setAutoPlay.
     */
    private static boolean autoPlay;

    private static String topGradeText;
    private static String midGradeText;
    private static String lowGradeText;

    /**
     * One row per level and one string id per column. loadStage step 13 loads them into texts and
     * hintTexts; texts feed showHint, and hintTexts give the message of mode 3.
     */
    private static final int[][] textIds = { {132}, {142,143,144}, {154,155,156}, {166,167,168}, {65543,65544,65545} };
    private static final int[][] hintTextIds = { {-1}, {133,137,139}, {145,149,151}, {157,161,163}, {169,65538,65540} };

    static {
        levelSpriteIds = new int[][]{ {2359343,2359344},
                {2359345,2359346,2359347,2359348},
                {2424832,2424833,2424834,2424835},
                {2424836,2424837,2424838,2424839},
                {2490368,2490369,2490370,2490371} };

        tileSpriteIds = new int[][]{ {-1},
                {2949123,2949121,2883591},
                {-1,-1,2883589},
                {2883594,2883595,2883593},
                {2949120,2949122,2883592} };

        chapterDoneTextIds = new int[]{ -1,141,153,165,65542 };
    }

    /**
     * Each call performs one numbered step, and the order matters. Step 0 stores the font that
     * step 12 passes on. Step 1 allocates levelSprites before steps 2 to 6 fill one level each.
     * Step 8 reads paths from those filled sprites. Step 14 creates any missing progress arrays.
     */
    public static final void loadStage(int stage, Font2 f) {
        ResourceCache cache = ResourceCache.getInstance();
        switch (stage) {
            case 0:
                font = f;
                break;
            case 1:
                levelSprites = new Sprite[levelSpriteIds.length][];
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                // Steps 2 to 6 map to levels 0 to 4.
                int idx = stage - 2;
                int count = levelSpriteIds[idx].length;
                levelSprites[idx] = new Sprite[count];
                for (int j = 0; j < count; j++) {
                    levelSprites[idx][j] = cache.acquire(levelSpriteIds[idx][j], true);
                }
                break;
            }
            case 7: {
                tileSprites = new Sprite[tileSpriteIds.length][];
                for (int i = 0; i < tileSpriteIds.length; i++) {
                    int count = tileSpriteIds[i].length;
                    tileSprites[i] = new Sprite[count];
                    for (int j = 0; j < count; j++) {
                        tileSprites[i][j] = cache.acquire(tileSpriteIds[i][j], true);
                    }
                }
                break;
            }
            case 8: {
                // Column paths come from frame 0 of each column sprite (element j + 1 for column
                // j). Start points come from the level's world sprite, and drawTiles expects one
                // start point per column.
                pathPoints = new int[levelSprites.length][][][];
                for (int i = 0; i < levelSprites.length; i++) {
                    pathPoints[i] = new int[levelSprites[i].length - 1][][];
                    for (int j = 0; j < levelSprites[i].length - 1; j++) {
                        Sprite s = levelSprites[i][j + 1];
                        s.setFrame(0);
                        pathPoints[i][j] = readPath(s);
                    }
                }
                startPoints = new int[levelSprites.length][][];
                for (int i = 0; i < levelSprites.length; i++) {
                    startPoints[i] = readPath(levelSprites[i][0]);
                }
                break;
            }
            case 9:
                background = cache.acquire(2490372, true);
                pathSprite = cache.getResource(2490374);
                playerSprite = cache.getResource(2555918);
                completeSprite = cache.acquire(2818063, true);
                failSprite = cache.acquire(2818064, true);
                break;
            case 10: {
                // This sprite is decoded only to read layout numbers. data[0] and data[2] come
                // from the start of its data, and the rest from fixed positions after
                // getDataOffset.
                Sprite s = new Sprite(ImageCache.decodeFrame(2883590, false), false);
                stepWidth = s.data[2];
                leftLimit = s.data[0];
                short[] d = s.data;
                // Taking the data offset as b, the six values are read from b+3, b+5, b+8, b+10,
                // b+12 and b+14, in that order.
                int off = s.getDataOffset() + 3;
                hudTop = d[off];
                off += 2;
                hudTopHeight = d[off];
                off += 3;
                hudBottom = d[off];
                off += 2;
                hudBottomHeight = d[off];
                off += 2;
                titleX = d[off];
                off += 2;
                titleWidth = d[off];
                break;
            }
            case 11: {
                flagSprite = cache.getResource(2818055);
                lowGradeSprite = cache.acquire(2621463, true);
                midGradeSprite = cache.acquire(2621464, true);
                topGradeSprite = cache.acquire(2621465, true);
                freshSprite = cache.getResource(2555919);
                cursorSprite = cache.acquire(2490373, true);
                cursorSprite.setFrame(0);
                lockSprite = cache.getResource(2490375);
                titleFormat = Platform.getString(76);
                scoreFormat = Platform.getString(79);
                lockedHint = Platform.getString(80);
                unlockHint = Platform.getString(81);
                nextHint = Platform.getString(82);
                perfectText = Platform.getString(77);
                missedText = Platform.getString(78);
                break;
            }
            case 12:
                BattleScene.init(font);
                break;
            case 13: {
                texts = new String[textIds.length][];
                for (int i = 0; i < textIds.length; i++) {
                    texts[i] = new String[textIds[i].length];
                    for (int j = 0; j < textIds[i].length; j++) {
                        texts[i][j] = Platform.getString(textIds[i][j]);
                    }
                }
                separatorText = Platform.getString(75);
                hintTexts = new String[hintTextIds.length][];
                for (int i = 0; i < hintTextIds.length; i++) {
                    hintTexts[i] = new String[hintTextIds[i].length];
                    for (int j = 0; j < hintTextIds[i].length; j++) {
                        hintTexts[i][j] = Platform.getString(hintTextIds[i][j]);
                    }
                }
                break;
            }
            case 14:
                // Makes sure there is a first column. When level 0 column 0 is not yet unlocked,
                // unlocking it opens entry 0 and moves the selection there. pendingUnlock is then
                // cleared so that no unlock animation plays for it.
                ensureArrays();
                if (!unlocked[0][0]) {
                    markUnlocked(0, 0);
                    pendingUnlock = false;
                }
                break;
        }
    }

    /**
     * Allocates only the arrays that are still null, so calling it again keeps existing progress.
     * unlocked gets one row per level, sized by getColumnCount: 1 column for level 0 and 3 for the
     * others.
     */
    private static final void ensureArrays() {
        try {
            // Entry 0 starts opened so a new game always has a first playable entry.
            if (opened == null) { opened = new boolean[100]; opened[0] = true; }
            if (unlocked == null) {
                unlocked = new boolean[levelSpriteIds.length][];
                for (int i = 0; i < levelSpriteIds.length; i++) {
                    unlocked[i] = new boolean[getColumnCount(i)];
                    for (int j = 0; j < getColumnCount(i); j++) unlocked[i][j] = false;
                }
            }
            if (scores == null) scores = new int[100];
            if (states == null) states = new short[100];
            if (flagged == null) flagged = new boolean[100];
            if (done == null) done = new boolean[100];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops sprite references and the walker arrays; progress arrays and loaded strings stay.
     * update and render dereference these sprites, so loadStage's steps must run again before the
     * screen is used.
     */
    public static final void release() {
        levelSprites = null;
        tileSprites = null;
        background = null;
        pathSprite = null;
        playerSprite = null;
        completeSprite = null;
        failSprite = null;
        topGradeText = midGradeText = lowGradeText = null;
        flagSprite = lowGradeSprite = midGradeSprite = topGradeSprite = freshSprite = cursorSprite = lockSprite = null;
        currentSprite = null;
        currentPath = null;
        EffectQueue.release();
        PathWalker.waypoints = null;
        PathWalker.positionX = null;
        PathWalker.positionY = null;
    }

    /**
     * Clearing pathReady makes the next update rebuild the walkers for the new column.
     */
    private static void setPosition(int level, int slot) {
        currentLevel = level;
        currentSlot = slot;
        pathReady = false;
    }

    /**
     * Chooses how the screen opens. A pending unlock plays the unlock sequence at that column.
     * skipIntro goes to the column view through mode 0. Otherwise mode 7 fades into the path view
     * of the current column.
     */
    public static final void restart(boolean skipIntro) {
        scrollY = 0;
        scrollTargetY = 0;
        if (pendingUnlock) {
            pendingUnlock = false;
            setPosition(unlockLevel, unlockSlotIndex);
            enterMode(1);
        } else if (skipIntro) {
            setPosition(currentLevel, currentSlot);
            enterMode(0);
        } else {
            enterMode(7);
        }
        // pathReady is cleared here as well, so the walkers are rebuilt even on the mode 7 branch,
        // which does not call setPosition.
        lastLevel = currentLevel;
        BattleScene.reset();
        exitRequested = false;
        pathReady = false;
    }

    /**
     * Every mode change goes through here. modeTicks restarts, any message overlay is hidden, the
     * mode's entry work runs, and updateHud resets the soft keys for the new mode.
     */
    private static final void enterMode(int m) {
        mode = m;
        modeTicks = 0;
        MessageOverlay.hide();
        switch (mode) {
            case 0:
                Transition.start(0, 1100, null);
                break;
            case 1:
                Transition.start(0, 1100, null);
                break;
            case 2:
                playerSprite.setFrame(0);
                break;
            case 3:
                BattleScene.selectSprite(currentLevel);
                BattleScene.setText(hintTexts[currentLevel][currentSlot]);
                break;
            case 4:
                scrollTargetY = 0;
                // The first visit to level 1's first column unlocks it on the spot and jumps to
                // mode 2, so the player animation plays first. pendingUnlock is cleared because
                // the sequence is already running. Returning to mode 4 after mode 3 takes the
                // other branch, since the column is now unlocked.
                if (currentLevel == 1 && currentSlot == 0 && !unlocked[currentLevel][currentSlot]) {
                    markUnlocked(1, 0);
                    pendingUnlock = false;
                    enterMode(2);
                } else {
                    BattleScene.reset();
                    showHint(currentLevel, currentSlot);
                }
                break;
            case 5:
            case 6:
                scrollTargetY = 0;
                BattleScene.stop();
                break;
            case 7:
                Transition.start(0, 1100, null);
                enterLevel();
                break;
            case 8:
                enterLevel();
                break;
            case 9:
            case 11:
                Transition.start(1, 1100, null);
                BattleScene.stop();
                break;
            case 10: {
                String txt = Platform.getString(131);
                if (!opened[99]) txt = txt + unlockHint;
                // Lifts the view by half the two HUD heights; with heights 40 and 20 the target is
                // -30.
                scrollTargetY = -(hudTopHeight + hudBottomHeight >> 1);
                BattleScene.stop();
                BattleScene.selectSprite(0);
                BattleScene.setText(txt);
                break;
            }
        }
        updateHud();
    }

    /**
     * Builds the wrapped lines drawn in mode 4; a locked column gets separatorText appended to its
     * text.
     */
    private static final void showHint(int level, int slot) {
        String txt = texts[level][slot];
        if (!unlocked[level][slot]) {
            txt = txt + separatorText;
        }
        lines = ListMenu.wrapText(txt, font, titleWidth);
    }

    /**
     * Sets the soft keys that onKey accepts in each mode: 15 in mode 3, and 0 and 13 in mode 4.
     * Modes 8 and 10 get 5, plus 0 only when the entry under the cursor, or entry 99 in mode 10,
     * is opened.
     */
    private static final void updateHud() {
        Platform.clearSoftKeys();
        switch (mode) {
            case 3:
                Platform.setSoftKey(15, 0);
                // enterMode hides the overlay on every mode change, so this overlay shows only
                // while mode 3 lasts.
                MessageOverlay.show(23, ResourceCache.getInstance().acquire(2621461, true));
                break;
            case 4:
                Platform.setSoftKey(0, 0);
                Platform.setSoftKey(13, 0);
                break;
            case 8: {
                Platform.setSoftKey(5, 0);
                int idx = pathIndex + pathOffset;
                if (opened[idx]) {
                    Platform.setSoftKey(0, 0);
                }
                break;
            }
            case 10:
                Platform.setSoftKey(5, 0);
                if (opened[99]) {
                    Platform.setSoftKey(0, 0);
                }
                break;
        }
    }

    /**
     * Advances the screen by delta milliseconds. Returns -1 to stay, 5 when the exit key was
     * pressed in mode 4, and 4 when the closing transition of mode 9 or 11 finishes.
     */
    public static final int update(int delta) {
        background.update(delta);
        // Rebuilds the walkers once per column. The path comes from frame 1 of the column sprite,
        // and four walkers start spread evenly over it.
        if (!pathReady) {
            pathReady = true;
            Sprite s = getLevelSprite(currentLevel, currentSlot);
            s.setFrame(1);
            int[][] path = readPath(s);
            int n = path.length;
            if (n > 1) {
                PathWalker.waypoints = path;
                PathWalker.positionX = new int[4];
                PathWalker.positionY = new int[4];
                PathWalker.segmentIndex = new int[4];
                for (int i = 0; i < 4; i++) {
                    // With 10 points the walkers start at points 0, 2, 5 and 7, because 10/4
                    // rounds down to 2 and 30/4 to 7.
                    int seg = i * n / 4 % n;
                    PathWalker.positionX[i] = path[seg][0];
                    PathWalker.positionY[i] = path[seg][1];
                    PathWalker.segmentIndex[i] = seg;
                }
                EffectQueue.init();
                EffectQueue.clearAll();
            }
        }
        EffectQueue.advance(delta);
        if (PathWalker.waypoints != null) {
            PathWalker.stepTimer += delta;
            // Each full 50 ms moves every walker 10 units along the path and adds an effect at its
            // new position. Leftover time carries over to the next update.
            while (PathWalker.stepTimer > 50) {
                PathWalker.stepTimer -= 50;
                for (int i = 0; i < PathWalker.positionX.length; i++) {
                    PathWalker.advance(i, 10);
                    EffectQueue.add(2555923, PathWalker.positionX[i], PathWalker.positionY[i]);
                }
            }
        }
        frameAccum += delta;
        // Eases scrollY toward scrollTargetY by about dt/256 of the gap per update. Once that step rounds
        // to zero it moves one pixel, so the scroll always finishes instead of stalling short of
        // its target.
        if (frameAccum >= 33) {
            int dt = frameAccum;
            frameAccum = 0;
            int diff = scrollTargetY - scrollY;
            // For example, a gap of 100 with dt 40 moves scrollY by (100*40)>>8 = 15.
            int step = (diff * dt) >> 8;
            if (step > 1 || step < -1) {
                scrollY += step;
            } else if (diff > 0) {
                scrollY++;
            } else if (diff < 0) {
                scrollY--;
            }
        }
        modeTicks += delta;
        BattleScene.update(delta);

        // Only the current level's world sprite animates; the neighbouring worlds drawn by
        // drawWorld stay still.
        levelSprites[currentLevel][0].update(delta);

        // Only the layer whose level and index match the current level and column animates; every
        // other layer is held at frame 0.
        for (int i = 0; i < tileSprites.length; i++) {
            for (int j = 0; j < tileSprites[i].length; j++) {
                if (tileSprites[i][j] != null) {
                    if (i == currentLevel && j == currentSlot) {
                        tileSprites[i][j].update(delta);
                    } else {
                        tileSprites[i][j].setFrame(0);
                    }
                }
            }
        }

        switch (mode) {
            case 0:
                if (Transition.advance(delta) == 2) enterMode(4);
                break;
            case 1:
                if (Transition.advance(delta) == 2) enterMode(2);
                break;
            case 2:
                playerSprite.update(delta);
                if (modeTicks >= 1400) enterMode(3);
                break;
            case 4:
                // Mode 4 only reports the exit. Nothing here resets exitRequested; restart does.
                if (exitRequested) return 5;
                break;
            case 5:
                if (modeTicks >= 1200) {
                    int next = currentLevel + 1;
                    // Levels wrap: moving right from the last level arrives at level 0, column 0.
                    if (next >= levelSpriteIds.length) next = 0;
                    setPosition(next, 0);
                    lastLevel = currentLevel;
                    // With pendingNext, the path view opens at the new column's first entry.
                    // enterMode(8) must run before pathIndex is set and showLevelInfo refreshes,
                    // because enterLevel loads the new path and clamps the old index.
                    if (pendingNext) {
                        pendingNext = false;
                        BattleScene.interrupt();
                        enterMode(8);
                        pathIndex = 0;
                        showLevelInfo();
                        updateHud();
                    } else {
                        enterMode(4);
                    }
                }
                break;
            case 6:
                if (modeTicks >= 1200) {
                    int prev = currentLevel - 1;
                    // Moving left wraps to the last level and lands on its last column.
                    if (prev < 0) prev = levelSpriteIds.length - 1;
                    setPosition(prev, getColumnCount(prev) - 1);
                    lastLevel = currentLevel;
                    if (pendingPrev) {
                        pendingPrev = false;
                        BattleScene.interrupt();
                        enterMode(8);
                        // pathIndex is set after enterMode(8) so that currentPath already belongs
                        // to the new column, which puts the cursor on its last entry.
                        pathIndex = currentPath.length - 1;
                        showLevelInfo();
                        updateHud();
                    } else {
                        enterMode(4);
                    }
                }
                break;
            case 7:
                if (Transition.advance(delta) == 2) enterMode(8);
                break;
            case 8: {
                lowGradeSprite.update(delta);
                midGradeSprite.update(delta);
                topGradeSprite.update(delta);
                freshSprite.update(delta);
                cursorSprite.update(delta);
                currentSprite.update(delta);
                BattleScene.update(delta);
                if (startRequested) {
                    // The global entry index is recorded before the closing transition, so after
                    // update returns 4, getCurrentStage names the chosen entry.
                    currentStage = pathOffset + pathIndex;
                    enterMode(9);
                }
                break;
            }
            case 11:
                completeSprite.update(delta);
                // falls through
            case 9:
                // Mode 11 also animates the complete sprite, then shares mode 9's wait for the
                // transition to end.
                if (Transition.advance(delta) == 2) return 4;
                break;
            case 10:
                completeSprite.update(delta);
                failSprite.update(delta);
                break;
        }
        return -1;
    }

    /**
     * Draws with the world origin at the screen centre, shifted up by scrollY. Modes that call
     * drawTiles or drawCursor also set scrollTargetY here, and the next update follows it.
     */
    public static final void render(Graphics g) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int cx = w >> 1;
        int cy = h >> 1;
        int x0 = cx, y0 = cy - scrollY;
        int top = hudTop + hudTopHeight + y0;
        // Strips taller than 5 pixels get a gradient and thinner ones a plain fill; a strip
        // scrolled fully off screen is skipped. The bottom strip below follows the same rule.
        if (top > 5) {
            ListMenu.fillGradient(g, 0, 0, w, top, 4514815, 16777215, 5);
        } else if (top > 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, w, top);
        }
        int h2 = h - (hudBottom + y0);
        if (h2 > 5) {
            ListMenu.fillGradient(g, 0, hudBottom + y0, w, h2, 8908147, 5413182, 5);
        } else if (h2 > 0) {
            g.setColor(8908147);
            g.fillRect(0, hudBottom + y0, w, h2);
        }

        switch (mode) {
            case 0:
                drawWorld(g, x0, y0, false);
                BattleScene.render(g);
                Transition.render(g);
                break;
            case 1:
                drawWorld(g, x0, y0, false);
                {
                    int[] pos = startPoints[currentLevel][currentSlot];
                    pathSprite.draw(g, x0 + pos[0], y0 + pos[1]);
                }
                Transition.render(g);
                break;
            case 2: {
                drawWorld(g, x0, y0, false);
                int[] pos = startPoints[currentLevel][currentSlot];
                playerSprite.draw(g, x0 + pos[0], y0 + pos[1]);
                break;
            }
            case 3:
                drawWorld(g, x0, y0, true);
                BattleScene.render(g);
                break;
            case 4:
                drawWorld(g, x0, y0, true);
                background.draw(g, cx, cy);
                {
                    int lineH = font.getHeight();
                    // Centres the text block on cy: 3 lines of height 12 start 18 pixels above it.
                    int top2 = cy - ((lines.length * lineH) >> 1);
                    NinePatchFrame.drawFrame(g, 2621466, cx + titleX, top2, titleWidth, lineH * lines.length);
                    for (int i = 0; i < lines.length; i++) {
                        font.drawString(g, lines[i], cx, top2, 17);
                        top2 += lineH;
                    }
                }
                break;
            case 5:
                // Slides the world one stepWidth over the 1200 ms transition; the <<10 keeps
                // precision in the fixed-point fraction, so at 600 ms the offset is half of stepWidth.
                drawWorld(g, x0 - ((modeTicks << 10) / 1200 * stepWidth >> 10), y0, false);
                background.draw(g, cx, cy);
                BattleScene.render(g);
                break;
            case 6:
                // Mirror of mode 5's slide, moving the world the other way, toward the previous
                // level.
                drawWorld(g, x0 + ((modeTicks << 10) / 1200 * stepWidth >> 10), y0, false);
                background.draw(g, cx, cy);
                BattleScene.render(g);
                break;
            case 7:
                drawCursor(g, x0, y0);
                Transition.render(g);
                break;
            case 8:
                drawCursor(g, x0, y0);
                break;
            case 9:
                drawCursor(g, x0, y0);
                Transition.render(g);
                break;
            case 10:
                drawWorld(g, x0, y0, false);
                if (opened[99])
                    completeSprite.draw(g, x0, y0 - (hudTopHeight + hudBottomHeight >> 1));
                else
                    failSprite.draw(g, x0, y0 - (hudTopHeight + hudBottomHeight >> 1));
                BattleScene.render(g);
                break;
            case 11:
                drawWorld(g, x0, y0, false);
                completeSprite.draw(g, x0, y0 - (hudTopHeight + hudBottomHeight >> 1));
                Transition.render(g);
                break;
        }
    }

    /**
     * Draws the current level's world at cx, then adds neighbouring levels, wrapping around the
     * level list, until both screen edges are covered. Walker effects are drawn only for the
     * current level, and only when showWalkers is set.
     */
    private static final void drawWorld(Graphics g, int cx, int cy, boolean showWalkers) {
        int idx = currentLevel;
        Sprite bg = levelSprites[idx][0];
        bg.draw(g, cx, cy);
        drawLayer(g, currentLevel, cx, cy);
        if (showWalkers) EffectQueue.draw(g, -cx, -cy);
        drawTiles(g, currentLevel, cx, cy);

        int cx2;
        int i2 = idx;
        cx2 = cx;
        while (true) {
            // Stops once this world's right edge (its left edge plus stepWidth) reaches the screen
            // width. The left edge comes from the drawn sprite's own data[0].
            if (cx2 - bg.data[0] + stepWidth >= Platform.getWidth()) break;
            cx2 += stepWidth;
            i2++;
            if (i2 >= levelSpriteIds.length) i2 = 0;
            bg = levelSprites[i2][0];
            bg.draw(g, cx2, cy);
            drawLayer(g, i2, cx2, cy);
            drawTiles(g, i2, cx2, cy);
        }

        i2 = idx;
        cx2 = cx;
        while (true) {
            // Keeps adding worlds to the left while the current world's left edge, cx2 -
            // leftLimit, is still at or to the right of x 0.
            if (cx2 - leftLimit < 0) break;
            cx2 -= stepWidth;
            i2--;
            if (i2 < 0) i2 = levelSpriteIds.length - 1;
            bg = levelSprites[i2][0];
            bg.draw(g, cx2, cy);
            drawLayer(g, i2, cx2, cy);
            drawTiles(g, i2, cx2, cy);
        }
    }

    private static final void drawLayer(Graphics g, int level, int cx, int cy) {
        Sprite[] arr = tileSprites[level];
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) arr[i].draw(g, cx, cy);
        }
    }

    /**
     * Draws a marker on each locked column's start point. While the column view or unlock sequence
     * is shown (modes 1 to 4), it also aims scrollTargetY at the selected column's start point.
     */
    private static final void drawTiles(Graphics g, int level, int cx, int cy) {
        for (int c = 0; c < getColumnCount(level); c++) {
            int[] pos = startPoints[level][c];
            if (level == currentLevel && c == currentSlot &&
                    (mode == 4 || mode == 2 || mode == 3 || mode == 1)) {
                scrollTargetY = pos[1];
            }
            if (!unlocked[level][c]) {
                pathSprite.draw(g, cx + pos[0], cy + pos[1]);
            }
        }
    }

    /**
     * Routes input by mode. Type 0 events are read through action, and type 3 events through key,
     * whose values match the soft keys set in updateHud. Action 53 or soft key 0 selects, 52 moves
     * back and 54 moves forward. Modes other than 3, 4, 8 and 10 ignore input.
     */
    public static final void onKey(int key, int type, int action) {
        if (mode == 3) {
            if ((type == 0 && action == 53) || (type == 3 && key == 15)) {
                enterMode(4);
            }
            return;
        }
        if (mode == 8) {
            if ((type == 0 && action == 53) || (type == 3 && key == 0)) {
                int idx = pathOffset + pathIndex;
                // Only opened entries can be started; startRequested is handled by update on its
                // next frame.
                if (opened[idx]) startRequested = true;
            }
            if (type == 0) {
                int idx = pathOffset + pathIndex;
                if (action == 52) {
                    pathIndex--;
                    if (pathIndex < 0) {
                        // Stepping back past the first entry works in two ways. From the level's
                        // first column, the screen slides to the previous level and reopens its
                        // path at the end. Otherwise the previous column opens at its last entry.
                        if (currentSlot == 0) {
                            pendingPrev = true;
                            enterMode(6);
                        } else {
                            setPosition(currentLevel, currentSlot - 1);
                            BattleScene.interrupt();
                            enterMode(8);
                            pathIndex = currentPath.length - 1;
                            showLevelInfo();
                        }
                    } else {
                        showLevelInfo();
                    }
                    updateHud();
                    return;
                }
                if (action == 54) {
                    // Entry 98 is the last numbered entry, so moving forward from it goes to the
                    // final stage screen instead.
                    if (idx == 98) {
                        enterMode(10);
                        return;
                    }
                    pathIndex++;
                    if (pathIndex >= currentPath.length) {
                        // Leaving level 0 before level 1's first column is unlocked slides to
                        // level 1 without pendingNext. It therefore arrives in the column view,
                        // where mode 4 performs that first unlock.
                        if (currentLevel == 0 && !unlocked[1][0]) {
                            enterMode(5);
                            updateHud();
                            return;
                        }
                        // From the last column, the slide continues into the next level's path
                        // view through pendingNext.
                        if (currentSlot == getColumnCount(currentLevel) - 1) {
                            pendingNext = true;
                            enterMode(5);
                        } else {
                            setPosition(currentLevel, currentSlot + 1);
                            BattleScene.interrupt();
                            enterMode(8);
                            pathIndex = 0;
                            showLevelInfo();
                        }
                    } else {
                        showLevelInfo();
                    }
                    updateHud();
                    return;
                }
                // With autoPlay, key 49 opens and maxes one entry and key 50 maxes the
                // whole path. Each updateScore call may open further entries.
                if (autoPlay) {
                    if (key == 49) {
                        markOpened(idx);
                        updateScore(idx, 1000);
                    } else if (key == 50) {
                        markOpened(pathOffset);
                        for (int i = pathOffset; i < pathOffset + currentPath.length; i++) {
                            updateScore(i, 1000);
                        }
                    }
                }
            } else if (type == 3 && key == 5) {
                BattleScene.interrupt();
                enterMode(4);
            }
            return;
        }
        if (mode == 4) {
            if ((type == 0 && action == 53) || (type == 3 && key == 0)) {
                BattleScene.interrupt();
                // The first enterMode(8) loads currentPath and pathOffset for the selected column,
                // which the search needs. The search puts the cursor on the first entry with state
                // 0 or 3, and the second enterMode(8) re-enters with that index. If nothing
                // matches, the previous pathIndex is kept, clamped by enterLevel.
                enterMode(8);
                for (int i = 0; i < currentPath.length; i++) {
                    int idx = i + pathOffset;
                    short st = states[idx];
                    if (st == 0 || st == 3) {
                        pathIndex = i;
                        showLevelInfo();
                        break;
                    }
                }
                enterMode(8);
            }
            if (type == 0) {
                if (action == 52) {
                    if (currentSlot == 0) {
                        enterMode(6);
                    } else {
                        setPosition(currentLevel, currentSlot - 1);
                        showHint(currentLevel, currentSlot);
                    }
                } else if (action == 54) {
                    if (currentSlot == getColumnCount(currentLevel) - 1) {
                        enterMode(5);
                    } else {
                        setPosition(currentLevel, currentSlot + 1);
                        showHint(currentLevel, currentSlot);
                    }
                }
            } else if (type == 3 && key == 13) {
                exitRequested = true;
            }
        } else if (mode == 10) {
            // The final stage can start only once entry 99 is opened; going back returns to the
            // path view.
            if ((type == 0 && action == 53) || (type == 3 && key == 0)) {
                if (opened[99]) {
                    currentStage = 99;
                    enterMode(11);
                }
            } else if ((type == 0 && action == 52) || (type == 3 && key == 5)) {
                BattleScene.stop();
                enterMode(8);
            }
        }
    }

    public static final String getMessage() {
        return message;
    }

    public static final void clearMessage() {
        message = null;
    }

    /**
     * Entries 0 to 2 make up level 0's whole column.
     */
    public static final boolean isEarlyStage() {
        return currentStage == 0 || currentStage == 1 || currentStage == 2;
    }

    public static final boolean isFinalStage() {
        return currentStage == 99;
    }

    /**
     * Entry counts per column: 3 for level 0, and 10, 10 and 4 for each other level, 99 in total.
     */
    private static int getSlotCount(int level, int slot) {
        return new int[][]{ {3}, {10,10,4}, {10,10,4}, {10,10,4}, {10,10,4} }[level][slot];
    }

    /**
     * Running totals of getSlotCount, so each column's entries follow the previous column's; for
     * example, level 2 column 1 starts at 27 + 10 = 37.
     */
    private static int getSlotStart(int level, int slot) {
        return new int[][]{ {0}, {3,13,23}, {27,37,47}, {51,61,71}, {75,85,95} }[level][slot];
    }

    /**
     * Column sprites sit after the world sprite in each row, hence slot + 1.
     */
    private static final Sprite getLevelSprite(int level, int slot) {
        return levelSprites[level][slot + 1];
    }

    private static int getColumnCount(int level) {
        return levelSpriteIds[level].length - 1;
    }

    /**
     * Unlocking a column also opens its first entry, which moves the selection there through
     * selectEntry. It also queues the unlock sequence for the next restart.
     */
    private static void markUnlocked(int level, int slot) {
        unlocked[level][slot] = true;
        markOpened(getSlotStart(level, slot));
        pendingUnlock = true;
        unlockLevel = level;
        unlockSlotIndex = slot;
    }

    /**
     * Opening an entry also selects it, moving currentLevel, currentSlot and pathIndex.
     */
    private static void markOpened(int idx) {
        opened[idx] = true;
        selectEntry(idx);
    }

    /**
     * Strings for grades 1 to 3 are fetched on first use and kept; state 0 or any other value
     * gives an empty string.
     */
    private static final String getStatusText(int idx) {
        switch (states[idx]) {
            case 1:
                if (topGradeText == null) topGradeText = Platform.getString(83);
                return topGradeText;
            case 2:
                if (midGradeText == null) midGradeText = Platform.getString(84);
                return midGradeText;
            case 3:
                if (lowGradeText == null) lowGradeText = Platform.getString(85);
                return lowGradeText;
            default:
                return "";
        }
    }

    public static final short getState(int idx) {
        return states[idx];
    }

    public static final boolean isFlagged(int idx) {
        return flagged[idx];
    }

    public static final int getCurrentStage() {
        return currentStage;
    }

    public static final int getSavedIndex() {
        return lastLevel;
    }

    /**
     * Only a true value is stored; false leaves the flag as it was.
     */
    public static final void setFlagged(int idx, boolean v) {
        if (v) flagged[idx] = v;
    }

    /**
     * Walks entries in global order, level by level and column by column, to find the column and
     * path position of a global index. For 14: level 0 holds 0 to 2 and level 1 column 0 holds 3
     * to 12, so 14 is level 1 column 1, pathIndex 1. An index of 99 or more matches nothing and
     * leaves the selection unchanged.
     */
    private static final void selectEntry(int target) {
        int count = 0;
        for (int lvl = 0; lvl < levelSpriteIds.length; lvl++) {
            for (int col = 0; col < getColumnCount(lvl); col++) {
                for (int seg = 0; seg < getSlotCount(lvl, col); seg++) {
                    if (count == target) {
                        setPosition(lvl, col);
                        pathIndex = seg;
                        return;
                    }
                    count++;
                }
            }
        }
    }

    // Reads the point list stored in the sprite's current frame data (five shorts per point).
    private static final int[][] readPath(Sprite s) {
        short[] data = s.data;
        int off = s.getDataOffset();
        // data[off] is the point count; point j's x is at off + 2 + 5j and its y at off + 3 + 5j.
        int pathLen = data[off];
        int[][] path = new int[pathLen][2];
        for (int j = 0; j < pathLen; j++) {
            off += 2;
            path[j][0] = data[off];
            off++;
            path[j][1] = data[off];
            off += 2;
        }
        return path;
    }

    /**
     * Prepares the path view for the current column. It loads the world sprite and path, sets
     * pathOffset to the column's first global index, and keeps pathIndex inside the path; for
     * example, 12 on a 10-point path becomes 9.
     */
    private static final void enterLevel() {
        startRequested = false;
        currentSprite = levelSprites[currentLevel][0];
        currentPath = pathPoints[currentLevel][currentSlot];
        pathOffset = getSlotStart(currentLevel, currentSlot);
        if (pathIndex < 0) pathIndex = 0;
        if (pathIndex >= currentPath.length) pathIndex = currentPath.length - 1;
        BattleScene.selectSprite(currentLevel);
        showLevelInfo();
    }

    /**
     * Builds the text shown in the path view for the entry at the cursor, titled with its 1-based
     * number.
     */
    private static final void showLevelInfo() {
        int idx = pathOffset + pathIndex;
        int score = scores[idx];
        String title = Platform.format(titleFormat, new String[]{ "" + (idx + 1) });
        // Entries 0 and 1 show no score, only whether they were finished with a grade.
        if (idx == 0 || idx == 1) {
            if (opened[idx]) {
                if (states[idx] == 0) {
                    BattleScene.setText(title + "\\n" + missedText);
                } else {
                    BattleScene.setText(title + "\\n" + perfectText);
                }
            } else {
                BattleScene.setText(title + unlockHint);
            }
            return;
        }
        // An opened entry shows its score and grade once it has scored or is flagged, and
        // lockedHint otherwise. An unopened entry shows unlockHint if its column is unlocked and
        // nextHint if not.
        if (opened[idx]) {
            String sc = Platform.format(scoreFormat, new String[]{ "" + scores[idx] });
            if (flagged[idx]) {
                BattleScene.setText(title + sc + "\\n" + getStatusText(idx));
            } else if (score >= 1) {
                BattleScene.setText(title + sc + "\\n" + getStatusText(idx));
            } else {
                BattleScene.setText(title + lockedHint);
            }
        } else if (unlocked[currentLevel][currentSlot]) {
            BattleScene.setText(title + unlockHint);
        } else {
            BattleScene.setText(title + nextHint);
        }
    }

    /**
     * Draws the path view: the world, its layers, and the column sprite at frame 0. Then comes one
     * marker per entry (a flag, then a lock or grade sprite), with the cursor drawn on top at
     * pathIndex.
     */
    private static final void drawCursor(Graphics g, int cx, int cy) {
        currentSprite.draw(g, cx, cy);
        drawLayer(g, currentLevel, cx, cy);
        Sprite s = getLevelSprite(currentLevel, currentSlot);
        s.setFrame(0);
        s.draw(g, cx, cy);
        int hx = 0, hy = 0;
        boolean cursorLocked = false;
        for (int i = 0; i < currentPath.length; i++) {
            int px = currentPath[i][0] + cx;
            int py = currentPath[i][1] + cy;
            if (i == pathIndex) {
                hx = px;
                hy = py;
                int idx = i + pathOffset;
                // An unopened cursor point gets a lock drawn over the cursor as well.
                cursorLocked = !opened[idx];
            }
            int idx = i + pathOffset;
            if (flagged[idx]) flagSprite.draw(g, px, py);
            if (!opened[idx]) {
                lockSprite.draw(g, px, py);
            } else {
                switch (states[idx]) {
                    case 0: freshSprite.draw(g, px, py); break;
                    case 1: topGradeSprite.draw(g, px, py); break;
                    case 2: midGradeSprite.draw(g, px, py); break;
                    case 3: lowGradeSprite.draw(g, px, py); break;
                }
            }
        }
        // Aims the scroll at the cursor's height relative to the world origin, so the view follows
        // the cursor.
        scrollTargetY = hy - cy;
        cursorSprite.draw(g, hx, hy);
        if (cursorLocked) lockSprite.draw(g, hx, hy);
        BattleScene.render(g);
    }

    public static final void setAutoPlay(boolean v) { autoPlay = v; }
    public static final void markDone(int idx) { done[idx] = true; }
    public static final boolean isDone(int idx) { return done[idx]; }

    /**
     * Maps a score to a state: 666 and above gives 1, 333 to 665 gives 2, 1 to 332
     * gives 3, and 0 or less gives 0. Nothing is stored unless the score beats the saved
     * one, so a state never changes on an equal or lower score, and the unlock logic below runs
     * only when the state actually changes.
     */
    public static final short updateScore(int idx, int score) {
        short oldState = states[idx];
        int newState = 0;
        if (score >= 666) newState = 1;
        else if (score >= 333) newState = 2;
        else if (score >= 1) newState = 3;
        // An equal or lower score leaves scores and states untouched, yet the returned state is
        // still computed from this score.
        if (score > scores[idx]) {
            scores[idx] = score;
            states[idx] = (short) newState;
            if (oldState != newState) {
                // Grade changes on the final stage (currentStage 99) only add progress 19 and open
                // nothing.
                if (isFinalStage()) {
                    Config.addProgress(19);
                } else {
                    // Column checks use the current position, not the column that holds idx.
                    int lvl = currentLevel;
                    int col = currentSlot;
                    int atLastLevel = (lvl == levelSpriteIds.length - 1) ? 1 : 0;
                    boolean isLastColumn = (col == getColumnCount(lvl) - 1);
                    boolean lastChapter = isLastColumn && atLastLevel != 0;
                    // nextLocked is 1 when the column after the current one (the next in this
                    // level, or the next level's first) is still locked. It stays 1 for the very
                    // last column.
                    int nextLocked = 1;
                    if (!lastChapter) {
                        if (isLastColumn) {
                            // Reads unlocked[lvl + 1], which exists because lastChapter already
                            // excludes the last level when isLastColumn is true.
                            nextLocked = !unlocked[lvl + 1][0] ? 1 : 0;
                        } else {
                            nextLocked = !unlocked[lvl][col + 1] ? 1 : 0;
                        }
                    }
                    int slotStart = getSlotStart(lvl, col);
                    int slotEnd = slotStart + getSlotCount(lvl, col) - 1;
                    boolean allPerfect = true;
                    boolean allFresh = true;
                    int firstUnfinished = -1;
                    // Scans the current column. allPerfect survives only if every entry has grade
                    // 1 or 2, allFresh only if no entry has state 0, and firstUnfinished is the
                    // first entry with grade 3.
                    for (int k = slotStart; k <= slotEnd; k++) {
                        if (states[k] == 0 || states[k] == 3) allPerfect = false;
                        if (states[k] == 0) allFresh = false;
                        if (firstUnfinished == -1 && states[k] == 3) firstUnfinished = k;
                    }
                    // atSlotEnd keeps the step-to-next-entry branch from opening the first entry
                    // of the following column.
                    boolean atSlotEnd = (slotEnd == idx);
                    if (allPerfect) {
                        // With every entry graded 1 or 2, finishing the last column of levels 0 to
                        // 3 records progress and flags. The last column of level 4 also opens
                        // entry 99.
                        if (isLastColumn) {
                            if (lvl == 0) {
                                Config.addProgress(3);
                            } else if (lvl == 1) {
                                Progress.setFlag(1);
                                Config.addProgress(4);
                            } else if (lvl == 2) {
                                Progress.setFlag(2);
                                Config.addProgress(5);
                            } else if (lvl == 3) {
                                Progress.setFlag(3);
                                Config.addProgress(6);
                            }
                        }
                        if (lastChapter) {
                            if (lvl == 4) {
                                Progress.setFlag(4);
                                Config.addProgress(7);
                                // Index 99 is the final entry; opening it is what lets mode 10
                                // offer the final stage.
                                markOpened(99);
                            }
                        } else if (nextLocked != 0) {
                            // Unlocks whatever comes next: the next level's first column after a
                            // last column, otherwise the next column of this level. Both go
                            // through markUnlocked, which opens that column's first entry.
                            if (isLastColumn) {
                                if (lvl != levelSpriteIds.length - 1) {
                                    markUnlocked(lvl + 1, 0);
                                }
                                lastWasEnd = isLastColumn;
                                // Levels 0 to 3 reach this line; the last level takes the
                                // lastChapter branch. Level 0's single column is its last, and its
                                // entry -1 in chapterDoneTextIds names no string, so no message follows.
                                message = Platform.getString(chapterDoneTextIds[lvl]);
                            } else {
                                markUnlocked(lvl, col + 1);
                            }
                        }
                    } else if (newState != 0 && !opened[idx + 1] && !atSlotEnd) {
                        // Otherwise, a graded entry opens the one after it within the same column;
                        // for example, in level 1 column 0 (entries 3 to 12), scoring 500 on entry
                        // 5 opens entry 6.
                        markOpened(idx + 1);
                    } else if (allFresh && firstUnfinished != -1) {
                        // When no entry is left at state 0 but some have grade 3, the selection
                        // moves to the first of those.
                        selectEntry(firstUnfinished);
                    }
                }
            }
        }
        return (short) newState;
    }

    /**
     * Writes progress in a fixed order that load reads back: the unlocked table with its sizes,
     * then the five 100-entry arrays, then the pending unlock and the current position.
     */
    public static final void save(DataOutputStream out) throws IOException {
        // ensureArrays lets a save made before any load or loadStage still write full arrays.
        ensureArrays();
        int n = unlocked.length;
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            int m = unlocked[i].length;
            out.writeInt(m);
            for (int j = 0; j < m; j++) out.writeBoolean(unlocked[i][j]);
        }
        for (int i = 0; i < 100; i++) out.writeBoolean(opened[i]);
        for (int i = 0; i < 100; i++) out.writeInt(scores[i]);
        for (int i = 0; i < 100; i++) out.writeShort(states[i]);
        for (int i = 0; i < 100; i++) out.writeBoolean(flagged[i]);
        for (int i = 0; i < 100; i++) out.writeBoolean(done[i]);
        out.writeBoolean(pendingUnlock);
        out.writeInt(unlockLevel);
        out.writeInt(unlockSlotIndex);
        out.writeInt(currentLevel);
        out.writeInt(currentSlot);
    }

    /**
     * Reads exactly what save wrote, in the same order. The unlocked table takes its sizes from
     * the stream, while the other arrays always read 100 values.
     */
    public static final void load(DataInputStream in) throws IOException {
        int n = in.readInt();
        unlocked = new boolean[n][];
        for (int i = 0; i < n; i++) {
            int m = in.readInt();
            unlocked[i] = new boolean[m];
            for (int j = 0; j < m; j++) unlocked[i][j] = in.readBoolean();
        }
        // Arrays that are already allocated are reused and overwritten.
        if (opened == null) opened = new boolean[100];
        for (int i = 0; i < 100; i++) opened[i] = in.readBoolean();
        if (scores == null) scores = new int[100];
        for (int i = 0; i < 100; i++) scores[i] = in.readInt();
        if (states == null) states = new short[100];
        for (int i = 0; i < 100; i++) states[i] = in.readShort();
        if (flagged == null) flagged = new boolean[100];
        for (int i = 0; i < 100; i++) flagged[i] = in.readBoolean();
        if (done == null) done = new boolean[100];
        for (int i = 0; i < 100; i++) done[i] = in.readBoolean();
        pendingUnlock = in.readBoolean();
        unlockLevel = in.readInt();
        unlockSlotIndex = in.readInt();
        currentLevel = in.readInt();
        currentSlot = in.readInt();
    }

    /**
     * Nulling the arrays makes the next ensureArrays rebuild them, which also restores opened[0].
     */
    public static final void clearData() {
        opened = null;
        unlocked = null;
        scores = null;
        states = null;
        flagged = null;
        done = null;
        // Clearing pendingUnlock stops the next restart from playing an unlock sequence for the
        // discarded progress.
        pendingUnlock = false;
        unlockLevel = 0;
        unlockSlotIndex = 0;
        currentLevel = 0;
        currentSlot = 0;
    }
}
