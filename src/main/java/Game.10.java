/*
 * Runs a full-screen game canvas whose thread shows a splash, waits out a sound prompt, plays an
 * intro animation, and then repaints at a fixed rate until creditsOpened is set. Key events become
 * bitmasks that go through a six-slot ring. updateKeys turns them into held, newly pressed and
 * double-pressed sets, which the isKey methods query. Level data is read from sectioned resources:
 * openSection reads the offset table, loadChunk fills byteBuffer, and loadEntries and loadLayers
 * parse it. paintWorld draws the map, the z-ordered actors, the sprites and the fades. Almost all
 * state is static and shared by every method.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Because nearly every field is static, all instances and threads read and write the same state.
 * Only app, the intro tables, lastFrameTime and frameImage belong to an instance.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {

    public static Midlet midlet;
    public static Graphics graphics;
    public static int idleFrames;
    /**
     * showNotify and hideNotify test values 15, 2 to 4 and 27 to 32, and run counts idle time only
     * while the value is 15 to 24.
     */
    public static int screenState = 0;
    static SpriteSheet frameSprite;
    static SpriteSheet iconSprites;
    static SpriteSheet dialogPanel;
    public static boolean paused;
    static byte[] byteBuffer;
    static int[] intBuffer;
    static short[] bounds;
    static byte[] dataBytes;
    public static int frameCounter2;
    public static DataInputStream dataStream;
    public static int levelCount;
    static byte[] data;
    static Image[] images;
    static AnimationData[] sprites2;
    static Image background;
    static String[] altTexts;
    static boolean needsClear;
    public static int progress = 0;
    public static boolean hasResume;
    static int frameCounter;
    static Font currentFont;
    public static boolean cancelOpen;
    public static int fadeStep2;
    public static int fadeMax;
    public static int menuIndex;
    MIDlet app;
    public static boolean animating;
    public static boolean splashShowing;
    public static boolean askingSound;
    /**
     * Zero means no intro frame has been timed yet, so the first frame skips the frameDelay
     * padding.
     */
    long lastFrameTime = 0;
    public static int frameDelay;
    Image frameImage;
    public static int animIndex;

    int[] logoY = { 67, 120, 172 };

    int[] jumpSteps = { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * Each row describes one intro frame, and run sleeps for the number of milliseconds held in
     * column 6 before advancing.
     */
    int[][] animFrames;
    public static int animFrame;
    public static int[] bits;
    public static boolean dirty;
    static int selection;
    public static long startTime;
    public static long elapsedMs;
    public static long baseTime;
    public static int gameMode;

    static Actor[] actorPool;

    /**
     * Links each active actor slot to the next; firstActive is the head, and a negative value ends
     * the chain.
     */
    static short[] nextActive;

    static int firstActive;

    /**
     * Rebuilt on every paint into a list ordered by z; nothing else needs to keep it between
     * frames.
     */
    static short[] sortNext;

    static int nextTemp;

    /**
     * Holds one size per layer, but tile lookups only use layer 2.
     */
    static int[] mapWidth;

    static int[] mapHeight;

    static byte[][] tileData;

    static int cameraX;

    static int cameraY;

    static int effectF;

    static int layerCount2;

    static short[] layerIds;

    static byte[] layerKinds;

    static short[][] layerRects;

    static byte[][][] layerData;

    static boolean dragging;

    static boolean hudAlternate;

    static int actorSlotCount;

    static int[] actorSlotFlags;
    public static int pageLimit;
    /**
     * Counts fade frames; fadeScreen draws while bannerTimer is at most pageLimit.
     */
    public static int bannerTimer;
    public static int idleMillis;
    private static long lastTick;
    public static boolean creditsOpened;
    public static int frameSleep;
    static Random rng;
    /**
     * keysPressed is every key held now, keysDown holds bits that became set in this update, and
     * keysRepeat holds a quick second press of the same keys.
     */
    public static int keysDown;
    public static int keysPressed;
    public static int keysRepeat;
    public static int lastKeys;
    public static int repeatCount;
    public static int keyMask;
    // ring buffer of key states, six entries
    private static int[] keyQueue;
    /**
     * Tail is where the next state is written and head is the next one read; equal values mean the
     * ring is empty.
     */
    private static int queueTail;
    private static int queueHead;
    public static boolean cutscene;
    /**
     * Index of the current line in altTexts, or -1 when no dialogue is shown; lastScript is the
     * index of the final line.
     */
    static int connectState;
    static int lastScript;
    static int textPos;

    @Override
    public final void showNotify() {
        // Clearing input stops a key that was held across the interruption from staying down
        // afterwards.
        resetInput();
        if (screenState == 15) {
            setScene(9);

        }
        else if ((gameMode == 3 && (screenState == 28 || screenState == 29 || screenState == 27 || screenState == 32)) ||
            screenState == 2 || screenState == 3 || screenState == 4)
        {
            // Music comes back only when hasResume is set, which matches hideNotify pausing it
            // under the same test.
            if (hasResume)
                SoundManager.resumeMusic();

        }

    }


    @Override
    public final void hideNotify() {
        if (hasResume)
            SoundManager.pauseMusic();
        resetInput();
        if (screenState == 15) {
            setScene(9);
        }
    }


    public final void run() {
        try {
             // The splash is painted once and held for two seconds.
             if (splashShowing) {
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(2000);
                splashShowing = false;
            }
             // Repaints every 200 ms until another thread clears askingSound.
             while (askingSound) {
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(200);
            }
            // Each intro frame sleeps for its own delay and is then padded to at least frameDelay
            // since the last stamp. For example, with frameDelay 100 and 30 ms elapsed, it sleeps
            // 70 ms more.
            while (animating) {
                if (animIndex == 0)
                toggleMusic();
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(animFrames[animIndex][6]);
                animIndex++;

                if (lastFrameTime == 0) {
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    long tDelta = System.currentTimeMillis() - lastFrameTime;

                    if (tDelta < frameDelay) {
                        Thread.currentThread().sleep(frameDelay - tDelta);
                    }

                    lastFrameTime = System.currentTimeMillis();
                }

                if (animIndex >= animFrames.length) {
                    animating = false;
                }
            }
        } catch (Exception e) {} finally {
            // Any exception ends the intro early, but the finally block still releases the intro
            // images before the main loop starts.
            releaseImages();
        }

        while (!creditsOpened) {
            // The lastTick check skips the first pass, when there is no earlier tick to measure
            // from.
            if (screenState >= 15 && screenState <= 24 && lastTick != 0) {
                idleMillis += (int)(System.currentTimeMillis() - lastTick);
            }

            lastTick = System.currentTimeMillis();

            repaint();
            serviceRepaints();

            // Game time continues from baseTime, so elapsedMs keeps counting across sessions that
            // set baseTime and startTime.
            elapsedMs = baseTime + (System.currentTimeMillis() - startTime);
            // wait out the rest of the frame, giving up if the clock goes backwards
            do {
                Thread.currentThread().yield();
            } while (System.currentTimeMillis() < lastTick + frameSleep && System.currentTimeMillis() >= lastTick);
        }

        // Reached only after creditsOpened becomes true.
        quitApp();


    }

    static int randomInRange(int minVal, int maxVal) {
        // Both bounds are inclusive and maxVal must be at least minVal. For (3,5), the modulus is
        // 3, giving 0 to 2 and then 3 to 5.
        return (Math.abs(rng.nextInt()) % (maxVal - minVal + 1) + minVal);
    }



    // draws a number from a strip of ten digit glyphs; returns the drawn width
    static int drawNumber(Image img, int num, int type, int x, int y, int align) {
        // The image is a horizontal strip of ten equal cells for the digits 0 to 9, and the clip
        // is left set to the last drawn cell.
        int width, height;

        width = img.getWidth() / 10;
        height = img.getHeight();

        // Type 2 uses the full cell height, while types 0 and 1 use one half of it, so they shift
        // y by half the height.
        y = (type == 2) ? ((y + height) - 33) : ((y + (height / 2)) - 5);

       String numStr = "" + num;

       int lenPix = numStr.length() * width;



        // This is zero only when the strip is narrower than ten pixels, which makes width zero.
        if (lenPix <= 0) {
            return 0;
        }


        if (align == Graphics.HCENTER) {
            x -= lenPix / 2;
        } else if (align == Graphics.RIGHT) {
            x -= lenPix;
        }

        int len = numStr.length();

        // i is the power of ten of the digit and len-1-i is its column. For num 307, i=2 gives 3
        // in column 0, i=1 gives 0 and i=0 gives 7.
        for (int i = len - 1; i >= 0; --i) {
            int pow = 1;

            for (int j = 0; j < i; ++j)
                pow *= 10;

            if (type == 2) {
                graphics.setClip(x + width * (len - 1 - i), y, width, height);
                // Clipping to one cell and shifting the strip left by digit times width leaves
                // only that digit's glyph visible; the anchor 20 is TOP|LEFT.
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y, 20);
            } else if (type == 1) {
                graphics.setClip(x + width * (len - 1 - i), y, width, height / 2);
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y, 20);
            } else {
                graphics.setClip(x + width * (len - 1 - i), y, width, height / 2);
                // Type 0 draws the lower half of the strip by moving it up half a height inside
                // the clip.
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y - height / 2, 20);
            }
        }


        return width * len;
    }

    private static void paintWorld(Graphics g) {
        try {
            // compactMode replaces the map with a black fill, and any exception while drawing the
            // map is swallowed so the actors still draw.
            if (!Actor.compactMode)
                drawMap(cameraX, cameraY);
            else
                fillScreen(graphics, 0);
        }

        catch (Exception _e) {}

        // The fade runs once before the actors in incMode, which only types 4 and up act on, and
        // once after them, which only types 1 to 3 act on.
        if (dragging || hudAlternate)
            if (bannerTimer <= pageLimit) {
                if (hudAlternate && !dragging)
                    bannerTimer = pageLimit + 1;
                else
                    fadeScreen(bannerTimer, pageLimit, idleFrames, true);

            }
        int lastActor = -1;

        // build a list of the active actors sorted by z order
        for (int iter = firstActive; iter >= 0; iter = nextActive[iter]) {
            int z;

            if ((z = actorPool[iter].zOrder) >= 0) {
                int var = -1;

                int iter2;

                for (iter2 = lastActor; iter2 >= 0 && actorPool[iter2].zOrder < z; iter2 = sortNext[iter2])
                {
                    var = iter2;
                }

                if (var == -1) {
                    lastActor = iter;
                } else
                    sortNext[var] = (short)iter;

                sortNext[iter] = (short)iter2;
            }
        }
        nextTemp = lastActor;
        cameraY -= 0;
        while (nextTemp >= 0) {
            // Bit value 2 in flagBits hides an actor.
            if ((actorPool[nextTemp].flagBits & 2) == 0) {
                if (Actor.compactMode) {
                    // In compact mode only actors whose actionKind is 0 to 15 are drawn.
                    if ((actorPool[nextTemp].actionKind + 1 > 0 && actorPool[nextTemp].actionKind + 1 <= 16) ||
                        actorPool[nextTemp].actionKind == 14 || actorPool[nextTemp].actionKind == 8) {
                        actorPool[nextTemp].draw(g);
                    }
                }
                else
                    actorPool[nextTemp].draw(g);
            }
            nextTemp = sortNext[nextTemp];
        }
        cameraY += 0;
        // Sprites always draw above every actor.
        Sprite.drawAll(graphics);
        if (Actor.fadeLevel > 0) {
            Actor.drawOverlay(g, 0, 8);
        }
        if (dragging || hudAlternate)
            if (bannerTimer <= pageLimit) {
                fadeScreen(bannerTimer, pageLimit, idleFrames, false);
            }
    }

    private static boolean fadeScreen(int time, int totalTime, int type, boolean incMode) {
        // Type 0 disables the fade. Types 5 to 7 act like 1 to 3 but in the pre-actor pass, and
        // types above 7 end the fade at once by setting bannerTimer to pageLimit.
        if (type == 0)
        return false;
        if (type >= 4) {
            if (!incMode)
                return false;
            if (type == 4) {
                // Cancels the increment at the end, so type 4 holds a full black screen without
                // advancing.
                bannerTimer--;
            } else {
                if (type > 4 && type <= 7)
                    type -= 4;
                else if (type >= 7) {
                    bannerTimer = pageLimit;
                    return false;
                }
            }
        } else {
            if (incMode)
                return false;
        }
        // Capped at 255 so the alpha arithmetic stays in one byte. Returns true once time passes
        // the capped total, without drawing.
        totalTime = (totalTime >= 255) ? 255 : totalTime;
        if (time > totalTime)
            return true;
        int fade;
        graphics.setClip(0, 0, 240, 320);

        if (type == 2) {
            // Type 2 fades out and type 1 fades in. For example, with total 50 and time 10, type 1
            // gives 10*255/50 = 51 alpha.
            fade = ((totalTime - time) * 255 / totalTime) & 0xFF;
        } else if (type == 1) {
            fade = (time * 255) / totalTime & 0xFF;
        } else
            fade = 255;
        // The alpha sits in the top byte over colour 0, giving black at that opacity across the
        // 240x320 screen.
        drawPixels((fade << 24) + 0, 0, 0, 240, 320, true);
        bannerTimer++;
        return false;
    }



    public static int getTileType(int x, int y) {
        int attr;

        // Positions outside layer 2 report tile type 10.
        if ((attr = tileIndex(x, y)) < 0)
            return 10;
        return tileData[2][attr];
    }

    private static int tileIndex(int x, int y) {
        if (x < 0 || x >= mapWidth[2] || y < 0 || y >= mapHeight[2])
            return -1;
        // Row-major order: with width 20, (3,2) gives 2*20+3 = 43.
        return mapWidth[2] * y + x;
    }

    /**
     * Rectangles are stored as x1, y1, x2, y2, so both corners move together.
     */
    static void shiftRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    private static void updateText() {
        if (connectState == -1)
            return;
        // Missing images load from "/wq" plus id+1 into images[4+id]; a failed load is printed and
        // leaves that slot null.
        if (Actor.imagesDirty != 0) {
            for (int iter = 0; iter < Actor.imageIds.length; iter++)
                if (Actor.imageIds[iter] >= 0) {
                    try {
                        if ((images[4 + Actor.imageIds[iter]]) == null)
                            images[4 + Actor.imageIds[iter]] = Image.createImage("/wq" + (Actor.imageIds[iter] + 1));
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            Actor.imagesDirty = 0;
        }

        if (Actor.textDirty != 0) {
            Actor.textDirty = 0;
        }

        String dialogStr = altTexts[connectState];
        int popupHeight = currentFont.getHeight();

        // Each line starts with two digit characters; parseInt throws if they are not digits, and
        // then they are stripped from the shown text.
        Integer.parseInt(dialogStr.substring(0, 1));
        Integer.parseInt(dialogStr.substring(1, 2));
        dialogStr = dialogStr.substring(2);
        if (connectState == -1 || lastScript == -1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);

        // The panel is two font lines plus 30 pixels tall and sits 4 pixels above the bottom edge.
        drawPanel(4, 320 - popupHeight * 2 - 34, 232, popupHeight * 2 + 30, -867553244, 6777171, 16777215, 2, 15);

        // Drawn at textPos every frame. The second call below only runs on a fresh press and takes
        // the next position, where -1 means the line is finished.
        drawParagraph(dialogStr, textPos, 6, 320 - (popupHeight * 2 + 30) + 10, 4, 2, 228, false, 16777215, false, false, 0);


        if (isKeyHeld(1048592)) {
            textPos = drawParagraph(dialogStr, textPos, 6, 320 - (popupHeight * 2 + 30) + 10, 4, 2, 228, false, 16777215, false, false, 0);
            if (textPos == -1) {
                connectState++;
                textPos = 0;
            }
        }

        // Past the final line, dialogue closes. dirty leads to scene 23 with music paused;
        // otherwise idleFrames 4 resets progress and the timer and opens scene 25.
        if (connectState > lastScript) {
            connectState = -1;
            lastScript = -1;
            hudAlternate = false;
            if (dirty) {
                setScene(23);
                SoundManager.pauseMusic();
            } else if (idleFrames == 4) {
                progress = 0;
                Actor.resetTimer();
                selection = 0;
                setScene(25);
            }
        }
        // animFrame cycles 0, 1, 2, lifting this sprite by up to 2 pixels.
        frameSprite.draw(0, 27, 218, 310 - animFrame, false, true);
        animFrame++;
        if (animFrame > 2)
            animFrame = 0;
    }

    static byte readByte(DataInputStream stream) throws Exception {
        int var = 0;

        return stream.readByte();
    }

    static byte readMaskedByte(DataInputStream stream) throws Exception {
        int var = 0;

        return (byte)(stream.readByte() & 255);
    }

    static int readUShort(DataInputStream stream) throws Exception {
        int var = 0;

        // Big-endian and unsigned, 0 to 65535.
        return (stream.readByte() & 255) << 8 | stream.readByte() & 255;
    }

    static short readShort2(DataInputStream stream) throws Exception {
        int var = 0;

        // The high byte keeps its sign, so the bytes FF FE give -2.
        return (short)((stream.readByte() << 8) | stream.readByte() & 255);
    }

    static int readInt(DataInputStream stream) throws Exception {
        int var = 0;

        return (stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 |
            (stream.readByte() & 255);
    }

    /**
     * Returns count on success, or -1 if buf is null, the range passes its end or a read fails;
     * bytes read before a failure stay in buf.
     */
    static int readInto(DataInputStream dis, byte[] buf, int offset, int count) throws Exception {
        if (buf == null)
            return -1;
        if (offset + count > buf.length)
            return -1;
        for (int i = 0; i < count; i++) {
            try {
                buf[offset + i] = dis.readByte();
            } catch (Exception exception) {
                return -1;
            }
        }

        return count;
    }

    private static byte[] copyBytes(byte[] src, int pos, byte[] dst) {
        // Always fills all of dst, so src must hold dst.length bytes from pos.
        System.arraycopy(src, pos, dst, 0, dst.length);
        return dst;
    }

    private static short readShortAt(byte[] arr, int offset) {
        // Signed big-endian, like readShort2 but from an array.
        return (short)(((arr[offset]) << 8) + (arr[offset + 1] & 0xff));
    }

    static short makeShort(byte msb, byte lsb) {
        return (short)((msb << 8) | lsb & 255);
    }

    static int readBigEndian(byte[] buf, int offset, int numBytes) {
        int result = 0;
        // For example, bytes 01 02 with numBytes 2 give 258. Four bytes with the top bit set give
        // a negative int.
        for (int i = 0; i < numBytes; i++)
            result = (result << 8) | buf[offset + i] & 255;
        return result;
    }

    private static void loadChunk(int chunkNum) throws Exception {
        DataInputStream dis;
        // sectionSize depends on dataBytes from this openSection call, so the open must come
        // first.
        dis = openSection("/c", chunkNum);
        int chunkLen = sectionSize(chunkNum);
        // Replaces byteBuffer, which loadEntries and loadLayers then parse; the garbage collection
        // afterwards frees the old buffer.
        byteBuffer = new byte[chunkLen];
        dis.readFully(byteBuffer, 0, chunkLen);
        dis.close();
        System.gc();
    }

    // the resource starts with a section count and a table of 4-byte end offsets
    private static DataInputStream openSection(String baseName, int sectionIndex) throws Exception {
        // Opens the resource as an absolute path through String's class. The section count is
        // written into the shared frameCounter.
        DataInputStream dis = new DataInputStream(baseName.getClass().getResourceAsStream(baseName));
        frameCounter = dis.readUnsignedShort();
        int offset = 0;
        dataBytes = new byte[frameCounter * 4];
        dis.readFully(dataBytes, 0, frameCounter * 4);
        if (sectionIndex > 0) {
            // Table entries are end offsets counted from after the table, so section 0 starts at 0
            // and section n starts where n-1 ends. With the table 100, 250, section 1 skips 100
            // bytes and is 150 long.
            offset = readBigEndian(dataBytes, (sectionIndex - 1) * 4, 4);
        }
        dis.skip(offset);
        return dis;
    }

    private static void loadEntries() {
        // The chunk begins with a 2-byte record count, and each record starts with a 2-byte length
        // and takes length+6 bytes.
        actorSlotCount = readBigEndian(byteBuffer, 0, 2);
        intBuffer = new int[actorSlotCount];
        bounds = new short[actorSlotCount * 4];
        actorSlotFlags = new int[actorSlotCount];
        int chunkPtr = 2;
        for (int slot = 0; slot < actorSlotCount; slot++) {
            // Remembers where each record starts in byteBuffer.
            intBuffer[slot] = chunkPtr;

            // The 4-byte value at record offset 4 is cut to short and sign-extended.
            actorSlotFlags[slot] = (short)readBigEndian(byteBuffer, chunkPtr + 4, 4);

            // The rectangle is stored as x1, y1, x2, y2 from record offsets 14, 16, 18 and 20, the
            // order readRect and rectsOverlap expect.
            bounds[slot * 4] = (short)readBigEndian(byteBuffer, chunkPtr + 10 + 3 + 1, 2);


            bounds[slot * 4 + 2] = (short)readBigEndian(byteBuffer, chunkPtr + 14 + 3 + 1, 2);


            bounds[slot * 4 + 1] = (short)readBigEndian(byteBuffer, chunkPtr + 12 + 3 + 1, 2);

            bounds[slot * 4 + 3] = (short)readBigEndian(byteBuffer, chunkPtr + 16 + 3 + 1, 2);

            chunkPtr += 6 + readBigEndian(byteBuffer, chunkPtr, 2);
        }
        // Layer data follows directly after the last record.
        loadLayers(chunkPtr);
    }

    private static byte byteAt(byte[] arr, int offset) {
        return arr[offset];
    }

    private static void loadLayers(int pos) {
        // Layout is a count byte, then per layer a short id and a group count, then per group a
        // short and a byte l followed by l*8 bytes.
        layerCount2 = byteAt(byteBuffer, pos);

        // A count of zero returns before the arrays are replaced, so the previous level's layer
        // arrays stay in place.
        if (layerCount2 == 0)
            return;
        pos++;

        layerIds = new short[layerCount2];
        layerKinds = new byte[layerCount2];

        layerRects = new short[layerCount2][];
        layerData = new byte[layerCount2][][];

        for (int iter = 0; iter < layerCount2; iter++) {
            layerIds[iter] = readShortAt(byteBuffer, pos);
            pos += 2;
            byte k = byteAt(byteBuffer, pos);
            pos++;
            layerKinds[iter] = (byte)k;
            layerRects[iter] = new short[k];
            layerData[iter] = new byte[k][];
            for (int j = 0; j < k; j++) {
                layerRects[iter][j] = readShortAt(byteBuffer, pos);
                pos += 2;
                byte l = byteAt(byteBuffer, pos);
                pos++;
                layerData[iter][j] = new byte[l * 8];
                copyBytes(byteBuffer, pos, layerData[iter][j]);
                pos += (layerData[iter][j]).length;
            }
        }
    }

    private static int sectionSize(int sectionIndex) {
        int startOffset = 0;
        if (sectionIndex > 0) {
            startOffset = readBigEndian(dataBytes, (sectionIndex - 1) * 4, 4);
        }

        // Length of the section as the difference of end offsets; it reads the table from the
        // latest openSection.
        return readBigEndian(dataBytes, sectionIndex * 4, 4) - startOffset;
    }



    private static short[] readRect(int index, short[] rect) {
        rect[0] = bounds[index * 4];
        rect[1] = bounds[index * 4 + 1];
        rect[2] = bounds[index * 4 + 2];
        rect[3] = bounds[index * 4 + 3];
        return rect;
    }

    private static boolean rectsOverlap(short[] v1, short[] v2) {
        // Edges use strict comparisons, so rectangles that only touch do not overlap; [0,0,10,10]
        // and [10,0,20,10] return false. A rectangle with x1 equal to x2 never overlaps.
        if (v1[0] != v1[2] && v2[0] != v2[2] && v1[0] < v2[2] && v1[2] > v2[0] && v1[1] < v2[3] && v1[3] > v2[1]) {
            return true;
        }
        return false;
    }



    static void resetInput() {
        keysPressed = 0;
        keysDown = 0;
        keysRepeat = 0;
        lastKeys = 0;
        repeatCount = 0;
        keyMask = 0;
        for (int col = 0; col < 6; col++) {
            keyQueue[col] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }


    private static boolean queueKey(int code) {
        // One slot always stays empty, so the ring holds five states and rejects the new one when
        // full; keyMask still keeps the latest state.
        if (((queueTail + 1) % 6) == queueHead) {
            return false;
        }
        keyQueue[queueTail] = code;
        queueTail = (queueTail + 1) % 6;
        return true;
    }


    private static int pollKey() {
        if (queueTail == queueHead) {
            // When nothing is queued, the live mask is returned so held keys stay held.
            return keyMask;
        }
        int val = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return val;
    }


    private static void updateKeys() {
        int currentKeys = pollKey();
        // Only bits set now but not in the previous update count as new.
        keysDown = currentKeys & ~keysPressed;
        keysPressed = currentKeys;

        repeatCount++;

        if (keysDown != 0) {
            // the same keys pressed again within four updates count as a double press
            if (lastKeys != 0 && repeatCount < 4) {
                if (lastKeys == keysDown) {
                    keysRepeat = keysDown;
                    lastKeys = 0;
                    return;
                }
            }

            repeatCount = 0;
            keysRepeat = 0;

            lastKeys = keysDown;
            return;
        }
        // A double press lasts a single update.
        if (keysRepeat != 0) {
            keysRepeat = 0;
        }
    }




    static boolean isKeyDown(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }


    private static boolean anyKeyDown() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }


    static boolean isKeyPressed(int mask) {
        if ((keysRepeat & mask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Tests keysDown, so it is true only in the update where the key first went down.
     */
    static boolean isKeyHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }


    private static int keyToMask(int keyCode) {
        // The digit-key codes 50, 52, 54, 56 and 53 give the same bits as -1, -3, -4, -2 and -5;
        // unknown codes give 0, which changes nothing.
        switch (keyCode) {
            case -5:
            case 53:
                return 1048576;
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -1:
            case 50:
                return 1;
            case -3:
            case 52:
                return 4;
            case -4:
            case 54:
                return 8;
            case -2:
            case 56:
                return 2;
            case 51:
                return 128;
            case 55:
                return 2048;
            case 49:
                return 32;
            case 48:
                return 16;
            case 57:
                return 8192;
            case 42:
                return 16384;
            case 35:
                return 32768;
        }
        return 0;
    }


    protected final void keyPressed(int keyCode) {

        int mask = keyToMask(keyCode);

        // During a cutscene without hudAlternate, only the key that maps to 16 (code 48) is
        // accepted.
        if (cutscene && !hudAlternate && mask != 16) {
            return;
        }

        keyMask |= mask;
        // The whole mask is queued rather than one key, so each entry is a full snapshot of held
        // keys.
        queueKey(keyMask);
    }



    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);

        // Releases are never filtered, so a key cannot stay set in keyMask after it is let go.
        keyMask &= ~mask;
        queueKey(keyMask);
    }


    static void collectGarbage() {
        // After gc, it yields up to ten times and stops early once free memory falls below the
        // value read before the collection.
        long var = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int iter = 0; iter < 10; iter++) {
            Thread.yield();

            if (Runtime.getRuntime().freeMemory() < var) {
            return;
            }
        }
    }
}
