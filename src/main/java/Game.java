/*
 * Runs a layered tile-matching puzzle on a 3D grid of cells. A level layout is read from a
 * resource stream, and the fish cells are then either given random matching tile types, restored
 * from a saved board or filled with one fixed type. Play runs through a numbered state machine fed
 * by key presses and a per-frame update. All methods share static fields, chiefly cellTypes (one
 * byte per grid cell) and cellPositions (fish index to cell index). Each frame, update() times
 * hint displays, drains queued state requests through three hooks, ticks the clock and sets camera
 * and markers; drawHud then renders the scene and overlays counts and time.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public class Game {

    /**
     * Fixed-point value of 1 from GameCore. The angle and distance constants below are multiples
     * of it, so they share its unit.
     */
    public static final int scale = GameCore.intToFixed(1);
    public static final int oneUnit = 1 * scale;
    public static final int unitScale = GameCore.intToFixed(1);
    /**
     * Lower bound that computeZoom raises cameraDistance to, in the same fixed-point unit as
     * intToFixed.
     */
    public static final int minZoom = GameCore.intToFixed(160);
    /**
     * Holds the first distance computeZoom calculates after zoomInitialized is cleared; later
     * calls leave it alone until the flag is cleared again.
     */
    public static int initialZoom = 0;
    /**
     * Besides matching the 15 px width of a grid column, it scales the small cursor-following
     * camera turn in updateCameraView.
     */
    public static final int cellWidth = 15 * scale;
    public static final int sixtyUnits = 60 * scale;
    public static final int zeroAngle = 0 * scale;
    /**
     * Base X rotation of the camera in play and flip states; resetCamera copies it into
     * defaultTilt.
     */
    public static final int tiltAngle = -90 * scale;
    public static AbstractSubmesh sceneMesh;
    public static AbstractSubmesh fishMesh;
    public static AbstractSubmesh cursorMeshA;
    public static AbstractSubmesh cursorMeshB;
    public static AbstractSubmesh selectorMeshB;
    public static AbstractSubmesh selectorMeshA;
    /**
     * Six-entry box from computePose: x min and max, y min and max, layer min and max, in scene
     * pixels. placeAtCursor reads entries 0, 2 and 4.
     */
    private static int[] cursorPose = new int[6];
    /**
     * Same layout as cursorPose; placeAtSelection reads it to position selectorMeshB.
     */
    private static int[] selectionPose = new int[6];
    /**
     * Boxes of the two fishes of the hinted pair, set when state 22 is entered and applied by
     * updateSpin while spinPhase is 1.
     */
    private static int[] hintPoseA = new int[6];
    private static int[] hintPoseB = new int[6];
    public static boolean levelReady;
    public static int cameraDistance;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraAngle = 135;
    /**
     * Records which face set updateFishVisuals last drew. resetCamera copies reversed into it, and
     * updateFishVisuals toggles it after each rebuild.
     */
    public static boolean flipped;
    public static int spinAngle;
    public static int rotationY;
    public static int rotationZ;
    public static int swayX;
    public static int swayY;
    public static int swayZ;
    public static int swayOffset;
    public static int defaultTilt;
    public static int defaultAngle;
    /**
     * Set each frame by updateScene from isActiveState. drawHud copies it into redrawNeeded after
     * a render, so states listed in isActiveState keep rendering every frame.
     */
    public static boolean needsRedraw = false;
    public static boolean firstFrame = true;
    public static boolean visualsDirty = false;
    /**
     * Set by state 14 and cleared by states 18, 20 and 26. drawHud draws the fish count, pair
     * count and clock only while it is set.
     */
    public static boolean showMessage = false;
    /**
     * Driven by updateSelectTimer: true for 2000 ms after a mismatched selection starts a hint
     * window.
     */
    public static boolean showHint = false;
    public static boolean zoomInitialized;
    public static int idleCounter;
    public static int fishOffsetX;
    public static int fishOffsetY;
    public static int fishOffsetZ;
    public static int selectOffsetX;
    public static int selectOffsetY;
    public static int selectOffsetZ;
    public static int remainingHeight;
    public static int remainingDepth;
    public static boolean pendingRefresh;
    public static boolean cursorHidden;
    public static boolean selectHidden;
    public static boolean hintHidden;
    public static boolean timerActive;
    public static boolean dialogOpen;
    public static boolean soundEnabled;
    /**
     * Seeded from the clock, so generatePyramid gives different tile layouts on different runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Stream read by readBytes, readSignedBytes, readUnsignedBytes, readShorts and skipBytes.
     * openStream sets it, and it is null when the resource is missing, so openStream must succeed
     * before those helpers are used.
     */
    public static DataInputStream levelStream = null;
    /**
     * Seconds, counting down when timerMode is 1 and up when it is 0. The start value -100000 is
     * excluded by updateTimer's time-up test, which requires timeLeft > -100000.
     */
    public static int timeLeft = -100000;
    public static int savedTimeLeft;
    /**
     * When set, the next updateTimer call restarts the one-second window from the current time;
     * updateTimer sets it again after each counted second.
     */
    public static boolean timerTicking;
    public static int hoursLeft;
    public static int minutesLeft;
    public static int secondsLeft;
    public static long lastTickTime;
    /**
     * Start of the 2000 ms mismatch-hint window. onFishSelect sets it to 0, which puts the window
     * in the past and ends the hint.
     */
    public static long selectTime;
    /**
     * Start of the current marker display in state 23. updateFlip compares the time since then
     * against flipDuration.
     */
    public static long moveTime;
    /**
     * Changed only by processStateChanges from requests queued with requestState. onKeyPressed
     * acts on most keys only in state 1.
     */
    public static int state;
    /**
     * Holds the outgoing state while processStateChanges runs the hooks. It is reset to 0 at the
     * end of every processStateChanges call, which canPlay relies on.
     */
    public static int previousState;
    /**
     * Milliseconds spent in the current state. It is reset on each transition and advanced by
     * updateFrameTime; checkStateTimer and the flip camera read it.
     */
    public static int stateElapsed;
    /**
     * Cleared by key action 15 during state 19, after which checkStateTimer leaves state 19 for
     * 14. State 18 sets it again.
     */
    public static boolean allowPlay = true;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardDepth;
    /**
     * One byte per grid cell, indexed by cellIndex: -1 is empty or removed, -2 is a fish with no
     * tile yet, values below -2 are tiles held with a -50 offset during generatePyramid, and 0 or
     * more is a tile type.
     */
    public static byte[] cellTypes;
    /**
     * Copy of cellTypes taken right after a fresh level is generated.
     */
    public static byte[] backupCells;
    /**
     * Board contents copied into cellTypes by parseLevel when loadSavedGame is set; state 20
     * clears it.
     */
    public static byte[] savedCells;
    public static int fishCount;
    /**
     * Maps each fish index to its cell index. Fish indices follow the group order of the level
     * file, and -1 marks an entry not filled from the file.
     */
    public static short[] cellPositions;
    /**
     * Grid x, y and z under the cursor. Movement keeps x and y inside the navigation bounds;
     * updateCursor finds z.
     */
    public static int[] cursorCell;
    /**
     * Fish index at cursorCell, or -1 when the cursor is not on a fish.
     */
    public static int cursorFish;
    /**
     * Fish pressed while a mismatched fish was selected. A second press on the same fish before
     * updateSelectTimer resets this field makes it the new selection.
     */
    public static int pendingFish;
    /**
     * After refreshCursor, true only when the cursor fish can be taken from the current side. It
     * gates the fire action and decides which cursor marker is shown.
     */
    public static boolean cursorOnFish;
    public static int undoFishA;
    public static int undoFishB;
    public static int[] selectedCell;
    public static int selectedFish;
    /**
     * Side of the board facing the camera. True means fishes are reached from the highest layer
     * downwards. parseLevel sets it for every level, and state 6 toggles it.
     */
    public static boolean reversed;
    public static boolean savedReversed;
    /**
     * Map the four arrow actions to moveCursorByKey codes (0 left, 1 right, 2 up, 3 down).
     * parseLevel sets A=0, B=1, C=3, D=2, so the UP action runs moveCursorDown.
     */
    public static int navKeyA;
    public static int navKeyB;
    public static int navKeyC;
    public static int navKeyD;
    public static int moveCount;
    public static int rememberedCount;
    /**
     * One row per removed pair: fish A, type A, fish B, type B, then navMinX, navMaxX, navMinY,
     * navMaxY as they were before the removal. removeTiles appends rows and returnTiles undoes
     * them from the end.
     */
    public static int[][] moveHistory;
    /**
     * Rows read by state 27 to replay a saved game; columns 0 and 2 hold the two fish indices, as
     * in moveHistory.
     */
    public static int[][] rememberedMoves;
    public static int remainingFishTiles;
    public static int remainingPairs;
    /**
     * Inclusive box of grid x and y that still holds tiles. Cursor movement wraps inside it and
     * computeZoom frames it. updateNavBounds only shrinks it; returnTiles restores it from
     * history.
     */
    public static int navMinX;
    public static int navMaxX;
    public static int navMinY;
    public static int navMaxY;
    public static int savedNavMinX;
    public static int savedNavMaxX;
    public static int savedNavMinY;
    public static int savedNavMaxY;
    /**
     * Tells updateSelectTimer to start a new hint window on its next call.
     */
    public static boolean selectStartPending;
    /**
     * Tells updateFlip to start timing a marker display on its next call in state 23.
     */
    public static boolean spinPending;
    public static boolean reloadPending;
    /**
     * Time value read from the first two bytes of each level file, indexed by level minus one. It
     * is the countdown start, and state 20 uses it to turn remaining time into time used.
     */
    public static int[] levelTimes = new int[30];
    /**
     * 0 makes the clock count up and 1 makes it count down from the level's time; other values
     * leave timeLeft unchanged by the clock.
     */
    public static int timerMode;
    public static int savedTimerMode;
    public static boolean loaded = false;
    /**
     * Rows of fish A, side A, fish B and side B for every pair that matches now, built by
     * buildPairs. Side is 1 when the fish can be taken with reversed true, otherwise 0.
     */
    public static int[][] pairTable;
    public static int pairCount;
    /**
     * Row of pairTable shown by the next hint (state 22); it advances modulo pairCount.
     */
    public static int pairIndex;
    public static int[] pairHistoryA;
    public static int[] pairHistoryB;
    public static boolean pairFlipA;
    public static boolean pairFlipB;
    /**
     * Set when a hinted pair spans both sides. After the first 1000 ms display, updateFlip flips
     * the board instead of ending the hint.
     */
    public static boolean pendingFlip;
    /**
     * True while a hint sequence runs. It makes state 6 continue into the display state 23 instead
     * of returning to play.
     */
    public static boolean flipActive;
    /**
     * Set in state 6 during a hint. When the display ends, updateFlip flips back with state 3
     * instead of resuming play with state 1.
     */
    public static boolean flipPending;
    /**
     * Length in ms of the state-23 marker display: 2000 for a pair on one side, 1000 per side when
     * the pair spans both.
     */
    public static int flipDuration;
    /**
     * 0 idle, 1 showing the hint markers, 2 hide them once; updateSpin returns it to 0 after the
     * hide.
     */
    public static int spinPhase;
    /**
     * Set when a hint display ends; updateTimer then charges 30 seconds and clears it.
     */
    public static boolean timeChanged;
    /**
     * Level numbers start at 1, and the 30-entry per-level arrays are indexed with currentLevel -
     * 1.
     */
    public static int currentLevel = 1;
    public static int savedLevel;
    public static int levelSave = currentLevel;
    /**
     * Besides recording progress, generateEmptyPyramid reads it to choose the fixed tile type.
     */
    public static boolean[] levelUnlocked = new boolean[30];
    public static boolean[] levelCompleted = new boolean[30];
    /**
     * Makes parseLevel restore savedCells instead of generating tiles. resetNavigation clears it
     * after restoring the saved timer, side and bounds.
     */
    public static boolean loadSavedGame = false;
    public static boolean replayingMoves = false;
    public static boolean replayingPairs = false;
    public static int pairCounter;
    /**
     * Pairs in the order generatePyramid assigned them. Each pair was free among the fishes still
     * unassigned when it was chosen, and state 28 replays them in this order.
     */
    public static int[][] pairs;
    /**
     * Cell index steps: 1 per x, rowStride (boardWidth) per y, layerStride (width times height)
     * per z.
     */
    public static int rowStride;
    public static int layerStride;
    /**
     * Single-slot request queue where -1 means none. A later requestState before processing
     * overwrites an earlier one.
     */
    public static int pendingState = -1;
    /**
     * Set when the cursor moved so updateMarkers recomputes cursorPose; update() clears it at the
     * end of the frame.
     */
    public static boolean needsUpdate;
    public static boolean selectionChanged;
    public static boolean redrawNeeded = true;
    /**
     * Long.MIN_VALUE marks that no frame has been timed yet, so the first update adds no time to
     * stateElapsed.
     */
    private static long lastFrameTime = Long.MIN_VALUE;
    public static int pendingInputs1 = 0;
    public static int pendingInputs2 = 0;
    public static int pendingInputs3 = 0;
    public static int pendingInputs4 = 0;
    public static int helpShown = 0;
    public static int pendingInputs5 = 0;
    public static int pendingInputs6 = 0;
    public static int pendingInputs7 = 0;
    public static int frameCounter = 0;
    public static int pendingInputs8 = 0;
    public static int cursorIndex = 1;
    public static int speedFactor = 1;
    public static int stepFactor = 1;
    public static int pendingInputs9 = 0;

    /**
     * Returns 0 to range - 1 from the absolute remainder. Example: nextInt() = -17 and range 5
     * give -17 % 5 = -2, so 2. A range of 0 throws ArithmeticException.
     */
    public static final int randomInt(int a_iRange) {
        return Math.abs(random.nextInt() % a_iRange);
    }

    /**
     * Half-open bound test used for every grid and array check: 0 <= value < size.
     */
    public static boolean inRange(int a_iValue, int a_iSize) {
        return (a_iValue >= 0 && a_iValue < a_iSize);
    }

    /**
     * Resolves the name from the classpath root by prefixing "/", and unlike openStream it leaves
     * levelStream alone.
     */
    public static final DataInputStream openResource(String a_strName) {
        return new DataInputStream(App.instance.getClass().getResourceAsStream("/" + a_strName));
    }

    /**
     * Uses the name as given, so callers supply any leading "/". The result is stored in
     * levelStream for the read helpers and is null when the resource is missing.
     */
    public static final DataInputStream openStream(String a_sFileName) {
        levelStream = null;
        GameCore.printLine("setFileStream:" + a_sFileName + " : M._instance=" + App.instance);
        InputStream is = App.instance.getClass().getResourceAsStream(a_sFileName);
        GameCore.printLine("is:" + is);
        return (levelStream = (is == null) ? null : new DataInputStream(is));
    }

    /**
     * readFully throws EOFException if the stream ends before the requested number of bytes.
     */
    public static final byte[] readBytes(final int a_iBytesCount) throws Exception {
        byte[] data = new byte[a_iBytesCount];
        levelStream.readFully(data);
        return data;
    }

    /**
     * Each entry is one sign-extended byte, -128 to 127, widened to short. Unlike the two readers
     * below it returns an empty array, not null, for a count of 0.
     */
    public static short[] readSignedBytes(int count) throws Exception {
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = levelStream.readByte();
        }
        return data;
    }

    /**
     * Values 0 to 255; a count of 0 returns null.
     */
    public static int[] readUnsignedBytes(int count) throws Exception {
        if (count == 0) return null;
        int[] data = new int[count];
        for (int i = 0; i < count; i++) {
            data[i] = levelStream.readUnsignedByte();
        }
        return data;
    }

    /**
     * Big-endian 16-bit values as DataInputStream reads them; a count of 0 returns null.
     */
    public static short[] readShorts(int count) throws Exception {
        if (count == 0) return null;
        short[] data = new short[count];
        for (int i = 0; i < count; i++) {
            data[i] = levelStream.readShort();
        }
        return data;
    }

    public static final void skipBytes(int count) throws Exception {
        levelStream.skip(count);
    }

    /**
     * The sign is dropped first, so codes 6 and -6 both give action 15 and 7 or -7 give 16. Digit
     * codes 48 to 57 return themselves when a_bIgnore is true and 0 otherwise. All other codes go
     * to the canvas's getGameAction with the original signed code, and any exception yields 0.
     */
    public static int keyToAction(int a_iKeyCode, boolean a_bIgnore) {
        int origKeyCode = a_iKeyCode;
        if (a_iKeyCode < 0) a_iKeyCode = -a_iKeyCode;
        if (a_iKeyCode >= 48 && a_iKeyCode <= 57) {
            return a_bIgnore ? a_iKeyCode : 0;
        }
        try {
            switch (a_iKeyCode) {
                case 6: return 15;
                case 7: return 16;
            }
            return MainCanvas.instance.getGameAction(origKeyCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("Utils.getKeyAction: " + ex.toString());
            GameCore.logDebug("Utils.getKeyAction: " + ex.toString());
            return 0;
        }
    }

    /**
     * Copies all of src into dst from index 0, creating dst when it is null; a given dst must be
     * at least src.length long. A null src returns null and leaves dst unchanged.
     */
    public static int[] copyInts(int[] dst, final int[] src) {
        if (src == null) return null;
        if (dst == null) dst = new int[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * Same contract for bytes; restoreCells and the backup copy pass a board-sized destination.
     */
    public static byte[] copyBytes(byte[] dst, final byte[] src) {
        if (src == null) return null;
        if (dst == null) dst = new byte[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /**
     * Integer square root built bit by bit from 2^15 down. The shift equals the bit's exponent, so
     * t = (2y + bit) * bit, the growth of y squared when bit is added. Example x = 10: bits down
     * to 4 fail; bit 2 gives t = 4, so y = 2 and x = 6; bit 1 gives t = 5, so y = 3. The result is
     * floor(sqrt(x)), at most 65535.
     */
    public static final int sqrtFixed(long x) {
        int scale = 15;
        int y = 0;
        int bit = 32768;
        do {
            int t;
            if (x >= (long)(t = ((y << 1) + bit) << scale--)) {
                y += bit;
                x -= t;
            }
        } while ((bit >>= 1) > 0);
        return y;
    }

    /**
     * Copies saved cell contents over the live grid; the source must not be longer than cellTypes.
     */
    private static void restoreCells(byte[] a_arrCells) {
        copyBytes(cellTypes, a_arrCells);
    }

    /**
     * Queues one transition for processStateChanges and overwrites any unprocessed request, so
     * when code requests twice only the last request runs.
     */
    public static void requestState(final int a_iState) {
        pendingState = a_iState;
    }

    /**
     * processStateChanges resets previousState to 0 at its end, so between frames this is the same
     * as state == 1; inside the hooks previousState holds the outgoing state.
     */
    public static boolean canPlay() {
        return (state == 1 && previousState == 0);
    }

    public static int getFishCount() {
        return fishCount;
    }

    public static int[] poseFromCell(int[] a_arrFishPos, int[] a_arrCurFish) {
        return computePose(a_arrFishPos, a_arrCurFish[0], a_arrCurFish[1], a_arrCurFish[2]);
    }

    /**
     * A fish spans two columns and two rows, so the box is 30 px wide (2 x 15) and 40 px deep (2 x
     * 20) but one layer (7 px) high. Example: cell (2, 3, 1) gives [30, 60, 60, 100, 7, 14]. A
     * null array is replaced by a new one.
     */
    public static int[] computePose(int[] a_arrPose, final int x, final int y, final int z) {
        if (a_arrPose == null) a_arrPose = new int[6];
        final int px = cellToPixelX(x);
        final int py = cellToPixelY(y);
        final int pz = cellToPixelZ(z);
        a_arrPose[0] = px;
        a_arrPose[1] = px + 30;
        a_arrPose[2] = py;
        a_arrPose[3] = py + 40;
        a_arrPose[4] = pz;
        a_arrPose[5] = pz + 7;
        return a_arrPose;
    }

    /**
     * 15, 20 and 7 px per cell in x, y and z; the mesh layout code uses the same spacings inline.
     */
    public static int cellToPixelX(int a_x) {
        return a_x * 15;
    }

    public static int cellToPixelY(int a_y) {
        return a_y * 20;
    }

    public static int cellToPixelZ(int a_z) {
        return a_z * 7;
    }

    public static int cellIndexOf(final int[] a_arrPoint) {
        return cellIndex(a_arrPoint[0], a_arrPoint[1], a_arrPoint[2]);
    }

    /**
     * Returns -1 when any coordinate is off the board, so neighbour lookups can step past the
     * edges. Example on a 10 x 8 x 3 board: (2, 3, 1) gives 2 + 10 x 3 + 80 x 1 = 112.
     */
    public static int cellIndex(int a_x, int a_y, int a_z) {
        if (!inRange(a_x, boardWidth)) return -1;
        if (!inRange(a_y, boardHeight)) return -1;
        if (!inRange(a_z, boardDepth)) return -1;
        return a_x + rowStride * a_y + layerStride * a_z;
    }

    /**
     * Inverse of cellIndex. Example on a 10 x 8 x 3 board: 112 gives z = 112 / 80 = 1, leaving 32;
     * y = 32 / 10 = 3, leaving x = 2. An index outside cellTypes logs an error and returns null; a
     * null array is replaced.
     */
    public static int[] cellCoords(int[] a_arrCell, int a_iCellId) {
        if (!inRange(a_iCellId, cellTypes.length)) {
            GameCore.logError("getCell: " + a_iCellId + "; " + cellTypes.length);
            return null;
        }
        if (a_arrCell == null) a_arrCell = new int[3];
        a_arrCell[2] = a_iCellId / layerStride;
        a_iCellId -= a_arrCell[2] * layerStride;
        a_arrCell[1] = a_iCellId / rowStride;
        a_iCellId -= a_arrCell[1] * rowStride;
        a_arrCell[0] = a_iCellId;
        return a_arrCell;
    }

    public static int getCellPosition(int a_iCellIndex) {
        return cellPositions[a_iCellIndex];
    }

    /**
     * The cell index is narrowed to short because cellPositions holds shorts.
     */
    public static void setCellPosition(int a_iCellChange, int a_iCellIndex) {
        cellPositions[a_iCellChange] = (short) a_iCellIndex;
    }

    public static int[] cellCoordsOf(int[] a_arrCell, int a_iCellChange) {
        return cellCoords(a_arrCell, getCellPosition(a_iCellChange));
    }

    /**
     * Indices outside the grid, including the -1 from cellIndex, read as -1 (empty), so neighbour
     * tests past the board edge see nothing there.
     */
    public static byte cellTypeAt(int a_iCellIndex) {
        if (inRange(a_iCellIndex, cellTypes.length)) {
            return cellTypes[a_iCellIndex];
        }
        return -1;
    }

    public static byte cellTypeAt3D(int a_x, int a_y, int a_z) {
        return cellTypeAt(cellIndex(a_x, a_y, a_z));
    }

    /**
     * A negative z, as findNavCell returns when it leaves the board, reads as empty.
     */
    public static byte cellTypeAtCoords(final int[] a_arrCell) {
        if (a_arrCell[2] >= 0) {
            return cellTypeAt(cellIndex(a_arrCell[0], a_arrCell[1], a_arrCell[2]));
        }
        return -1;
    }

    /**
     * Indices outside the grid are ignored.
     */
    public static void setCellType(final int a_iCellIndex, int a_iCellType) {
        if (inRange(a_iCellIndex, cellTypes.length)) {
            cellTypes[a_iCellIndex] = (byte) a_iCellType;
        }
    }

    /**
     * The no-fish index -1 yields -2 instead of -1, so it is never mistaken for a removed fish.
     */
    public static int fishCellType(int a_iCellIndex) {
        if (a_iCellIndex == -1) return -2;
        return cellTypeAt(getCellPosition(a_iCellIndex));
    }

    public static void setFishCell(int a_iCellChange, int a_iCellIndex) {
        setCellType(getCellPosition(a_iCellChange), a_iCellIndex);
    }

    /**
     * Linear search from fish 0; returns the first fish at that cell, or -1.
     */
    public static int indexOfPosition(int cell) {
        for (int i = 0; i < cellPositions.length; i++) {
            if (cellPositions[i] == cell) return i;
        }
        return -1;
    }

    /**
     * Null coordinates, as after a cleared selection, give -1.
     */
    public static int indexOfCell(int[] a_arrCellFish) {
        if (a_arrCellFish == null) return -1;
        return indexOfPosition(cellIndexOf(a_arrCellFish));
    }

    /**
     * Level resources are named p/lm followed by the level number; all parsing and follow-up setup
     * happen in parseLevel.
     */
    public static void loadLevel(int a_level) {
        parseLevel(a_level, openResource("p/lm" + a_level));
    }

    /**
     * File order: a 16-bit time, fish count, group count, width, height and depth, then for each
     * group a count and a start cell x, y, z, all unsigned bytes. After parsing, one branch
     * restores a saved game, fills a placeholder board or generates tiles. resetNavigation runs
     * last because it reads and clears loadSavedGame, which the branch choice needs first. Read
     * errors are logged and setup continues with what was read.
     */
    private static void parseLevel(int level, DataInputStream a_stream) {
        // Names the last step reached, so a parse failure logs where it stopped.
        String stage = "";
        try {
            stage = "trace 1";
            state = 0;
            // Stored per level; the countdown start reads the currentLevel entry, which is the
            // same entry when loadLevel is called with currentLevel.
            levelTimes[level - 1] = a_stream.readShort();
            if (timerMode == 1) {
                timeLeft = levelTimes[currentLevel - 1];
            } else if (timerMode == 0) {
                timeLeft = 0;
            }
            stage = "trace 2";
            GameCore.printLine("\n--------------------------");
            GameCore.printLine("GameData._arrTimesForLevel[" + level + "] = " + levelTimes[level - 1]);
            GameCore.printLine("--------------------------\n");
            fishCount = a_stream.readUnsignedByte();
            final int iGroups = a_stream.readUnsignedByte();
            stage = "trace 3";
            boardWidth = a_stream.readUnsignedByte();
            boardHeight = a_stream.readUnsignedByte();
            boardDepth = a_stream.readUnsignedByte();
            stage = "trace 4";
            rowStride = boardWidth;
            // One row is boardWidth cells and one layer is width times height cells; cellIndex and
            // cellCoords depend on these two values.
            layerStride = boardWidth * boardHeight;
            cellTypes = new byte[layerStride * boardDepth];
            stage = "trace 6";
            // Every cell starts empty; only cells listed in the groups become fish cells (-2).
            for (int i = 0; i < cellTypes.length; i++) cellTypes[i] = -1;
            stage = "trace 7";
            cellPositions = new short[getFishCount()];
            for (int i = 0; i < getFishCount(); i++) cellPositions[i] = -1;
            stage = "trace 8";
            int iFish = 0;
            // each group is a horizontal run of fishes, two cells apart
            for (int i1 = 0; i1 < iGroups; ++i1) {
                int iCount = a_stream.readUnsignedByte();
                // Start cell of the run; a start outside the board makes cellIndex return -1.
                short iCell = (short) cellIndex(
                    a_stream.readUnsignedByte(),
                    a_stream.readUnsignedByte(),
                    a_stream.readUnsignedByte()
                );
                for (int i2 = 0; i2 < iCount; ++i2) {
                    setCellPosition(iFish++, iCell);
                    setCellType(iCell, -2);
                    // Adding 2 to the index moves two columns right in the same row and layer, the
                    // width of one fish. Example: start (4, 1, 0) on a width-10 board is index 14,
                    // so three fishes occupy 14, 16 and 18.
                    iCell += 2;
                }
            }
            stage = "trace 9";
            a_stream.close();
            // Every level starts with reversed set; a saved game overrides it in resetNavigation.
            reversed = true;
            GameCore.printLine("");
            GameCore.printLine("iFishCount: " + fishCount);
            GameCore.printLine("DimX: " + boardWidth);
            GameCore.printLine("DimY: " + boardHeight);
            GameCore.printLine("DimZ: " + boardDepth);
        } catch (Exception e) {
            e.printStackTrace();
            GameCore.logDebug("GL.lvlLd: " + stage);
        }
        // The cursor starts on the last fish listed in the file.
        cursorCell = cellCoordsOf(cursorCell, getFishCount() - 1);
        selectedCell = null;
        navKeyD = 2;
        navKeyC = 3;
        navKeyA = 0;
        navKeyB = 1;
        // One history row per fish, while a level can remove at most fishCount / 2 pairs.
        moveHistory = new int[getFishCount()][8];
        moveCount = 0;
        if (loadSavedGame) {
            // A restored board is treated as fully paired for replay by state 28.
            pairCounter = getFishCount() / 2;
            restoreCells(savedCells);
            // Saved moves are replayed through state 27, one removal at a time.
            if (rememberedCount > 0) {
                replayingMoves = true;
            }
            remainingFishTiles = countRemainingFish();
            remainingPairs = buildPairs();
            requestState(27);
        } else if (reloadPending) {
            // Fills every fish with one fixed type instead of random tiles and skips pair counting
            // and state requests.
            generateEmptyPyramid();
            reloadPending = false;
        } else {
            generatePyramid();
            backupCells = new byte[layerStride * boardDepth];
            copyBytes(backupCells, cellTypes);
            remainingFishTiles = countRemainingFish();
            remainingPairs = buildPairs();
            // State 19 is the spinning preview shown before play.
            requestState(19);
        }
        resetNavigation();
    }

    /**
     * Puts cursor, selection and navigation bounds back to their starting values for the current
     * board; the bounds cover the whole board unless a saved game supplies its own. It looks up
     * fish indices and navigability, so cellTypes and cellPositions must already be filled.
     */
    public static final void resetNavigation() {
        // So the next frame adds no time to stateElapsed.
        lastFrameTime = Long.MIN_VALUE;
        needsUpdate = true;
        selectionChanged = true;
        cursorFish = indexOfCell(cursorCell);
        cursorOnFish = fishNavigable(cursorFish, reversed);
        selectedFish = indexOfCell(selectedCell);
        navMinX = 0;
        navMaxX = boardWidth - 1; 
        navMinY = 0;
        navMaxY = boardHeight - 1; 
        selectStartPending = false;
        // Saved settings override the defaults just set, and clearing loadSavedGame keeps the next
        // load from restoring again.
        if (loadSavedGame) {
            timeLeft = savedTimeLeft;
            timerMode = savedTimerMode;
            reversed = savedReversed;
            navMinX = savedNavMinX;
            navMaxX = savedNavMaxX;
            navMinY = savedNavMinY;
            navMaxY = savedNavMaxY;
            loadSavedGame = false;
        }
    }

    /**
     * Every fish gets type 49 when the current level is unlocked and 50 otherwise.
     */
    public static void generateEmptyPyramid() {
        GameCore.printLine("generatedEmptyPyramide");
        for (int i = 0; i < getFishCount(); i++) {
            if (levelUnlocked[currentLevel - 1]) {
                setFishCell(i, 49);
            } else {
                setFishCell(i, 50);
            }
        }
        GameCore.printLine("end generatedEmptyPyramide");
    }

    /**
     * Returns every fish to -2, unassigned, so generation can start over.
     */
    public static void clearCells() {
        for (int i = 0; i < getFishCount(); i++) {
            setFishCell(i, -2);
        }
    }

    /**
     * Assigns tile types in pairs. Each round collects the fishes free among the still unassigned
     * ones, picks two at random and gives both the same tile or partner tiles from 31 to 34 or 36
     * to 39. Assigned fishes are stored as tile minus 50, below -2, so isFreeCell stops treating
     * them as free or as covering; the final loop adds 50 back. If exactly one free fish is left,
     * generation starts over.
     */
    public static void generatePyramid() {
        GameCore.printLine("generatedPyramide");
        boolean iExtraTile40 = false;
        boolean iExtraTile41 = false;
        boolean bQuit = true;
        int iNumberFishesForCycle = getFishCount();
        int iNumberFishes = 0;
        int iTileCycles = 0;
        // count how many full tile sets are needed to cover all fishes
        while (bQuit) {
            // Each cycle fits 36 + 36 + 36 + 16 + 16 = 140 fishes, and two extra blocks of 4 are
            // granted once each. Example: 144 fishes reach 140 in the first cycle and 144 with the
            // first extra block, so one cycle. 150 fishes reach 148 after the first cycle and 184
            // after the second, so two cycles.
            iTileCycles++;
            iNumberFishes += 36;
            if (iNumberFishesForCycle > iNumberFishes) {
                iNumberFishes += 36;
            }
            if (iNumberFishesForCycle > iNumberFishes) {
                iNumberFishes += 36;
            }
            if (iNumberFishesForCycle > iNumberFishes) {
                iNumberFishes += 16;
            }
            if (iNumberFishesForCycle > iNumberFishes) {
                iNumberFishes += 16;
            }
            if (iNumberFishesForCycle > iNumberFishes && !iExtraTile40) {
                iNumberFishes += 4;
                iExtraTile40 = true;
            }
            if (iNumberFishesForCycle > iNumberFishes && !iExtraTile41) {
                iNumberFishes += 4;
                iExtraTile41 = true;
            }
            if (iNumberFishesForCycle <= iNumberFishes) {
                bQuit = false;
            }
        }
        GameCore.printLine("iTileCycles = " + iTileCycles);
        // Usage marks for each of the 42 tile ids, with 2 x cycles slots; one slot is consumed per
        // pair given that tile.
        boolean[][] bOperatedTitle = new boolean[42 * iTileCycles][2 * iTileCycles];
        int iTileForFish1 = -1;
        int[] iFreeFish = new int[getFishCount()];
        int iFishInPyramide = 0;
        boolean bRun = true;
        boolean bGeneratedPyramide = true;
        GameCore.printLine("------------------------------");
        GameCore.printLine("Generation tiles");
        GameCore.printLine("------------------------------");
        // Room for fishCount / 2 pairs in assignment order; pairCounter counts those recorded.
        pairs = new int[getFishCount() / 2][2];
        pairCounter = 0;
        try {
            while (bRun) {
                iFishInPyramide = 0;
                for (int iFish = 0; iFish < fishCount; iFish++) {
                    // isFreeCell judges each fish against unassigned fishes only, so fishes
                    // assigned earlier count as gone and the assignment order is a valid removal
                    // order.
                    if (isFreeFish(iFish)) {
                        iFreeFish[iFishInPyramide] = iFish;
                        iFishInPyramide++;
                    }
                }
                GameCore.printLine("iFreeFishCount = " + iFishInPyramide);
                GameCore.printLine("------------------------------");
                // A lone free fish cannot be paired, so all cells reset and generation restarts by
                // recursion. The recursive call restores the offset itself, so bGeneratedPyramide
                // is cleared to skip that step here.
                if (iFishInPyramide == 1) {
                    clearCells();
                    generatePyramid();
                    bGeneratedPyramide = false;
                    break;
                }
                // With no free fish, this round assigns nothing and the loop ends.
                if (iFishInPyramide == 0) {
                    bRun = false;
                }
                int iSelectedA = -3;
                int iSelectedB = -4;
                if (1 <= iFishInPyramide / 2) {
                    boolean bSelectedA = false;
                    boolean bSelectedB = false;
                    // Random slots are drawn until two fishes are taken; a taken slot is set to
                    // -1, so A and B are always different fishes.
                    while (!bSelectedA || !bSelectedB) {
                        if (!bSelectedA) {
                            int iRnd = randomInt(iFishInPyramide);
                            GameCore.printLine("Select A. iRnd = " + iRnd);
                            iSelectedA = iFreeFish[iRnd];
                            if (iSelectedA != -1) {
                                iFreeFish[iRnd] = -1;
                                bSelectedA = true;
                            }
                        }
                        if (!bSelectedB) {
                            int iRnd = randomInt(iFishInPyramide);
                            GameCore.printLine("Select B. iRnd = " + iRnd);
                            iSelectedB = iFreeFish[iRnd];
                            if (iSelectedB != -1) {
                                iFreeFish[iRnd] = -1;
                                bSelectedB = true;
                            }
                        }
                    }
                    GameCore.printLine("SelectedAB");
                    boolean bTileSelected = false;
                    int iTileA = 0;
                    int iTileB = 0;
                    while (!bTileSelected) {
                        // Ids 0 to 30, 35, 40 and 41 pair with themselves and can be used once per
                        // free slot; when all slots of the drawn id are used, the loop draws
                        // again. Other ids fall to the partner rules below.
                        int iRnd2 = randomInt(42);
                        GameCore.printLine("iRnd from TILE_COUNT = " + iRnd2);
                        if (iRnd2 >= 0 && iRnd2 <= 30 || iRnd2 == 35 
                         || iRnd2 == 40 || iRnd2 == 41) {
                            for (int iTile = 0; iTile < 2 * iTileCycles; ++iTile) {
                                if (bOperatedTitle[iRnd2][iTile]) continue;
                                iTileA = iRnd2;
                                iTileB = iRnd2;
                                bOperatedTitle[iRnd2][iTile] = true;
                                bTileSelected = true;
                                GameCore.printLine("iRnd = " + iRnd2 + "; iTile = " + iTile);
                                break;
                            }
                            continue;
                        }
                        // tiles 31..34 and 36..39 pair with a partner tile
                        if (iRnd2 >= 31 && iRnd2 <= 34) {
                            // A partner pair, 31 with 32 or 33 with 34, is used at most once:
                            // slots 0 and 1 of both ids are marked together, whatever the cycle
                            // count.
                            if (iRnd2 == 31 && (!bOperatedTitle[31][0] || !bOperatedTitle[31][1]) 
                             || iRnd2 == 32 && (!bOperatedTitle[32][0] || !bOperatedTitle[32][1])) {
                                iTileA = 31;
                                iTileB = 32;
                                bOperatedTitle[31][0] = true;
                                bOperatedTitle[32][0] = true;
                                bOperatedTitle[31][1] = true;
                                bOperatedTitle[32][1] = true;
                                bTileSelected = true;
                                continue;
                            }
                            if (iRnd2 == 33 && (!bOperatedTitle[33][0] || !bOperatedTitle[33][1]) 
                             || iRnd2 == 34 && (!bOperatedTitle[34][0] || !bOperatedTitle[34][1])) {
                                iTileA = 33;
                                iTileB = 34;
                                bOperatedTitle[33][0] = true;
                                bOperatedTitle[34][0] = true;
                                bOperatedTitle[33][1] = true;
                                bOperatedTitle[34][1] = true;
                                bTileSelected = true;
                            }
                            continue;
                        }
                        // Only 36 to 39 remain here; 36 pairs with 38 and 37 with 39, each at most
                        // once.
                        if (iRnd2 < 36 || iRnd2 > 39) {
                            continue;
                        }
                        if (iRnd2 == 36 && (!bOperatedTitle[36][0] || !bOperatedTitle[36][1]) 
                         || iRnd2 == 38 && (!bOperatedTitle[38][0] || !bOperatedTitle[38][1])) {
                            iTileA = 36;
                            iTileB = 38;
                            bOperatedTitle[36][0] = true;
                            bOperatedTitle[38][0] = true;
                            bOperatedTitle[36][1] = true;
                            bOperatedTitle[38][1] = true;
                            bTileSelected = true;
                            continue;
                        }
                        if (iRnd2 == 37 && (!bOperatedTitle[37][0] || !bOperatedTitle[37][1]) 
                         || iRnd2 == 39 && (!bOperatedTitle[39][0] || !bOperatedTitle[39][1])) {
                            iTileA = 37;
                            iTileB = 39;
                            bOperatedTitle[37][0] = true;
                            bOperatedTitle[39][0] = true;
                            bOperatedTitle[37][1] = true;
                            bOperatedTitle[39][1] = true;
                            bTileSelected = true;
                        }
                    }
                    if (iSelectedA >= 0) {
                        // Stored with the -50 offset until all pairs are assigned.
                        setFishCell(iSelectedA, iTileA - 50);
                    }
                    if (iSelectedB >= 0) {
                        setFishCell(iSelectedB, iTileB - 50);
                    }
                    // The pair is recorded only when both fishes were chosen.
                    if (iSelectedA >= 0 && iSelectedB >= 0) {
                        pairs[pairCounter][0] = iSelectedA;
                        pairs[pairCounter][1] = iSelectedB;
                        ++pairCounter;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("GameLogic.generatePyramide: " + ex.toString());
            GameCore.logDebug("GL.genPrmd:" + ex.toString());
        }
        if (bGeneratedPyramide) {
            // shift the assigned (offset) tile ids back to real tile types
            for (int iFish = 0; iFish < getFishCount(); iFish++) {
                iTileForFish1 = fishCellType(iFish);
                if (iTileForFish1 != -2) {
                    // Subtracting -50 adds 50, so an offset value of -27 becomes tile 23; fishes
                    // still at -2 are skipped.
                    setFishCell(iFish, iTileForFish1 - -50);
                }
            }
        }
        GameCore.printLine("End generatedPyramide");
    }

    private static boolean isNonZero(int a_iVal) {
        return a_iVal != 0;
    }

    /**
     * Clears one bit; for example clearBit(1, 15) gives 13.
     */
    private static int clearBit(int a_iBit, int a_iVal) {
        return a_iVal & ~(1 << a_iBit);
    }

    /**
     * Finds the layer where the column at (x, y) is reached. The mask holds quarter bits: 0 upper
     * left, 1 upper right, 2 lower left, 3 lower right. Each occupied neighbour in the layer
     * clears the quarters it overlaps; an occupied centre returns that layer. If quarters stay
     * open the search moves one layer on, to lower z when reversed and higher z otherwise; once
     * all are covered that layer is returned. Example: start 15, an occupied right neighbour
     * clears bits 1 and 3, leaving 5, so the search continues. Layers off the board give -1.
     */
    private static int findNavCell(int a_x, int a_y, int a_z, int a_iVisibleSides) {
        if (a_z >= 0 && a_z < boardDepth) {
            if (cellTypeAt3D(a_x, a_y, a_z) != -1) return a_z;
            if (cellTypeAt3D(a_x - 1, a_y - 1, a_z) != -1) {
                a_iVisibleSides = clearBit(0, a_iVisibleSides);
            }
            if (cellTypeAt3D(a_x, a_y - 1, a_z) != -1) {
                a_iVisibleSides = clearBit(1, clearBit(0, a_iVisibleSides));
            }
            if (cellTypeAt3D(a_x + 1, a_y - 1, a_z) != -1) {
                a_iVisibleSides = clearBit(1, a_iVisibleSides);
            }
            if (cellTypeAt3D(a_x - 1, a_y, a_z) != -1) {
                a_iVisibleSides = clearBit(2, clearBit(0, a_iVisibleSides));
            }
            if (cellTypeAt3D(a_x + 1, a_y, a_z) != -1) {
                a_iVisibleSides = clearBit(3, clearBit(1, a_iVisibleSides));
            }
            if (cellTypeAt3D(a_x - 1, a_y + 1, a_z) != -1) {
                a_iVisibleSides = clearBit(2, a_iVisibleSides);
            }
            if (cellTypeAt3D(a_x, a_y + 1, a_z) != -1) {
                a_iVisibleSides = clearBit(3, clearBit(2, a_iVisibleSides));
            }
            if (cellTypeAt3D(a_x + 1, a_y + 1, a_z) != -1) {
                a_iVisibleSides = clearBit(3, a_iVisibleSides);
            }
            if (isNonZero(a_iVisibleSides)) {
                return reversed
                    ? findNavCell(a_x, a_y, a_z - 1, a_iVisibleSides)
                    : findNavCell(a_x, a_y, a_z + 1, a_iVisibleSides);
            }
            return a_z;
        }
        return -1;
    }

    /**
     * Sets z for the given x and y to the first layer seen from the chosen side, writing into the
     * argument. With a_bBottomToTop it scans down from the highest layer past layers whose 3 x 3
     * neighbourhood is empty, otherwise up from layer 0. If nothing lies near the column, the
     * array comes back unchanged. It returns null when the layer found holds no fish; callers that
     * ignore the return still read the z written into their array.
     */
    public static int[] findCursorCell(int[] a_arrCursorCell, boolean a_bBottomToTop) {
        int iCursorCellX = a_arrCursorCell[0];
        int iCursorCellY = a_arrCursorCell[1];
        GameCore.warnUnless(inRange(iCursorCellX, boardWidth), "findCursorCellByXY: " + iCursorCellX + "; " + boardWidth);
        GameCore.warnUnless(inRange(iCursorCellY, boardHeight), "findCursorCellByXY: " + iCursorCellY + "; " + boardHeight);
        if (a_bBottomToTop) {
            int iCursorCellZ = boardDepth - 1;
            while (iCursorCellZ >= 0 && cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY + 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX, iCursorCellY + 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY + 1, iCursorCellZ) == -1) {
                --iCursorCellZ;
            }
            if (iCursorCellZ < 0) {
                return a_arrCursorCell;
            }
            // The column's own cell holds something, so that layer is the answer.
            if (cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) != -1) {
                a_arrCursorCell[2] = iCursorCellZ;
                return a_arrCursorCell;
            }
            // Only neighbours are occupied here; findNavCell decides at which layer the column
            // counts as reached.
            a_arrCursorCell[2] = findNavCell(iCursorCellX, iCursorCellY, iCursorCellZ, 15);
            if (indexOfCell(a_arrCursorCell) == -1) {
                a_arrCursorCell = null;
            }
            return a_arrCursorCell;
        }
        int iCursorCellZ = 0;
        while (iCursorCellZ < boardDepth) {
            if (cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) != -1) {
                a_arrCursorCell[2] = iCursorCellZ;
                break;
            }
            if (cellTypeAt3D(iCursorCellX - 1, iCursorCellY, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX - 1, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX - 1, iCursorCellY + 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX, iCursorCellY + 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY + 1, iCursorCellZ) != -1) {
                a_arrCursorCell[2] = findNavCell(iCursorCellX, iCursorCellY, iCursorCellZ, 15);
                if (indexOfCell(a_arrCursorCell) == -1) {
                    a_arrCursorCell = null;
                }
                break;
            }
            ++iCursorCellZ;
        }
        return a_arrCursorCell;
    }

    /**
     * Runs the same layer search on cursorCell for the current side, and also records cursorFish;
     * cursorOnFish is set only when the column's own cell is occupied. When findNavCell ends on
     * the far layer (0 when reversed, boardDepth - 1 otherwise) without a fish, z goes back to the
     * layer where the scan stopped. With nothing near the column, cursorFish stays -1 and z keeps
     * its old value.
     */
    public static void updateCursor() {
        cursorOnFish = false;
        cursorFish = -1;
        int iCursorCellX = cursorCell[0];
        int iCursorCellY = cursorCell[1];
        GameCore.errorUnless(inRange(iCursorCellX, boardWidth), "findCursorCellByXY: " + iCursorCellX + "; " + boardWidth);
        GameCore.errorUnless(inRange(iCursorCellY, boardHeight), "findCursorCellByXY: " + iCursorCellY + "; " + boardHeight);
        if (reversed) {
            int iCursorCellZ = boardDepth - 1;
            while (iCursorCellZ >= 0 && cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX - 1, iCursorCellY + 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX, iCursorCellY + 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY - 1, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY, iCursorCellZ) == -1
             && cellTypeAt3D(iCursorCellX + 1, iCursorCellY + 1, iCursorCellZ) == -1) {
                --iCursorCellZ;
            }
            if (iCursorCellZ < 0) {
                return;
            }
            if (cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) != -1) {
                cursorCell[2] = iCursorCellZ;
                cursorOnFish = true;
                cursorFish = indexOfCell(cursorCell);
                return;
            }
            cursorCell[2] = findNavCell(iCursorCellX, iCursorCellY, iCursorCellZ, 15);
            cursorFish = indexOfCell(cursorCell);
            if (cursorFish == -1 && cursorCell[2] == 0) {
                cursorCell[2] = iCursorCellZ;
            }
            return;
        }
        int iCursorCellZ = 0;
        while (iCursorCellZ < boardDepth) {
            if (cellTypeAt3D(iCursorCellX, iCursorCellY, iCursorCellZ) != -1) {
                cursorCell[2] = iCursorCellZ;
                cursorOnFish = true;
                cursorFish = indexOfCell(cursorCell);
                break;
            }
            if (cellTypeAt3D(iCursorCellX - 1, iCursorCellY, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX - 1, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX - 1, iCursorCellY + 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX, iCursorCellY + 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY - 1, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY, iCursorCellZ) != -1 
             || cellTypeAt3D(iCursorCellX + 1, iCursorCellY + 1, iCursorCellZ) != -1) {
                cursorCell[2] = findNavCell(iCursorCellX, iCursorCellY, iCursorCellZ, 15);
                cursorFish = indexOfCell(cursorCell);
                if (cursorFish == -1 && cursorCell[2] == boardDepth - 1) {
                    cursorCell[2] = iCursorCellZ;
                }
                break;
            }
            ++iCursorCellZ;
        }
    }

    /**
     * Decides whether the fish at the given cell can be taken. It is blocked when a tile lies two
     * columns to the left and another two columns to the right, each within one row. It is also
     * blocked by any tile in the surrounding 3 x 3 cells of a layer nearer the viewing side:
     * layers above z when a_bBottomToTop is true, below z otherwise. Removed cells (-1) never
     * block.
     */
    public static boolean isNavigable(final int[] a_arrPoint, boolean a_bBottomToTop) {
        final int x = a_arrPoint[0];
        final int y = a_arrPoint[1];
        final int z = a_arrPoint[2];
        int iLeftVisible = 0;
        int iRightVisible = 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y - 1, z) != -1 ? 1 : 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y, z) != -1 ? 1 : 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y + 1, z) != -1 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y - 1, z) != -1 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y, z) != -1 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y + 1, z) != -1 ? 1 : 0;
        if (iLeftVisible != 0 && iRightVisible != 0) return false;
        if (a_bBottomToTop) {
            for (int iFloor_z = boardDepth - 1; iFloor_z > z; --iFloor_z) {
                for (int iFloor_y = y - 1; iFloor_y <= y + 1; ++iFloor_y) {
                    for (int iFloor_x = x - 1; iFloor_x <= x + 1; ++iFloor_x) {
                        byte sType = cellTypeAt3D(iFloor_x, iFloor_y, iFloor_z);
                        // Type -2 or any real tile blocks; values below -2 do not.
                        if (sType == -2 || sType >= 0) {
                            return false;
                        }
                    }
                }
            }
        } else {
            for (int iRoof_z = 0; iRoof_z < z; ++iRoof_z) {
                for (int iRoof_y = y - 1; iRoof_y <= y + 1; ++iRoof_y) {
                    for (int iRoof_x = x - 1; iRoof_x <= x + 1; ++iRoof_x) {
                        byte sType = cellTypeAt3D(iRoof_x, iRoof_y, iRoof_z);
                        if (sType < 0 && sType != -2) continue;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Freedom test used during generation, where only unassigned fishes (-2) block: two columns
     * left and right, or in the 3 x 3 cells of layer z + 1. Layer z + 1 is the covering side that
     * isNavigable uses when a_bBottomToTop is true.
     */
    public static boolean isFreeCell(final int[] a_arrPoint) {
        final int x = a_arrPoint[0];
        final int y = a_arrPoint[1];
        final int z = a_arrPoint[2];
        int iLeftVisible = 0;
        int iRightVisible = 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y - 1, z) == -2 ? 1 : 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y, z) == -2 ? 1 : 0;
        iLeftVisible |= cellTypeAt3D(x - 2, y + 1, z) == -2 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y - 1, z) == -2 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y, z) == -2 ? 1 : 0;
        iRightVisible |= cellTypeAt3D(x + 2, y + 1, z) == -2 ? 1 : 0;
        if (iLeftVisible != 0 && iRightVisible != 0) return false;
        for (int iFloor_y = y - 1; iFloor_y <= y + 1; ++iFloor_y) {
            for (int iFloor_x = x - 1; iFloor_x <= x + 1; ++iFloor_x) {
                if (cellTypeAt3D(iFloor_x, iFloor_y, z + 1) != -2) continue;
                return false;
            }
        }
        // A value below -2 means this fish already got a tile in the current run.
        if (cellTypeAt3D(x, y, z) < -2) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the fish's cell and runs isNavigable on it.
     */
    public static boolean fishNavigable(int a_iCellChange, boolean a_bBottomToTop) {
        return isNavigable(cellCoords(null, getCellPosition(a_iCellChange)), a_bBottomToTop);
    }

    public static boolean isFreeFish(final int a_iCellChange) {
        return isFreeCell(cellCoords(null, getCellPosition(a_iCellChange)));
    }

    /**
     * updateCursor sets cursorOnFish by occupancy alone; this narrows it to fishes that can be
     * taken from the current side and requests marker and 3D updates.
     */
    public static void refreshCursor() {
        updateCursor();
        if (cursorFish != -1) {
            cursorOnFish = fishNavigable(cursorFish, reversed);
        }
        needsUpdate = true;
        redrawNeeded = true;
    }

    /**
     * naviUpDown returns a new array, and its three coordinates are copied into cursorCell so
     * every holder of that array sees the move.
     */
    private static void moveCursorUp() {
        System.arraycopy(naviUpDown(-1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }

    private static void moveCursorDown() {
        System.arraycopy(naviUpDown(1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }

    private static void moveCursorLeft() {
        System.arraycopy(naviLeftRight(-1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }

    private static void moveCursorRight() {
        System.arraycopy(naviLeftRight(1, cursorCell), 0, cursorCell, 0, 3);
        refreshCursor();
    }

    /**
     * Steps the cursor one column, wrapping inside navMinX to navMaxX. Left and right are mirrored
     * when reversed is false, where the camera is turned 180 degrees. If the landing column shows
     * no tile, is not a bound, and the rows above and below show none there either, it moves one
     * more column, this time wrapping over the full board width. Exceptions are logged and give
     * null.
     */
    private static int[] naviLeftRight(int dir, int[] a_arrCursorCell) {
try {
        final int iMove = reversed ? 1 : -1;
        int[] arrTemp = new int[3];
        int iCursorCellX = a_arrCursorCell[0];
        int[] arrNextCursorCell = new int[3];
        System.arraycopy(a_arrCursorCell, 0, arrNextCursorCell, 0, 3);
        final int iDirection = dir * iMove;
        final int iNavMinX = navMinX;
        final int iNavMaxX = navMaxX;
        final int iNavRangeWidth = iNavMaxX - iNavMinX + 1;
        // Adding the range width before % keeps the dividend non-negative. Example: bounds 2 to 9
        // (width 8), x = 9 stepping +1 gives 2 + (-2 + 9 + 1 + 8) % 8 = 2; x = 2 stepping -1 gives
        // 2 + 7 = 9.
        arrNextCursorCell[0] = iNavMinX + (-iNavMinX + iCursorCellX + iDirection + iNavRangeWidth) % iNavRangeWidth;
        if (arrNextCursorCell[0] != iCursorCellX) {
            int nextX = arrNextCursorCell[0];
            int nextY = arrNextCursorCell[1];
            // findCursorCell writes the visible layer into arrNextCursorCell; the return value is
            // not needed here.
            findCursorCell(arrNextCursorCell, reversed);
            if (cellTypeAtCoords(arrNextCursorCell) == -1) {
                if (nextX != iNavMinX && nextX != iNavMaxX) {
                    int iObstacleNeighbors = 0;
                    if (nextY > 0) {
                        copyInts(arrTemp, arrNextCursorCell);
                        arrTemp[1] = nextY - 1;
                        findCursorCell(arrTemp, reversed);
                        iObstacleNeighbors += cellTypeAtCoords(arrTemp) != -1 ? 1 : 0;
                    }
                    if (nextY < boardHeight - 1) {
                        copyInts(arrTemp, arrNextCursorCell);
                        arrTemp[1] = nextY + 1;
                        findCursorCell(arrTemp, reversed);
                        iObstacleNeighbors += cellTypeAtCoords(arrTemp) != -1 ? 1 : 0;
                    }
                    if (iObstacleNeighbors == 0) {
                        arrNextCursorCell[0] = (nextX + iDirection + boardWidth) % boardWidth;
                        findCursorCell(arrNextCursorCell, reversed);
                    }
                }
            }
        }
        return arrNextCursorCell;
} catch (Exception ex) {
ex.printStackTrace();
GameCore.printLine("GameLogic._naviLeftRight: " + ex.toString());
GameCore.logDebug("GameLogic._naviLeftRight: " + ex.toString());
}
return null;
    }

    /**
     * Vertical counterpart without mirroring: iDirection = -dir, so dir -1 raises y and dir +1
     * lowers it. Example: bounds 0 to 7, y = 0, dir +1 gives 0 + (0 - 1 + 8) % 8 = 7. The extra
     * step over an empty row uses nextY - dir, the same direction.
     */
    private static int[] naviUpDown(int dir, int[] a_arrCursorCell) {
try {
        final int iMove = -1;
        int[] arrTemp = new int[3];
        int iCursorCellY = a_arrCursorCell[1];
        int[] arrNextCursorCell = new int[3];
        System.arraycopy(a_arrCursorCell, 0, arrNextCursorCell, 0, 3);
        final int iDirection = dir * iMove;
        final int iNavMinY = navMinY;
        final int iNavMaxY = navMaxY;
        final int iNavRangeHeight = iNavMaxY - iNavMinY + 1;
        arrNextCursorCell[1] = iNavMinY + (-iNavMinY + iCursorCellY + iDirection + iNavRangeHeight) % iNavRangeHeight;
        if (arrNextCursorCell[1] != iCursorCellY) {
            int nextX = arrNextCursorCell[0];
            int nextY = arrNextCursorCell[1];
            findCursorCell(arrNextCursorCell, reversed);
            if (cellTypeAtCoords(arrNextCursorCell) == -1) {
                if (nextY != iNavMinY && nextY != iNavMaxY) {
                    int iObstacleNeighbors = 0;
                    if (nextX > 0) {
                        copyInts(arrTemp, arrNextCursorCell);
                        arrTemp[0] = nextX - 1;
                        findCursorCell(arrTemp, reversed);
                        iObstacleNeighbors += cellTypeAtCoords(arrTemp) != -1 ? 1 : 0;
                    }
                    if (nextX < boardWidth - 1) {
                        copyInts(arrTemp, arrNextCursorCell);
                        arrTemp[0] = nextX + 1;
                        findCursorCell(arrTemp, reversed);
                        iObstacleNeighbors += cellTypeAtCoords(arrTemp) != -1 ? 1 : 0;
                    }
                    if (iObstacleNeighbors == 0) {
                        arrNextCursorCell[1] = (nextY - dir + boardHeight) % boardHeight;
                        findCursorCell(arrNextCursorCell, reversed);
                    }
                }
            }
        }
        return arrNextCursorCell;
} catch(Exception ex) {
ex.printStackTrace();
GameCore.printLine("GameLogic._naviUpDown: " + ex.toString());
GameCore.logDebug("GameLogic._naviUpDown: " + ex.toString());
}
return null;
    }

    /**
     * Codes 0 to 3 move left, right, up and down; other values do nothing.
     */
    public static void moveCursorByKey(final int navKey) {
        switch (navKey) {
            case  0: { moveCursorLeft();  break; }
            case  1: { moveCursorRight(); break; }
            case  2: { moveCursorUp();    break; }
            case  3: { moveCursorDown();  break; }
        }
    }

    /**
     * keyToAction is called with false, so digit keys give action 0 and the digit switch below
     * supplies their actions: 2, 4, 6, 8 act as the arrows, 5 as fire, 1 requests undo (state 21)
     * and 3 a hint (state 22).
     */
    public static void onKeyPressed(final int a_iKeyCode) {
        int iAction = keyToAction(a_iKeyCode, false);
        // Action 15 during the spinning preview stops it; checkStateTimer then moves on to state
        // 14.
        if (state == 19 && iAction == 15) allowPlay = false;
        if (!canPlay()) return;
        // number keys '1'..'8'
        switch (a_iKeyCode) {
            case Canvas.KEY_NUM1: {requestState(21); break;}
            case Canvas.KEY_NUM2: {iAction = Canvas.UP; break;}
            case Canvas.KEY_NUM3: {requestState(22); break;}
            case Canvas.KEY_NUM4: {iAction = Canvas.LEFT; break;}
            case Canvas.KEY_NUM5: {iAction = Canvas.FIRE; break;}
            case Canvas.KEY_NUM6: {iAction = Canvas.RIGHT; break;}
            case Canvas.KEY_NUM8: {iAction = Canvas.DOWN; break;}
        }
        switch (iAction) {
            // Arrows go through the navKey table. With the defaults, UP runs navKeyC = 3, then
            // moveCursorDown and naviUpDown(1), which lowers y by one.
            case Canvas.UP: {
                moveCursorByKey(navKeyC);
                break;
            }
            case Canvas.LEFT: {
                moveCursorByKey(navKeyA);
                break;
            }
            case Canvas.RIGHT: {
                moveCursorByKey(navKeyB);
                break;
            }
            case Canvas.DOWN: {
                moveCursorByKey(navKeyD);
                break;
            }
            // Only a fish that can be taken from the current side may be picked.
            case Canvas.FIRE: {
                if (cursorOnFish) onFishSelect();
                break;
            }
            // Action 15 during play starts a board flip (state 3).
            case 15: {
                requestState(3);
                break;
            }
        }
        try {
            GameCore.printLine("cursor fish:" + fishCellType(cursorFish) + ";selected fish:" + fishCellType(selectedFish));
        }
        catch(Exception ex) {
        }
    }

    /**
     * Decides what fire does on cursorFish. With nothing selected it starts a selection (state 7,
     * then 8, which copies the cursor). A different, matching fish leads to removal (state 12). A
     * mismatch first only starts the 2000 ms hint window; pressing that same fish again while
     * pendingFish still names it makes it the selection. Pressing the selected fish clears the
     * selection.
     */
    public static void onFishSelect() {
        GameCore.printLine("onFishSelect.Begin");
        int iCursorFishType, iSelectedFishType;
        if (!canPlay()) return;
        if (cursorFish == -1) return;
        if ((iCursorFishType = fishCellType(cursorFish)) == -1) return;
        if (selectedFish == -1) {
            requestState(7);
        } else if (cursorFish != selectedFish) {
            iSelectedFishType = fishCellType(selectedFish);
            // Types match when equal, when both are in 31 to 34, or when both are in 36 to 39;
            // buildPairs uses the same rule.
            if (iCursorFishType == iSelectedFishType 
             || iCursorFishType >= 31 && iCursorFishType <= 34 && iSelectedFishType >= 31
             && iSelectedFishType <= 34 || iCursorFishType >= 36 && iCursorFishType <= 39
             && iSelectedFishType >= 36 && iSelectedFishType <= 39) {
                selectStartPending = false;
                selectTime = 0;
                requestState(12);
            } else {
                // updateSelectTimer resets pendingFish to -1 when the window ends, so a late
                // second press starts a fresh window.
                if (pendingFish != cursorFish) {
                    selectStartPending = true;
                    pendingFish = cursorFish;
                } else if (pendingFish == cursorFish) {
                    selectStartPending = false;
                    selectTime = 0;
                    requestState(7);
                }
            }
        } else {
            selectedCell = null;
            selectedFish = -1;
            selectionChanged = true;
            redrawNeeded = true;
        }
        GameCore.printLine("onFishSelect.End");
    }

    /**
     * Hint timing runs before state processing so its requests take effect in the same frame, and
     * the clock runs only in state 1. needsUpdate and selectionChanged are cleared after
     * updateScene has consumed them, and frame time is added last, counting toward the state just
     * entered.
     */
    public static void update() {
        updateFlip();
        processStateChanges();
        if (state == 1) updateTimer();
        try {
            updateScene();
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("Error in GameVisual.update" + ex.toString());
            GameCore.logDebug("GV.u " + ex.toString());
        }
        needsUpdate = false;
        selectionChanged = false;
        updateFrameTime();
    }

    /**
     * timerTicking restarts the one-second window, so each call after 1000 ms moves the clock by
     * one second, whatever the exact delay. A pending hint charge moves it 30 seconds in the same
     * direction.
     */
    public static void updateTimer() {
        if (timerTicking) {
            lastTickTime = System.currentTimeMillis();
            timerTicking = false;
        }
        if (System.currentTimeMillis() - lastTickTime >= 1000L) {
            if (timerMode == 1) {
                --timeLeft;
            } else if (timerMode == 0) {
                ++timeLeft;
            }
            timerTicking = true;
        }
        if (timeChanged) {
            if (timerMode == 1) {
                timeLeft -= 30;
            } else if (timerMode == 0) {
                timeLeft += 30;
            }
            timeChanged = false;
        }
        // Minutes come from timeLeft / 60 before hours are taken out. Example: 3725 gives hours 1,
        // minutes 62 and seconds 3725 - 3720 = 5; minutes 62 % 60 = 2 then shows 1:02:05.
        hoursLeft = timeLeft / 3600;
        minutesLeft = timeLeft / 60;
        secondsLeft = timeLeft - minutesLeft * 60;
        if (hoursLeft <= 0) hoursLeft = 0;
        if (minutesLeft <= 0) minutesLeft = 0;
        if (secondsLeft <= 0) secondsLeft = 0;
        minutesLeft %= 60;
        // Running out of time ends the level; the -100000 start value is excluded.
        if (timerMode == 1 && timeLeft <= 0 && timeLeft > -100000) {
            requestState(20);
        }
    }

    /**
     * Times the hint display in state 23. Until flipDuration has passed, spinPhase 1 keeps the
     * markers shown. After that, a pair spanning both sides (1000 ms with pendingFlip) flips the
     * board to show the other fish. Otherwise the display ends, the 30-second charge is flagged,
     * and play resumes with state 1, or with state 3 when flipPending is set.
     */
    public static void updateFlip() {
        if (state != 23) return;
        if (spinPending) {
            moveTime = System.currentTimeMillis();
            spinPending = false;
        }
        if (System.currentTimeMillis() - moveTime <= flipDuration) {
            spinPhase = 1;
        } else if (flipDuration == 1000 && pendingFlip) {
            pendingFlip = false;
            spinPending = true;
            requestState(3);
        } else {
            spinPhase = 2;
            flipActive = false;
            timeChanged = true;
            if (!flipPending) requestState(1);
            else requestState(3);
        }
    }

    /**
     * Adds the time since the previous frame to stateElapsed and remembers this frame's time.
     */
    private static void updateFrameTime() {
        long now = System.currentTimeMillis();
        if (lastFrameTime != Long.MIN_VALUE) {
            int delta = (int) (now - lastFrameTime);
            stateElapsed += delta;
        }
        lastFrameTime = now;
    }

    /**
     * Drains queued transitions, so requests made by handlers run in the same call and chains such
     * as 15 to 18 or 4 to 5 finish at once. Each transition calls onEnterState, then onStateEnter,
     * then onStateChanged, in that order. Timed transitions are checked once afterwards against
     * the elapsed time, and previousState is then reset to 0.
     */
    private static void processStateChanges() {
        while (pendingState != -1) {
            int newState = pendingState;
            pendingState = -1;
            int prevState = state;
            int prevStateElapsed = stateElapsed;
            previousState = prevState;
            state = newState;
            // Each state's time starts at 0; updateFrameTime advances it.
            stateElapsed = 0;
            GameCore.printLine("============= changing State=" + newState);
            onEnterState(newState, prevState, prevStateElapsed);
            onStateEnter(newState, prevState, prevStateElapsed);
            onStateChanged(newState, prevState, prevStateElapsed);
            GameCore.printLine("============= changed State=" + newState);
        }
        checkStateTimer(state, stateElapsed);
        noopStateTick(state, stateElapsed);
        previousState = 0;
    }

    /**
     * Game-logic side of each transition. Cases that request another state chain into it within
     * the same processStateChanges call.
     */
    public static void onStateEnter(int newState, int prevState, int prevStateElapsed) {
        switch (newState) {
            case 1: {
                refreshCursor();
                break;
            }
            // A flip runs 3, then 4 after 250 ms, which goes straight on to 5, then 6 after 250 ms
            // more.
            case 3: {
                EventRouter.routeEvent(2);
                break;
            }
            case 4: {
                requestState(5);
                break;
            }
            // End of a flip: the side changes and the cursor layer is found again. During a hint,
            // flipPending records that the board was flipped for it and the display continues in
            // state 23.
            case 6: {
                reversed = !reversed;
                refreshCursor();
                if (!flipActive) {
                    requestState(1);
                } else {
                    flipPending = true;
                    requestState(23);
                }
                break;
            }
            // Copies the cursor into selectedCell, reusing that array when it exists.
            case 8: {
                selectedCell = copyInts(selectedCell, cursorCell);
                selectedFish = cursorFish;
                selectionChanged = true;
                requestState(1);
                break;
            }
            // Reloads the current level file; loadSavedGame and reloadPending decide whether
            // parseLevel restores, fills or generates.
            case 26: {
                GameCore.printLine("Gema.Logic.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
                loadLevel(currentLevel);
                GameCore.printLine("Gema.Logic.onStateChanged;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;
            }
            case 18: {
                reloadPending = false;
                loadLevel(currentLevel);
                allowPlay = true;
                break;
            }
            // Restarts the clock window and clears the shown minutes and seconds for the preview.
            case 19: {
                timerTicking = true;
                minutesLeft = 0;
                secondsLeft = 0;
                break;
            }
            case 15: {
                GameCore.printLine("GameLogic.STATE_INIT_GR");
                requestState(18);
                break;
            }
            // No break here: after requesting 14, control falls into case 14, whose
            // requestState(1) replaces the pending 14.
            case 17: {
                requestState(14);
            }
            case 14: {
                requestState(1);
                break;
            }
            case 16: {
                requestState(17);
                break;
            }
            case 10: {
                selectedCell = null;
                selectedFish = -1;
                selectionChanged = true;
                redrawNeeded = true;
                requestState(1);
                break;
            }
            // Removes the cursor and selected fishes from the grid and records the move;
            // onEnterState has already hidden their meshes. checkStateTimer moves on to 13 after
            // 400 ms.
            case 12: {
                removeTiles();
                selectedFish = -1;
                selectedCell = null;
                if (!replayingMoves) EventRouter.routeEvent(1);
                break;
            }
            // After a removal: recount, rebuild the hint pairs, then either end the level or
            // shrink the navigation bounds. Later requests in this case replace earlier ones, so
            // an active replay continues with 27 or 28 instead of 1 or 20.
            case 13: {
                refreshCursor();
                selectionChanged = true;
                requestState(1);
                remainingFishTiles = countRemainingFish();
                remainingPairs = buildPairs();
                GameCore.printLine("GameData._iRemainFishTiles = " + remainingFishTiles);
                if (remainingFishTiles == 0) {
                    GameCore.printLine("End game");
                    requestState(20);
                } else {
                    updateNavBounds();
                }
                if (replayingMoves) {
                    requestState(27);
                }
                if (replayingPairs) {
                    requestState(28);
                }
                break;
            }
            // Level end. Counting up, a new record is flagged when no score is stored or the time
            // is lower. Counting down, running out flags time up; otherwise remaining time becomes
            // time used, so a 300 s limit with 120 s left shows 180 s as 3:00, the level is
            // flagged and play advances, wrapping from level 30 to 1.
            case 20: {
                timerTicking = false;
                savedCells = null;
                if (timerMode == 0) {
                    if (MainCanvas.slotScores[currentLevel - 1] == 0) {
                        MainCanvas.newRecordResult = true;
                    } else if (timeLeft < MainCanvas.slotScores[currentLevel - 1]) {
                        MainCanvas.newRecordResult = true;
                    } else {
                        MainCanvas.levelCompleteResult = true;
                    }
                } else if (timerMode == 1) {
                    if (timeLeft <= 0) {
                       MainCanvas.timeUpResult = true;
                    } else {
                        timeLeft = levelTimes[currentLevel - 1] - timeLeft;
                        hoursLeft = timeLeft / 3600;
                        minutesLeft = timeLeft / 60;
                        secondsLeft = timeLeft - minutesLeft * 60;
                        if (hoursLeft <= 0) hoursLeft = 0;
                        if (minutesLeft <= 0) minutesLeft = 0;
                        if (secondsLeft <= 0) secondsLeft = 0;
                        minutesLeft %= 60;
                        // Flags are set here for levels 2 to 29, and below for level 30 and
                        // higher; level 1 takes neither branch.
                        if (currentLevel != 30 && currentLevel != 1) {
                            levelUnlocked[currentLevel - 1] = true;
                            levelCompleted[currentLevel - 1] = true;
                        }
                        if (currentLevel >= 30) {
                            levelUnlocked[currentLevel - 1] = true;
                            levelCompleted[currentLevel - 1] = true;
                            currentLevel = 1;
                            MainCanvas.levelCompleteResult = true;
                        } else {
                            ++currentLevel;
                            MainCanvas.nextLevelResult = true;
                        }
                    }
                }
                MainCanvas.resultsShown = false;
                GameCore.clearScene();
                MainCanvas.loadImageSet(4);
                requestState(0);
                MainCanvas.nextScene = 209;
                break;
            }
            // Undo: puts the last removed pair back, then recounts the fishes and pairs.
            case 21: {
                returnTiles();
                remainingFishTiles = countRemainingFish();
                remainingPairs = buildPairs();
                selectedFish = -1;
                requestState(1);
                break;
            }
            // Hint: shows the next matching pair. Both fishes on the current side give a 2000 ms
            // display (23). Both on the other side flip first (3); state 6 then starts the
            // display, and a flip back follows. Split sides give 1000 ms, a flip, another 1000 ms
            // and a flip back. With no pairs, play resumes.
            case 22: {
                if (pairCount <= 0) {
                    requestState(1);
                    break;
                }
                // Pair rows hold fish indices; their cells become the marker poses set in
                // onStateChanged.
                pairHistoryA = cellCoordsOf(pairHistoryA, pairTable[pairIndex][0]);
                pairHistoryB = cellCoordsOf(pairHistoryB, pairTable[pairIndex][2]);
                int iOldLandscapeForA = pairTable[pairIndex][1];
                int iOldLandscapeForB = pairTable[pairIndex][3];
                pairFlipA = iOldLandscapeForA == 1;
                pairFlipB = iOldLandscapeForB == 1;
                pairIndex = (pairIndex + 1) % pairCount;
                flipActive = true;
                flipPending = false;
                pendingFlip = false;
                flipDuration = 2000;
                if (pairFlipA == pairFlipB && pairFlipA == reversed) {
                    requestState(23);
                } else if (pairFlipA == pairFlipB && pairFlipA != reversed) {
                    requestState(3);
                } else if (pairFlipA != pairFlipB) {
                    flipDuration = 1000;
                    pendingFlip = true;
                    requestState(23);
                }
                break;
            }
            // Replays generated pairs in order, using moveCount as the row. removeTiles increments
            // moveCount, so each pass through 12, 13 and 28 moves one row on; an index past the
            // table lands in the catch and ends the level.
            case 28: {
                if (pairCounter >= 0) {
                    if (pairCounter < 0) {
                        replayingPairs = false;
                        requestState(20);
                    }
                    try {
                        cursorFish = pairs[moveCount][0];
                        selectedFish = pairs[moveCount][1];
                        --pairCounter;
                        requestState(12);
                    } catch (Exception ex) {
                        replayingPairs = false;
                        requestState(20);
                    }
                } else {
                    replayingPairs = false;
                    requestState(20);
                }
                break;
            }
            // Replays saved moves one at a time through state 12, then continues to 14 when they
            // run out or no replay is active.
            case 27: {
                if (!replayingMoves) {
                    requestState(14);
                } else if (moveCount < rememberedCount) {
                    cursorFish = rememberedMoves[moveCount][0];
                    selectedFish = rememberedMoves[moveCount][2];
                    requestState(12);
                } else {
                    replayingMoves = false;
                    requestState(14);
                }
                break;
            }
        }
    }

    /**
     * Timed exits, checked once per frame after transitions. 7 goes to 8 and 9 to 10 on the next
     * update; 12 goes to 13 after 400 ms; 3 to 4 and 5 to 6 after 250 ms each; 19 goes to 14 once
     * allowPlay is cleared.
     */
    public static void checkStateTimer(int newState, int prevStateElapsed) {
        switch (newState) {
            case 19: {
                if (!allowPlay) {
                    requestState(14);
                }
                break;
            }
            case 7: {
                if (prevStateElapsed >= 0) {
                    requestState(8);
                }
                break;
            }
            case 9: {
                if (prevStateElapsed >= 0) {
                    requestState(10);
                }
                break;
            }
            case 12: {
                if (prevStateElapsed >= 400) {
                    requestState(13);
                }
                break;
            }
            case 3: {
                if (prevStateElapsed >= 250) {
                    requestState(4);
                }
                break;
            }
            case 5: {
                if (prevStateElapsed >= 250) {
                    requestState(6);
                }
                break;
            }
        }
    }

    /**
     * Shrinks the navigation box to the tiles left inside it. It finds the first column from the
     * left holding any tile at any row and layer, then the last column from the right, then within
     * those columns the first and last rows. Each search stops at its first hit; z runs up to
     * boardDepth inclusive, where cellTypeAt3D reads empty. With no tile left, an error is logged
     * and the bounds stay as they were.
     */
    public static void updateNavBounds() {
        final int origNavMinX = navMinX;
        final int origNavMaxX = navMaxX;
        final int origNavMinY = navMinY;
        final int origNavMaxY = navMaxY;
        for (int navMinX_try = origNavMinX; navMinX_try <= origNavMaxX; ++navMinX_try) {
            for (int navMinY_try = origNavMinY; navMinY_try <= origNavMaxY; ++navMinY_try) {
                for (int navMinZ_try = 0; navMinZ_try <= boardDepth; ++navMinZ_try) {
                    if (cellTypeAt3D(navMinX_try, navMinY_try, navMinZ_try) == -1) continue;

                    final int newNavMinX = navMinX_try;
                    for (int navMaxX_try = origNavMaxX; navMaxX_try >= newNavMinX; --navMaxX_try) {
                        for (int navMaxY_try = origNavMinY; navMaxY_try <= origNavMaxY; ++navMaxY_try) {
                            for (int navMaxZ_try = 0; navMaxZ_try <= boardDepth; ++navMaxZ_try) {
                                if (cellTypeAt3D(navMaxX_try, navMaxY_try, navMaxZ_try) == -1) continue;

                                final int newNavMaxX = navMaxX_try;
                                for (int navMinY_try2 = origNavMinY; navMinY_try2 <= origNavMaxY; ++navMinY_try2) {
                                    for (int navMinX_try2 = newNavMinX; navMinX_try2 <= newNavMaxX; ++navMinX_try2) {
                                        for (int navMinZ_try2 = 0; navMinZ_try2 <= boardDepth; ++navMinZ_try2) {
                                            if (cellTypeAt3D(navMinX_try2, navMinY_try2, navMinZ_try2) == -1) continue;

                                            final int newNavMinY = navMinY_try2;
                                            for (int navMaxY_try2 = origNavMaxY; navMaxY_try2 >= newNavMinY; --navMaxY_try2) {
                                                for (int navMaxX_try2 = newNavMinX; navMaxX_try2 <= newNavMaxX; ++navMaxX_try2) {
                                                    for (int navMaxZ_try2 = 0; navMaxZ_try2 <= boardDepth; ++navMaxZ_try2) {
                                                        if (cellTypeAt3D(navMaxX_try2, navMaxY_try2, navMaxZ_try2) == -1) continue;

                                                        navMinX = newNavMinX;
                                                        navMaxX = newNavMaxX;
                                                        navMinY = newNavMinY;
                                                        navMaxY = navMaxY_try2;
                                                        return;
                                                    }
                                                }
                                            }
                                            GameCore.logError("updateNavBounds: no tiles.");
                                            return;
                                        }
                                    }
                                }
                                GameCore.logError("updateNavBounds: no tiles.");
                                return;
                            }
                        }
                    }
                    GameCore.logError("updateNavBounds: no tiles.");
                    return;
                }
            }
        }
        GameCore.logError("updateNavBounds: no tiles.");
    }

    /**
     * Records both fishes, their types and the current bounds as the next history row before both
     * cells become -1, so returnTiles can restore all of it.
     */
    public static void removeTiles() {
        GameCore.printLine("removeTiles");
        int fish1 = cursorFish;
        int fish2 = selectedFish;
        int type1 = fishCellType(fish1);
        int type2 = fishCellType(fish2);
        GameCore.printLine("Fish 1 = " + fish1 + "\n" + "Fish 2 = " + fish2);
        moveHistory[moveCount][0] = fish1;
        moveHistory[moveCount][1] = type1;
        moveHistory[moveCount][2] = fish2;
        moveHistory[moveCount][3] = type2;
        moveHistory[moveCount][4] = navMinX;
        moveHistory[moveCount][5] = navMaxX;
        moveHistory[moveCount][6] = navMinY;
        moveHistory[moveCount][7] = navMaxY;
        ++moveCount;
        GameCore.printLine("end write arrMove");
        setFishCell(cursorFish, -1);
        setFishCell(selectedFish, -1);
    }

    /**
     * Undoes the newest history row: types go back into both cells, the bounds return to their
     * values before that removal, and the row is wiped to -1. With no moves it does nothing.
     */
    public static void returnTiles() {
        if (moveCount <= 0) return;
        GameCore.printLine("returnTiles");
        undoFishA = moveHistory[moveCount - 1][0];
        undoFishB = moveHistory[moveCount - 1][2];
        int typeA = moveHistory[moveCount - 1][1];
        int typeB = moveHistory[moveCount - 1][3];
        navMinX = moveHistory[moveCount - 1][4];
        navMaxX = moveHistory[moveCount - 1][5];
        navMinY = moveHistory[moveCount - 1][6];
        navMaxY = moveHistory[moveCount - 1][7];
        setFishCell(undoFishA, typeA);
        setFishCell(undoFishB, typeB);
        moveHistory[moveCount - 1][0] = -1;
        moveHistory[moveCount - 1][1] = -1;
        moveHistory[moveCount - 1][2] = -1;
        moveHistory[moveCount - 1][3] = -1;
        moveHistory[moveCount - 1][4] = -1;
        moveHistory[moveCount - 1][5] = -1;
        moveHistory[moveCount - 1][6] = -1;
        moveHistory[moveCount - 1][7] = -1;
        --moveCount;
    }

    /**
     * Counts fishes whose cell is not -1; unassigned fishes (-2) count too.
     */
    public static int countRemainingFish() {
        int i = 0;
        for (int j = 0; j < getFishCount(); j++) {
            if (fishCellType(j) != -1) i++;
        }
        return i;
    }

    /**
     * Lists every matching pair that could be taken now. A fish qualifies if it can be taken from
     * the reversed side (side 1) or, failing that, the other side (side 0). Each unordered
     * matching pair is stored once, and n qualifying fishes leave room for n(n - 1) / 2 rows.
     * Example: three qualifying fishes of one type give 3 pairs. Returns pairCount and resets
     * pairIndex.
     */
    public static int buildPairs() {
        int iFreeFishes = 0;
        int[][] arrFreeFish = new int[getFishCount()][2];
        for (int i = 0; i < getFishCount(); i++) {
             if (fishNavigable(i, true) && fishCellType(i) != -1) {
                 arrFreeFish[iFreeFishes][0] = i;
                 arrFreeFish[iFreeFishes][1] = 1;
                 ++iFreeFishes;
             }
             else if (fishNavigable(i, false) && fishCellType(i) != -1) {
                 arrFreeFish[iFreeFishes][0] = i;
                 arrFreeFish[iFreeFishes][1] = 0;
                 ++iFreeFishes;
             }
        }
        pairCount = 0;
        pairIndex = 0;
        pairTable = new int[iFreeFishes * (iFreeFishes - 1) / 2][4];
        boolean[][] bPaired = new boolean[iFreeFishes][iFreeFishes];
        int i;
        for (i = 0; i < iFreeFishes; i++) {
            int type1 = fishCellType(arrFreeFish[i][0]);
            for (int z = 0; z < iFreeFishes; z++) {
                int type2 = fishCellType(arrFreeFish[z][0]);
                // bPaired stops the visit of (z, i) from adding the pair already stored as (i, z).
                if (i != z && !bPaired[i][z] && !bPaired[z][i] && 
                  (type1 == type2 
                   || type1 >= 31 && type1 <= 34 && type2 >= 31 && type2 <= 34 
                   || type1 >= 36 && type1 <= 39 && type2 >= 36 && type2 <= 39)) {
                    pairTable[pairCount][0] = arrFreeFish[i][0];
                    pairTable[pairCount][1] = arrFreeFish[i][1];
                    pairTable[pairCount][2] = arrFreeFish[z][0];
                    pairTable[pairCount][3] = arrFreeFish[z][1];
                    ++pairCount;
                    bPaired[i][z] = true;
                    bPaired[z][i] = true;
                }
            }
        }
        return pairCount;
    }

    /**
     * Zeroes the spin angles and sway offsets used by the spinning cameras.
     */
    public static void resetVisualCounters() {
        spinAngle = 0;
        rotationY = 0;
        rotationZ = 0;
        swayX = 0;
        swayY = 0;
        swayZ = 0;
    }

    /**
     * Sets up the renderer, background and lighting, then creates meshes: the board mesh and its
     * slots only with a_bGround, the fish mesh only with a_bFish, and the cursor meshes always.
     */
    public static void enterLevel(int background, boolean a_bGround, boolean a_bFish) {
        MainCanvas.loadImageSet(0);
        GameCore.initRenderer(1, "m");
        GameCore.setBackgroundImage(background);
        GameCore.getScene().setAmbientIntensity(GameCore.intToFixed(8));
        GameCore.getScene().setDirectionalIntensity(0);
        if (a_bGround) {
            initSceneMesh();
            GameCore.clearObjects();
            buildSceneGraph();
        }
        if (a_bFish) {
            initFishMesh();
        }
        initCursorMeshes();
        visualsDirty = true;
    }

    /**
     * centerOnBoard reads sceneMesh's own centre, so it runs after the mesh is assigned.
     */
    public static void initSceneMesh() {
        sceneMesh = GameCore.createObject(0);
        centerOnBoard(sceneMesh);
    }

    public static void initFishMesh() {
        fishMesh = GameCore.createObject(0);
        fishMesh.renderMask = 0;
    }

    /**
     * Creates the four marker meshes; three get renderMask 0, while cursorMeshA keeps its default.
     */
    public static void initCursorMeshes() {
        cursorPose = new int[6];
        cursorMeshA = GameCore.createObject(0);
        cursorMeshB = GameCore.createObject(0);
        selectorMeshB = GameCore.createObject(0);
        selectorMeshA = GameCore.createObject(0);
        selectorMeshB.renderMask = 0;
        selectorMeshA.renderMask = 0;
        cursorMeshB.renderMask = 0;
    }

    /**
     * Atlas positions: 9 images per row, each 28 wide and 38 high. Example: image 42 sits at
     * column 42 % 9 = 6, so x 168, and row 42 / 9 = 4, so y 152.
     */
    public static int cellColumnX(int a_iTile) {
        return a_iTile % 9 * 28;
    }

    public static int cellRowY(int a_iTile) {
        return a_iTile / 9 * 38;
    }

    /**
     * Adds two pieces to each marker mesh from atlas images 42, 43 and 44, with both selectors
     * using 44. Positions are relative to sceneMesh's size, backed off by half its extent plus 15
     * in x and 20 in z, with the pieces at y + 6 and y - 1.
     */
    public static void layoutCursorMeshes() {
final int x = -sceneMesh.sizeX() / 2 + 15;
final int y = -sceneMesh.sizeY() / 2;
final int z = -sceneMesh.sizeZ() / 2 + 20;
        cursorMeshA.appendObject(0, cellColumnX(42), cellRowY(42), x, y + 1 + 5, z);
        cursorMeshA.appendObject(1, cellColumnX(42), cellRowY(42), x, y - 1, z);
        cursorMeshB.appendObject(0, cellColumnX(43), cellRowY(43), x, y + 1 + 5, z);
        cursorMeshB.appendObject(1, cellColumnX(43), cellRowY(43), x, y - 1, z);
        selectorMeshB.appendObject(0, cellColumnX(44), cellRowY(44), x, y + 1 + 5, z);
        selectorMeshB.appendObject(1, cellColumnX(44), cellRowY(44), x, y - 1, z);
        selectorMeshA.appendObject(0, cellColumnX(44), cellRowY(44), x, y + 1 + 5, z);
        selectorMeshA.appendObject(1, cellColumnX(44), cellRowY(44), x, y - 1, z);
    }

    /**
     * Runs the same layout after startStatistics and again after startConstructor, then completes;
     * both runs read the same state, so they issue the same calls.
     */
    public static void refreshCursorMeshes() {
        cursorMeshA.startStatistics();
        cursorMeshB.startStatistics();
        selectorMeshB.startStatistics();
        selectorMeshA.startStatistics();
        layoutCursorMeshes();
        cursorMeshA.startConstructor();
        cursorMeshB.startConstructor();
        selectorMeshB.startConstructor();
        selectorMeshA.startConstructor();
        layoutCursorMeshes();
        cursorMeshA.complete();
        cursorMeshB.complete();
        selectorMeshB.complete();
        selectorMeshA.complete();
    }

    /**
     * Builds the fish mesh with the same two-phase pattern, then clears the display flags.
     */
    public static void resetFishVisuals() {
        fishMesh.startStatistics();
        layoutFishes();
        fishMesh.startConstructor();
        layoutFishes();
        fishMesh.complete();
        pendingRefresh = false;
        cursorHidden = false;
        selectHidden = false;
        hintHidden = false;
        timerActive = false;
        dialogOpen = false;
    }

    /**
     * Builds two six-piece submeshes, both from fish 0's cell and tile, and records their offsets.
     * Grid axes map to scene axes as x to x (15 px), layer to y (7 px) and row to z (20 px).
     */
    public static void layoutFishes() {
final int rootOffsetX = -sceneMesh.sizeX() / 2 + 15;
final int rootOffsetY = -sceneMesh.sizeY() / 2;
final int rootOffsetZ = -sceneMesh.sizeZ() / 2 + 20;
final int xSign = reversed ? -1 : 1;
int[] coords = cellCoordsOf(null, 0);
int x = rootOffsetX + coords[0] * 15;
int y = rootOffsetY + coords[2] * 7;
int z = rootOffsetZ + coords[1] * 20;
int col = cellColumnX(fishCellType(0));
int row = cellRowY(fishCellType(0));
        fishMesh.appendObject(0, col, row, x, y, z);
        fishMesh.appendObject(1, col, row, x, y, z);
        fishMesh.appendObject(2, col, row, x, y, z);
        fishMesh.appendObject(3, col, row, x, y, z);
        fishMesh.appendObject(5, col, row, x, y, z);
        fishMesh.appendObject(4, col, row, x, y, z);
        fishMesh.addSubmesh();
        fishOffsetX = x;
        fishOffsetY = y;
        fishOffsetZ = z;
        remainingHeight = 7 * boardDepth - fishOffsetY;
int[] coords1 = cellCoordsOf(null, 0);
int x1 = rootOffsetX + coords1[0] * 15;
int y1 = rootOffsetY + coords1[2] * 7;
int z1 = rootOffsetZ + coords1[1] * 20;
int col1 = cellColumnX(fishCellType(0));
int row1 = cellRowY(fishCellType(0));
        fishMesh.appendObject(0, col1, row1, x1, y1, z1);
        fishMesh.appendObject(1, col1, row1, x1, y1, z1);
        fishMesh.appendObject(2, col1, row1, x1, y1, z1);
        fishMesh.appendObject(3, col1, row1, x1, y1, z1);
        fishMesh.appendObject(5, col1, row1, x1, y1, z1);
        fishMesh.appendObject(4, col1, row1, x1, y1, z1);
        fishMesh.addSubmesh();
        selectOffsetX = x1;
        selectOffsetY = y1;
        selectOffsetZ = z1;
        remainingDepth = 7 * boardDepth - selectOffsetY;
    }

    /**
     * Bits 1, 2, 4 and 8 mark the up (y - 1 side), down, left and right side faces as covered. A
     * side counts as covered by a tile two cells that way in the same layer; by one one or two
     * cells that way in the neighbouring layer (z + 1 when a_bZPos, else z - 1); or by tiles on
     * both cells flanking that side there. Layers off the board give 0.
     */
    public static int sideMask(int a_iTileX, int a_iTileY, int a_iTileZ, boolean a_bZPos) {
int iSides = 0;
if (a_iTileZ < 0 || a_iTileZ >= boardDepth) return iSides;
int iNextZOff = a_bZPos ? 1 : -1;
if (cellTypeAt3D(a_iTileX, a_iTileY - 2, a_iTileZ) != -1) iSides |= 1; else if (cellTypeAt3D(a_iTileX, a_iTileY - 2, a_iTileZ + iNextZOff) != -1) iSides |= 1; else if (cellTypeAt3D(a_iTileX, a_iTileY - 1, a_iTileZ + iNextZOff) != -1) iSides |= 1; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY - 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 1, a_iTileY - 1, a_iTileZ + iNextZOff) != -1) iSides |= 1; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY - 2, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 1, a_iTileY - 2, a_iTileZ + iNextZOff) != -1) iSides |= 1;
if (cellTypeAt3D(a_iTileX, a_iTileY + 2, a_iTileZ) != -1) iSides |= 2; else if (cellTypeAt3D(a_iTileX, a_iTileY + 2, a_iTileZ + iNextZOff) != -1) iSides |= 2; else if (cellTypeAt3D(a_iTileX, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 2; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY + 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 1, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 2; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY + 2, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 1, a_iTileY + 2, a_iTileZ + iNextZOff) != -1) iSides |= 2;
if (cellTypeAt3D(a_iTileX - 2, a_iTileY, a_iTileZ) != -1) iSides |= 4; else if (cellTypeAt3D(a_iTileX - 2, a_iTileY, a_iTileZ + iNextZOff) != -1) iSides |= 4; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY, a_iTileZ + iNextZOff) != -1) iSides |= 4; else if (cellTypeAt3D(a_iTileX - 1, a_iTileY - 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX - 1, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 4; else if (cellTypeAt3D(a_iTileX - 2, a_iTileY - 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX - 2, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 4;
if (cellTypeAt3D(a_iTileX + 2, a_iTileY, a_iTileZ) != -1) iSides |= 8; else if (cellTypeAt3D(a_iTileX + 2, a_iTileY, a_iTileZ + iNextZOff) != -1) iSides |= 8; else if (cellTypeAt3D(a_iTileX + 1, a_iTileY, a_iTileZ + iNextZOff) != -1) iSides |= 8; else if (cellTypeAt3D(a_iTileX + 1, a_iTileY - 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 1, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 8; else if (cellTypeAt3D(a_iTileX + 2, a_iTileY - 1, a_iTileZ + iNextZOff) != -1 && cellTypeAt3D(a_iTileX + 2, a_iTileY + 1, a_iTileZ + iNextZOff) != -1) iSides |= 8;
return iSides;
    }

    /**
     * Cover mask for the face of a fish toward layer z: 15 when the cell there is occupied,
     * otherwise the quarters covered by its eight neighbours in that layer, with findNavCell's
     * quarter bits. Example: only the left neighbour occupied gives 5 (bits 0 and 2). The x and y
     * guards keep index steps from wrapping into the next row. Layers off the board give 0.
     */
    public static int neighborMask(int a_iTileX, int a_iTileY, int a_iTileZ) {
int iTileIndex = cellIndex(a_iTileX, a_iTileY, a_iTileZ);
int iTileIndexOff = rowStride;
int iNeighborBits = 0;
if (a_iTileZ < 0 || a_iTileZ >= boardDepth) return iNeighborBits;
if (cellTypeAt(iTileIndex) != -1) {
iNeighborBits |= 15;
} else {
if (a_iTileX > 0 && cellTypeAt(iTileIndex - 1) != -1) iNeighborBits |= 5;
if (a_iTileX + 1 < boardWidth && cellTypeAt(iTileIndex + 1) != -1) iNeighborBits |= 10;
if (a_iTileY > 0 && cellTypeAt(iTileIndex - iTileIndexOff) != -1) iNeighborBits |= 3;
if (a_iTileY + 1 < boardHeight && cellTypeAt(iTileIndex + iTileIndexOff) != -1) iNeighborBits |= 12;
if (a_iTileX > 0 && a_iTileY > 0 && cellTypeAt(iTileIndex - iTileIndexOff - 1) != -1) iNeighborBits |= 1;
if (a_iTileX > 0 && a_iTileY + 1 < boardHeight && cellTypeAt(iTileIndex + iTileIndexOff - 1) != -1) iNeighborBits |= 4;
if (a_iTileX + 1 < boardWidth && a_iTileY > 0 && cellTypeAt(iTileIndex - iTileIndexOff + 1) != -1) iNeighborBits |= 2;
if (a_iTileX + 1 < boardWidth && a_iTileY + 1 < boardHeight && cellTypeAt(iTileIndex + iTileIndexOff + 1) != -1) iNeighborBits |= 8;
}
return iNeighborBits;
    }

    /**
     * Rewrites the preallocated board submeshes in place for the current grid. Cells are visited
     * in cell-index order (z, then y, then x), and each occupied cell takes the next submesh: four
     * side pieces, a front face with its tile image and, in mode 1, a back face. Pieces whose face
     * is covered are hidden. Exceptions are logged.
     */
    public static void buildLevelView(int a_mode) {
        try {
            int iTileZ, visibleFaceBits;
            int visibleFaceSideBits;
            int firstVisibleFaceBits;
            int secondVisibleFaceBits;
            visibleFaceSideBits = visibleFaceBits = 0;
            int tileX = 0;
            int iTileY = 0;
            int iTileZ2 = 0;
            int iFishIndex = -1;
            int iCurGroup = -1;
            for (iTileZ = 0; iTileZ < boardDepth; ++iTileZ) {
                iTileY = 0;
                for (int iTileY2 = 0; iTileY2 < boardHeight; ++iTileY2) {
                    tileX = 0;
                    for (int iTileX = 0; iTileX < boardWidth; ++iTileX) {
                        // iCurGroup walks cell indices 0, 1, 2 and onward in step with the three
                        // loops.
                        byte cellType = cellTypeAt(++iCurGroup);
                        if (cellType == -1) {
                            tileX += 15;
                        } else {
                            ++iFishIndex;
                            int discreteX = 0;
                            // The face toward z + 1 is judged by layer z + 1 and the face toward z
                            // - 1 by layer z - 1.
                            firstVisibleFaceBits = neighborMask(iTileX, iTileY2, iTileZ + 1);
                            secondVisibleFaceBits = neighborMask(iTileX, iTileY2, iTileZ - 1);
                            visibleFaceSideBits = sideMask(iTileX, iTileY2, iTileZ, true);
                            visibleFaceBits = sideMask(iTileX, iTileY2, iTileZ, false);
                            // iTileZ2 / 7 is the layer index, so side images vary with the
                            // distance from the middle layer: 48 minus that distance modulo 4,
                            // giving images 45 to 48. Example: depth 5 and layer 0 give 48 - 2 =
                            // 46.
                            int iHeightLevel = boardDepth / 2 - iTileZ2 / 7;
                            discreteX = 48 - Math.abs(iHeightLevel) % 4;
                            // Per layer, group z * 2 + 1 holds side pieces, z * 2 + 2 front faces
                            // and z * 2 back faces. The highest group is 2 * depth, hence
                            // setGroupCount(boardDepth * 2 + 1).
                            sceneMesh.setCurrentGroup(iTileZ * 2 + 1);
                            sceneMesh.replaceSubObject(iFishIndex, 0, 4, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.replaceSubObject(iFishIndex, 1, 5, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.replaceSubObject(iFishIndex, 2, 2, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.replaceSubObject(iFishIndex, 3, 3, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.setCurrentGroup(iTileZ * 2 + 2);
                            sceneMesh.replaceSubObject(iFishIndex, 4, 0, cellColumnX(cellType), cellRowY(cellType), tileX, iTileZ2, iTileY);
                            if (a_mode == 1) {
                                sceneMesh.setCurrentGroup(iTileZ * 2 + 0);
                                sceneMesh.replaceSubObject(iFishIndex, 5, 1, cellColumnX(cellType), cellRowY(cellType), tileX, iTileZ2, iTileY);
                            }
                            sceneMesh.setGroup(iFishIndex, tileX + 15, iTileZ2 + 3, iTileY + 20);
                            // Packed visibility stored with each fish: bits 0-3 cover toward z +
                            // 1, 4-7 toward z - 1, 8-11 sides judged from z + 1, 12-15 sides
                            // judged from z - 1; updateFishVisuals unpacks the same layout.
                            int iVisibility = firstVisibleFaceBits | secondVisibleFaceBits << 4 | visibleFaceSideBits << 8 | visibleFaceBits << 12;
                            sceneMesh.setGroupValue(iFishIndex, iVisibility);
                            GameCore.printLine("iFish: " + iFishIndex + "Visibility: " + Integer.toHexString(firstVisibleFaceBits) + "," + Integer.toHexString(secondVisibleFaceBits) + ";" + "," + Integer.toHexString(visibleFaceSideBits) + ";" + "," + Integer.toHexString(visibleFaceBits) + ";" + "; X:" + tileX + "; Y:" + iTileY + "; Z:" + iTileZ2);
                            // A face fully covered (15) is hidden.
                            switch (firstVisibleFaceBits) {
                                case 15: {
                                    sceneMesh.hideSubObject(iFishIndex, 4);
                                }
                            }
                            if (a_mode == 1) {
                                switch (secondVisibleFaceBits) {
                                    case 15: {
                                        sceneMesh.hideSubObject(iFishIndex, 5);
                                    }
                                }
                            }
                            int mSidesVisibility = visibleFaceSideBits;
                            // When both faces are built, a side is hidden only when covered from
                            // both directions.
                            if (a_mode == 1) mSidesVisibility &= visibleFaceBits;
                            if ((mSidesVisibility & 1) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 0);
                            }
                            if ((mSidesVisibility & 2) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 1);
                            }
                            if ((mSidesVisibility & 4) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 2);
                            }
                            if ((mSidesVisibility & 8) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 3);
                            }
                            tileX += 15;
                        }
                    }
                    iTileY += 20;
                }
                iTileZ2 += 7;
            }
            // Slots left over, up to the 252 that clearFishMeshes creates, are hidden and marked
            // 65535, every visibility bit set.
            for (int idx = ++iFishIndex; idx < 252; idx++) {
                sceneMesh.setGroupValue(idx, 65535);
                sceneMesh.hideObject(idx);
            }
            sceneMesh.setEnabled(false);
            sceneMesh.flush();
            sceneMesh.computeBounds();
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("GameVisual.updateLevelByVolume: " + ex.toString());
            GameCore.logDebug("GameVisual.updateLevelByVolume: " + ex.toString());
        }
    }

    /**
     * Creates 252 six-piece submeshes, all using image 49 at the origin and marked fully covered
     * (65535); buildLevelView later rewrites them.
     */
    public static void clearFishMeshes() {
        int i, iTile, iX, iY;
        iTile = 49;
        iX = cellColumnX(iTile);
        iY = cellRowY(iTile);
        for (i = 0; i < 252; ++i) {
            sceneMesh.appendObject(4, iX, iY, 0, 0, 0);
            sceneMesh.appendObject(5, iX, iY, 0, 0, 0);
            sceneMesh.appendObject(2, iX, iY, 0, 0, 0);
            sceneMesh.appendObject(3, iX, iY, 0, 0, 0);
            sceneMesh.appendObject(0, iX, iY, 0, 0, 0);
            sceneMesh.appendObject(1, iX, iY, 0, 0, 0);
            sceneMesh.addSubmesh();
            sceneMesh.setGroupValue(i, 65535);
        }
    }

    /**
     * Appending counterpart of buildLevelView, with the same traversal, piece slots and
     * visibility, except that each occupied cell adds a new submesh. loadLevelMeshes runs it once
     * in each construction phase. Exceptions are logged.
     */
    public static void buildLevelHidden(final int a_mode) {
        try {
            int iTileZ, visibleFaceBits;
            int visibleFaceSideBits;
            int firstVisibleFaceBits;
            int secondVisibleFaceBits;
            visibleFaceSideBits = visibleFaceBits = 0;
            int tileX = 0;
            int iTileY = 0;
            int iTileZ2 = 0;
            int iFishIndex = -1;
            int iCurGroup = -1;
            for (iTileZ = 0; iTileZ < boardDepth; ++iTileZ) {
                iTileY = 0;
                for (int iTileY2 = 0; iTileY2 < boardHeight; ++iTileY2) {
                    tileX = 0;
                    for (int iTileX = 0; iTileX < boardWidth; ++iTileX) {
                        byte cellType = cellTypeAt(++iCurGroup);
                        if (cellType == -1) {
                            tileX += 15;
                        } else {
                            ++iFishIndex;
                            int discreteX = 0;
                            firstVisibleFaceBits = neighborMask(iTileX, iTileY2, iTileZ + 1);
                            secondVisibleFaceBits = neighborMask(iTileX, iTileY2, iTileZ - 1);
                            visibleFaceSideBits = sideMask(iTileX, iTileY2, iTileZ, true);
                            visibleFaceBits = sideMask(iTileX, iTileY2, iTileZ, false);
                            int iHeightLevel = boardDepth / 2 - iTileZ2 / 7;
                            discreteX = 48 - Math.abs(iHeightLevel) % 4;
                            sceneMesh.setCurrentGroup(iTileZ * 2 + 1);
                            sceneMesh.appendObject(4, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.appendObject(5, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.appendObject(2, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.appendObject(3, cellColumnX(discreteX), cellRowY(discreteX), tileX, iTileZ2, iTileY);
                            sceneMesh.setCurrentGroup(iTileZ * 2 + 2);
                            sceneMesh.appendObject(0, cellColumnX(cellType), cellRowY(cellType), tileX, iTileZ2, iTileY);
                            if (a_mode == 1) {
                                sceneMesh.setCurrentGroup(iTileZ * 2 + 0);
                                sceneMesh.appendObject(1, cellColumnX(cellType), cellRowY(cellType), tileX, iTileZ2, iTileY);
                            }
                            sceneMesh.addSubmesh();
                            int iVisibility = firstVisibleFaceBits | secondVisibleFaceBits << 4 | visibleFaceSideBits << 8 | visibleFaceBits << 12;
                            sceneMesh.setGroupValue(iFishIndex, iVisibility);
                            switch (firstVisibleFaceBits) {
                                case 15: {
                                    sceneMesh.hideSubObject(iFishIndex, 4);
                                }
                            }
                            if (a_mode == 1) {
                                switch (secondVisibleFaceBits) {
                                    case 15: {
                                        sceneMesh.hideSubObject(iFishIndex, 5);
                                    }
                                }
                            }
                            int mSidesVisibility = visibleFaceSideBits;
                            if (a_mode == 1) mSidesVisibility &= visibleFaceBits;
                            if ((mSidesVisibility & 1) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 0);
                            }
                            if ((mSidesVisibility & 2) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 1);
                            }
                            if ((mSidesVisibility & 4) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 2);
                            }
                            if ((mSidesVisibility & 8) != 0) {
                                sceneMesh.hideSubObject(iFishIndex, 3);
                            }
                            tileX += 15;
                        }
                    }
                    iTileY += 20;
                }
                iTileZ2 += 7;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("GameVisual.genLevelByVolume: " + ex.toString());
            GameCore.logDebug("GameVisual.genLevelByVolume: " + ex.toString());
        }
    }

    /**
     * Resets the base camera angles and copies reversed into flipped, so the next face rebuild
     * starts from the side in view.
     */
    public static void resetCamera() {
        defaultTilt = tiltAngle;
        defaultAngle = zeroAngle;
        firstFrame = true;
        clearFlags();
        levelReady = true;
        soundEnabled = false;
        flipped = reversed;
    }

    /**
     * Creates the fixed submesh slots through both construction phases, with one group per layer
     * role as laid out in buildLevelView.
     */
    public static void buildSceneGraph() {
        sceneMesh.setGroupCount(boardDepth * 2 + 1);
        sceneMesh.startStatistics();
        clearFishMeshes();
        sceneMesh.startConstructor();
        clearFishMeshes();
        sceneMesh.complete();
    }

    /**
     * Builds the board meshes from the current grid in both construction phases, then steps every
     * submesh and flushes.
     */
    public static void loadLevelMeshes(int level, int iObstacleAppearance) {
        sceneMesh.setGroupCount(boardDepth * 2 + 1);
        sceneMesh.startStatistics();
        buildLevelHidden(iObstacleAppearance);
        sceneMesh.startConstructor();
        buildLevelHidden(iObstacleAppearance);
        sceneMesh.complete();
        for (int i = 0; i < sceneMesh.getSubmeshCount(); ++i) {
            sceneMesh.stepObject(i, false, 0, 0);
        }
        sceneMesh.flush();
    }

    /**
     * Rebuilds the scene for the current level. Board meshes are built only with a_bGround, where
     * iObstacleAppearance 1 adds back faces; fish visuals only with a_bFish; cursor meshes always.
     * resetCamera runs only when the board was rebuilt.
     */
    public static void loadLevelScene(int level, int iObstacleAppearance, boolean a_bGround, boolean a_bFish) {
        GameCore.printLine("$$$$$$$$$$$$ levelLoad: a_bTwoSides=" + iObstacleAppearance);
        GameCore.clearObjects();
        if (a_bGround) {
            loadLevelMeshes(level, iObstacleAppearance);
        }
        if (a_bFish) {
            resetFishVisuals();
        }
        refreshCursorMeshes();
        clearFlags();
        if (a_bGround) {
            resetCamera();
        }
    }

    /**
     * The listed states make drawHud re-render the 3D scene every frame; otherwise any nonzero
     * pendingInputs1 to 4 does.
     */
    public static boolean isActiveState() {
        switch (state) {
            case  3:
            case  4:
            case  5:
            case  7:
            case 14:
            case 19:
            case 20:
            case 23: return true;
        }
        return (pendingInputs2 != 0 || pendingInputs1 != 0 
             || pendingInputs4 != 0 || pendingInputs3 != 0);
    }

    /**
     * Hides each given submesh and marks it 65535 so all its faces read as covered, then flushes
     * once.
     */
    public static void hideFishes(int[] a_arrFishes) {
        for (int i = 0; i < a_arrFishes.length; i++) {
            GameCore.printLine("hideFiles.trace 1");
            GameCore.printLine("a_fishes.length = " + a_arrFishes.length);
            GameCore.printLine("i = " + i + "; a_fishes[i] = " + a_arrFishes[i]);
            sceneMesh.hideObject(a_arrFishes[i]);
            GameCore.printLine("hideFiles.trace 2");
            sceneMesh.setGroupValue(a_arrFishes[i], 65535);
            GameCore.printLine("hideFiles.trace 3");
        }
        sceneMesh.flush();
    }

    /**
     * Draws two labels along the bottom, and at the top the remaining fish count followed by the
     * pair count.
     */
    public static void drawMoveCount() {
        MainCanvas.drawTextIndex(0, 25, 2, 206 - MainCanvas.getFontHeight(0), 0);
        MainCanvas.drawTextIndex(0, 16, 174 - MainCanvas.measureTextIndex(0, 16), 206 - MainCanvas.getFontHeight(0), 0);
        String sFishesCount = "" + remainingFishTiles;
        int startX = 2;
        // right-align the count in a three-digit field
        switch (sFishesCount.length()) {
            // Cases fall through: one digit shifts by 16, two by 8 and three by 0, so "7" starts
            // at x 18; four or more digits draw no number.
            case 1: startX += 8;
            case 2: startX += 8;
            case 3: MainCanvas.drawDecimal(0, remainingFishTiles, startX, 0, 0); break;
        }
        // The pairs label follows the count, at 18 + 8 + 8 = 34 for one digit.
        int labelX = startX + sFishesCount.length() * 8 + 8;
        int pairsX = labelX + MainCanvas.measureTextIndex(0, 26) + 2;
        MainCanvas.drawTextIndex(0, 26, labelX, 0, 0);
        MainCanvas.drawDecimal(0, remainingPairs, pairsX, 0, 0);
    }

    public static void drawHint() {
        MainCanvas.drawTextIndex(0, 30, 88 - MainCanvas.measureTextIndex(0, 30) / 2, MainCanvas.getFontHeight(0) + 4, 0);
    }

    /**
     * Draws minutes:seconds with leading zeros. A one-digit minute moves the start 8 right when x
     * is 136 and draws a 0 in the freed space. Example x 136 with 5:07: 0 at 136, 5 at 144, the
     * colon at 152, 0 at 156 and 7 at 164.
     */
    public static void drawTime(int x, int y) {
        String sM = "" + minutesLeft;
        String sS = "" + secondsLeft;
        int posMin = x;
        int posColon = posMin + 16;
        int posSec = posColon + 4;
        if (sM.length() == 1) {
            posMin = x == 136 ? 144 : x;
            posColon = posMin + 8;
            posSec = posColon + 4;
            MainCanvas.drawDecimal(0, 0, posMin - 8, y, 0);
        }
        if (sS.length() == 1) {
            posSec = posColon + 4 + 8;
            MainCanvas.drawDecimal(0, 0, posSec - 8, y, 0);
        }
        MainCanvas.drawDecimal(0, minutesLeft, posMin, y, 0);
        MainCanvas.drawTextIndex(0, 29, posColon, y, 0);
        MainCanvas.drawDecimal(0, secondsLeft, posSec, y, 0);
    }

    /**
     * Hours:minutes:seconds with the same zero padding, using the measured colon width; a
     * one-digit hour at x 116 shifts to 124.
     */
    public static void drawClock(int x, int y) {
        int szColon = MainCanvas.measureTextIndex(0, 29);
        String sH = "" + hoursLeft;
        String sM = "" + minutesLeft;
        String sS = "" + secondsLeft;
        int posHour = x;
        int posColonA = posHour + 16;
        int posMin = posColonA + szColon;
        int posColonB = posMin + 16;
        int posSec = posColonB + szColon;
        if (sH.length() == 1) {
            posHour = x == 116 ? 124 : x;
            posColonA = posHour + 8;
            posMin = posColonA + szColon;
            posColonB = posMin + 16;
            posSec = posColonB + szColon;
            MainCanvas.drawDecimal(0, 0, posHour - 8, y, 0);
        }
        if (sM.length() == 1) {
            posMin = posColonA + szColon + 8;
            posColonB = posMin + 8;
            posSec = posColonB + szColon;
            MainCanvas.drawDecimal(0, 0, posMin - 8, y, 0);
        }
        if (sS.length() == 1) {
            posSec = posColonB + szColon + 8;
            MainCanvas.drawDecimal(0, 0, posSec - 8, y, 0);
        }
        MainCanvas.drawDecimal(0, hoursLeft, posHour, y, 0);
        MainCanvas.drawTextIndex(0, 29, posColonA, y, 0);
        MainCanvas.drawDecimal(0, minutesLeft, posMin, y, 0);
        MainCanvas.drawTextIndex(0, 29, posColonB, y, 0);
        MainCanvas.drawDecimal(0, secondsLeft, posSec, y, 0);
    }

    public static void drawNoMoves() {
        MainCanvas.drawTextIndex(0, 27, 2, 206 - MainCanvas.getFontHeight(0), 0);
    }

    /**
     * Re-renders the 3D view into the back buffer only when something changed or the state is
     * listed in isActiveState. The back buffer is drawn to the screen every frame with the text on
     * top. After a render, redrawNeeded takes needsRedraw, so such states keep rendering on later
     * frames.
     */
    public static void drawHud() {
        FpsCounter.tick();
        redrawNeeded |= isActiveState();
        if (redrawNeeded) {
            redrawNeeded = needsRedraw;
            MainCanvas.useBackBuffer();
            GameCore.render(1, true);
        }
        MainCanvas.useScreenTarget();
        MainCanvas.drawBackBuffer(0, 0);
        if (showMessage) {
            drawMoveCount();
            if (timerMode == 0) {
                drawClock(116, 0);
            } else if (timerMode == 1) {
                drawTime(136, 0);
            }
        } else if (state == 19) {
            drawNoMoves();
        }
        if (showHint) {
            drawHint();
        }
    }

    /**
     * Resets the mesh transform and moves it by minus the board mesh's centre, which places the
     * board at the origin.
     */
    public static void centerOnBoard(AbstractSubmesh a_mesh) {
	final Transformable lv = a_mesh.getTransform();
	lv.reset();
	lv.translate(
	    GameCore.intToFixed(-sceneMesh.centerX()),
	    GameCore.intToFixed(-sceneMesh.centerY()),
	    GameCore.intToFixed(-sceneMesh.centerZ()));
    }

    /**
     * Grid row maps to scene z and layer to scene y, as in the mesh layout. The marker is lifted
     * one layer (7 px) toward the viewing side: +7 when reversed, -7 otherwise.
     */
    public static void placeAtCursor(AbstractSubmesh a_mesh) {
	int[] pose = cursorPose;
	a_mesh.getTransform().reset();
	int offz = 1;
	if (!reversed) {
	    offz = -1;
	}
	a_mesh.getTransform().translate(GameCore.intToFixed(pose[0]), GameCore.intToFixed(pose[4] + 7 * offz), GameCore.intToFixed(pose[2]));
    }

    /**
     * Same axis mapping as placeAtCursor, without the layer lift.
     */
    public static void placeAtSelection(AbstractSubmesh a_mesh) {
	int[] pose = selectionPose;
	a_mesh.getTransform().reset();
	a_mesh.getTransform().translate(GameCore.intToFixed(pose[0]), GameCore.intToFixed(pose[4]), GameCore.intToFixed(pose[2]));
    }

    public static void placeAtPose(AbstractSubmesh a_mesh, int[] a_pose) {
        int[] pose = a_pose;
        a_mesh.getTransform().reset();
        a_mesh.getTransform().translate(GameCore.intToFixed(pose[0]), GameCore.intToFixed(pose[4]), GameCore.intToFixed(pose[2]));
    }

    /**
     * Skipped in states 22 and 23 so the pair markers keep the poses set for them. selectionPose
     * follows the cursor only on frames where the selection changed, so afterwards it stays on the
     * selected fish. Markers show only in states 1, 2 and 6: A over a fish that can be taken, B
     * elsewhere, and the selector while a fish is selected.
     */
    public static void updateMarkers() {
        if (state == 22 || state == 23) {
            return;
        }
        boolean markersShown;
        if (needsUpdate) {
            cursorPose = poseFromCell(cursorPose, cursorCell);
        }
        if (selectionChanged) {
            selectionPose = poseFromCell(selectionPose, cursorCell);
        }
        placeAtCursor(cursorMeshA);
        placeAtCursor(cursorMeshB);
        placeAtSelection(selectorMeshB);
        switch (state) {
            case  1:
            case  2:
            case  6: {
                markersShown = true;
                break;
            }
            default: {
                markersShown = false;
            }
        }
        cursorMeshA.renderMask = markersShown && cursorOnFish ? 1 : 0;
        cursorMeshB.renderMask = markersShown && !cursorOnFish ? 1 : 0;
        selectorMeshB.renderMask = markersShown && selectedFish != -1 ? 1 : 0;
    }

    /**
     * Sets the camera for the current state. States 3 to 5 turn it half a circle around y over 500
     * ms: 3 covers the first 250 ms, 4 holds the midpoint and 5 covers the rest, starting from 0
     * or 180 depending on side. States 19 and 24 spin continuously, state 0 uses a fixed tilt, and
     * others follow the cursor with a small tilt and turn.
     */
    public static void updateCameraView() {
        centerOnBoard(sceneMesh);
        final Transformable cameraTransform = GameCore.getCamera().getTransform();
        cameraTransform.reset();
        if (state >= 3 && state <= 5) {
            cameraTransform.rotateX(tiltAngle);
            int iStartRotY, iEndRotY;
            int iRotAngle;
            if (reversed) {
                iStartRotY = 0;
                iEndRotY = 180 * scale;
            } else {
                iStartRotY = 180 * scale;
                iEndRotY = 360 * scale;
            }
            switch (state) {
                case  4: {
                    iRotAngle = 250;
                    break;
                }
                case  3: {
                    iRotAngle = Math.min(250, stateElapsed);
                    break;
                }
                default: {
                    iRotAngle = Math.min(500, 250 + stateElapsed);
                }
            }
            // Example: reversed and 100 ms into state 3 give 0 + (180 x scale - 0) x 100 / 500 =
            // 36 x scale.
            int iRotY = iStartRotY + ((iEndRotY - iStartRotY) * iRotAngle) / 500;
            if (iRotY != 0) cameraTransform.rotateY(iRotY);
            cameraTransform.translate(cameraX, cameraY, cameraDistance);
        } else if (state == 19) { // spinning level
            // Each frame adds 5, 3 and 1 units of scale to the three angles, wrapping at 360 x
            // scale.
            spinAngle = (spinAngle + 5 * scale) % (360 * scale);
            swayX = swayOffset;
            rotationY = (rotationY + 3 * scale) % (360 * scale);
            swayY = swayOffset;
            rotationZ = (rotationZ + 1 * scale) % (360 * scale);
            swayZ = cameraDistance + swayOffset;
            if (swayOffset >= 20) {
                swayOffset -= 4096;
            } else if (swayOffset <= -20) {
                swayOffset += 4096;
            }
            cameraTransform.rotateY(rotationY);
            cameraTransform.rotateZ(rotationZ);
            cameraTransform.rotateX(spinAngle);
            cameraTransform.translate(swayX, swayY, swayZ);
        } else if (state == 24) {
            spinAngle = (spinAngle + 5 * scale) % (360 * scale);
            swayX = swayOffset;
            rotationY = (rotationY + 3 * scale) % (360 * scale);
            swayY = swayOffset;
            rotationZ = (rotationZ + 1 * scale) % (360 * scale);
            swayZ = cameraDistance + swayOffset;
            if (swayOffset >= 20) {
                swayOffset -= 4096;
            } else if (swayOffset <= -20) {
                swayOffset += 4096;
            }
            cameraTransform.rotateY(rotationY);
            cameraTransform.rotateX(spinAngle);
            cameraTransform.translate(swayX, swayY, swayZ);
        } else if (state == 0) {
            cameraTransform.rotateX(-40 * scale);
            cameraTransform.translate(0, 0, cameraDistance);
        } else {
            cameraTransform.rotateX(tiltAngle);
            int iRevSign = reversed ? 1 : -1;
            // Offset from the centre row scaled by cellWidth x 40 / 30 = 20 x scale, divided by
            // the board height. Example: height 8, cursor row 6, reversed: (6 - 4) x 20 x scale /
            // 8 = 5 x scale.
            int oRotX = iRevSign * (cursorCell[1] - boardHeight / 2) * (cellWidth * 40 / 30) / boardHeight;
            cameraTransform.rotateX(oRotX);
            // The unreversed side adds 180 degrees so the board is seen from behind. Example:
            // width 10, column 8, reversed: (8 - 5) x 15 x scale / 10 = 45 x scale / 10.
            int oRotY = (reversed ? 0 : 180 * scale) + iRevSign * (cursorCell[0] - boardWidth / 2) * cellWidth / boardWidth;
            cameraTransform.rotateY(oRotY);
            cameraTransform.translate(cameraX, cameraY, cameraDistance);
        }
    }

    /**
     * Copies the camera transform onto the scene transform.
     */
    public static void applyCamera() {
        GameCore.getScene().getTransform().set(GameCore.getCamera().getTransform());
    }

    public static void clearFlags() {
        if (firstFrame) firstFrame = false;
    }

    /**
     * Starts the hint window when a mismatch asked for it and shows the hint for 2000 ms.
     * Afterwards it clears pendingFish so the next mismatched press starts over. A selectTime of 0
     * puts the window in the past.
     */
    public static void updateSelectTimer() {
        if (selectStartPending) {
            selectTime = System.currentTimeMillis();
            selectStartPending = false;
        }
        if (System.currentTimeMillis() - selectTime <= 2000L) {
            showHint = true;
        } else {
            showHint = false;
            pendingFish = -1;
        }
    }

    /**
     * Applies spinPhase from updateFlip. Phase 1 hides both cursor markers and shows both
     * selectors at the hinted fishes every frame; phase 2 hides the selectors once and goes idle.
     */
    public static void updateSpin() {
        if (spinPhase == 1) {
            cursorMeshB.renderMask = 0;
            cursorMeshA.renderMask = 0;
            selectorMeshB.renderMask = 1;
            selectorMeshA.renderMask = 1;
            placeAtPose(selectorMeshB, hintPoseA);
            placeAtPose(selectorMeshA, hintPoseB);
        } else if (spinPhase == 2) {
            selectorMeshB.renderMask = 0;
            selectorMeshA.renderMask = 0;
            spinPhase = 0;
        }
    }

    /**
     * Per-frame visual order: the hint window before the markers, updateSpin after updateMarkers
     * so its marker settings win, then the camera, which is copied to the scene. Exceptions are
     * logged.
     */
    public static void updateScene() {
        needsRedraw = isActiveState();
        try {
            updateSelectTimer();
            updateMarkers();
            updateSpin();
            updateCameraView();
            applyCamera();
            clearFlags();
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCore.printLine("");
        }
    }

    /**
     * Rebuilds the face pieces of every board submesh at the midpoint of a flip (state 4) from the
     * visibility stored with each fish; removed fishes are hidden. Then flipped toggles, the mesh
     * is enabled only when unflipped, and cameraX is mirrored.
     */
    public static void updateFishVisuals() {
        final boolean bWasFlipped = flipped;
        final int iDiscreteBottomRight = flipped ? 1 : 0;

        int x, y, z;
        int col, row;
        int sVisibility;
        int iVisibilityTL, iVisibilityBR;
        int sVisibilitySL, sVisibilitySR;
        int[] arrTile = null;
        for (int i = 0; i < sceneMesh.getSubmeshCount(); i++) {
            int type = fishCellType(i);
            if (type == -1) {
                sceneMesh.hideObject(i);
            } else {
                int iHeightLevel = 0;
                int discreteX = 0;
                arrTile = cellCoordsOf(arrTile, i);
                x = arrTile[0] * 15;
                y = arrTile[1] * 20;
                z = arrTile[2] * 7;
                iHeightLevel = boardDepth / 2 - z / 7;
                discreteX = 48 - Math.abs(iHeightLevel) % 4;

                // visibility bits stored per fish: top, bottom, sides from top, sides from bottom
                sVisibility = sceneMesh.getGroupValue(i);
                iVisibilityTL = (sVisibility & 0xF);
                iVisibilityBR = (sVisibility & 0xF0) >> 4;
                sVisibilitySL = (sVisibility & 0xF00) >> 8;
                sVisibilitySR = (sVisibility & 0xF000) >> 12;

                col = cellColumnX(discreteX);
                row = cellRowY(discreteX);

                // Which cover masks apply depends on flipped before it is toggled at the end.
                iVisibilityTL = flipped ? iVisibilityBR : iVisibilityTL;
                sVisibilitySR = flipped ? sVisibilitySR : sVisibilitySL;

                sceneMesh.stepObject(i, !bWasFlipped, 0, 0);
                if ((sVisibilitySR & 1) != 0) {
                    sceneMesh.hideSubObject(i, 0);
                } else {
                    sceneMesh.replaceSubObject(i, 0, 4, col, row, x, z, y);
                    sceneMesh.stepSubObject(i, 0, bWasFlipped, 0, 0);
                }
                if ((sVisibilitySR & 2) != 0) {
                    sceneMesh.hideSubObject(i, 1);
                } else {
                    sceneMesh.replaceSubObject(i, 1, 5, col, row, x, z, y);
                    sceneMesh.stepSubObject(i, 1, bWasFlipped, 0, 0);
                }
                if ((sVisibilitySR & 4) != 0) {
                    sceneMesh.hideSubObject(i, 2);
                } else {
                    sceneMesh.replaceSubObject(i, 2, 2, col, row, x, z, y);
                    sceneMesh.stepSubObject(i, 2, bWasFlipped, 0, 0);
                }
                if ((sVisibilitySR & 8) != 0) {
                    sceneMesh.hideSubObject(i, 3);
                } else {
                    sceneMesh.replaceSubObject(i, 3, 3, col, row, x, z, y);
                    sceneMesh.stepSubObject(i, 3, bWasFlipped, 0, 0);
                }

                switch (iVisibilityTL) {
                    case 15: {
                        sceneMesh.hideSubObject(i, 4);
                        break;
                    }
                    default: {
                        sceneMesh.replaceSubObject(i, 4, iDiscreteBottomRight, cellColumnX(type), cellRowY(type), x, z, y);
                    }
                }
            }
        }

        flipped = !flipped;
        redrawNeeded = true;
        sceneMesh.setEnabled(!flipped);
        sceneMesh.flush();
        cameraX *= -1;
    }

    /**
     * Recomputes each fish's visibility from the current grid, stores it and rebuilds its faces;
     * removed fishes are hidden and marked 65535. With a_bOnTop a side is hidden only when covered
     * from both directions; otherwise the side mask picked by flipped applies. It runs after
     * removals, undo and flips, so faces uncovered by removed fishes appear.
     */
    public static void updateFishesVisual(boolean a_bTwoSides, boolean a_bOnTop) {
        GameCore.printLine(" updateFishesVisualization -----------------------------------------------------");
        int iVisibilityTL, iVisibilityBR, iVisibilityBL, iVisibilityTR;
        int sVisibility;
        int col, row;
        int[] cellCoords = null;
        int discreteX = 0;
        int x, y, z;
        int iHeightLevel = 0;
        int sVisibilitySR;
        for (int i = 0; i < sceneMesh.getSubmeshCount(); i++) {
            int type = fishCellType(i);
            if (type == -1) {
                sceneMesh.setGroupValue(i, 65535);
                sceneMesh.hideObject(i);
            } else {
                cellCoords = cellCoords(cellCoords, getCellPosition(i));
                iVisibilityTL = neighborMask(cellCoords[0], cellCoords[1], cellCoords[2] + 1);
                iVisibilityBR = neighborMask(cellCoords[0], cellCoords[1], cellCoords[2] - 1);
                iVisibilityBL = sideMask(cellCoords[0], cellCoords[1], cellCoords[2], true);
                iVisibilityTR = sideMask(cellCoords[0], cellCoords[1], cellCoords[2], false);
                sVisibility = iVisibilityTL | iVisibilityBR << 4 | iVisibilityBL << 8 | iVisibilityTR << 12;
                sceneMesh.setGroupValue(i, sVisibility);
                x = cellToPixelX(cellCoords[0]);
                y = cellToPixelY(cellCoords[1]);
                z = cellToPixelZ(cellCoords[2]);
                iHeightLevel = boardDepth / 2 - z / 7;
                discreteX = 48 - Math.abs(iHeightLevel) % 4;
                final int iDiscreteBottomRight = !flipped ? 1 : 0;
                iVisibilityTL = !flipped ? iVisibilityBR : iVisibilityTL;
                sVisibilitySR = a_bOnTop ? iVisibilityTR & iVisibilityBL : (!flipped ? iVisibilityTR : iVisibilityBL);
                boolean bAdjustLeft = !flipped;
                if ((sVisibilitySR & 1) != 0) {
                    sceneMesh.hideSubObject(i, 0);
                } else {
                    sceneMesh.replaceSubObject(i, 0, 4, cellColumnX(discreteX), cellRowY(discreteX), x, z, y);
                    sceneMesh.stepSubObject(i, 0, bAdjustLeft, 0, 0);
                }
                if ((sVisibilitySR & 2) != 0) {
                    sceneMesh.hideSubObject(i, 1);
                } else {
                    sceneMesh.replaceSubObject(i, 1, 5, cellColumnX(discreteX), cellRowY(discreteX), x, z, y);
                    sceneMesh.stepSubObject(i, 1, bAdjustLeft, 0, 0);
                }
                if ((sVisibilitySR & 4) != 0) {
                    sceneMesh.hideSubObject(i, 2);
                } else {
                    sceneMesh.replaceSubObject(i, 2, 2, cellColumnX(discreteX), cellRowY(discreteX), x, z, y);
                    sceneMesh.stepSubObject(i, 2, bAdjustLeft, 0, 0);
                }
                if ((sVisibilitySR & 8) != 0) {
                    sceneMesh.hideSubObject(i, 3);
                } else {
                    sceneMesh.replaceSubObject(i, 3, 3, cellColumnX(discreteX), cellRowY(discreteX), x, z, y);
                    sceneMesh.stepSubObject(i, 3, bAdjustLeft, 0, 0);
                }
                switch (iVisibilityTL) {
                    case 15: {
                        sceneMesh.hideSubObject(i, 4);
                        break;
                    }
                    default: {
                        sceneMesh.replaceSubObject(i, 4, iDiscreteBottomRight, cellColumnX(type), cellRowY(type), x, z, y);
                    }
                }
            }
        }
        sceneMesh.flush();
        redrawNeeded = true;
        GameCore.printLine("-----------------------------------------------------");
    }

    /**
     * Camera distance from the size of the navigation box. Each axis interpolates linearly from 43
     * at size 0 to 230 at size 8 in fixed point, the larger axis wins, and the result is at least
     * 160. Example: size 4 gives (43 x 4 + 230 x 4) / 8 = 136.5, raised to 160. The camera is then
     * offset to the box's midpoint, mirrored in x when reversed.
     */
    public static void computeZoom() {
        final int c1 = GameCore.intToFixed(43);
        final int c2 = GameCore.intToFixed(230);
        int zoomX;
        int zoomY;
        final int sizeX = navMaxX - navMinX;

        zoomX = (c1 * (8 - sizeX) + c2 * sizeX) / 8;
        final int sizeY = navMaxY - navMinY;
        
        zoomY = (c1 * (8 - sizeY) + c2 * sizeY) / 8;
        cameraDistance = zoomX >= zoomY ? zoomX : zoomY;
        if (!zoomInitialized) {
            initialZoom = cameraDistance;
            zoomInitialized = true;
        }
        if (cameraDistance <= minZoom) {
            cameraDistance = minZoom;
        }
        int iReversedOff = reversed ? -1 : 1;
        // Example: width 10 with bounds 2 to 5 gives (9 - 7) x 15 = 30 px, halved to 15.
        cameraX = GameCore.intToFixed((boardWidth - 1 - navMaxX - navMinX) * 15) * iReversedOff;
        cameraY = GameCore.intToFixed((boardHeight - 1 - navMaxY - navMinY) * 20);
        cameraX = GameCore.divideToFixed(cameraX, GameCore.intToFixed(2));
        cameraY = GameCore.divideToFixed(cameraY, GameCore.intToFixed(2));
    }

    /**
     * Visual work done before the logic hook: the face rebuild at the flip's midpoint, hiding the
     * two removed fishes as removal starts, and scene setup before a saved level loads.
     */
    public static void onEnterState(int newState, int prevState, int prevStateElapsed) {
        switch (newState) {
            case 4: {
                updateFishVisuals();
                break;
            }
            case 12: {
                GameCore.printLine("hideFishes ------------------------------------------");
                GameCore.printLine("GameData._iCursorFish = " + cursorFish);
                GameCore.printLine("GameData._iSelectedFish = " + selectedFish);
                hideFishes(new int[] { cursorFish, selectedFish });
                GameCore.printLine("-----------------------------------------------------");
                break;
            }
            case 26: {
                GameCore.printLine("Gema.Visual.onStateChanging;start STATE_LOADEDGAME------------------------------------------------------------");
                enterLevel(MainCanvas.levelBackground, true, false);
                GameCore.printLine("Gema.Visual.onStateChanging;end STATE_LOADEDGAME--------------------------------------------------------------");
                break;
            }
        }
    }

    /**
     * Visual follow-up after the logic hook. The outgoing state is handled first: leaving the
     * preview (19) rebuilds the board without back faces, and leaving 5 refreshes faces. The
     * incoming state is handled second.
     */
    public static void onStateChanged(int newState, int prevState, int prevStateElapsed) {
        switch (prevState) {
            case 19: {
                loadLevelScene(currentLevel, 0, true, false);
                break;
            }
            case 5: {
                updateFishesVisual(true, false);
                break;
            }
        }
        switch (newState) {
            case 3: {
                updateFishesVisual(true, true);
                break;
            }
            // Scene setup for a loaded level: builds the board view, resets markers, flags and
            // zoom, and ends in state 14, whose logic moves on to play.
            case 26: {
                GameCore.printLine("Gema.Visual.onStateChanged;start STATE_LOADEDGAME------------------------------------------------------------");
                buildLevelView(1);
                refreshCursorMeshes();
                resetCamera();
                showMessage = false;
                cursorMeshB.renderMask = 0;
                zoomInitialized = false;
                showHint = false;
                MainCanvas.newRecordResult = false;
                MainCanvas.levelCompleteResult = false;
                MainCanvas.nextLevelResult = false;
                MainCanvas.timeUpResult = false;
                computeZoom();
                requestState(14);
                GameCore.printLine("Gema.Visual.onStateChanged;end STATE_LOADEDGAME------------------------------------------------------------");
                break;
            }
            // Builds the board with back faces (mode 1) and resets the result flags and zoom for a
            // new attempt.
            case 18: {
                loadLevelScene(currentLevel, 1, true, false);
                showMessage = false;
                cursorMeshB.renderMask = 0;
                zoomInitialized = false;
                showHint = false;
                MainCanvas.newRecordResult = false;
                MainCanvas.levelCompleteResult = false;
                MainCanvas.nextLevelResult = false;
                MainCanvas.timeUpResult = false;
                computeZoom();
                break;
            }
            case 17: {
                loadLevelScene(currentLevel, 0, false, false);
                break;
            }
            case 15: {
                GameCore.printLine("GameVisual.STATE_INIT_GR");
                enterLevel(MainCanvas.levelBackground, true, false);
                break;
            }
            case 16: {
                enterLevel(MainCanvas.levelBackground, false, false);
                break;
            }
            case 12: {
                updateFishesVisual(true, true);
                redrawNeeded = true;
                idleCounter = 0;
                break;
            }
            // After undo, the restored fishes need faces, and the restored bounds are fitted again
            // before zooming.
            case 21: {
                updateFishesVisual(true, true);
                updateNavBounds();
                computeZoom();
                selectorMeshB.renderMask = 0;
                redrawNeeded = true;
                break;
            }
            case 13: {
                computeZoom();
                updateFishesVisual(true, true);
                break;
            }
            case 20: {
                cursorMeshB.renderMask = 0;
                showMessage = false;
                break;
            }
            case 14: {
                showMessage = true;
                break;
            }
            case 19: {
                MainCanvas.loadImageSet(0);
                cursorMeshB.renderMask = 1;
                break;
            }
            case 22: {
                // Cursor markers are hidden and both selectors shown for the hint; spinPending
                // makes updateFlip start timing the display.
                cursorMeshB.renderMask = 0;
                cursorMeshA.renderMask = 0;
                // Poses for the two pair markers; updateMarkers leaves them alone in states 22
                // and 23.
                hintPoseA = poseFromCell(hintPoseA, pairHistoryA);
                hintPoseB = poseFromCell(hintPoseB, pairHistoryB);
                spinPending = true;
                cursorMeshB.renderMask = 0;
                cursorMeshA.renderMask = 0;
                selectorMeshB.renderMask = 1;
                selectorMeshA.renderMask = 1;
                break;
            }
        }
    }

    /**
     * Per-frame hook for the current state; every state takes the default branch and returns.
     */
    public static void noopStateTick(int newState, int prevStateElapsed) {
        switch (newState) {
            default: {
                return;
            }
        }
    }

}
