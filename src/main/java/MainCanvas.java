/*
 * Runs the whole game shell on one full-screen canvas. A worker thread started by the constructor
 * loads fonts, texts, sprite frames and tiles from a resource stream, then requests a repaint
 * every 30 ms, and each paint call hands one step to runFrame. runFrame either runs a queued
 * action, enters the scene named in nextScene, or draws the current scene, so scene changes and
 * actions take effect between frames rather than inside key handlers. Key presses are mapped to
 * actions and routed by currentScene to the loading, game, name-entry, exit or menu handlers. All
 * drawing goes through the static targetGraphics, and settings and a started game persist as
 * single records in two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Graphics of the paint call in progress. useScreenTarget copies it into targetGraphics, so
     * drawing to the screen is only meaningful while paint is running.
     */
    public static Graphics paintGraphics;

    /**
     * The one Graphics every draw helper here writes to. It is switched between the screen, the
     * back buffer and the level preview image, so code that draws elsewhere must switch back
     * afterwards, as drawPyramid does with useScreenTarget.
     */
    public static Graphics targetGraphics;

    /**
     * Same size as the 176x208 screen area used throughout. Menus and frames are composed here
     * once and copied to the screen each frame with drawBackBuffer.
     */
    public static final Image backBuffer = Image.createImage(176, 208);

    public static final Graphics backBufferGraphics = backBuffer.getGraphics();

    /**
     * Graphics of pyramidImage. drawPyramid replaces it whenever it builds a new preview image.
     */
    public static Graphics pyramidGraphics;

    /**
     * The sub-image arrays are parallel and indexed by sub-image id, filled by loadFrames. Each
     * entry names an entry of images plus the source rectangle and transform passed to drawRegion.
     */
    public static byte[] subImageIndex;

    public static byte[] subSrcX;

    public static byte[] subSrcY;

    public static byte[] subSrcWidth;

    public static byte[] subSrcHeight;

    public static short[] subFlags;

    /**
     * For each sprite frame, the index of its first part in the part arrays. A frame's parts run
     * until the first negative partIndex, so the part data must hold a negative entry after each
     * frame.
     */
    public static short[] frameStart;

    /**
     * Signed byte offsets of each part from the frame origin, so a part can sit from -128 to 127
     * pixels away.
     */
    public static byte[] partX;

    public static byte[] partY;

    public static short[] partIndex;

    /**
     * Images by resource number, loaded on demand from "/i" followed by the number. A null slot
     * means not loaded.
     */
    public static Image[] images;

    public static SharedBuffers[] sprites;

    private static final int[] keyMap;

    /**
     * Indexed by anchor mode 0 to 2 and used by shiftValue. A shift of 31 turns any size below
     * 2^31 into 0, 1 halves the size and 0 keeps it whole.
     */
    private static final int[] shiftAmounts;

    /**
     * Start of each text in textData. Text n spans textOffsets[n] up to textOffsets[n + 1], so the
     * table needs one entry more than there are texts.
     */
    public static short[] textOffsets;

    public static byte[] textData;

    /**
     * Glyph tables are indexed by font, then glyph code. Only one font slot exists, so font 0 is
     * the only valid font.
     */
    private static final byte[][] glyphX;

    private static final byte[][] glyphY;

    private static final byte[][] glyphWidth;

    private static final byte[] fontHeight;

    /**
     * Advance used for negative glyph codes that draw nothing.
     */
    private static final byte[] blankAdvance;

    /**
     * Stored as 1 minus the byte read from the font data, and added after every glyph.
     */
    private static final byte[] glyphSpacing;

    private static final Image[] fontImages;

    /**
     * Bytes read first from the "/d" stream; checkPlatformName compares them with an application
     * property.
     */
    public static byte[] platformName;

    public static String platformUrl;

    public static int frameTick;

    /**
     * Time after which the loading screen may move on. startLoadTimer sets it loadDelayMs ahead.
     */
    public static long timerDeadline;

    public static long loadDelayMs;

    /**
     * Loading-screen state shared by updateLoadingScreen, tickTimers and waitForLoad. It starts at
     * 8, which fills the screen white; startLoadTimer sets 0 and its forced paint turns that into
     * 3; waitForLoad then picks 6 with sound on, which the next paint turns into 7, the sound
     * question screen, or 4 with sound off.
     */
    private static int loadingState;

    /**
     * Counts tickTimers calls; savedTicks copies the count when state 3 is past its deadline.
     */
    public static int updateTicks;

    public static int savedTicks;

    /**
     * While true, updateScene skips the game update and handleKeyEvent only waits for action 21 to
     * clear it.
     */
    public static boolean introActive;

    /**
     * Set when a game starts (scene 101). saveGameState writes nothing while it is false, and
     * action 205 uses it to choose between resuming and a new game.
     */
    public static boolean saveDirty;

    public static Image lastPyramidImage;

    /**
     * pyramidImage is the 122x130 preview of the level being shown; lastPyramidImage is the
     * previous preview, drawn beside it while the slide runs.
     */
    public static Image pyramidImage;

    public static boolean pyramidSliding;

    /**
     * pyramidSliding enables the slide offset in drawPyramid; pyramidPending makes the next
     * drawPyramid call render a new preview.
     */
    public static boolean pyramidPending;

    /**
     * Makes paintSplash take the current time as its start on its first call after the scene is
     * entered.
     */
    public static boolean slideTimerArmed;

    public static long slideStartMs;

    public static int hours;

    public static int minutes;

    public static int seconds;

    /**
     * Rows are tiles, each holding x, y, width and height of a region of image 5; tileCount is the
     * number of rows.
     */
    public static int tileCount;

    public static int[][] tileTable;

    /**
     * Row positions of the menu frame, set by computeLayout from the tile sizes.
     */
    public static int bottomRowY;

    public static int topRowY;

    public static int middleRowY;

    public static int rowLowY;

    public static int lowerRowY;

    public static int centerY;

    /**
     * Fixed at 32 by computeLayout; drawPyramid also uses it as the x position of the slot name.
     */
    public static int menuItemSpacing;

    public static int menuStartY;

    public static int headerY;

    public static int levelNumberX;

    public static int footerY;

    /**
     * Background image id handed to GameCore and stored with a saved game; enterScene moves it
     * through 9, 10 and 11.
     */
    public static int levelBackground;

    public static int sceneCode;

    /**
     * Recent key codes packed 4 bits each, newest in the low bits; reset to -1 by any key outside
     * the digit range.
     */
    public static int keySequence;

    public static int panelWidth;

    /**
     * The item tables are indexed by currentMenu[0], the menu kind: list mode, text anchor, font,
     * row height and text inset.
     */
    public static final byte[] itemKindTable;

    public static final byte[] itemAnchors;

    public static final byte[] itemFonts;

    public static final byte[] itemHeights;

    public static final byte[] itemInsets;

    /**
     * True when a menu has more items than rows, which makes paintListMenu draw the scroll arrows.
     */
    public static boolean listScrollable;

    /**
     * Set for kinds whose itemKindTable value is 1: UP and DOWN move the selection and the list
     * scrolls to keep it in view.
     */
    public static boolean scrollableMode;

    /**
     * 0 draws each item as a text, 2 draws lines of a wrapped text built by breakTextLines.
     */
    public static int listMode;

    public static int itemSpacingY;

    public static int itemInset;

    public static int listMarginX;

    public static int listWidth;

    public static int listHeight;

    /**
     * Shared by several screens: the slide direction of -140 or 140 in the carousel and level
     * preview, the text x of list items, and the column pitch of the name-entry grid.
     */
    public static int slideX;

    public static int itemAnchor;

    public static int listTopY;

    public static int currentFont;

    /**
     * Layout array chosen by setupMenuLayout. The selection in element 4 is written in place, so
     * it persists in the static layout arrays across visits.
     */
    public static short[] currentMenu;

    /**
     * Bit n set hides item n and makes the selection skip it; enterScene clears it before each
     * scene.
     */
    public static int disabledMask;

    public static int itemTotal;

    /**
     * First visible list row; in name entry, the index of the highlighted character.
     */
    public static int scrollOffset;

    /**
     * Rows that fit in the list. In the carousel scenes it holds the previous selection for the
     * slide, and in name entry the number of grid columns.
     */
    public static int visibleCount;

    /**
     * Selection forced on the next setupMenuLayout call; -1 means none.
     */
    public static int pendingSelect;

    private static long nextScrollMs;

    public static long transitionStartMs;

    /**
     * Name being typed; handleNameInput keeps its drawn width at 53 pixels or less.
     */
    public static byte[] nameBuffer;

    public static int nameLength;

    /**
     * Slot arrays have one entry per level (30): name bytes, name length and the score shown by
     * drawElapsedTime.
     */
    public static int selectedSlot;

    public static byte[][] slotNames;

    public static byte[] slotNameLengths;

    public static int[] slotScores;

    /**
     * Input to breakTextLines: the byte array and the range of it to wrap.
     */
    public static byte[] activeText;

    public static int textStart;

    public static int textEnd;

    /**
     * Start offset of each wrapped line. Line i runs from lineStarts[i] to lineStarts[i + 1] - 1,
     * where the -1 drops the break character.
     */
    private static final int[] lineStarts;

    /**
     * Line numbers at which a -5 code appeared; paintListMenu draws a sprite frame at each.
     */
    private static final int[] pageBreaks;

    private static int pageCount;

    /**
     * currentScene is the scene being run; nextScene is a request applied by runFrame on the next
     * frame; queuedScene holds an action id of 200 or more that runFrame runs one frame later.
     */
    public static int currentScene;

    public static int nextScene;

    public static int queuedScene;

    private static final short[] mainMenuLayout;

    private static final short[] playMenuLayout;

    private static final short[] optionsLayout;

    private static final short[] aboutLayout;

    private static final short[] helpLayout;

    public static final short[] newRecordLayout;

    public static final short[] levelCompleteLayout;

    public static final short[] nextLevelLayout;

    public static final short[] timeUpLayout;

    public static final short[] resetRecordsLayout;

    /**
     * Indexed by nextScene - 120, so scenes 120 to 124 use the main, play, options, about and help
     * layouts in that order.
     */
    public static short[][] menuLayouts;

    /**
     * Set by actions 1 and 2; action 4 then goes through action 201, which saves settings, instead
     * of straight to scene 120.
     */
    private static boolean menuAudioPending;

    /**
     * Ensures sound 0 is started only once per menu visit; cleared when a game or the level
     * preview starts.
     */
    private static boolean ambientStarted;

    public static boolean hasSavedGame;

    public static boolean hintShown;

    /**
     * One bit per action currently held, set in keyPressed and cleared in paint after the key is
     * released.
     */
    public static int keyState;

    /**
     * One more than the number of levels completed in a row from level 1, set by
     * countCompletedLevels.
     */
    public static int maxStage;

    public static boolean hintEnabled;

    public static boolean soundOn;

    public static boolean vibrationOn;

    private static final boolean[] playerLoaded;

    /**
     * Vibration length per sound index; 0 means no vibration.
     */
    private static final int[] vibrationLengths;

    /**
     * Per sound index: 0 loads a MIDI file, 21000 an AMR file, in loadSounds.
     */
    private static final int[] soundKinds;

    private static final Player[] players;

    /**
     * Index of the sound stopSound stops; -1 when none.
     */
    private static int playingSound;

    private static int lastSoundIndex;

    public static MainCanvas instance;

    /**
     * True when the platform property starts with the device name checked in the constructor;
     * paint then runs the collector before every frame.
     */
    private static boolean isNokia3650;

    /**
     * From shouldUseFastDraw; while false, enterScene hides main-menu item 5 (bit 0x20).
     */
    public static boolean fastDrawing;

    /**
     * Set at the end of paint; repaintAndWait spins until it is true.
     */
    public static boolean repaintDone;

    private static boolean fullScreen;

    /**
     * Task number for the next run() call; run clears it on entry, which lets startTask hand out
     * the next one.
     */
    public static int threadTask;

    public static boolean autoRestart;

    /**
     * Action bits released since the last paint, removed from keyState after that paint's frame.
     */
    public static int releasedKeys;

    /**
     * Compared with the low 24 bits of keySequence, that is, the last six keys in the digit range.
     */
    private static final int[] cheatCodes;

    /**
     * The four result flags choose the dialog layout for scene 128 in setupMenuLayout and the
     * soft-key target in handleMenuKey.
     */
    public static boolean newRecordResult;

    public static boolean levelCompleteResult;

    public static boolean nextLevelResult;

    public static boolean timeUpResult;

    public static boolean resultsShown;

    /**
     * tickScene draws the game overlay only while this is true.
     */
    public static boolean gameRunning;

    /**
     * Also resets the clip to the full screen, because earlier drawing may have left a narrower
     * one.
     */
    public static final void useScreenTarget() {
        targetGraphics = paintGraphics;
        setClipRect(0, 0, 176, 208);
    }

    public static final void useBackBuffer() {
        targetGraphics = backBufferGraphics;
        setClipRect(0, 0, 176, 208);
    }

    /**
     * Leaves the clip as it was; the preview image is 122x130.
     */
    public static void usePyramidTarget() {
        targetGraphics = pyramidGraphics;
    }

    /**
     * Anchor 20 is TOP|LEFT in MIDP, so the buffer's top-left corner lands on (x, y).
     */
    public static final void drawBackBuffer(int x, int y) {
        targetGraphics.drawImage(backBuffer, x, y, 20);
    }

    /**
     * Reads three counted blocks in order: sub-images, frame starts, then parts. On a read error
     * the message is logged and arrays not yet read keep their old values.
     */
    public static final void loadFrames(DataInputStream in) {
        try {
            short subCount = in.readShort();
            System.out.println(subCount + " subs.");
            subImageIndex = readBytes(in, subCount);
            subSrcX = readBytes(in, subCount);
            subSrcY = readBytes(in, subCount);
            subSrcWidth = readBytes(in, subCount);
            subSrcHeight = readBytes(in, subCount);
            subFlags = readShorts(in, subCount);
            short frameCount = in.readShort();
            System.out.println(frameCount + " frames.");
            frameStart = readShorts(in, frameCount);
            short partCount = in.readShort();
            System.out.println(partCount + " parts.");
            partIndex = readShorts(in, partCount);
            partX = readBytes(in, partCount);
            partY = readBytes(in, partCount);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Dev.loadFrames: " + exception.toString());
            GameCore.logDebug("Dev.loadFrames: " + exception.toString());
        }
    }

    /**
     * Loads an image only if its slot is empty, so repeated calls are cheap; a failed load leaves
     * the slot null.
     */
    public static final void loadImage(int index) {
        try {
            if (images[index] == null) images[index] = Image.createImage("/i" + index);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Dev.loadImage: " + exception.toString());
            GameCore.logDebug("ldImg1:inx:" + index + ";" + exception.toString());
        }
    }

    /**
     * A length of -1 marks an absent chunk and writes nothing. Otherwise it reads length + 4
     * bytes, the data and the 4 bytes that close a PNG chunk, and writes them after the length and
     * the given type; length 13 reads 17 bytes.
     */
    private static final void copySection(DataInputStream in, DataOutputStream out, int chunkType) throws Exception {
        short length = in.readShort();
        if (length == -1) return;
        byte[] chunk = new byte[length + 4];
        in.readFully(chunk);
        out.writeInt(length);
        out.writeInt(chunkType);
        out.write(chunk);
    }

    // Rebuilds a PNG image from chunk data stored without signature and chunk headers.
    private static final Image readImageFromStream(DataInputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fixed leading words, then up to four chunks in a fixed order, then a closing chunk with
        // zero data length.
        out.writeInt(-1991225785);
        out.writeInt(218765834);
        copySection(in, out, 1229472850);
        copySection(in, out, 1347179589);
        copySection(in, out, 1951551059);
        copySection(in, out, 1229209940);
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        in = null;
        out = null;
        System.gc();
        return Image.createImage(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Drops the cached image and runs the collector; the next loadImage reads it again.
     */
    public static final void unloadImage(int index) {
        images[index] = null;
        System.gc();
    }

    public static final void drawImageAt(int index, int x, int y, int anchor) {
        targetGraphics.drawImage(images[index], x, y, anchor);
    }

    public static final void drawImageTopLeft(int index) {
        targetGraphics.drawImage(images[index], 0, 0, 20);
    }

    /**
     * Returns the negative offset that aligns a box of the given size. Mode 1 with size 40 gives
     * -20, centering; mode 2 gives -40, right or bottom; mode 0 gives 0 for any size below 2^31.
     */
    public static final int shiftValue(int mode, int size) {
        return -(size >>> shiftAmounts[mode]);
    }

    /**
     * Walks the parts from frameStart[frame] until a negative partIndex and draws each part's
     * sub-image region at the part offset. The sub-image's image must already be loaded.
     */
    public static final void drawSpriteFrame(int frame, int x, int y) {
        short sub;
        for (int part = frameStart[frame]; (sub = partIndex[part]) >= 0; part++) {
            targetGraphics.drawRegion(getImage(subImageIndex[sub]), subSrcX[sub], subSrcY[sub], subSrcWidth[sub], subSrcHeight[sub], subFlags[sub], x + partX[part], y + partY[part], 20);
        }
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        targetGraphics.setClip(x, y, width, height);
    }

    public static final void setDrawColor(int color) {
        targetGraphics.setColor(color);
    }

    public static final void fillRegion(int x, int y, int width, int height) {
        targetGraphics.fillRect(x, y, width, height);
    }

    public static void drawOutline(int x, int y, int width, int height) {
        targetGraphics.drawRect(x, y, width, height);
    }

    /**
     * Each block starts with an unsigned 16-bit count: first the text offsets as shorts, then the
     * text bytes.
     */
    public static final void loadTextTable(DataInputStream in) throws Exception {
        textOffsets = readShorts(in, in.readUnsignedShort());
        textData = readBytes(in, in.readUnsignedShort());
        GameCore.printLine("numtexts=" + textOffsets.length);
    }

    /**
     * Text 5 with offsets 40 and 52 has length 12.
     */
    public static final int textLength(int text) {
        return textOffsets[text + 1] - textOffsets[text];
    }

    /**
     * dest must hold at least textLength(text) bytes; the returned length is the number copied.
     */
    public static final int copyTextInto(int text, byte[] dest) {
        int length = textLength(text);
        System.arraycopy(textData, textOffsets[text], dest, 0, length);
        return length;
    }

    /**
     * Writes digit values 0 to 9, which are also glyph codes, not characters. The first loop
     * counts digits, giving 1 for 0, and the second fills from the right: 305 gives count 3 and
     * digits 3, 0, 5.
     */
    public static final int writeDecimal(byte[] digits, int value) {
        int count = 0;
        int rest = value;
        do {
            count++;
        } while ((rest /= 10) != 0);
        int pos = count;
        do {
            pos--;
            digits[pos] = (byte)(value % 10);
            value /= 10;
        } while (pos > 0);
        return count;
    }

    /**
     * Loads font data once per slot: glyph count, x, y and width tables, then line height, blank
     * advance, spacing and the glyph image. A file spacing byte of 0 gives a spacing of 1.
     */
    public static final void loadFont(DataInputStream in, int font) throws Exception {
        if (fontImages[font] == null) {
            int count = in.readUnsignedByte();
            glyphX[font] = readBytes(in, count);
            glyphY[font] = readBytes(in, count);
            glyphWidth[font] = readBytes(in, count);
            fontHeight[font] = in.readByte();
            blankAdvance[font] = in.readByte();
            glyphSpacing[font] = (byte)(1 - in.readByte());
            fontImages[font] = readImageFromStream(in);
        }
    }

    public static final int glyphAdvance(int font, int glyph) {
        // Glyph bytes are signed. Values -13 and below are mapped to indices 243..255. Values
        // -12..-1 draw nothing and take the base advance. Every glyph adds the font's spacing in
        // glyphSpacing.
        if (glyph <= -13) glyph &= 255;
        return (glyph < 0 ? blankAdvance[font] : glyphWidth[font][glyph]) + glyphSpacing[font];
    }

    /**
     * Returns the advance so drawTextBytes can step x along the line.
     */
    private static final int drawGlyph(int font, int glyph, int x, int y) {
        if (glyph <= -13) glyph &= 255;
        // Every glyph is as high as the font's line, fontHeight.
        if (glyph >= 0) targetGraphics.drawRegion(fontImages[font], glyphX[font][glyph], glyphY[font][glyph], glyphWidth[font][glyph], fontHeight[font], 0, x, y, 20);
        return glyphAdvance(font, glyph);
    }

    /**
     * Includes the spacing after the last glyph; measureTextIndex leaves it out.
     */
    public static final int measureText(int font, int text) {
        return sumGlyphWidths(font, textData, textOffsets[text], textOffsets[text + 1]);
    }

    public static final int sumGlyphWidths(int font, byte[] chars, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) width += glyphAdvance(font, chars[i]);
        return width;
    }

    /**
     * Subtracts one spacing so the width ends at the last glyph: widths 5 and 6 with spacing 1 sum
     * to 13 and measure 12. An empty range measures minus one spacing.
     */
    public static final int measureGlyphs(int font, byte[] chars, int start, int end) {
        return sumGlyphWidths(font, chars, start, end) - glyphSpacing[font];
    }

    public static final int measureTextIndex(int font, int text) {
        return measureGlyphs(font, textData, textOffsets[text], textOffsets[text + 1]);
    }

    public static final int getFontHeight(int font) {
        return fontHeight[font];
    }

    public static final void drawTextIndex(int font, int text, int x, int y, int anchor) {
        drawTextBytes(font, textData, textOffsets[text], textOffsets[text + 1], x, y, anchor);
    }

    /**
     * The low two anchor bits pick the horizontal mode and the higher bits the vertical one, both
     * through shiftValue. Anchor 5 centers both ways; anchor 8 is left and bottom; anchor 10 is
     * right and bottom.
     */
    public static final void drawTextBytes(int font, byte[] chars, int start, int end, int x, int y, int anchor) {
        if ((anchor & 3) != 0) x += shiftValue(anchor & 3, measureGlyphs(font, chars, start, end));
        if (anchor > 3) y += shiftValue(anchor >>> 2, getFontHeight(font));
        for (int i = start; i < end; i++) x += drawGlyph(font, chars[i], x, y);
    }

    /**
     * Ten digits cover any positive int.
     */
    public static final void drawDecimal(int font, int value, int x, int y, int anchor) {
        byte[] digits = new byte[10];
        drawTextBytes(font, digits, 0, writeDecimal(digits, value), x, y, anchor);
    }

    public static final DataInputStream openResourceStream(String path) {
        return new DataInputStream(App.instance.getClass().getResourceAsStream(path));
    }

    /**
     * Reads exactly count bytes or throws; readShorts reads big-endian shorts one by one.
     */
    public static final byte[] readBytes(DataInputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }

    public static final short[] readShorts(DataInputStream in, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) values[i] = in.readShort();

        return values;
    }

    /**
     * Reads record 1 into memory and closes the store. Returns null if the store is missing or
     * anything fails, which callers use as "no data".
     */
    public static final DataInputStream openRecordStream(String name) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(name, false);
            byte[] record = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception exception) {
            return null;
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream data) {
        try {
            // The store's only record has id 1, which openRecordStream reads. It is written over in
            // place, so a failed write, such as on a full store, keeps the record that was there.
            RecordStore recordstore = RecordStore.openRecordStore(name, true);
            try {
                if (recordstore.getNumRecords() > 0) recordstore.setRecord(1, data.toByteArray(), 0, data.size()); else
                    recordstore.addRecord(data.toByteArray(), 0, data.size());
            } finally {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Dev.saveRecord: " + exception.toString());
        }
    }

    /**
     * A missing store is ignored.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Forces a paint now and spins until paint has finished running a frame. It is called from the
     * worker thread during loading.
     */
    public static final void repaintAndWait() {
        repaintDone = false;
        instance.repaint();
        instance.serviceRepaints();
        for (; !repaintDone; Thread.yield());
    }

    /**
     * Waits until the previous thread has taken its task, since run clears threadTask, then starts
     * a new thread on this canvas.
     */
    public static final void startTask(int task) {
        for (; threadTask != 0; Thread.yield());
        threadTask = task;
        (new Thread(instance)).start();
    }

    public static final void exitApp() {
        stopSound();
        try {
            App.instance.destroyApp(false);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Dev.terminate: " + exception.toString());
            GameCore.logDebug("Dev.terminate: " + exception.toString());
        }
    }

    public static Image getImage(int index) {
        return images[index];
    }

    public static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    /**
     * The length is a signed byte read first; on an I/O error the method returns what it has,
     * possibly null.
     */
    public static byte[] readByteArray(DataInputStream in) {
        byte[] bytes = null;
        try {
            byte length = in.readByte();
            bytes = new byte[length];
            for (int i = 0; i < length; i++) bytes[i] = in.readByte();

        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            GameCore.printLine("");
        }
        return bytes;
    }

    // Exits when the "Platform" application property does not match the name stored in the data file.
    public static void checkPlatformName() {
        byte[] propertyBytes = {
            109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 
            111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 
            109
        };
        byte[] keyBytes = {
            80, 108, 97, 116, 102, 111, 114, 109
        };
        new String(propertyBytes);
        String key = new String(keyBytes);
        // Both sides are lower-cased, so the comparison ignores case.
        String platform = App.instance.getAppProperty(key).toLowerCase();
        boolean matches = (new String(platformName)).toLowerCase().compareTo(platform) == 0;
        if (!matches) {
            try {
                App.instance.destroyApp(true);
            } catch (MIDletStateChangeException midletstatechangeexception) {
                ((Throwable) (midletstatechangeexception)).printStackTrace();
                GameCore.printLine("");
            }
        }
    }

    /**
     * Returns false, so fastDrawing is false and main-menu item 5 is hidden.
     */
    public static boolean shouldUseFastDraw() {
        return false;
    }

    /**
     * The Nokia soft keys -6 and -7 and the select key -5 are mapped by hand. -7 becomes action
     * 21; -6 is FIRE except in scene 101, where it is 20. Any other code uses the canvas game
     * action, and a failure gives 0.
     */
    public static final int mapKeyCode(int keyCode) {
        switch (keyCode) {
        case -7:
            return 21;

        case -5:
            return FIRE;

        case -6:
            return currentScene != 101 ? FIRE : 20;
        }
        try {
            return instance.getGameAction(keyCode);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Keys.getAction: " + exception.toString());
            GameCore.logDebug("Keys.getAction: " + exception.toString());
        }
        return 0;
    }

    public static final void loadAllData() {
        // The stream must start with the platform name, so it is read before anything else.
        DataInputStream in = openResourceStream("/d");
        platformName = readByteArray(in);
        checkPlatformName();
        startLoadTimer();
        try {
            // Order matters. The platform name leads the data stream. The text table must be
            // loaded before loadSettings, whose fallback copies text 18. The tile table must be
            // read before computeLayout, which measures its tiles. Each tickTimers call lets the
            // loading screen advance between steps.
            loadFont(in, 0);
            tickTimers();
            loadTextTable(in);
            tickTimers();
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Load.doLoad: " + exception.toString());
            GameCore.logDebug("Load.doLoad: " + exception.toString());
        }
        loadSettings();
        tickTimers();
        loadFrames(in);
        tickTimers();
        readTileTable(in);
        try {
            in.close();
        } catch (Exception exception) { }
        in = null;
        tickTimers();
        computeLayout();
        // A saved game counts as present when its record store can be read.
        hasSavedGame = openRecordStream("MJ3D_SV_1211635") != null;
        waitForLoad();
        // With sound off there is no sound question, so loading goes straight to the main menu.
        if (!soundOn) nextScene = 120;
    }

    /**
     * Only acts while sound is on and the question screen (state 7) is shown. The left soft key
     * keeps sound on, the right turns it off; either choice is saved and opens scene 120.
     */
    public static void handleIntroKey(int keyCode, int action) {
        if (!soundOn) return;
        if (loadingState != 7) return;
        if (keyCode == -6) soundOn = true; else
        if (keyCode == -7) soundOn = false; else
            return;
        saveSettings();
        nextScene = 120;
    }

    /**
     * The forced paint draws image 0 and moves the state from 0 to 3, after which the image can be
     * freed. The deadline is set after that paint, so the delay counts from when the image is
     * shown.
     */
    private static final void startLoadTimer() {
        loadImage(0);
        loadingState = 0;
        repaintAndWait();
        unloadImage(0);
        timerDeadline = System.currentTimeMillis() + loadDelayMs;
    }

    /**
     * Called between loading steps. It redraws only when the state is one that waits on the
     * deadline and the deadline has passed.
     */
    public static final void tickTimers() {
        updateTicks++;
        if (loadingState == 1 && System.currentTimeMillis() > timerDeadline) {
            loadingState = 2;
            repaintAndWait();
        }
        if (loadingState == 3 && System.currentTimeMillis() > timerDeadline) {
            savedTicks = updateTicks;
        }
        if (loadingState == 7 && System.currentTimeMillis() > timerDeadline) repaintAndWait();
        if (loadingState == 5 && System.currentTimeMillis() > timerDeadline) repaintAndWait();
    }

    /**
     * States 4 and 5 return at once. State 6 draws the sound question, question text and both
     * soft-key labels, and becomes 7 so it is drawn only once; state 0 and 2 draw an image and
     * become 3.
     */
    public static final void updateLoadingScreen() {
        if (loadingState == 5 || loadingState == 4) return;
        switch (loadingState) {
        case 0:
            loadingState = 3;
            drawImageTopLeft(0);
            break;

        case 2:
            loadingState = 3;
            drawImageTopLeft(1);
            break;

        case 4:
            loadingState = 5;
            drawImageTopLeft(3);
            break;

        case 6:
            loadingState = 7;
            drawImageTopLeft(3);
            drawImageAt(4, 0, 208 - getImageHeight(4), 0);
            drawTextIndex(0, 37, 88, 104, 5);
            int softKeyY = 208 - getFontHeight(0) - 2;
            int rightX = 176 - measureText(0, 40) - 2;
            drawTextIndex(0, 39, 2, softKeyY, 0);
            drawTextIndex(0, 40, rightX, softKeyY, 0);
            break;

        case 8:
            setDrawColor(0xffffff);
            fillRegion(0, 0, 176, 208);
            break;

        default:
            break;
        }
    }

    /**
     * Busy-waits until the deadline, so image 0 stays up for loadDelayMs, 3000 ms. It then loads
     * every image set 5 needs and picks the next state by soundOn.
     */
    private static final void waitForLoad() {
        for (; System.currentTimeMillis() <= timerDeadline; Thread.yield());
        if (loadingState <= 1) {
            tickTimers();
            waitForLoad();
        }
        loadImageSet(5);
        if (soundOn) loadingState = 6; else
            loadingState = 4;
    }

    public static void computeLayout() {
        // Every row position depends on tile sizes, so readTileTable must run first.
        bottomRowY = 208 - getTileHeight(1);
        topRowY = getTileHeight(1) - 10;
        middleRowY = (bottomRowY - getTileHeight(4)) + 10;
        rowLowY = topRowY + 29;
        lowerRowY = middleRowY - (getTileHeight(7) - 15);
        centerY = 104 - getTileHeight(16) / 2;
        menuItemSpacing = 32;
        menuStartY = (120 - menuItemSpacing) + 7;
        headerY = topRowY + 17;
        footerY = 208 - (headerY + getFontHeight(0));
    }

    /**
     * Draws the stage background, requests a repaint, then switches on the constant 32768, so the
     * branch taken is initSelectPyramids.
     */
    public static void refreshScene() {
        drawStageBackground();
        MainCanvas.instance.repaint();
        switch (32768) {
        case 16384:
            onExitStage();
            break;

        case 32768:
        case 32769:
            initSelectPyramids();
            break;

        default:
            break;
        }
    }

    /**
     * Switches on the constant 32768, so the call taken is drawPyramid.
     */
    public static void paintStage() {
        switch (32768) {
        case 16384:
            onEnterStage();
            break;

        case 32768:
        case 32769:
            drawPyramid();
            break;

        default:
            break;
        }
    }

    /**
     * Switches on the constant 32768, so keys go to handleSelectKey.
     */
    public static void handleStageKey(int action) {
        switch (32768) {
        case 16384:
            handlePyramidKey(action);
            break;

        case 32768:
        case 32769:
            handleSelectKey(action);
            break;

        default:
            break;
        }
    }

    /**
     * Shows the level number for 2000 ms after entry, then starts the game scene. With label width
     * 60: labelX = 88 - 38 = 50 and numberX = 50 + 60 + 8 = 118.
     */
    public static void paintSplash() {
        if (slideTimerArmed) {
            slideStartMs = System.currentTimeMillis();
            slideTimerArmed = false;
        }
        boolean finished = System.currentTimeMillis() - slideStartMs > 2000L;
        if (!finished) {
            drawImageAt(3, 0, 0, 0);
            drawImageAt(4, 0, 208 - getImageHeight(4), 0);
            int labelX = 88 - (measureTextIndex(0, 31) + 16) / 2;
            int numberX = labelX + measureTextIndex(0, 31) + 8;
            int textY = 104 - getFontHeight(0) / 2;
            drawTextIndex(0, 31, labelX, textY, 0);
            drawDecimal(0, Game.currentLevel, numberX, textY, 0);
        } else {
            nextScene = 101;
            Game.requestState(15);
            GameCore.printLine("paintScreenNewLevel.end");
        }
    }

    public static void drawStageBackground() {
        drawImageAt(3, 0, 0, 0);
        drawImageAt(4, 0, 208 - getImageHeight(4), 0);
        drawTextIndex(0, 35, 88, 104, 5);
    }

    /**
     * Each set states for images 2, 3, 4, 5, 7 and 8 whether it is loaded. Loading an image
     * already there does nothing. Set 0 frees all six and set 5 loads all six; unknown sets change
     * nothing.
     */
    public static void loadImageSet(int set) {
        switch (set) {
        case 0:
            unloadImage(3);
            unloadImage(4);
            unloadImage(2);
            unloadImage(5);
            unloadImage(8);
            unloadImage(7);
            break;

        case 1:
            loadImage(3);
            unloadImage(4);
            loadImage(2);
            unloadImage(5);
            unloadImage(8);
            unloadImage(7);
            break;

        case 2:
            unloadImage(3);
            unloadImage(4);
            unloadImage(2);
            loadImage(5);
            loadImage(8);
            unloadImage(7);
            break;

        case 3:
            unloadImage(3);
            unloadImage(4);
            unloadImage(2);
            loadImage(5);
            loadImage(8);
            loadImage(7);
            break;

        case 4:
            loadImage(3);
            loadImage(4);
            unloadImage(2);
            unloadImage(5);
            unloadImage(8);
            unloadImage(7);
            break;

        case 5:
            loadImage(3);
            loadImage(4);
            loadImage(2);
            loadImage(5);
            loadImage(8);
            loadImage(7);
            break;
        }
        System.gc();
    }

    /**
     * Mode 0 sets the level background; mode 1 clears it.
     */
    public static void notifyDisplay(int mode) {
        switch (mode) {
        case 0:
            GameCore.setBackgroundImage(levelBackground);
            break;

        case 1:
            GameCore.clearBackgroundImage();
            break;
        }
    }

    /**
     * On a read error the table keeps the rows read so far.
     */
    public static void readTileTable(DataInputStream in) {
        try {
            tileCount = in.readByte();
            // The file holds all x values, then all y values, widths and heights, each as one
            // unsigned byte. tileCount is a signed byte.
            tileTable = new int[tileCount][4];
            for (int column = 0; column < 4; column++) {
                for (int row = 0; row < tileCount; row++) tileTable[row][column] = in.readByte() & 0xff;

            }

        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Ids 19, 20 and 21 read rows 0, 1 and 18; other ids read their own row. Only mode 0 draws,
     * from image 5, so image 5 must be loaded.
     */
    public static void drawTileIndex(int tile, int x, int y, int mode) {
        int transform = 0;
        int srcX;
        int srcY;
        int width;
        int height;
        switch (tile) {
        case 19:
            srcX = tileTable[0][0];
            srcY = tileTable[0][1];
            width = tileTable[0][2];
            height = tileTable[0][3];
            break;

        case 20:
            srcX = tileTable[1][0];
            srcY = tileTable[1][1];
            width = tileTable[1][2];
            height = tileTable[1][3];
            break;

        case 21:
            srcX = tileTable[18][0];
            srcY = tileTable[18][1];
            width = tileTable[18][2];
            height = tileTable[18][3];
            break;

        default:
            srcX = tileTable[tile][0];
            srcY = tileTable[tile][1];
            width = tileTable[tile][2];
            height = tileTable[tile][3];
            break;
        }
        if (mode == 0) {
            targetGraphics.drawRegion(getImage(5), srcX, srcY, width, height, transform, x, y, 0);
        }
    }

    /**
     * Negative tiles measure 0; 19 and 20 read their own rows and 21 reads row 18. getTileHeight
     * maps ids the same way.
     */
    public static int getTileWidth(int tile) {
        if (tile < 0) return 0;
        switch (tile) {
        case 19:
            return tileTable[19][2];

        case 20:
            return tileTable[20][2];

        case 21:
            return tileTable[18][2];

        default:
            return tileTable[tile][2];
        }
    }

    public static int getTileHeight(int tile) {
        if (tile < 0) return 0;
        switch (tile) {
        case 19:
            return tileTable[19][3];

        case 20:
            return tileTable[20][3];

        case 21:
            return tileTable[18][3];

        default:
            return tileTable[tile][3];
        }
    }

    /**
     * Splits the slot score for the current level into hours, minutes and seconds. For 3725: hours
     * 1, minutes 62 % 60 = 2, seconds 3725 - 62*60 = 5. Each field normally gets a 16-pixel slot;
     * one-digit fields get a leading 0 drawn 8 pixels before them.
     */
    public static void drawElapsedTime(int x, int y) {
        hours = slotScores[Game.currentLevel - 1] / 3600;
        minutes = slotScores[Game.currentLevel - 1] / 60;
        seconds = slotScores[Game.currentLevel - 1] - minutes * 60;
        if (hours <= 0) hours = 0;
        if (minutes <= 0) minutes = 0;
        if (seconds <= 0) seconds = 0;
        minutes = minutes % 60;
        int separatorWidth = measureTextIndex(0, 29);
        String hourText = "" + hours;
        String minuteText = "" + minutes;
        String secondText = "" + seconds;
        int hourX = x;
        int firstSeparatorX = hourX + 16;
        int minuteX = firstSeparatorX + separatorWidth;
        int secondSeparatorX = minuteX + 16;
        int secondX = secondSeparatorX + separatorWidth;
        // Single-digit values get a leading zero drawn in front of them.
        if (hourText.length() == 1) {
            hourX = x;
            firstSeparatorX = hourX + 8;
            minuteX = firstSeparatorX + separatorWidth;
            secondSeparatorX = minuteX + 16;
            secondX = secondSeparatorX + separatorWidth;
            drawDecimal(0, 0, hourX - 8, y, 0);
        }
        if (minuteText.length() == 1) {
            minuteX = firstSeparatorX + separatorWidth + 8;
            secondSeparatorX = minuteX + 8;
            secondX = secondSeparatorX + separatorWidth;
            drawDecimal(0, 0, minuteX - 8, y, 0);
        }
        if (secondText.length() == 1) {
            secondX = secondSeparatorX + separatorWidth + 8;
            drawDecimal(0, 0, secondX - 8, y, 0);
        }
        drawDecimal(0, hours, hourX, y, 0);
        drawTextIndex(0, 29, firstSeparatorX, y, 0);
        drawDecimal(0, minutes, minuteX, y, 0);
        drawTextIndex(0, 29, secondSeparatorX, y, 0);
        drawDecimal(0, seconds, secondX, y, 0);
    }

    /**
     * Also records the end time of the update in GameCore.startTime; errors are logged, not
     * thrown.
     */
    public static final void updateScene() {
        if (introActive) return;
        try {
            Game.update();
            GameCore.startTime = System.currentTimeMillis();
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.logDebug("G.u: GL.u: " + exception.toString());
        }
    }

    public static final void tickScene() {
        try {
            if (gameRunning) Game.drawHud();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Codes 48 to 63, which include the digit keys, add their low 4 bits to keySequence. Code 0
     * replays pairs via state 28; code 1 sets the remaining time to 5. Action 21 during game state
     * 1 stops the game and opens action 208.
     */
    public static final void handleKeyEvent(int keyCode, int action) {
        // Digit key presses are collected into a sequence and compared with the cheat codes.
        if (keyCode >> 4 == 3) {
            keySequence = (keySequence << 4) + (keyCode & 0xf);
            for (int i = 0; i < cheatCodes.length; i++) if ((keySequence & 0xffffff) == cheatCodes[i]) switch (i) {
            case 0:
                Game.replayingPairs = true;
                Game.requestState(28);
                break;

            case 1:
                Game.timeLeft = 5;
                break;

            default:
                break;
            }

        } else {
            keySequence = -1;
        }
        if (introActive) {
            if (action == 21) introActive = false;
            return;
        }
        if (action == 21 && Game.state == 1) {
            gameRunning = false;
            loadImage(3);
            loadImage(4);
            nextScene = 208;
        }
        Game.onKeyPressed(keyCode);
    }

    public static final void loadGameState() {
        DataInputStream in = openRecordStream("MJ3D_SV_1211635");
        try {
            // Fields are read in exactly the order saveGameState writes them, so both methods must
            // change together. The first field is the saved current level; action 203 copies it
            // from savedLevel. Each remembered move is 8 ints. When no record exists,
            // openRecordStream returns null and the first read throws into the catch. Fields read
            // before a failure keep their new values.
            Game.savedLevel = in.readInt();
            Game.savedTimeLeft = in.readInt();
            Game.savedTimerMode = in.readInt();
            Game.savedReversed = in.readBoolean();
            Game.savedNavMinX = in.readInt();
            Game.savedNavMaxX = in.readInt();
            Game.savedNavMinY = in.readInt();
            Game.savedNavMaxY = in.readInt();
            levelBackground = in.readInt();
            int cellCount = in.readInt();
            Game.savedCells = new byte[cellCount];
            Game.backupCells = new byte[cellCount];
            for (int i = 0; i < cellCount; i++) {
                Game.savedCells[i] = in.readByte();
                Game.backupCells[i] = Game.savedCells[i];
            }

            Game.rememberedCount = in.readInt();
            if (Game.rememberedCount > 0) {
                Game.rememberedMoves = new int[Game.rememberedCount][8];
                for (int move = 0; move < Game.rememberedCount; move++) {
                    for (int field = 0; field < 8; field++) Game.rememberedMoves[move][field] = in.readInt();

                }

            }
            Game.loadSavedGame = true;
        } catch (Exception exception) {
            Game.loadSavedGame = false;
            exception.printStackTrace();
            GameCore.printLine("Game.loadGame: " + exception.toString());
        }
        // Level 1 is unlocked whether or not the load succeeded.
        Game.levelUnlocked[0] = true;
    }

    /**
     * Writes the current level, timer fields, navigation bounds, background, cells and move
     * history, matching the order loadGameState reads. Nothing is written unless a game is running
     * (saveDirty).
     */
    public static final void saveGameState() {
        if (!saveDirty) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(Game.currentLevel);
            out.writeInt(Game.timeLeft);
            out.writeInt(Game.timerMode);
            out.writeBoolean(Game.reversed);
            out.writeInt(Game.navMinX);
            out.writeInt(Game.navMaxX);
            out.writeInt(Game.navMinY);
            out.writeInt(Game.navMaxY);
            out.writeInt(levelBackground);
            int cellCount = Game.backupCells.length;
            out.writeInt(cellCount);
            for (int i = 0; i < cellCount; i++) out.writeByte(Game.backupCells[i]);

            out.writeInt(Game.moveCount);
            if (Game.moveCount > 0) for (int move = 0; move < Game.moveCount; move++) {
                for (int field = 0; field < 8; field++) out.writeInt(Game.moveHistory[move][field]);

            }
            saveRecord("MJ3D_SV_1211635", bytes);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Game.saveGame: " + exception.toString());
        }
    }

    public static void onEnterStage() {
    }

    public static void onExitStage() {
    }

    /**
     * Levels wrap between 1 and 30: LEFT on level 1 gives 30. slideX's sign sets which side the
     * new preview slides in from.
     */
    public static void handlePyramidKey(int action) {
        switch (action) {
        case LEFT:
        case UP:
            slideX = -140;
            Game.levelSave = Game.currentLevel;
            Game.currentLevel--;
            if (Game.currentLevel <= 0) Game.currentLevel = 30;
            pyramidPending = true;
            pyramidSliding = true;
            break;

        case RIGHT:
        case DOWN:
            slideX = 140;
            Game.levelSave = Game.currentLevel;
            Game.currentLevel++;
            if (Game.currentLevel > 30) Game.currentLevel = 1;
            pyramidPending = true;
            pyramidSliding = true;
            break;

        case FIRE:
            lastPyramidImage = null;
            pyramidImage = null;
            Game.timerMode = 0;
            nextScene = 101;
            Game.requestState(15);
            break;

        case 21:
            nextScene = 121;
            break;

        default:
            transitionStartMs = 0L;
            break;
        }
    }

    /**
     * On a pending change it renders the level into a new 122x130 image and keeps the old one for
     * the slide; on the first build both fields name the same image. The offset runs from slideX
     * to 0 over 400 ms; with slideX 140 and 200 ms gone it is 70, so the new image sits at x 97
     * and the old at -43.
     */
    public static void drawPyramid() {
        if (pyramidPending) {
            GameCore.printLine("\n-------------");
            GameCore.printLine("init pyramide");
            GameCore.printLine("-------------\n");
            Game.reloadPending = true;
            if (lastPyramidImage != null) lastPyramidImage = pyramidImage;
            pyramidImage = Image.createImage(122, 130);
            pyramidGraphics = pyramidImage.getGraphics();
            if (lastPyramidImage == null) lastPyramidImage = pyramidImage;
            usePyramidTarget();
            Game.loadLevel(Game.currentLevel);
            Game.buildLevelView(1);
            Game.computeZoom();
            Game.updateCameraView();
            Game.applyCamera();
            GameCore.render(1, true);
            useScreenTarget();
            transitionStartMs = System.currentTimeMillis();
            pyramidPending = false;
        }
        long elapsed = System.currentTimeMillis() - transitionStartMs;
        int offset = 0;
        drawBackBuffer(0, 0);
        // The clip limits the dark fill to the preview box under the header.
        setClipRect(27, headerY, 122, 158);
        setDrawColor(0x160808);
        fillRegion(0, 0, 176, 208);
        if (pyramidSliding) offset = interpolateSlide(slideX, 0, 400, elapsed);
        targetGraphics.drawImage(pyramidImage, (88 + offset) - 61, 39, 0);
        if (offset != 0) targetGraphics.drawImage(lastPyramidImage, (88 + offset) - slideX - 61, 39, 0);
        setClipRect(0, 0, 176, 208);
        // Once the slide ends it draws the slot name, time and level number, renders the preview
        // again with game state 24 set only for that render, and marks locked levels with image 7.
        if (offset == 0) {
            drawTextBytes(0, slotNames[Game.currentLevel - 1], 0, slotNameLengths[Game.currentLevel - 1], menuItemSpacing, headerY, 0);
            drawElapsedTime(menuStartY, headerY);
            levelNumberX = 88 - ("" + Game.currentLevel).length() * 8 / 2;
            drawDecimal(0, Game.currentLevel, levelNumberX, footerY, 0);
            usePyramidTarget();
            Game.state = 24;
            Game.computeZoom();
            Game.updateCameraView();
            Game.applyCamera();
            GameCore.render(1, true);
            useScreenTarget();
            if (!Game.levelUnlocked[Game.currentLevel - 1]) drawImageAt(7, 88, 104, 3);
            Game.state = 0;
        }
        try {
            // For 300 ms after a change the arrow on the side of the move is drawn 2 pixels
            // further out, showing it pressed.
            boolean pressed = elapsed < 300L;
            drawTileIndex(16, pressed && slideX < 0 ? 4 : 6, centerY, 0);
            drawTileIndex(17, pressed && slideX > 0 ? 172 - getTileWidth(17) : 172 - getTileWidth(17) - 2, centerY, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("");
        }
    }

    /**
     * Sets up the renderer for the 122x130 preview with background 8 and fixed lighting, builds
     * the scene, marks the preview pending and draws the menu frame into the back buffer.
     */
    public static void initSelectPyramids() {
        GameCore.printLine("initSceneSelectPyramides");
        GameCore.initRenderer(1, "m");
        GameCore.setViewport(0, 0, 122, 130);
        GameCore.setBackgroundImage(8);
        GameCore.getScene().setAmbientIntensity(GameCore.intToFixed(8));
        GameCore.getScene().setDirectionalIntensity(0);
        Game.initSceneMesh();
        GameCore.clearObjects();
        Game.buildSceneGraph();
        pyramidPending = true;
        pyramidSliding = false;
        loadImageSet(3);
        StripMesh.releaseTexture();
        M3gEngine.clearImage2D(0);
        drawMenuFrame(0, 15, 16);
    }

    /**
     * UP and DOWN do nothing. FIRE only starts an unlocked level; it draws the stage background
     * with set 4 loaded, frees all six images, then starts the game. Action 21 returns to scene
     * 121.
     */
    public static void handleSelectKey(int action) {
        switch (action) {
        case UP:
        case DOWN:
            break;

        case LEFT:
            slideX = -140;
            Game.levelSave = Game.currentLevel;
            Game.currentLevel--;
            if (Game.currentLevel <= 0) Game.currentLevel = 30;
            pyramidPending = true;
            pyramidSliding = true;
            Game.resetVisualCounters();
            break;

        case RIGHT:
            slideX = 140;
            Game.levelSave = Game.currentLevel;
            Game.currentLevel++;
            if (Game.currentLevel > 30) Game.currentLevel = 1;
            pyramidPending = true;
            pyramidSliding = true;
            Game.resetVisualCounters();
            break;

        case FIRE:
            if (!Game.levelUnlocked[Game.currentLevel - 1]) break;
            lastPyramidImage = null;
            pyramidImage = null;
            Game.timerMode = 0;
            Game.resetVisualCounters();
            loadImageSet(4);
            drawStageBackground();
            loadImageSet(0);
            nextScene = 101;
            Game.requestState(15);
            break;

        case 21:
            loadImageSet(1);
            nextScene = 121;
            break;

        default:
            transitionStartMs = 0L;
            break;
        }
    }

    /**
     * Top 29, bottom 179 and spacing 13 give (150 - 6) / 13 = 11 rows.
     */
    public static final int rowsBetween(int top, int bottom, int spacing) {
        return (bottom - top - 6) / spacing;
    }

    /**
     * Draws into the back buffer and leaves targetGraphics there, so callers must switch back
     * before drawing to the screen. The title is centered at y 2; the soft-key labels sit at the
     * bottom left and right.
     */
    public static final void drawMenuFrame(int title, int leftSoftKey, int rightSoftKey) {
        useBackBuffer();
        setDrawColor(0x160808);
        fillRegion(0, 0, 176, 208);
        loadImage(8);
        drawImageAt(8, 88, 104, 3);
        unloadImage(8);
        // Builds the frame in the back buffer from tile-table tiles. Image 8 is loaded only long
        // enough to draw it.
        drawTileIndex(18, 0, 0, 0);
        drawTileIndex(21, 176 - getTileWidth(21), 0, 0);
        drawTileIndex(0, 0, 0, 0);
        drawTileIndex(0, 88, 0, 0);
        drawTileIndex(1, 0, 208 - getTileHeight(1), 0);
        drawTileIndex(1, 88, 208 - getTileHeight(1), 0);
        drawTileIndex(4, 0, topRowY, 0);
        drawTileIndex(5, 88, topRowY, 0);
        drawTileIndex(2, 0, middleRowY, 0);
        drawTileIndex(3, 88, middleRowY, 0);
        drawTileIndex(6, 0, rowLowY, 0);
        drawTileIndex(7, 176 - getTileWidth(6), rowLowY, 0);
        drawTileIndex(8, 0, lowerRowY, 0);
        drawTileIndex(9, 176 - getTileWidth(6), lowerRowY, 0);
        drawTextIndex(0, title, 88, 2, 1);
        drawTextIndex(0, leftSoftKey, 8, 206, 8);
        drawTextIndex(0, rightSoftKey, 168, 206, 10);
    }

    /**
     * Corner tiles 6 to 9 sit at the frame rows; tiles 10 to 13 sit inside them, shifted by their
     * own sizes.
     */
    public static void drawSideFrame() {
        int rightX = 176 - getTileWidth(6);
        int lowerRightX = 176 - getTileWidth(6);
        int upperLeftY = rowLowY;
        int upperRightY = rowLowY;
        int lowerLeftY = lowerRowY;
        int lowerRightY = lowerRowY;
        int innerRightX = rightX - (getTileWidth(10) - 10);
        int innerLowerRightX = rightX - (getTileWidth(10) - 10);
        int innerUpperLeftY = upperLeftY - 11;
        int innerUpperRightY = upperRightY - 11;
        int innerLowerLeftY = lowerLeftY + getTileHeight(6) - (getTileHeight(10) - 11);
        int innerLowerRightY = lowerLeftY + getTileHeight(6) - (getTileHeight(10) - 11);
        drawTileIndex(6, 0, upperLeftY, 0);
        drawTileIndex(7, rightX, upperRightY, 0);
        drawTileIndex(8, 0, lowerLeftY, 0);
        drawTileIndex(9, lowerRightX, lowerRightY, 0);
        drawTileIndex(10, 14, innerUpperLeftY, 0);
        drawTileIndex(11, innerRightX, innerUpperRightY, 0);
        drawTileIndex(12, 14, innerLowerLeftY, 0);
        drawTileIndex(13, innerLowerRightX, innerLowerRightY, 0);
    }

    public static void drawBlank(int x, int top, int bottom, int limit) {
    }

    public static final void setupMenuLayout() {
        // For scene 128 the result flags choose the dialog, checked in this order; with none set
        // the reset-records question is shown.
        if (nextScene != 128) currentMenu = menuLayouts[nextScene - 120]; else
        if (newRecordResult) currentMenu = newRecordLayout; else
        if (levelCompleteResult) currentMenu = levelCompleteLayout; else
        if (nextLevelResult) currentMenu = nextLevelLayout; else
        if (timeUpResult) currentMenu = timeUpLayout; else
            currentMenu = resetRecordsLayout;
        // Menu array format: [0] is the kind index into the item tables, [1] the title text, [2]
        // and [3] the soft key texts, [4] the selected item, [5] the back target, then itemTotal
        // item texts followed by itemTotal targets. mainMenuLayout has 20 entries, so
        // (20 - 6) >> 1 = 7 items: texts at 6..12 and targets at 13..19.
        int kind = currentMenu[0];
        scrollableMode = false;
        listMarginX = 30;
        listMode = itemKindTable[kind];
        // Kind value 1 falls through to 0 after setting scrollableMode, so both count their items
        // the same way.
        switch (listMode) {
        case 1:
            scrollableMode = true;
            listMode = 0;

        case 0:
            itemTotal = currentMenu.length - 6 >> 1;
            break;

        // For text pages itemTotal is the line count set by breakTextLines.
        case 2: {
            int text = currentMenu[6];
            activeText = textData;
            textStart = textOffsets[text];
            textEnd = textOffsets[text + 1];
            listMarginX = 29;
            breakTextLines();
            System.out.println("Data source is text");
            break;
        }

        default:
            break;
        }
        if (pendingSelect >= 0) {
            currentMenu[4] = (short)pendingSelect;
            pendingSelect = -1;
        }
        // Moves the selection off hidden items, wrapping from the last item to 0.
        while ((disabledMask & 1 << currentMenu[4]) != 0) {
            if (++currentMenu[4] >= itemTotal) currentMenu[4] = 0;
        }
        // Scenes 120 and 121 are one-line carousels drawn by paintListMenu; every other menu is
        // drawn here as a list.
        if (nextScene != 120 && nextScene != 121) {
            currentFont = itemFonts[kind];
            int top = currentMenu[1] != 0 ? 29 : 13;
            itemSpacingY = itemHeights[kind];
            visibleCount = rowsBetween(top, 179, itemSpacingY);
            // Centers the selection when the list scrolls: 20 items, 11 rows and selection 15 give
            // min(9, 15 - 5) = 9.
            scrollOffset = scrollableMode ? Math.max(0, Math.min(itemTotal - visibleCount, currentMenu[4] - (visibleCount >> 1))) : 0;
            listScrollable = itemTotal > visibleCount;
            int shown = Math.min(itemTotal, visibleCount);
            // Centers the shown rows between top and 179: top 29, 7 rows of 13 give (208 - 91) >>
            // 1 = 58.
            listTopY = (top + 179) - shown * itemSpacingY >> 1;
            itemAnchor = itemAnchors[kind];
            itemInset = itemInsets[kind];
            listWidth = 176 - listMarginX;
            listHeight = 118;
            int bottom = 147;
            if (listScrollable) {
                listHeight -= 0;
                bottom += 0;
                listWidth -= 0;
            }
            // Centered items use the middle of the list area, (146 + 30) >> 1 = 88 with margin 30;
            // left-aligned items start at the margin.
            slideX = itemAnchor != 0 ? listWidth + listMarginX >> 1 : listMarginX;
            drawMenuFrame(currentMenu[1], currentMenu[2], currentMenu[3]);
            drawBlank(29, top, bottom, 179);
            int item;
            for (item = scrollOffset; item < scrollOffset + shown; item++) drawListItem(item, true, false, false);

            if (newRecordResult || levelCompleteResult || nextLevelResult) {
                // The loop leaves item one past the last shown row, so the clock is drawn below
                // the list.
                if (Game.timerMode == 0) Game.drawClock(66, listTopY + (getFontHeight(0) + 1) * item); else
                if (Game.timerMode == 1) Game.drawTime(76, listTopY + (getFontHeight(0) + 1) * item);
            }
            // Image 8 stays loaded because the scroll routines draw it again.
            loadImage(8);
            return;
        }
        // Carousel menus get image 3 as their back buffer; visibleCount 0 starts them with no
        // previous selection.
        useBackBuffer();
        try {
            drawImageTopLeft(3);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Menus.paint: " + exception.toString());
            GameCore.logDebug("Menus.paint: " + exception.toString());
        }
        useScreenTarget();
        visibleCount = 0;
        transitionStartMs = 0L;
    }

    /**
     * Redraws only the list area of the back buffer, clipped between the side borders and mirrored
     * about the screen middle, after moving up one row. Does nothing at the top.
     */
    private static final void scrollListUp() {
        if (scrollOffset > 0) {
            useBackBuffer();
            int border = getTileWidth(18);
            setClipRect(border, listTopY, 176 - border * 2, 208 - listTopY * 2);
            setDrawColor(0x160808);
            fillRegion(0, 0, 176, 208);
            drawImageAt(8, 88, 104, 3);
            scrollOffset--;
            int shown = Math.min(itemTotal, visibleCount);
            for (int item = scrollOffset; item < scrollOffset + shown; item++) drawListItem(item, false, true, false);

        }
    }

    /**
     * The same redraw after moving down one row; does nothing when the last item is already shown.
     */
    private static final void scrollListDown() {
        if (scrollOffset + visibleCount < itemTotal) {
            useBackBuffer();
            int border = getTileWidth(18);
            setClipRect(border, listTopY, 176 - border * 2, 208 - listTopY * 2);
            setDrawColor(0x160808);
            fillRegion(0, 0, 176, 208);
            drawImageAt(8, 88, 104, 3);
            scrollOffset++;
            int shown = Math.min(itemTotal, visibleCount);
            for (int item = scrollOffset; item < scrollOffset + shown; item++) drawListItem(item, false, true, false);

        }
    }

    // Key repeat: first step after 400 ms, then every 160 ms.
    private static final boolean allowScrollTick() {
        long now = System.currentTimeMillis();
        if (now < nextScrollMs) return false;
        // A press at time t returns true and sets the next step to t + 400; a call at t + 400
        // returns true and moves it to t + 560.
        nextScrollMs = nextScrollMs != 0L ? nextScrollMs + 160L : now + 400L;
        return true;
    }

    /**
     * In the carousel scenes it draws the arrow sprites, pressed for 300 ms, and slides the
     * selected label in from slideX while the previous label slides out. Label 31 gets maxStage
     * drawn after it.
     */
    public static final void paintListMenu() {
        if (currentScene == 120 || currentScene == 121) {
            long elapsed = System.currentTimeMillis() - transitionStartMs;
            boolean pressed = elapsed < 300L;
            drawBackBuffer(0, 0);
            drawSpriteFrame(pressed && slideX < 0 ? 8 : 7, 15, 200);
            drawSpriteFrame(pressed && slideX > 0 ? 10 : 9, 161, 200);
            setClipRect(18, 0, 140, 208);
            int offset = interpolateSlide(slideX, 0, 400, elapsed);
            drawTextIndex(0, currentMenu[currentMenu[4] + 6], 88 + offset, 200, 5);
            if (currentMenu[currentMenu[4] + 6] == 31) drawDecimal(0, maxStage, 88 + offset + measureText(0, 31) / 2 + 8, 200, 5);
            if (offset != 0) {
                drawTextIndex(0, currentMenu[visibleCount + 6], (88 + offset) - slideX, 200, 5);
                if (currentMenu[visibleCount + 6] == 31) drawDecimal(0, maxStage, (88 + offset) - slideX + measureText(0, 31) / 2 + 8, 200, 5);
            }
            setClipRect(0, 0, 176, 208);
            return;
        }
        if (scrollableMode) {
            while (currentMenu[4] < scrollOffset) scrollListUp();
            while (currentMenu[4] >= scrollOffset + visibleCount) scrollListDown();
        } else
        if ((keyState & 1 << UP) != 0) {
            if (!allowScrollTick()) return;
            scrollListUp();
        } else
        if ((keyState & 1 << DOWN) != 0) {
            if (!allowScrollTick()) return;
            scrollListDown();
        } else {
            // Releasing both keys resets the repeat timer so the next press waits 400 ms again.
            nextScrollMs = 0L;
        }
        useScreenTarget();
        drawBackBuffer(0, 0);
        if (listScrollable) {
        }
        if (scrollableMode) drawListItem(currentMenu[4], false, false, true);
        drawSceneSwitch();
        if (listScrollable) {
            int listPixels = visibleCount * itemSpacingY;
            if (scrollOffset > 0) drawTileIndex(14, 88 - getTileWidth(14) / 2, listTopY - getTileHeight(14) - 1, 0);
            if (scrollOffset + visibleCount < itemTotal) drawTileIndex(15, 88 - getTileWidth(14) / 2, listTopY + listPixels + 1, 0);
        }
        if (listMode == 2) {
            setClipRect(0, listTopY, 176, visibleCount * itemSpacingY);
            // Each page mark sprite is drawn at its line's row relative to the scroll position.
            for (int page = 0; page < pageCount; page++) drawSpriteFrame(RenderConstants.pageFrames[page], 30, listTopY + (pageBreaks[page] - scrollOffset) * itemSpacingY);

        }
    }

    /**
     * Scene 125 keys go to the level preview. In the carousel scenes LEFT and RIGHT become UP and
     * DOWN, the current selection is stored in visibleCount for the slide, and slideX gets the
     * direction.
     */
    public static final void handleMenuKey(int action) {
        if (currentScene == 125) {
            handleStageKey(action);
            return;
        }
        if (currentScene == 120 || currentScene == 121) {
            visibleCount = currentMenu[4];
            transitionStartMs = System.currentTimeMillis();
            switch (action) {
            case UP:
                slideX = -140;
                break;

            case LEFT:
                action = UP;
                slideX = -140;
                break;

            case RIGHT:
                action = DOWN;

            case DOWN:
                slideX = 140;
                break;

            default:
                transitionStartMs = 0L;
                break;
            }
        }
        if (action == 21) {
            // Scene 128 targets: no flags gives 208 after time up, else 12; timer mode 0 gives
            // 206; timer mode 1 gives 9 after next level, 208 after level complete, otherwise 0,
            // which does nothing, and saves settings.
            int target = 0;
            if (currentScene == 128) {
                if (!newRecordResult && !levelCompleteResult && !nextLevelResult) {
                    if (timeUpResult) target = 208; else
                        target = 12;
                } else
                if (Game.timerMode == 0) {
                    target = 206;
                } else
                if (Game.timerMode == 1) {
                    if (nextLevelResult) target = 9; else
                    if (levelCompleteResult) target = 208;
                    saveSettings();
                }
                newRecordResult = false;
                levelCompleteResult = false;
                nextLevelResult = false;
                timeUpResult = false;
                goToScene(target);
            } else {
                goToScene(currentMenu[5]);
            }
        } else
        if (action == FIRE && currentScene == 128 && newRecordResult) {
            if (currentScene == 128) {
                newRecordResult = false;
                levelCompleteResult = false;
                nextLevelResult = false;
                timeUpResult = false;
            }
            goToScene(7);
        } else
        if (action == FIRE && currentScene == 128 && !newRecordResult && !levelCompleteResult && !nextLevelResult && !timeUpResult) {
            goToScene(11);
        }
        if (scrollableMode) {
            switch (action) {
            case UP:
                do {
                    if (--currentMenu[4] < 0) currentMenu[4] = (short)(itemTotal - 1);
                } while ((disabledMask & 1 << currentMenu[4]) != 0);
                break;

            case DOWN:
                do {
                    if (++currentMenu[4] >= itemTotal) currentMenu[4] = 0;
                } while ((disabledMask & 1 << currentMenu[4]) != 0);
                break;

            case FIRE:
                // Targets follow the texts: in the main menu, selection 0 uses currentMenu[6 + 7 +
                // 0] = 205.
                goToScene(currentMenu[6 + itemTotal + currentMenu[4]]);
                break;

            default:
                break;
            }
        }
    }

    /**
     * wrap places the item by item % visibleCount, used for the first draw; otherwise rows count
     * from scrollOffset. Hidden items are not drawn, and the highlight outline is skipped on the
     * result dialog.
     */
    private static final void drawListItem(int item, boolean wrap, boolean setColor, boolean highlight) {
        int itemY = listTopY + (wrap ? item % visibleCount : item - scrollOffset) * itemSpacingY;
        if (setColor) setDrawColor(0x6a0105);
        if ((disabledMask & 1 << item) != 0) return;
        if (highlight && currentScene != 128) {
            setDrawColor(0xb36b01);
            drawOutline(29, itemY, listHeight, 13);
        }
        int textY = itemY + itemInset;
        switch (listMode) {
        case 0:
            drawTextIndex(currentFont, currentMenu[6 + item], slideX, textY, itemAnchor);
            break;

        case 2:
            // The - 1 leaves out the break character that ends each line.
            drawTextBytes(currentFont, textData, lineStarts[item], lineStarts[item + 1] - 1, slideX, textY, itemAnchor);
            break;

        default:
            break;
        }
    }

    /**
     * Texts 13 and 14 are the labels for on and off.
     */
    public static final void drawItemState(int item, boolean on) {
        drawItemIcon(item, on ? 13 : 14);
    }

    /**
     * Draws right-aligned at listWidth, only for visible, shown items.
     */
    public static final void drawItemIcon(int item, int text) {
        if ((disabledMask & 1 << item) != 0) return;
        if (item < scrollOffset || item >= scrollOffset + visibleCount) return;
        int itemY = listTopY + (item - scrollOffset) % visibleCount * itemSpacingY + itemInset;
        drawTextIndex(currentFont, text, listWidth, itemY, 2);
    }

    /**
     * Ids of 100 or more are scenes and smaller ids are actions; an action may set nextScene
     * itself. Scene 206 also draws the stage background with set 4 loaded.
     */
    public static final void goToScene(int target) {
        if (target >= 100) nextScene = target; else
            handleAction(target);
        if (nextScene == 206) {
            loadImageSet(4);
            drawStageBackground();
        }
    }

    public static void refreshCurrent() {
        refreshScene();
    }

    public static void paintCurrent() {
        paintStage();
    }

    public static void resetMenu() {
        saveDirty = false;
        setupMenuLayout();
    }

    public static void redrawScene() {
        drawBackBuffer(0, 0);
    }

    public static void noopScene() {
    }

    /**
     * Same layout as the sound question, with text 38.
     */
    public static void drawExitQuestion() {
        drawImageTopLeft(3);
        drawImageAt(4, 0, 208 - getImageHeight(4), 0);
        drawTextIndex(0, 38, 88, 104, 5);
        int softKeyY = 208 - getFontHeight(0) - 2;
        int rightX = 176 - measureText(0, 40) - 2;
        drawTextIndex(0, 39, 2, softKeyY, 0);
        drawTextIndex(0, 40, rightX, softKeyY, 0);
    }

    /**
     * FIRE requests 200, which runFrame queues as the exit action; action 21 returns to the main
     * menu.
     */
    public static void handleExitKey(int keyCode, int action) {
        if (action == FIRE) nextScene = 200; else
        if (action == 21) nextScene = 120;
    }

    /**
     * Text 20's first two bytes give the grid's columns and rows; text 21 lists the characters,
     * whose last cell deletes. Ten columns and four rows give pitch 11, row step 19, left x (176 -
     * 99) >> 1 = 38 and top (217 - 57) >> 1 = 80.
     */
    public static final void setupNameEntry() {
        short gridText = textOffsets[20];
        visibleCount = textData[gridText];
        int rows = textData[gridText + 1];
        itemTotal = textLength(21) - 1;
        slideX = 118 / visibleCount;
        itemSpacingY = 96 / (rows + 1);
        listMarginX = 176 - (visibleCount - 1) * slideX >> 1;
        listTopY = 217 - (rows - 1) * itemSpacingY >> 1;
        scrollOffset = 0;
        useBackBuffer();
        drawMenuFrame(24, 22, 23);
        setDrawColor(0xb36b01);
        drawOutline(getTileWidth(11) + 15, 44, 176 - getTileWidth(11) * 2 - 30, 19);
        drawSideFrame();
        drawSideFrame();
        short charsStart = textOffsets[21];
        for (int index = 0; index <= itemTotal; index++) {
            int row = index / visibleCount;
            int column = index % visibleCount;
            int charX = listMarginX + column * slideX;
            int charY = listTopY + row * itemSpacingY + 1;
            drawTextBytes(0, textData, charsStart + index, charsStart + index + 1, charX, charY, 1);
        }

    }

    /**
     * The left soft key deletes; key 3 toggles Game.loaded. Arrows move the cursor, kept between 0
     * and itemTotal. FIRE on the last cell deletes; on others it appends the character and takes
     * it back if the name gets wider than 53 pixels.
     */
    public static final void handleNameInput(int keyCode, int action) {
        if (keyCode == -6) {
            if (nameLength > 0) nameLength--;
        } else
        if (keyCode == KEY_NUM3) {
            if (!Game.loaded) Game.loaded = true; else
                Game.loaded = false;
        } else {
            switch (action) {
            case UP:
                scrollOffset = Math.max(scrollOffset - visibleCount, 0);
                break;

            case LEFT:
                scrollOffset = Math.max(scrollOffset - 1, 0);
                break;

            case RIGHT:
                scrollOffset = Math.min(scrollOffset + 1, itemTotal);
                break;

            case DOWN:
                scrollOffset = Math.min(scrollOffset + visibleCount, itemTotal);
                break;

            case FIRE:
                if (scrollOffset == itemTotal) {
                    if (nameLength > 0) nameLength--;
                } else {
                    nameBuffer[nameLength++] = textData[textOffsets[21] + scrollOffset];
                    if (measureGlyphs(0, nameBuffer, 0, nameLength) > 53) nameLength--;
                }
                break;

            // Stores the name and remaining time in the current level's slot, then requests 202,
            // an action that saves settings and opens scene 206.
            case 21:
                GameCore.printLine("keypressInput. done. begin");
                selectedSlot = Game.currentLevel - 1;
                try {
                    slotNameLengths[selectedSlot] = (byte)nameLength;
                    System.arraycopy(nameBuffer, 0, slotNames[selectedSlot], 0, nameLength);
                    slotScores[selectedSlot] = Game.timeLeft;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    GameCore.printLine("Menus.keypressInput");
                    GameCore.logDebug("keypressInput");
                }
                GameCore.printLine("keypressInput. done. end");
                loadImageSet(5);
                nextScene = 202;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Outlines the cursor cell centered on its column and draws the typed name centered at y 53.
     */
    public static final void drawNameEntry() {
        drawBackBuffer(0, 0);
        int column = scrollOffset % visibleCount;
        int row = scrollOffset / visibleCount;
        int charX = listMarginX + column * slideX;
        int charY = listTopY + row * itemSpacingY;
        setDrawColor(0xb36b01);
        drawOutline(charX - (slideX >> 1), charY, slideX, 13);
        int charIndex = textOffsets[21] + scrollOffset;
        drawTextBytes(0, textData, charIndex, charIndex + 1, charX, charY + 1, 1);
        drawTextBytes(0, nameBuffer, 0, nameLength, 88, 53, 5);
    }

    // Splits the active text into lines: -2 forces a break, -1 is a breakable space, -5 also records a frame position.
    public static final void breakTextLines() {
        int lineWidth = 0;
        int widthAtBreak = 0;
        int lastBreak = -1;
        itemTotal = 0;
        pageCount = 0;
        // lineStarts[0] is the start of the text.
        for (int pos = lineStarts[0] = textStart; pos < textEnd; pos++) {
            byte ch = activeText[pos];
            switch (ch) {
            // Falls through to -2, so a page mark also ends the line; it records the number of the
            // line that follows.
            case -5:
                pageBreaks[pageCount++] = itemTotal + 1;

            case -2:
                lineStarts[++itemTotal] = pos + 1;
                lastBreak = -1;
                lineWidth = 0;
                widthAtBreak = 0;
                break;

            case -1:
                lastBreak = pos;
                lineWidth += glyphAdvance(currentFont, ch);
                widthAtBreak = lineWidth;
                break;

            default:
                // Once the line passes 118 pixels after a space has been seen, the new line starts
                // after that space, and the width up to the space is subtracted so the rest
                // carries over.
                if ((lineWidth += glyphAdvance(currentFont, ch)) > 118 && lastBreak >= 0) {
                    lineStarts[++itemTotal] = lastBreak + 1;
                    lastBreak = -1;
                    lineWidth -= widthAtBreak;
                }
                break;
            }
        }

        // The closing entry is one past textEnd, so the last line ends at textEnd after
        // drawListItem's - 1.
        lineStarts[++itemTotal] = textEnd + 1;
    }

    /**
     * From 140 to 0 over 400 ms: at 100 ms it gives 140 - 140*100/400 = 105, and from 400 ms on it
     * gives 0.
     */
    public static final int interpolateSlide(int from, int to, int duration, long elapsed) {
        return elapsed >= duration ? to : (int)(from + (to - from) * elapsed / duration);
    }

    /**
     * Counts completed levels from level 1 up to the first gap. With 1 or fewer, or all 30,
     * play-menu item 0 is hidden; that item leads through action 10 to scene 127, which starts at
     * level maxStage.
     */
    public static void countCompletedLevels() {
        int count = 0;
        Game.levelUnlocked[0] = true;
        GameCore.printLine("setMainMenuArray()");
        try {
            for (int i = 0; i < 30 && Game.levelCompleted[i]; i++) count++;

            GameCore.printLine("first iCount = " + count);
            if (count <= 1 || count >= 30) {
                disabledMask = 1;
                GameCore.printLine("iCount = " + count);
            }
            maxStage = count + 1;
            GameCore.printLine("GameData._iLevelCurrent = " + Game.currentLevel);
        } catch (Exception exception) {
            exception.printStackTrace();
            GameCore.printLine("Error in  setMainMenuArray()");
        }
    }

    /**
     * Action ids come from menu targets and queued scene ids. Most set nextScene and the image set
     * the next scene draws with; 11 also resets every slot to text 18 with score 0.
     */
    public static final void handleAction(int action) {
        switch (action) {
        case 1:
            menuAudioPending = true;
            EventRouter.routeCommand(1);
            break;

        case 2:
            menuAudioPending = true;
            EventRouter.routeCommand(0);
            break;

        case 4:
            goToScene(menuAudioPending ? 201 : 120);
            break;

        case 5:
            nextScene = 101;
            if (Game.visualsDirty) Game.requestState(18); else
                Game.requestState(15);
            break;

        case 7:
            nextScene = 102;
            break;

        case 8:
            saveGameState();
            saveSettings();
            nextScene = 130;
            break;

        case 9:
            loadImageSet(4);
            nextScene = 126;
            break;

        case 10:
            loadImageSet(4);
            nextScene = 127;
            break;

        case 11:
            for (int i = 0; i < 30; i++) {
                slotNameLengths[i] = (byte)copyTextInto(18, slotNames[i]);
                slotScores[i] = 0;
            }

            loadImageSet(5);
            nextScene = 122;
            break;

        case 12:
            loadImageSet(5);
            nextScene = 122;
            break;

        case 200:
            exitApp();
            break;

        case 201:
            saveSettings();
            nextScene = 120;
            break;

        case 202:
            GameCore.printLine("LAC_SAVEHISCORES. Begin");
            saveSettings();
            GameCore.printLine("LAC_SAVEHISCORES. End");
            nextScene = 206;
            break;

        case 203:
            loadGameState();
            Game.currentLevel = Game.savedLevel;
            nextScene = 101;
            break;

        case 204:
            saveDirty = false;
            deleteRecord("MJ3D_SV_1211635");
            break;

        // A running game resumes in scene 101 with its background; otherwise the stored game is
        // loaded through action 203.
        case 205:
            nextScene = saveDirty ? 101 : 203;
            if (nextScene == 101) {
                GameCore.setBackgroundImage(levelBackground);
                Game.requestState(14);
            } else {
                Game.requestState(15);
            }
            break;

        case 206:
            loadImageSet(5);
            nextScene = 125;
            break;

        case 208:
            notifyDisplay(1);
            loadImageSet(5);
            nextScene = 120;
            break;

        case 209:
            loadImageSet(2);
            nextScene = 128;
            break;

        case 211:
            try {
                App.instance.platformRequest(platformUrl);
                App.instance.destroyApp(true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Scene 121 draws text 0 beside items 0 and 1; scene 122 shows on or off beside items 1 and 2.
     */
    public static final void drawSceneSwitch() {
        switch (currentScene) {
        case 121:
            drawItemIcon(0, 0);
            drawItemIcon(1, 0);
            break;

        case 122:
            drawItemState(1, soundOn);
            drawItemState(2, vibrationOn);
            break;

        default:
            break;
        }
    }

    /**
     * Prepares the requested scene before it becomes current. Starting the game frees the images,
     * deletes any saved game and stops sound; the main menu hides the resume item when there is
     * nothing to resume.
     */
    public static final void enterScene() {
        disabledMask = 0;
        switch (nextScene) {
        case 101:
            loadImageSet(0);
            saveDirty = true;
            gameRunning = true;
            hasSavedGame = false;
            deleteRecord("MJ3D_SV_1211635");
            stopSound();
            ambientStarted = false;
            break;

        case 102:
            setupNameEntry();
            break;

        case 120:
            if (!hasSavedGame && !saveDirty) disabledMask = 1;
            if (!fastDrawing) disabledMask |= 0x20;
            if (currentScene == 101) {
                loadImageSet(5);
                pendingSelect = 0;
            }
            if (!ambientStarted && soundOn) {
                playSound(0);
                ambientStarted = true;
            }
            break;

        case 121:
            countCompletedLevels();
            // Leaving the level preview clears the 3D background and reloads all images.
            if (currentScene == 125) {
                GameCore.clearBackgroundImage();
                loadImageSet(5);
            }
            if (!ambientStarted && soundOn) {
                playSound(0);
                ambientStarted = true;
            }
            saveDirty = false;
            // Entering the play menu discards any saved game.
            if (hasSavedGame) {
                hasSavedGame = false;
                deleteRecord("MJ3D_SV_1211635");
            }
            break;

        case 122:
            menuAudioPending = false;
            break;

        default:
            break;
        }
        if (nextScene == 125) {
            // Every entry into scenes 125, 126 or 127 moves levelBackground through 9, 10, 11 and
            // back to 9. Any value below 9 starts at 9.
            if (levelBackground < 9) levelBackground = 9; else
            {
                levelBackground++;
                if (levelBackground > 11) levelBackground = 9;
            }
            stopSound();
            ambientStarted = false;
            refreshCurrent();
        } else
        if (nextScene == 126) {
            if (levelBackground < 9) levelBackground = 9; else
            {
                levelBackground++;
                if (levelBackground > 11) levelBackground = 9;
            }
            useScreenTarget();
            slideTimerArmed = true;
            Game.timerMode = 1;
            if (currentScene == 121) {
                Game.currentLevel = 1;
                for (int i = 0; i < 30; i++) Game.levelCompleted[i] = false;

                Game.levelCompleted[0] = true;
            }
            newRecordResult = false;
            levelCompleteResult = false;
            nextLevelResult = false;
            timeUpResult = false;
        } else
        if (nextScene == 127) {
            if (levelBackground < 9) levelBackground = 9; else
            {
                levelBackground++;
                if (levelBackground > 11) levelBackground = 9;
            }
            Game.currentLevel = maxStage;
            useScreenTarget();
            slideTimerArmed = true;
            Game.timerMode = 1;
            newRecordResult = false;
            levelCompleteResult = false;
            nextLevelResult = false;
            timeUpResult = false;
        } else
        if (nextScene == 128) {
            loadImageSet(2);
            resetMenu();
        } else
        if (nextScene == 130) noopScene(); else
        if (nextScene >= 120) setupMenuLayout();
        // The scene becomes current only after its setup, so setup code can still test where it
        // came from.
        currentScene = nextScene;
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        GameCore.printLine("Memory taken: " + (totalMemory - freeMemory));
        GameCore.printLine("Memory remaining for life: " + freeMemory);
    }

    /**
     * Scenes not listed and at least 120 are menus.
     */
    public static final void dispatchKey(int keyCode, int action) {
        switch (currentScene) {
        case 100:
            handleIntroKey(keyCode, action);
            break;

        case 101:
            handleKeyEvent(keyCode, action);
            break;

        case 102:
            handleNameInput(keyCode, action);
            break;

        case 130:
            handleExitKey(keyCode, action);
            break;

        default:
            if (currentScene >= 120) handleMenuKey(action);
            break;
        }
    }

    /**
     * Does one of three things per frame: run a queued action, enter a requested scene, or draw
     * the current one. Requests of 200 or more are actions; they draw the stage background first
     * and run on the next frame.
     */
    public static final void runFrame() {
        if (queuedScene != 0) {
            handleAction(queuedScene);
            queuedScene = 0;
        } else
        if (nextScene != 0) {
            if (nextScene >= 200) {
                queuedScene = nextScene;
                drawStageBackground();
            } else {
                enterScene();
            }
            nextScene = 0;
            // Keys held across a scene change are dropped.
            keyState = 0;
        } else {
            switch (currentScene) {
            case 100:
                updateLoadingScreen();
                break;

            case 101:
                GameCore.startTime = System.currentTimeMillis();
                updateScene();
                tickScene();
                break;

            case 102:
                drawNameEntry();
                break;

            case 125:
                paintCurrent();
                break;

            case 126:
            case 127:
                paintSplash();
                break;

            case 128:
                redrawScene();
                break;

            case 130:
                drawExitQuestion();
                break;

            default:
                paintListMenu();
                break;
            }
        }
    }

    /**
     * Field order must match loadSettings: sound, vibration, 30 name lengths, then for each slot
     * all 30 name bytes and a score, the typed name with a one-byte length, and both level flag
     * lists.
     */
    public static final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.write(slotNameLengths);
            for (int i = 0; i < 30; i++) {
                out.write(slotNames[i]);
                out.writeInt(slotScores[i]);
            }

            out.write(nameLength);
            out.write(nameBuffer, 0, nameLength);
            for (int i = 0; i < 30; i++) out.writeBoolean(Game.levelUnlocked[i]);

            for (int i = 0; i < 30; i++) out.writeBoolean(Game.levelCompleted[i]);

            saveRecord("MJ3D_ST_1211635", bytes);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * On any failure sound and vibration are turned on and every slot gets text 18 with score 0;
     * fields read before the failure keep their values. Level 1 is always unlocked and completed
     * on success.
     */
    public static final void loadSettings() {
        try {
            DataInputStream in = openRecordStream("MJ3D_ST_1211635");
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            in.read(slotNameLengths);
            for (int i = 0; i < 30; i++) {
                in.read(slotNames[i]);
                slotScores[i] = in.readInt();
            }

            nameLength = in.read();
            in.read(nameBuffer, 0, nameLength);
            Game.levelUnlocked = new boolean[30];
            Game.levelCompleted = new boolean[30];
            for (int i = 0; i < 30; i++) Game.levelUnlocked[i] = in.readBoolean();

            for (int i = 0; i < 30; i++) Game.levelCompleted[i] = in.readBoolean();

            Game.levelUnlocked[0] = true;
            Game.levelCompleted[0] = true;
        } catch (Exception exception) {
            for (int i = 0; i < 30; i++) {
                slotNameLengths[i] = (byte)copyTextInto(18, slotNames[i]);
                slotScores[i] = 0;
            }

            soundOn = true;
            vibrationOn = true;
        }
    }

    /**
     * When the canvas is hidden during a game, the game leaves through action 208.
     */
    public static final void clearKeyState() {
        keyState = 0;
        if (currentScene == 101) nextScene = 208;
    }

    /**
     * Sound 0 is loaded as MIDI and sounds 1 and 2 as AMR, by soundKinds. Each is prefetched at
     * volume 50; a failure leaves its player null and is ignored.
     */
    public static final void loadSounds() {
        for (int i = 0; i < 3; i++) if (soundKinds[i] == 0) {
            try {
                DataInputStream in = openResourceStream("/s/" + i + ".mid");
                Player player = Manager.createPlayer(in, "audio/midi");
                players[i] = player;
                player.realize();
                player.prefetch();
                tickTimers();
                ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(50);
            } catch (Exception exception) { }
        }

        for (int i = 0; i < 3; i++) if (soundKinds[i] == 21000) {
            try {
                DataInputStream in = openResourceStream("/s/" + i + ".amr");
                Player player = Manager.createPlayer(in, "audio/amr");
                players[i] = player;
                player.realize();
                player.prefetch();
                tickTimers();
                ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(50);
            } catch (Exception exception) { }
        }

    }

    /**
     * Both toggles stop the current sound so the change is heard at once.
     */
    public static final void toggleSound() {
        soundOn = !soundOn;
        stopSound();
    }

    public static final void toggleVibration() {
        vibrationOn = !vibrationOn;
        stopSound();
    }

    /**
     * Remembers the index even when negative, which plays nothing. Vibrates for the sound's length
     * if enabled, then stops the current sound before starting the new one.
     */
    public static final void playSound(int sound) {
        lastSoundIndex = sound;
        if (sound < 0) return;
        if (vibrationOn) try {
            int duration = vibrationLengths[sound];
            if (duration != 0) App.display.vibrate(duration);
        } catch (Exception exception) { }
        if (soundOn) {
            stopSound();
            try {
                players[sound].start();
            } catch (Exception exception) { }
            playingSound = sound;
        }
    }

    /**
     * With nothing playing the index is -1 and the failed calls are ignored.
     */
    public static final void stopSound() {
        try {
            players[playingSound].stop();
        } catch (Exception exception) { }
        try {
            players[playingSound].setMediaTime(0L);
        } catch (Exception exception) { }
        playingSound = -1;
    }

    /**
     * Sounds are loaded before the worker thread starts the data load.
     */
    public MainCanvas() {
        instance = this;
        fastDrawing = shouldUseFastDraw();
        isNokia3650 = System.getProperty("microedition.platform").startsWith("Nokia3650");
        loadSounds();
        startTask(1);
    }

    /**
     * Runs one frame on the given Graphics. Keys released since the last paint are cleared only
     * after the frame, so a short press is still seen once.
     */
    protected void paint(Graphics g) {
        if (isNokia3650) {
            System.gc();
        }
        MainCanvas.paintGraphics = g;
        MainCanvas.useScreenTarget();
        try {
            MainCanvas.runFrame();
        } catch (Exception e) {
            e.printStackTrace();
            GameCore.printLine("");
            GameCore.statusText = "C.paint(). " + e.toString();
        }
        repaintDone = true;
        keyState = keyState & (~releasedKeys);
        releasedKeys = 0;
    }

    /**
     * Task 1 loads everything, then requests a repaint every 30 ms for as long as the app runs.
     */
    public void run() {
        int task = threadTask;
        threadTask = 0;
        switch (task) {
        case 1:
            MainCanvas.loadAllData();
            while (true) {
                this.repaint();
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        default:
            return;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = mapKeyCode(keyCode);
        // The action bit stays set until the key is released and a paint has run.
        keyState |= (1 << action);
        dispatchKey(keyCode, action);
    }

    protected void keyReleased(int keyCode) {
        // Only marks the key; paint clears its bit.
        releasedKeys = releasedKeys | (1 << mapKeyCode(keyCode));
    }

    /**
     * The system hiding the canvas drops held keys.
     */
    protected void hideNotify() {
        clearKeyState();
    }

    static {
        // Startup values: loadingState 8 gives a white screen until loading starts, and
        // currentScene 100 is the loading scene.
        images = new Image[100];
        sprites = new SharedBuffers[100];
        keyMap = new int[] {
            20, 
            17, 
            24, 
            0, 
            6, 
            3, 
            10, 
            0, 
            36, 
            33, 
            40
        };
        shiftAmounts = new int[] {
            31, 
            1, 
            0
        };
        glyphX = new byte[1][];
        glyphY = new byte[1][];
        glyphWidth = new byte[1][];
        fontHeight = new byte[1];
        blankAdvance = new byte[1];
        glyphSpacing = new byte[1];
        fontImages = new Image[1];
        frameTick = 0;
        loadDelayMs = 3000L;
        loadingState = 8;
        updateTicks = 0;
        savedTicks = 0;
        newRecordResult = false;
        levelCompleteResult = false;
        nextLevelResult = false;
        timeUpResult = false;
        cheatCodes = (new int[] {
            6505544, 
            3367522
        });
        keySequence = -1;
        sceneCode = 29;
        panelWidth = 118;
        // Item tables by kind: kinds 0, 1 and 4 are scrollable lists; kinds 2, 3 and 5 are wrapped
        // text.
        itemKindTable = (new byte[] {
            1, 1, 2, 2, 1, 2
        });
        itemAnchors = (new byte[] {
            1, 0, 0, 1, 1, 1
        });
        itemFonts = (new byte[] {
            0, 0, 0, 0, 0, 0
        });
        itemHeights = (new byte[] {
            13, 13, 13, 13, 13, 13
        });
        itemInsets = (new byte[] {
            1, 1, 0, 1, 1, 1
        });
        pendingSelect = -1;
        nameBuffer = new byte[30];
        selectedSlot = -1;
        slotNames = new byte[30][30];
        slotNameLengths = new byte[30];
        slotScores = new int[30];
        lineStarts = new int[100];
        pageBreaks = new int[10];
        currentScene = 100;
        nextScene = 0;
        queuedScene = 0;
        // Targets 205 and 211 are at least 200, so goToScene stores them in nextScene and runFrame
        // later runs them as actions.
        mainMenuLayout = (new short[] {
            0, 1, 15, 0, 0, 0, 2, 3, 4, 5, 
            6, 44, 7, 205, 121, 122, 124, 123, 211, 8
        });
        // Four items, texts 31, 9, 8 and 10, leading to actions 10 and 9, scene 206 and scene 120.
        playMenuLayout = (new short[] {
            4, 3, 15, 16, 0, 0, 31, 9, 8, 10, 
            10, 9, 206, 120
        });
        optionsLayout = (new short[] {
            1, 4, 15, 16, 0, 4, 41, 11, 12, 128, 
            2, 1
        });
        aboutLayout = (new short[] {
            3, 6, 0, 16, 0, 120, 17
        });
        helpLayout = (new short[] {
            2, 5, 0, 16, 0, 120, 19
        });
        newRecordLayout = (new short[] {
            3, 36, 28, 16, 7, 206, 32
        });
        levelCompleteLayout = (new short[] {
            3, 36, 0, 16, 0, 206, 33
        });
        nextLevelLayout = (new short[] {
            3, 36, 0, 42, 0, 9, 33
        });
        timeUpLayout = (new short[] {
            3, 36, 0, 16, 0, 208, 34
        });
        resetRecordsLayout = (new short[] {
            3, 36, 39, 40, 11, 122, 43
        });
        menuLayouts = (new short[][] {
            mainMenuLayout, playMenuLayout, optionsLayout, aboutLayout, helpLayout
        });
        hintShown = false;
        hintEnabled = true;
        soundOn = true;
        vibrationOn = true;
        playerLoaded = (new boolean[] {
            false, false, false
        });
        vibrationLengths = (new int[] {
            0, 250, 250
        });
        soundKinds = (new int[] {
            0, 21000, 21000
        });
        // Filled by loadSounds; slots whose load failed stay null.
        players = new Player[3];
        lastSoundIndex = -1;
        fullScreen = false;
        threadTask = 0;
        autoRestart = false;
    }
}
