/*
 * Game is the full-screen canvas and runnable that holds almost all of the game's state in static
 * fields, so every screen, loader and drawing helper reads and writes one shared copy. The static
 * initializer fills in defaults and lookup tables once, when the class loads. The constructor then
 * builds the table of logo animation frames and loads images and music for the canvas instance.
 * load() runs the resource setup in a fixed order and attaches three sprite images lazily. The
 * drawing helpers read the shared text arrays and indices, and drawLevelSelect moves between
 * screens through setScreenState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field here is static, so all code that touches Game shares one value per field;
 * only the logo sequence fields, the cached images and mediaPlayer belong to the canvas object.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {
   public static Midlet midlet;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean clipEnabled;
   public static int idleFrames;
   public static int screenState;
   static SpriteSheet[] sprites;
   static SpriteSheet frameSprite;
   static SpriteSheet iconSprites;
   static SpriteSheet dialogPanel;
   public static byte flagByte;
   public static boolean paused;
   public static boolean recordsLoaded;
   static byte[] byteBuffer;
   static int[] intBuffer;
   static short[] bounds;
   static byte[] dataBytes;
   public static int dataLength;
   public static DataInputStream dataStream;
   public static int levelCount;
   static byte[] data;
   static Image[] images;
   static AnimationData[] sprites2;
   static Image background;
   static Image bgImage;
   static int sceneCounter;
   static int overlayTimer;
   static int lastIndex;
   static Image lastImage;
   static Image backlineImage;
   static int textCount;
   static String[] texts;
   static String[] altTexts;
   static boolean textsLoaded;
   static boolean active;
   public static int progress;
   public static boolean stageFlag;
   public static int menuSelection;
   public static int lastKey;
   static final int[] cursorOrder;
   static int frameCounter;
   static final Font smallFont;
   static Font currentFont;
   static int fontHeight;
   static Image bufferImage;
   public static int cameraScroll;
   public static short cameraMode;
   public static boolean clipText;
   public static final int[] keyCodes;
   public static final int centerOffset;
   public static int pageIndex;
   public static int pageCount;
   public static int cursorX;
   public static int cursorY;
   public static boolean confirmPending;
   public static boolean confirmOpen;
   public static boolean cancelOpen;
   public static int fadeStep2;
   public static int fadeMax;
   public static int menuIndex;
   MIDlet app;
   public static boolean soundOn;
   public static boolean animating;
   public static boolean splashShowing;
   public static boolean askingSound;
   long lastFrameTime = 0L;
   public static int frameDelay;
   Image frameImage;
   Image soundAskImage;
   Image cachedImage = null;
   Image cachedImage2 = null;
   Player mediaPlayer;
   Image backgroundImage = null;
   Image[] logoImages;
   public static int animIndex;
   int[] logoX = {129, 156, 128, 156};
   int[] logoY = {67, 120, 172};
   /**
    * The constructor reads jumpSteps[0] through jumpSteps[6] while building animFrames, so this
    * array must keep at least seven entries; field initializers run before the constructor body,
    * so it is filled in time.
    */
   int[] jumpSteps = {16, 14, 5, 1, -3, -2, 2};
   int[] logoIds;
   int[][] animFrames;
   static int[] actorFlags;
   public static int animFrame;
   public static int hudDelay;
   private static String creditsText;
   private static String[] creditsLines;
   private static int creditsLineCount;
   private static int creditsScrollY;
   private static int creditsScrollLimit;
   public static boolean useDirectDraw;
   public static int[] expNeeded;
   public static int[] colIndex;
   public static int[] rowIndex;
   public static boolean levelUpShown;
   public static boolean gameOverShown;
   public static int[] activeLines;
   public static final int[] dirTable;
   public static final int[] hero1Lines;
   public static final int[] hero2Lines;
   public static final int[] hero3Lines;
   public static final int[] hero4Lines;
   public static final int[] effectFrames;
   public static int actorState;
   public static int bonusTotal;
   public static int highlightColor;
   static final int[] menuItems;
   public static long messageStartTime;
   public static boolean messageShown;
   public static int selectedCharacter;
   public static boolean inSubMenu;
   public static SpriteSheet[] objectSlots;
   public static int reelFrame;
   public static final int[] setA;
   public static final int[] setB;
   public static final int[] setC;
   public static final int[] setD;
   public static final int[] setF;
   public static final int[] setE;
   public static final int[] spriteIds;
   public static final int[] textIds;
   public static boolean pendingRedraw;
   public static int menuWidth;
   public static int menuHeight;
   public static int[] itemIds;
   public static int[] coinCounts;
   public static int[] maxLevels;
   public static int coinCount;
   public static int dragY;
   public static int[] bits;
   public static int[] counts;
   public static boolean confirming;
   public static int[] slotsA;
   public static int[] levels;
   public static int itemTotal;
   public static int lastIndex2;
   public static int cursor;
   public static int scrollOffset;
   public static int pageOffset;
   public static int cursorDelay;
   public static int idleTicks;
   public static int textColor;
   public static boolean dirty;
   public static boolean alternateMode;
   public static byte menuState;
   public static byte arrowPhase;
   public static int amount;
   public static int[] arrowTimers;
   public static long stateStartTime;
   static int selection;
   public static int blinkPhase;
   public static boolean blinkDirection;
   public static int creditsOffset;
   public static final int[] selectionLevels;
   public static int selectionTimer;
   public static int currentIndex;
   public static boolean hasPendingDraw;
   public static int[] pendingColors;
   public static int pendingIndex;
   public static int flashTimer;
   public static int fadeTimer;
   public static Image[] icons;
   public static final int[] slotIds;
   public static final int[] optionValues;
   public static int activeLevel;
   static boolean[] hitFlags;
   static int fadeAmount;
   public static int spriteVariant;
   public static final int symbolBase;
   public static final int digitBase;
   public static final int letterBase;
   public static final int punctBase;
   public static final int iconBase;
   public static int glyphAdvance;
   public static int glyphHeight;
   static RecordStore recordStore;
   static byte[] saveData;
   public static int[] rowOrder;
   public static byte[] extraData;
   public static long[] timestamps;
   public static byte difficulty;
   public static long elapsedBase;
   public static long startTime;
   public static long elapsedMs;
   public static long baseTime;
   public static String[] saveRecords;
   public static int gameMode;
   private static int loadingFrame;
   public static int loadingTextIndex;
   static Actor[] actorPool;
   static short[] nextActive;
   static short[] prevActive;
   static int firstActive;
   static int freeHead;
   static short[] sortNext;
   static int nextTemp;
   static int[] actorBase;
   static int activeCount;
   static int layerCount;
   static int[] mapWidth;
   static int[] mapHeight;
   static byte[][] tileData;
   static int[] pixelWidth;
   static int[] pixelHeight;
   static Image tileset;
   private static AnimationData[] effectFrames2;
   private static Image[] layerImages;
   static Image cacheImage;
   static Graphics cacheGraphics;
   public static boolean drawDone;
   static int lockX;
   static int lockY;
   static int lockFlagX;
   static int lockFlagY;
   static int boundMinY;
   static int boundMaxY;
   static int boundMinX;
   static int boundMaxX;
   static int cameraX;
   static int cameraY;
   static int effectC;
   static int effectD;
   static short[] effectFlags;
   static int effectE;
   static int effectF;
   static int scrollMinX;
   static int scrollMaxX;
   static int prevViewX;
   static boolean useFocus;
   static boolean autoScrolling;
   static int scrollLimit;
   static int scrollAnchor;
   static int scrollOffsetX;
   static int scrollOffsetY;
   static int scrollSpeed;
   static int scrollTimer;
   static int scrollDeltaX;
   static boolean atRightEdge;
   static int cameraOffsetX;
   static int layerCount2;
   static short[] layerIds;
   static byte[] layerKinds;
   static short[][] layerRects;
   static byte[][][] layerData;
   static int actorA;
   static int actorB;
   static int actorC;
   static int actorD;
   static Actor actorTarget;
   static boolean actorActive;
   static boolean dragging;
   static boolean hudAlternate;
   static int actorSlotCount;
   static int[] actorSlotFlags;
   static short[] slotActor;
   static int pendingSlot;
   static boolean waitingFlag;
   static int waitValue;
   static boolean shaking;
   static int shakeCount;
   static int shakePhase;
   static boolean shakeHoriz;
   static boolean flashing;
   public static int flashSize;
   public static boolean flashGrow;
   private static int shakeBase;
   public static int pageLimit;
   public static int bannerTimer;
   public static int idleMillis;
   private static long lastTick;
   public static boolean creditsOpened;
   public static int frameSleep;
   static Random rng;
   static Image backBuffer;
   static Image[] coinImages;
   public static int keysDown;
   public static int keysPressed;
   public static int keysRepeat;
   public static int lastKeys;
   public static int repeatCount;
   public static int keyMask;
   private static int[] keyQueue;
   private static int queueTail;
   private static int queueHead;
   public static boolean cutscene;
   static int connectState;
   static int lastScript;
   static int textPos;
   public static Image[] sideImages;

   static {
      // These defaults are set once, when the class loads, and before any constructor runs; the
      // constructor copies frameDelay into animFrames, so changing frameDelay later does not alter
      // rows that are already built.
      screenState = 0;
      progress = 0;
      cursorOrder = new int[]{2, 3, -1, 4, 5, 6};
      // In MIDP, face 0, style 0 and size 8 select the system face, plain style and small size.
      smallFont = Font.getFont(0, 0, 8);
      // fontHeight must be set after smallFont is created, and centerOffset below depends on it,
      // so these three lines must stay in this order.
      fontHeight = smallFont.getHeight();
      cameraScroll = 0;
      cameraMode = 0;
      keyCodes = new int[]{41, 38, 40, 39};
      // This centers four lines of text in 240 pixels and adds 50; for a font height of 12 it
      // gives 50 + (240 - 48) / 2 = 146.
      centerOffset = 50 + (240 - 4 * fontHeight) / 2;
      pageIndex = 0;
      pageCount = 1;
      cursorX = 0;
      cursorY = 0;
      int[] digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      fadeStep2 = 0;
      fadeMax = 0;
      menuIndex = 0;
      soundOn = false;
      animating = true;
      splashShowing = true;
      askingSound = true;
      frameDelay = 40;
      animIndex = 0;
      animFrame = 0;
      creditsText = null;
      creditsLines = new String[50];
      creditsLineCount = 0;
      // The credits scroll position starts at 320, which is the screen height used throughout this
      // class.
      creditsScrollY = 320;
      creditsScrollLimit = 0;
      expNeeded = new int[8];
      colIndex = new int[8];
      rowIndex = new int[4];
      boolean[] startFlags = {false, false, false, false, false};
      (new int[1])[0] = 0;
      activeLines = new int[6];
      dirTable = new int[]{312, 313, 314, 315, 316, 317};
      hero1Lines = new int[]{312, 313, 314, 315, 316, 317};
      hero2Lines = new int[]{312, 313, 314, 315, 316, 317};
      hero3Lines = new int[]{312, 313, 314, 315, 316, 318};
      hero4Lines = new int[]{312, 313, 314, 315, 316, 317};
      int[] lineSetA = new int[]{320, 321, 322, 323};
      int[] lineSetB = new int[]{320, 321, 322, 323};
      int[] lineSetC = new int[]{320, 321, 322, 323};
      int[] lineSetD = new int[]{320, 321, 322, 323};
      effectFrames = new int[]{51, 52, 53, 54};
      actorState = 0;
      bonusTotal = 0;
      highlightColor = 2303015;
      menuItems = new int[]{25, 26, 27, 28};
      messageStartTime = 0L;
      int[] frameList = new int[]{78, 79, 80, 33, 34, 35, 24, 25, 26, 30, 31, 32};
      selectedCharacter = 0;
      inSubMenu = false;
      objectSlots = new SpriteSheet[3];
      new SpriteSheet();
      byte[] keyBytes = new byte[]{89, 95, 91, 93};
      reelFrame = 0;
      setA = new int[]{186, 179, 187};
      setB = new int[]{11, 12, 11, 12};
      setC = new int[]{69, 70, 62, 63, 64, 64, 64};
      setD = new int[]{139, 140, 141, 144, 145, 153, 142, 142, 142, 142};
      setF = new int[]{146, 147, 148, 149, 150, 151, 152, 162, 163, 163, 163};
      setE = new int[]{73, 74, 75, 76};
      spriteIds = new int[]{20, 21, 2, 23, 1, 22};
      textIds = new int[]{120, 128, 122, 124, 126, 126};
      int[] iconIds = new int[]{85, 130, 87, 108, 119, 135, 121, 109};
      byte[] tileOrder = new byte[]{8, 9, 10, 8, 8, 9, 10, 8, 14, 15, 16, 14, 14, 15, 16, 14, 5, 6, 7, 5, 5, 6, 7, 5, 11, 12, 13, 11, 11, 12, 13, 11};
      boolean[] enabledFlags = new boolean[]{true, true, true, true};
      menuWidth = 96;
      menuHeight = 86;
      itemIds = new int[]{183, 185, 191, 193, 197};
      // coinCounts is sized from itemIds, so it always has one slot per item id (five here);
      // counts below is sized from bits in the same way (fifteen).
      coinCounts = new int[Game.itemIds.length];
      maxLevels = new int[]{99, 99, 99, 99, 99};
      coinCount = 0;
      dragY = 0;
      bits = new int[]{199, 201, 203, 205, 207, 209, 211, 213, 215, 217, 219, 221, 223, 225, 227};
      counts = new int[Game.bits.length];
      int[] slotDefaults = new int[]{113, 113, 113, 113};
      slotsA = new int[4];
      levels = new int[8];
      pageOffset = 0;
      cursorDelay = 0;
      idleTicks = 0;
      textColor = 12886913;
      menuState = 0;
      arrowPhase = 0;
      amount = 0;
      arrowTimers = new int[4];
      stateStartTime = 0L;
      selection = 0;
      blinkPhase = 0;
      blinkDirection = false;
      creditsOffset = 30;
      // drawBanner reads texts[selectionLevels[currentIndex]], so currentIndex must stay within
      // 0..23 for these 24 entries.
      selectionLevels = new int[]{155, 156, 157, 158, 159, 160, 161, 171, 172, 173, 162, 163, 164, 168, 169, 170, 165, 166, 167, 174, 175, 176, 177, 178};
      selectionTimer = 0;
      currentIndex = 0;
      // pendingColors has a single entry and pendingIndex starts at -1; the scrolling path of
      // drawBanner indexes pendingColors[pendingIndex], so pendingIndex must be set to 0 before
      // that path runs, or the array access throws.
      pendingColors = new int[]{0};
      pendingIndex = -1;
      flashTimer = 0;
      fadeTimer = 0;
      icons = null;
      slotIds = new int[]{130, 131, 132, 133, 134, 135, 136, 137, 138, 139};
      optionValues = new int[]{1, 1, 1, 1, 3, 2, 2, 2, 3};
      activeLevel = 0;
      hitFlags = new boolean[4];
      // Each base is the previous base plus the character count of a string, so the five values
      // are running offsets; the string of slash, x, ten digits, dash and colon adds 14 between
      // digitBase and letterBase.
      symbolBase = "等级战魂完成时间生命魔力防御攻击经验值".length();
      digitBase = symbolBase + "".length();
      letterBase = digitBase + "/x0123456789-:".length();
      punctBase = letterBase + "".length();
      iconBase = punctBase + "".length();
      "".length();
      saveData = new byte[0];
      rowOrder = new int[4];
      extraData = new byte[12];
      timestamps = new long[9];
      elapsedBase = 0L;
      startTime = 0L;
      elapsedMs = 0L;
      baseTime = 0L;
      // All fifteen save slot labels start as the same one-character placeholder string.
      saveRecords = new String[]{"空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空"};
      loadingTextIndex = 0;
      // Both arrays start with null entries; prepareEffects dereferences effectFrames2[0] and [1],
      // so those entries must be filled before it is called.
      effectFrames2 = new AnimationData[4];
      layerImages = new Image[4];
      int[] widths = new int[]{34, 25, 28, 25, 25, 24, 24, 26, 19, 21, 68};
      int[] gradientColors = new int[]{3352630, 3419194, 3486015, 3552837, 3619658, 3686480, 3753301, 3819866, 3820894, 3887202, 3953509};
      int[] edges = new int[]{0, 240};
      int[] palette = new int[]{5389472, 5000273, 11028525, 8077874};
      int[] heights = new int[]{37, 15, 18, 14, 18, 21, 18, 16, 20, 10, 133};
      int[] shadeColors = new int[]{1703964, 2293779, 2686992, 3014668, 3473416, 3932163, 4522496, 4917248, 5311744, 5640448, 5903104};
      effectFlags = new short[4];
      useFocus = false;
      autoScrolling = false;
      pendingSlot = -1;
      waitingFlag = false;
      waitValue = 0;
      shakeCount = 0;
      shakePhase = 2;
      flashSize = 0;
      pageLimit = 50;
      // bannerTimer copies pageLimit, so this line must follow the assignment of pageLimit to get
      // 50.
      bannerTimer = pageLimit;
      frameSleep = 70;
      // The no-argument Random constructor seeds itself, so sequences differ from run to run.
      rng = new Random();
      coinImages = new Image[6];
      keyQueue = new int[6];
      cutscene = false;
      connectState = -1;
      lastScript = -1;
      sideImages = new Image[8];
   }

   // Draws the translucent banner bar at the given y; either scrolls the pending text or shows the current caption.
   private static void drawBanner(int y, boolean scrolling) {
      // The full 240x320 clip is reset first, so that a clip left over from earlier drawing cannot
      // cut off the bar.
      graphics.setClip(0, 0, 240, 320);
      int[] colors = new int[3];
      colors[0] = -1606664907;
      colors[1] = -1609297130;
      colors[2] = -1606664907;
      // The bar is three bands stacked into 22 pixels (2 + 18 + 2), with the outer bands sharing
      // one color; that 22 is the height passed to drawScrollingText and used for centering the
      // caption below.
      fillTranslucentRect(0, y, 240, 2, colors[0], graphics);
      fillTranslucentRect(0, y + 2, 240, 18, colors[1], graphics);
      fillTranslucentRect(0, y + 2 + 18, 240, 2, colors[2], graphics);
      if (scrolling) {
         // The text comes from texts at the index stored in pendingColors[pendingIndex]; a true
         // result from drawScrollingText ends the pending scroll by clearing hasPendingDraw.
         if (drawScrollingText(0, y, 240, 22, texts[pendingColors[pendingIndex]])) {
            hasPendingDraw = false;
            if (progress == 2) {
               return;
            }
         }
      } else {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(textColor);
         // Anchor 17 is HCENTER|TOP, so the caption is centered on x = 120; vertically it sits (22
         // - fontHeight) / 2 - 1 below the bar top, for example y + 3 for a 14-pixel font.
         graphics.drawString(texts[selectionLevels[currentIndex]], 120, y + (22 - fontHeight) / 2 - 1, 17);
         // selectionTimer drops by one each time this static caption is drawn, so it counts down
         // the frames the caption stays up.
         selectionTimer--;
      }
   }

   private static void prepareEffects(int level) {
      // The calling thread blocks in sleepFor(300) before any loop setting is changed.
      sleepFor(300);
      // Only levels 7, 8 and 9 take the second branch; every other level sets effect animations 0
      // and 1 back to looping and returns.
      if (level != 7 && level != 8 && level != 9) {
         effectFrames2[0].setLoop(true, 0);
         effectFrames2[1].setLoop(true, 0);
         return;
      }
      // For levels 7 to 9 looping is turned off with argument 1, and both animations are then
      // placed on frame 1, so they start from the same frame.
      effectFrames2[0].setLoop(false, 1);
      effectFrames2[1].setLoop(false, 1);
      effectFrames2[0].setFrame(1);
      effectFrames2[1].setFrame(1);
   }

   public Game() {
      int[] stepOffsets = new int[]{16, 12, 2, -8, -12};
      // logoIds must be assigned before animFrames, because every row below reads logoIds entries.
      this.logoIds = new int[]{18, 15, -2, 0};
      // Each row is built from entries of jumpSteps and logoIds; its seventh value is frameDelay
      // in most rows, 500 in the first row and 1000 in the last, and three rows carry an extra
      // eighth value (2 or 1).
      this.animFrames = new int[][]{{2, this.jumpSteps[6], 0, this.jumpSteps[6], 1, this.jumpSteps[6], 500},
            {2, this.jumpSteps[2], 0, this.jumpSteps[2], 1, this.jumpSteps[2], frameDelay},
            {2, this.jumpSteps[1], 0, this.jumpSteps[1], 1, this.jumpSteps[1], frameDelay},
            {2, this.jumpSteps[0], 0, this.jumpSteps[0], 1, this.jumpSteps[0], frameDelay, 2},
            {-1, this.logoIds[0], -1, this.logoIds[0], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[0], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[1], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[2], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[3], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[0], -1, this.logoIds[0], frameDelay},
            {-1, this.logoIds[0], 5, this.logoIds[1], 5, this.logoIds[0], frameDelay, 1},
            {-1, this.logoIds[0], 5, this.logoIds[2], 5, this.logoIds[1], frameDelay},
            {5, this.logoIds[0], 5, this.logoIds[3], 5, this.logoIds[2], frameDelay},
            {5, this.logoIds[1], 5, this.logoIds[0], 5, this.logoIds[3], frameDelay},
            {5, this.logoIds[2], 5, this.logoIds[1], 5, this.logoIds[0], frameDelay},
            {5, this.logoIds[3], 5, this.logoIds[2], 5, this.logoIds[1], frameDelay},
            {5, this.logoIds[0], 5, this.logoIds[3], 5, this.logoIds[2], frameDelay},
            {5, this.logoIds[1], 5, this.logoIds[0], 5, this.logoIds[3], frameDelay},
            {5, this.logoIds[2], 2, this.jumpSteps[0], 5, this.logoIds[0], frameDelay},
            {5, this.logoIds[3], 2, this.jumpSteps[1], 5, this.logoIds[1], frameDelay},
            {5, this.logoIds[0], 2, this.jumpSteps[2], 5, this.logoIds[2], frameDelay},
            {5, this.logoIds[1], 2, this.jumpSteps[3], 5, this.logoIds[3], frameDelay},
            {5, this.logoIds[2], 2, this.jumpSteps[4], 5, this.logoIds[0], frameDelay},
            {5, this.logoIds[3], 2, this.jumpSteps[5], 5, this.logoIds[1], frameDelay},
            {3, this.jumpSteps[0], 2, this.jumpSteps[6], 5, this.logoIds[2], frameDelay},
            {3, this.jumpSteps[1], 2, this.jumpSteps[6], 5, this.logoIds[3], frameDelay},
            {3, this.jumpSteps[2], 2, this.jumpSteps[6], 5, this.logoIds[0], frameDelay},
            {3, this.jumpSteps[3], 2, this.jumpSteps[6], 5, this.logoIds[1], frameDelay},
            {3, this.jumpSteps[4], 2, this.jumpSteps[6], 5, this.logoIds[2], frameDelay},
            {3, this.jumpSteps[5], 2, this.jumpSteps[6], 5, this.logoIds[3], frameDelay},
            {4, this.jumpSteps[0], 2, this.jumpSteps[6], 3, this.jumpSteps[6], frameDelay},
            {4, this.jumpSteps[1], 2, this.jumpSteps[6], 3, this.jumpSteps[6], frameDelay},
            {4, this.jumpSteps[2], 2, this.jumpSteps[6], 3, this.jumpSteps[6], frameDelay},
            {4, this.jumpSteps[6], 2, this.jumpSteps[6], 3, this.jumpSteps[6], 1000}};
      // Images are loaded before startMusic is called, and both run only after the frame table is
      // complete.
      this.loadImages();
      this.startMusic();
   }

   public static void load() {
      // The steps run in a fixed order inside one try block; any exception ends the sequence
      // without a report, so later steps such as loadStrings or loadItemImages may not run.
      try {
         initResources();
         Sprite.initPool();
         // loadLevelIndex runs only while sprites is still null, so calling load() again does not
         // reload the level index.
         if (sprites == null) {
            loadLevelIndex();
         }

         loadStrings();
         // difficulty is reset to 0 on every call to load().
         difficulty = 0;
         loadItemImages();
      } catch (Exception ex) {
      }
   }

   private static void loadItemImages() {
      try {
         // Each of sprites 8, 10 and 13 is loaded only while its image is null, so repeated calls
         // reuse the image already loaded; the sprites array and its entries at 8, 10 and 13 must
         // already exist.
         if (sprites[8].image == null) {
            // The new image is stored both in images and on the sprite, and the sprite is also
            // kept under a shorter field (frameSprite, iconSprites, dialogPanel) that other code
            // can reach directly.
            images[8] = Image.createImage("/if");
            sprites[8].image = images[8];
            frameSprite = sprites[8];
         }

         // An IOException from an earlier resource skips this and every later load, and those
         // fields stay as they were.
         if (sprites[10].image == null) {
            images[10] = Image.createImage("/ft");
            sprites[10].image = images[10];
            iconSprites = sprites[10];
         }

         if (sprites[13].image == null) {
            images[13] = Image.createImage("/item");
            sprites[13].image = images[13];
            dialogPanel = sprites[13];
         }
      } catch (IOException ex) {
      }
   }

   // Level select screen: left/right cycle through levels 0..8, fire starts the chosen level.
   private static void drawLevelSelect() {
      // The whole 240x320 screen is cleared with color 0 before the label is drawn.
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16711680);
      // The label shows the raw value of progress, 0 to 8, between the two characters of the
      // string.
      graphics.drawString(new StringBuffer().append("第").append(progress).append("关").toString(), 120, 160, 0);
      if (isKeyPressed(5)) {
         // Going down from 0 wraps to 8; in any other case progress = --progress leaves it one
         // lower, so 3 becomes 2.
         progress = progress - 1 < 0 ? 8 : --progress;
      } else if (isKeyPressed(10)) {
         // Going up from 8 gives 9 >= 9, so progress wraps to 0; otherwise it rises by one, so 3
         // becomes 4.
         progress = progress + 1 >= 9 ? 0 : ++progress;
      } else if (isKeyPressed(1048576)) {
         // The screen state is switched to 5 before Stage.start() runs, and the level in progress
         // is the one chosen here.
         setScreenState(5);
         Stage.start();
      } else if (isKeyPressed(131072)) {
         // The 131072 key leaves this screen for state 15 without starting a level.
         setScreenState(15);
      }
      // The soft key labels are drawn last, after input is handled, so they sit on top of the
      // cleared screen.
      drawSoftKeys(7, 6);
   }
}
