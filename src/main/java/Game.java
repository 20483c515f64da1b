/*
 * Game is the full-screen canvas and runnable that holds almost all of the game's state in static
 * fields, so every screen, loader and drawing helper reads and writes one shared copy. The static
 * initializer fills in defaults and lookup tables once, when the class loads. The constructor then
 * builds the table of logo animation frames and loads images and music for the canvas instance.
 * load() runs the resource setup in a fixed order and attaches three sprite images lazily. The
 * drawing helpers read the shared text arrays and indices, and drawLevelSelect moves between
 * screens through setScene.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field here is static, so all code that touches Game shares one value per field;
 * only the logo sequence fields, the cached images and musicPlayer belong to the canvas object.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {
   public static Midlet midlet;
   public static int screenSizeIndex;
   /** Primary graphics context used throughout all draw calls. */
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean clipEnabled;
   /**
    * Counts frames on some screens and also acts as the loading percentage that picks the step in
    * runInitStep and runLoadStep.
    */
   public static int idleFrames;
   /**
     * Current screen id; setScene copies the old value into previousScreen before replacing it.
     * drawBackground keys off this value. States 0 and 2–4 show bgImage on black, 1 is plain black,
     * and 8, 27, 28, 29 and 32 are filled 0x1b1b1b. Any other value draws backgroundImage.
     * showNotify and hideNotify test values 15, 2 to 4 and 27 to 32, and run counts idle time only
     * while the value is 15 to 24.
     */
   public static int screenState;
   /**
     * Source sheets; on its first frame the tab 5 preview copies indexes 1, 4 and 2 into previewLayers.
     * Indexed by sprite number; drawSpriteFrame fills in a sheet's image or renderer from images
     * or sheetRenderers at the same index the first time that sheet is drawn.
     */
   static SpriteSheet[] sprites;
   /**
     * Sheet for the tabs, the tab icons and the frame corners.
     */
   static SpriteSheet frameSprite;
   static SpriteSheet glyphSprites;
   /**
     * Draws item icons, charm icons and gem icons in the list rows.
     */
   static SpriteSheet itemSprites;
   public static byte flagByte;
   public static boolean checkpointActive;
   static boolean checkpointInside;
   public static boolean recordsLoaded;
   static byte[] levelChunk;
   static int[] recordOffsets;
   static short[] bounds;
   static byte[] sectionEnds;
   public static int frameTick;
   public static DataInputStream dataStream;
   public static int sheetCount;
   static byte[] sheetFlags;
   static Image[] images;
   static AnimationData[] sheetRenderers;
   static Image background;
   static Image bgImage;
   /**
   * Half-width of the animated banner underline; a negative value turns the animation off.
   */
   static int underlineHalfWidth;
   /**
   * Height of the band through which the animated banner text shows; it goes negative while the
   * banner closes.
   */
   static int slideY;
   /**
   * Counts drawLevelNameBanner calls made with the text fully open; above 20 the text starts to close.
   */
   static int bannerHoldCount;
   static Image lastImage;
   static Image backlineImage;
   static int exitDialogVariant;
   /**
     * Text table indexed both by fixed numbers and by ids taken from itemIds, charmIds and
     * textIds; the description for an id sits at id + 1.
     */
   static String[] texts;
   static String[] altTexts;
   static boolean needsClear;
   static boolean needsCameraSnap;
   public static int progress;
   public static boolean soundEnabled;
   /**
     * Active tab. Keys 4 and 8 cycle it through 0 to 3, and drawCharacterMenu also holds a layout
     * for 5.
     */
   public static int menuSelection;
   public static int saveSlot;
   /**
     * Maps menuSelection to a texts index. Entry 2 is -1 and is never used as an index, because
     * drawTitleMenu draws a literal label for that entry. The array length, 6, sets the wrap range
     * 0..5.
     */
   static final int[] titleMenuTextIds;
   static int frameCounter;
   /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; the other
     * layout fields are derived from this font's height.
     */
   static final Font smallFont;
   static Font currentFont;
   /**
     * Total height of the menu font.
     * Initialised here but overwritten on every paint with the same font's height.
     * Set after smallFont because static fields initialise in declaration order.
     */
   static int fontHeight;
   static Image bufferImage;
   public static int cameraScroll;
   public static short goldBarOpenWidth;
   public static boolean sizingGoldBar;
   /**
     * These values are passed to frameSprite.draw as frame arguments in drawStageMenu, not compared
     * with key events.
     */
   public static final int[] stageMenuFrames;
   /**
     * Vertical start that centres four text rows in a 240-pixel band below y=50, e.g. fontHeight
     * 16 gives 50 + (240 - 64) / 2 = 138; it must be declared after fontHeight because static
     * fields initialise in textual order.
     */
   public static final int centerOffset;
   public static int pageIndex;
   /**
     * Number of selectable entries in the stage menu; drawStageMenu splits them into pages of four.
     */
   public static int unlockedStages;
   /**
     * Index of the last valid row on the current menu page, so menuSelection wraps within
     * 0..pageLastRow.
     */
   public static int pageLastRow;
   public static int nextStage;
   public static boolean confirmPending;
   public static boolean confirmOpen;
   public static boolean cancelOpen;
   /**
     * Scroll offset for the scrolling text screens; the text is drawn at 54 minus this value.
     */
   public static int textScrollY;
   /**
     * Frame counter that delays the start of scrolling and is then parked at 50 so scrolling
     * continues every frame.
     */
   public static int textScrollDelay;
   public static int menuIndex;
   MIDlet app;
   public static boolean soundOn;
   public static boolean animating;
   public static boolean splashShowing;
   public static boolean askingSound;
   /**
     * Zero means no intro frame has been timed yet, so the first frame skips the frameDelay
     * padding.
     */
   long lastFrameTime = 0L;
   public static int frameDelay;
   Image gameLogoImage;
   Image soundAskImage;
   Image logoLeftImage = null;
   Image logoRightImage = null;
   Player musicPlayer;
   Image backgroundImage = null;
   Image[] logoImages;
   public static int logoFrame;
   /**
     * The first three entries are fixed y positions for logo images 5, 51 and 52; the fourth is
     * the base that other logo images add their step to.
     */
   int[] logoYs = {129, 156, 128, 156};
   /**
     * X centres of the three logo columns.
     */
   int[] logoXs = {67, 120, 172};
   /**
    * The constructor reads jumpSteps[0] through jumpSteps[6] while building logoFrames, so this
    * array must keep at least seven entries; field initializers run before the constructor body,
    * so it is filled in time.
    */
   int[] jumpSteps = {16, 14, 5, 1, -3, -2, 2};
   int[] logoIds;
   /**
     * One row per animation frame, holding three (image index, step) pairs as read by
     * drawLogoScreen. Each row describes one intro frame, and run sleeps for the number of milliseconds held in
     * column 6 before advancing.
     */
   int[][] logoFrames;
   static int[] pixelBuffer;
   public static int animFrame;
   /**
     * Sub-state of the menu screens: 2 shows the confirm panel in drawInGameMenu, 3 takes keys with
     * no panel drawn, and 9 lets drawSaveMessage perform the save.
     */
   public static int menuSubState;
   private static String storyText;
   private static String[] storyLines;
   private static int storyLineCount;
   private static int storyScrollY;
   private static int storyScrollLimit;
   public static boolean useWorldBackdrop;
   /**
     * Indexed by Actor.selectedWeapon, together with expGathered; expGathered is the amount gathered toward
     * expNeeded and is drawn both as "value/target" text and as the bar.
     */
   public static int[] expNeeded;
   public static int[] expGathered;
   public static int[] rowIndex;
   /**
     * While either popup flag is true, drawLevelUp draws the popup instead of taking upgrade
     * input, until key mask 131072 clears both.
     */
   public static boolean levelUpShown;
   public static boolean noCoinsShown;
   public static int[] activeLines;
   public static final int[] hero0Lines;
   public static final int[] hero1Lines;
   public static final int[] hero2Lines;
   public static final int[] hero3Lines;
   public static final int[] hero4Lines;
   public static final int[] effectFrames;
   /**
     * Index into effectFrames for the spark drawn while coins are spent; it wraps to 0 at the end
     * of the table.
     */
   public static int sparkIndex;
   /**
     * Running total spent during the current hold of the spend key; it picks the step size and
     * goes back to 0 on a frame where no handled key is down.
     */
   public static int spendTotal;
   /**
     * Fill colour of the tab 2 charm slot squares that have nothing equipped.
     */
   public static int emptySlotColor;
   static final int[] menuItems;
   public static long messageStartTime;
   public static boolean messageShown;
   /**
     * Index into Actor.equipped of the character shown on tab 2; slots holding -1 are skipped when
     * cycling.
     */
   public static int selectedWeaponSlot;
   /**
     * On tab 2, true while the cursor is inside the character's slot column instead of on the tab
     * row. It also decides which text and action the confirmation box uses.
     */
   public static boolean inSlotColumn;
   /**
     * Filled lazily from sprites on the first tab 5 frame; every entry is drawn at the same point,
     * so the layers stack.
     */
   public static SpriteSheet[] previewLayers;
   /**
     * Current frame of the tab 5 preview, advanced once per draw and wrapped at the array length.
     */
   public static int previewFrame;
   /**
     * Frame indexes for the tab 5 preview, one array per list row.
     */
   public static final int[] setA;
   public static final int[] setB;
   public static final int[] setC;
   public static final int[] setD;
   public static final int[] setF;
   public static final int[] setE;
   public static final int[] spriteIds;
   /**
     * Text ids of the tab 5 rows: the name is at the id and the description at id + 1.
     */
   public static final int[] textIds;
   public static boolean resetFlag;
   public static int menuWidth;
   public static int menuHeight;
   /**
     * Entry ids per shop slot; texts[id] is an entry's name and texts[id + 1] its description.
     * Parallel with itemCounts, one text id per item; packEntries builds the visible list from the
     * pair.
     */
   public static int[] itemIds;
   /**
     * Quantity held per entry. Buying adds to it and selling subtracts from it. In sell mode it
     * also decides which entries are listed, and the HUD shows element 0, or element 1 when
     * element 0 is empty.
     */
   public static int[] itemCounts;
   /**
     * Per-entry limit. In buy mode a zero here hides the entry, and a non-zero value caps how many
     * can be chosen.
     */
   public static int[] buyLimits;
   public static int coinCount;
   public static int smallCoinCount;
   /**
     * Parallel with charmCounts, one text id per charm; description at id + 1.
     */
   public static int[] charmIds;
   public static int[] charmCounts;
   /**
     * While true, a confirmation box is drawn over the tab and only its keys are handled.
     */
   public static boolean confirmBoxOpen;
   /**
    * Set when a charm slot is confirmed on tab 2 of the character menu; tab 3 accepts a charm only
    * while it is set. Its own flag: Actor.compactMode is the compact drawing mode of play.
    */
   static boolean charmSlotChosen;
   public static int[] slotsA;
   /**
     * One entry per character. Level + 1 is the number of unlocked charm slots, and also the
     * highest row the slot cursor can reach.
     * Level per Actor.selectedWeapon, from 0 to 2; at 2 the bar is held full and spending stops.
     */
   public static int[] levels;
   /**
     * Entry count of the current list, recomputed every frame from packEntries. At 0 the dialog,
     * the description and the scroll bar are all skipped.
     */
   public static int itemCount;
   /**
     * Source index (into itemIds, itemCounts and the price tables) of the highlighted entry, taken
     * from the last element of packEntries' result.
     */
   public static int selectedSourceIndex;
   /**
     * Cursor row. On list tabs it moves together with selectedItem; on tab 2, row 0 is the
     * character selector and rows 1 to 3 are the slots.
     * Highlighted row. It moves together with selectedItem, which is the selection packEntries
     * receives and which sets the first visible row.
     */
   public static int selectedRow;
   public static int selectedItem;
   /**
     * Shift of the visible rows in scrolled lists; every tab change resets it to 0.
     */
   public static int pageOffset;
   /**
     * Spread of the arrow pair drawMenuArrows draws; it counts down to 0 each frame and is restarted.
     */
   public static int arrowSpread;
   /**
     * Pixel distance drawScrollingLabel has moved its text. Setting it to 0 restarts the scroll
     * from the right edge.
     */
   public static int labelScroll;
   public static int textColor;
   public static boolean shopAfterDialogue;
   /**
     * False means buying (money goes down, itemCounts goes up); true means selling (the reverse).
     */
   public static boolean sellMode;
   /**
     * Shop sub-state: 0 browsing the list, 1 choosing an amount, 2 confirming, 3 showing the
     * result until two seconds pass.
     */
   public static byte menuState;
   /**
     * Cycles 2, 1, 0 once per frame so the header arrows wiggle apart and together.
     */
   public static byte arrowPhase;
   public static int amount;
   /**
     * One timer per amount arrow. A key press sets it to 2, the matching arrow is drawn pushed
     * outward by that many pixels, and the timer counts down to 0 every frame.
     */
   public static int[] arrowTimers;
   /**
     * Zero means the timer for state 3 has not yet started.
     */
   public static long stateStartTime;
   static int selection;
   public static int blinkPhase;
   public static boolean blinkDirection;
   public static int creditsOffset;
   public static final int[] pickupCaptionIds;
   /**
     * Set to 12 by showPickupCaption; drawOverlays draws the top bar while this is positive.
     */
   public static int captionTimer;
   public static int captionIndex;
   public static boolean hasPendingDraw;
   public static int[] pendingTextIds;
   public static int pendingIndex;
   /**
     * While positive, the HUD health bar alternates colour every frame and this counts down by one
     * per frame.
     */
   public static int flashTimer;
   public static int invincibleTimer;
   public static Image[] icons;
   /**
   * Maps a level index to its banner entry in texts; drawLevelNameBanner reads activeLevel and activeLevel
   * + 1.
   */
   public static final int[] stageTextIds;
   /**
    * Indexed by progress in runLoadStep to choose the music started when a level finishes loading.
    */
   public static final int[] levelMusic;
   public static int activeLevel;
   static boolean[] hitFlags;
   /**
   * Height of each drawLetterboxBars bar, kept between 0 and that call's barHeight limit.
   */
   static int letterboxHeight;
   public static int spriteVariant;
   public static final int symbolBase;
   public static final int digitBase;
   public static final int letterBase;
   public static final int punctBase;
   public static final int iconBase;
   public static int glyphAdvance;
   public static int glyphHeight;
   /**
   * The store opened last; readSaveData reads record 1 of whatever store is open here.
   */
   static RecordStore recordStore;
   /**
    * Filled by saveState with the encoded snapshot; it keeps its previous contents if encoding
    * throws.
    */
   static byte[] saveData;
   public static int[] rowOrder;
   public static byte[] extraData;
   /**
    * Nine entries are written by saveState, while resetState zeroes the whole array.
    */
   public static long[] triggersDone;
   public static byte difficulty;
   public static long elapsedBase;
   public static long startTime;
   /**
     * Elapsed milliseconds, shown on tab 0 through formatTime with seconds.
     */
   public static long elapsedMs;
   public static long baseTime;
   /**
   * Five strings per slot: slot s uses indices s*5 to s*5+4. The first is parsed as an integer,
   * and indices 1–3 are shown as values beside their labels. A slot whose first entry is the
   * marker string "空" is treated as empty.
   */
   public static String[] saveRecords;
   public static int previousScreen;
   private static int loadingFrame;
   public static int loadingTextIndex;
   /**
    * Seventy preallocated actors, reused rather than created per spawn; nextShell, prevShell,
    * sortNext and unslottedIds are parallel arrays of the same size.
    * Fixed pool of actors indexed by shell id; a shell is reused through the free list, never
     * reallocated here.
     */
   static Actor[] actorPool;
   /**
     * Next link for both lists; -1 ends a list, and a shell is on exactly one list at a time.
     * Links each active actor slot to the next; firstActive is the head, and a negative value ends
     * the chain.
     */
   static short[] nextShell;
   static short[] prevShell;
   /**
    * Head of the active chain; -1 means no actor is active.
    */
   static int firstActive;
   /**
    * Index of the first free pool slot after resetActorPool.
    */
   static int freeHead;
   /**
     * Rebuilt on every paint into a list ordered by z; nothing else needs to keep it between
     * frames.
     */
   static short[] sortNext;
   /**
     * Next shell saved before an actor updates, so the walk can go on if that update deactivates
     * the current shell.
     */
   static int walkCursor;
   /**
     * Ids for actors with no slot: negative, with the shell index in the low six bits of the
     * negated value; each release subtracts 64, so an id handed out earlier no longer matches.
     */
   static int[] unslottedIds;
   static int activeCount;
   static int layerCount;
   /**
     * Map size in tiles per layer; pixelWidth and pixelHeight hold the same sizes in pixels for
     * the camera clamps. Holds one size per layer, but tile lookups only use layer 2.
     */
   static int[] mapWidth;
   static int[] mapHeight;
   /**
    * One byte per tile for each map layer, holding mapWidth times mapHeight entries.
    */
   static byte[][] tileData;
   /**
    * Layer width in pixels, derived from mapWidth at 16 pixels per tile.
    */
   static int[] pixelWidth;
   static int[] pixelHeight;
   static Image tileset;
   /**
    * Slots 0 and 1 are filled at load step 40; initTileCache walks four slots and skips the null
    * ones.
    */
   private static AnimationData[] tileSheets;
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
   static int cameraStepX;
   static int cameraStepY;
   /**
     * Visible rectangle in world pixels as left, top, right, bottom, written at the end of
     * updateCamera and compared with slot rectangles in updateActors.
     */
   static short[] viewRect;
   static int focusX;
   static int focusY;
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
   static int scriptCount;
   /**
     * Script tables indexed by scriptIndex: scriptFrameCounts gives the frame count, scriptTrackCounts the track
     * count, scriptTrackActors the actor id of each track and scriptTrackData each track's eight-byte records.
     */
   static short[] scriptFrameCounts;
   static byte[] scriptTrackCounts;
   static short[][] scriptTrackActors;
   static byte[][][] scriptTrackData;
   static int scriptIndex;
   static int scriptFrame;
   static int scriptTime;
   static int scriptSlot;
   static Actor actorTarget;
   static boolean scriptStarted;
   /**
   * Chooses whether drawLetterboxBars grows or shrinks its bars.
   */
   static boolean scriptRunning;
   static boolean eventRunning;
   static int actorSlotCount;
   static int[] slotFlags;
   static short[] slotActor;
   static int pendingSlot;
   static boolean waitingForKey;
   static int waitKey;
   /**
     * Shake state read by updateShake; shakeBase is the camera coordinate that the shake swings
     * around.
     */
   static boolean shaking;
   static int shakeCount;
   static int shakePhase;
   static boolean shakeHoriz;
   static boolean flashing;
   public static int flashSize;
   public static boolean flashShrinking;
   private static int shakeBase;
   public static int fadeLength;
   /**
     * Counts fade frames; fadeScreen draws while fadeFrame is at most fadeLength.
     */
   public static int fadeFrame;
   public static int playMillis;
   private static long lastTick;
   public static boolean quitRequested;
   public static int frameSleep;
   static Random rng;
   static Image backBuffer;
   static Image[] coinImages;
   /**
     * keysHeld is every key held now, keysJustPressed holds bits that became set in this update, and
     * keysDoublePressed holds a quick second press of the same keys.
     */
   public static int keysJustPressed;
   public static int keysHeld;
   public static int keysDoublePressed;
   public static int lastKeys;
   public static int updatesSincePress;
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
     * Index of the current line in altTexts, or -1 when no dialogue is shown; lastDialogueLine is the
     * index of the final line.
     * At -1 the HUD draws the bottom item slot and the screen frame.
     */
   static int dialogueLine;
   static int lastDialogueLine;
   static int textPos;
   public static Image[] sideImages;
  static int menuIndex2;
  static byte[] stageData;
  static byte[] waveReward;
   static {
      // These defaults are set once, when the class loads, and before any constructor runs; the
      // constructor copies frameDelay into logoFrames, so changing frameDelay later does not alter
      // rows that are already built.
      screenState = 0;
      progress = 0;
      titleMenuTextIds = new int[]{2, 3, -1, 4, 5, 6};
      // In MIDP, face 0, style 0 and size 8 select the system face, plain style and small size.
      smallFont = Font.getFont(0, 0, 8);
      // fontHeight must be set after smallFont is created, and centerOffset below depends on it,
      // so these three lines must stay in this order.
      fontHeight = smallFont.getHeight();
      cameraScroll = 0;
      goldBarOpenWidth = 0;
      stageMenuFrames = new int[]{41, 38, 40, 39};
      // This centers four lines of text in 240 pixels and adds 50; for a font height of 12 it
      // gives 50 + (240 - 48) / 2 = 146.
      centerOffset = 50 + (240 - 4 * fontHeight) / 2;
      pageIndex = 0;
      unlockedStages = 1;
      pageLastRow = 0;
      nextStage = 0;
      int[] digits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      textScrollY = 0;
      textScrollDelay = 0;
      menuIndex = 0;
      soundOn = false;
      animating = true;
      splashShowing = true;
      askingSound = true;
      frameDelay = 40;
      logoFrame = 0;
      animFrame = 0;
      storyText = null;
      storyLines = new String[50];
      storyLineCount = 0;
      // The credits scroll position starts at 320, which is the screen height used throughout this
      // class.
      storyScrollY = 320;
      storyScrollLimit = 0;
      expNeeded = new int[8];
      expGathered = new int[8];
      rowIndex = new int[4];
      boolean[] startFlags = {false, false, false, false, false};
      (new int[1])[0] = 0;
      activeLines = new int[6];
      hero0Lines = new int[]{312, 313, 314, 315, 316, 317};
      hero1Lines = new int[]{312, 313, 314, 315, 316, 317};
      hero2Lines = new int[]{312, 313, 314, 315, 316, 317};
      hero3Lines = new int[]{312, 313, 314, 315, 316, 318};
      hero4Lines = new int[]{312, 313, 314, 315, 316, 317};
      int[] lineSetA = new int[]{320, 321, 322, 323};
      int[] lineSetB = new int[]{320, 321, 322, 323};
      int[] lineSetC = new int[]{320, 321, 322, 323};
      int[] lineSetD = new int[]{320, 321, 322, 323};
      effectFrames = new int[]{51, 52, 53, 54};
      sparkIndex = 0;
      spendTotal = 0;
      emptySlotColor = 2303015;
      menuItems = new int[]{25, 26, 27, 28};
      messageStartTime = 0L;
      int[] frameList = new int[]{78, 79, 80, 33, 34, 35, 24, 25, 26, 30, 31, 32};
      selectedWeaponSlot = 0;
      inSlotColumn = false;
      previewLayers = new SpriteSheet[3];
      new SpriteSheet();
      byte[] keyBytes = new byte[]{89, 95, 91, 93};
      previewFrame = 0;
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
      // itemCounts is sized from itemIds, so it always has one slot per item id (five here);
      // charmCounts below is sized from charmIds in the same way (fifteen).
      itemCounts = new int[Game.itemIds.length];
      buyLimits = new int[]{99, 99, 99, 99, 99};
      coinCount = 0;
      smallCoinCount = 0;
      charmIds = new int[]{199, 201, 203, 205, 207, 209, 211, 213, 215, 217, 219, 221, 223, 225, 227};
      charmCounts = new int[Game.charmIds.length];
      int[] slotDefaults = new int[]{113, 113, 113, 113};
      slotsA = new int[4];
      levels = new int[8];
      pageOffset = 0;
      arrowSpread = 0;
      labelScroll = 0;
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
      // drawBanner reads texts[pickupCaptionIds[captionIndex]], so captionIndex must stay within
      // 0..23 for these 24 entries.
      pickupCaptionIds = new int[]{155, 156, 157, 158, 159, 160, 161, 171, 172, 173, 162, 163, 164, 168, 169, 170, 165, 166, 167, 174, 175, 176, 177, 178};
      captionTimer = 0;
      captionIndex = 0;
      // pendingTextIds has a single entry and pendingIndex starts at -1; the scrolling path of
      // drawBanner indexes pendingTextIds[pendingIndex], so pendingIndex must be set to 0 before
      // that path runs, or the array access throws.
      pendingTextIds = new int[]{0};
      pendingIndex = -1;
      flashTimer = 0;
      invincibleTimer = 0;
      icons = null;
      stageTextIds = new int[]{130, 131, 132, 133, 134, 135, 136, 137, 138, 139};
      levelMusic = new int[]{1, 1, 1, 1, 3, 2, 2, 2, 3};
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
      triggersDone = new long[10];
      elapsedBase = 0L;
      startTime = 0L;
      elapsedMs = 0L;
      baseTime = 0L;
      // All fifteen save slot labels start as the same one-character placeholder string.
      saveRecords = new String[]{"空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空", "空"};
      loadingTextIndex = 0;
      // Both arrays start with null entries; prepareTileSheets dereferences tileSheets[0] and [1],
      // so those entries must be filled before it is called.
      tileSheets = new AnimationData[4];
      layerImages = new Image[4];
      int[] widths = new int[]{34, 25, 28, 25, 25, 24, 24, 26, 19, 21, 68};
      int[] gradientColors = new int[]{3352630, 3419194, 3486015, 3552837, 3619658, 3686480, 3753301, 3819866, 3820894, 3887202, 3953509};
      int[] edges = new int[]{0, 240};
      int[] palette = new int[]{5389472, 5000273, 11028525, 8077874};
      int[] heights = new int[]{37, 15, 18, 14, 18, 21, 18, 16, 20, 10, 133};
      int[] shadeColors = new int[]{1703964, 2293779, 2686992, 3014668, 3473416, 3932163, 4522496, 4917248, 5311744, 5640448, 5903104};
      viewRect = new short[4];
      useFocus = false;
      autoScrolling = false;
      pendingSlot = -1;
      waitingForKey = false;
      waitKey = 0;
      shakeCount = 0;
      shakePhase = 2;
      flashSize = 0;
      fadeLength = 50;
      // fadeFrame copies fadeLength, so this line must follow the assignment of fadeLength to get
      // 50.
      fadeFrame = fadeLength;
      frameSleep = 70;
      // The no-argument Random constructor seeds itself, so sequences differ from run to run.
      rng = new Random();
      coinImages = new Image[6];
      keyQueue = new int[6];
      cutscene = false;
      dialogueLine = -1;
      lastDialogueLine = -1;
      sideImages = new Image[8];
   }
   static {
      fontHeight = smallFont.getHeight();
      cameraScroll = 0;
      pageIndex = 0;
      unlockedStages = 1;
      pageLastRow = 0;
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
      // one color; that 22 is the height passed to drawScrollingLabel and used for centering the
      // caption below.
      fillAlphaRect(colors[0], 0, y, 240, 2, true);
      fillAlphaRect(colors[1], 0, y + 2, 240, 18, true);
      fillAlphaRect(colors[2], 0, y + 2 + 18, 240, 2, true);
      if (scrolling) {
         // The text comes from texts at the index stored in pendingTextIds[pendingIndex]; a true
         // result from drawScrollingLabel ends the pending scroll by clearing hasPendingDraw.
         if (drawScrollingLabel(0, y, 240, 22, texts[pendingTextIds[pendingIndex]])) {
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
         graphics.drawString(texts[pickupCaptionIds[captionIndex]], 120, y + (22 - fontHeight) / 2 - 1, Graphics.HCENTER | Graphics.TOP);
         // captionTimer drops by one each time this static caption is drawn, so it counts down
         // the frames the caption stays up.
         captionTimer--;
      }
   }
   static void sleepFor(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }
   }

   private static void prepareTileSheets(int level) {
      // The calling thread blocks in sleepFor(300) before any loop setting is changed.
      sleepFor(300);
      // Only levels 7, 8 and 9 take the second branch; every other level sets effect animations 0
      // and 1 back to looping and returns.
      if (level != 7 && level != 8 && level != 9) {
         tileSheets[0].prerender(true, 0);
         tileSheets[1].prerender(true, 0);
         return;
      }
      // For levels 7 to 9 looping is turned off with argument 1, and both animations are then
      // placed on frame 1, so they start from the same frame.
      tileSheets[0].prerender(false, 1);
      tileSheets[1].prerender(false, 1);
      tileSheets[0].selectPalette(1);
      tileSheets[1].selectPalette(1);
   }
   public Game() {
      int[] stepOffsets = new int[]{16, 12, 2, -8, -12};
      // logoIds must be assigned before logoFrames, because every row below reads logoIds entries.
      this.logoIds = new int[]{18, 15, -2, 0};
      // Each row is built from entries of jumpSteps and logoIds; its seventh value is frameDelay
      // in most rows, 500 in the first row and 1000 in the last, and three rows carry an extra
      // eighth value (2 or 1).
      this.logoFrames = new int[][]{{2, this.jumpSteps[6], 0, this.jumpSteps[6], 1, this.jumpSteps[6], 500},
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
      // Images are loaded before initMusicPlayer is called, and both run only after the frame
      // table is complete.
      this.loadLogoResources();
      this.initMusicPlayer();
   }
   public static void load() {
      // The steps run in a fixed order inside one try block; any exception ends the sequence
      // without a report, so later steps such as loadStrings or loadSheetImages may not run.
      try {
         initActorPool();
         Sprite.initPool();
         // loadSpriteSheets runs only while sprites is still null, so calling load() again does not
         // reload the level index.
         if (sprites == null) {
            loadSpriteSheets();
         }

         loadStrings();
         // difficulty is reset to 0 on every call to load().
         difficulty = 0;
         loadSheetImages();
      } catch (Exception ex) {
      }
   }
   private static void loadSheetImages() {
      try {
         // Each of sprites 8, 10 and 13 is loaded only while its image is null, so repeated calls
         // reuse the image already loaded; the sprites array and its entries at 8, 10 and 13 must
         // already exist.
         if (sprites[8].image == null) {
            // The new image is stored both in images and on the sprite, and the sprite is also
            // kept under a shorter field (frameSprite, glyphSprites, itemSprites) that other code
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
            glyphSprites = sprites[10];
         }

         if (sprites[13].image == null) {
            images[13] = Image.createImage("/item");
            sprites[13].image = images[13];
            itemSprites = sprites[13];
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
      if (isKeyDoublePressed(5)) {
         // Going down from 0 wraps to 8; in any other case progress = --progress leaves it one
         // lower, so 3 becomes 2.
         progress = progress - 1 < 0 ? 8 : --progress;
      } else if (isKeyDoublePressed(10)) {
         // Going up from 8 gives 9 >= 9, so progress wraps to 0; otherwise it rises by one, so 3
         // becomes 4.
         progress = progress + 1 >= 9 ? 0 : ++progress;
      } else if (isKeyDoublePressed(1048576)) {
         // The screen state is switched to 5 before Game.resetTables() runs, and the level in progress
         // is the one chosen here.
         setScene(5);
         Game.resetTables();
      } else if (isKeyDoublePressed(131072)) {
         // The 131072 key leaves this screen for state 15 without starting a level.
         setScene(15);
      }
      // The soft key labels are drawn last, after input is handled, so they sit on top of the
      // cleared screen.
      drawSoftKeyLabels(7, 6);
   }

   /*
 * Drives a 240x320 canvas game as a frame-by-frame state machine in which every repaint reads
 * input, updates and draws whatever screen the static screenState selects, then counts the frame.
 * Nearly all state is static and shared: helpers read the Graphics and DirectGraphics that paint
 * stores first, and menus change screens only through setScene, so the next paint picks up the new
 * case. Start-up runs in order: logo image, sound question, logo animation, then scene 5 for
 * loading. Loading and menus hand over through progress, previousScreen and the dialog selector
 * exitDialogVariant. Exceptions inside a frame are swallowed, so one bad frame never stops later repaints.
 */
    protected final void paint(Graphics graphics) {
        // The result of this call is discarded.
        System.currentTimeMillis();
        // Helpers use the static field rather than a parameter, so it must be refreshed before any
        // of them run this frame.
        Game.graphics = graphics;
        currentFont = smallFont;
        Game.graphics.setFont(currentFont);
        fontHeight = smallFont.getHeight();
        // Obtained again on every paint so the per-pixel drawing in fillAlphaRect always works on
        // the current Graphics.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        try {
            // Runs before the switch so every isKeyJustPressed and isKeyHeld test below sees this frame's
            // input.
            updateKeys();
            switch (screenState) {
                // Start-up screen: splash, then the sound question, then the logo animation, and
                // finally a hand-off to loading through scene 5.
                case 0:
                    graphics.setClip(0, 0, 240, 320);
                    if (splashShowing) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                        graphics.drawImage(gameLogoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    } else if (askingSound) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(gameLogoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        // Anchor 33 is HCENTER|BOTTOM, so the prompt sits on the bottom edge.
                        graphics.drawImage(soundAskImage, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
                        if (askingSound) {
                            // Mask 65536 turns sound on and mask 131072 turns it off; either
                            // answer sets animating so the following frames play the logo
                            // animation.
                            if (isKeyJustPressed(65536)) {
                                soundOn = true;
                                animating = true;
                                askingSound = false;
                                SoundManager.soundEnabled = true;
                                // soundEnabled mirrors the sound choice and later decides which
                                // on/off label drawSoundMenu shows.
                                soundEnabled = true;
                            } else if (isKeyJustPressed(131072)) {
                                soundOn = false;
                                animating = true;
                                askingSound = false;
                                SoundManager.soundEnabled = false;
                                soundEnabled = false;
                            }
                        }
                        return;
                    } else if (animating) {
                        drawLogoScreen(graphics);
                        return;
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                        // Reached only after the logo animation has ended, which happens outside
                        // this method.
                        setScene(5);
                    }
                    break;

                case 2:
                    drawTitleScreen();
                    break;

                case 3:
                    drawTitleMenu();
                    break;

                case 4:
                    drawSaveSlots();
                    // Most menu screens finish by drawing the shared frame.
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 5:
                    runInitStep();
                    drawLoading();
                    break;

                case 6:
                    drawLoading();
                    break;

                case 8:
                    // useWorldBackdrop chooses between drawing the live world with its HUD and
                    // drawing the static background for this state.
                    if (useWorldBackdrop) {
                        paintWorld(graphics);
                        drawHud();
                    } else {
                        drawBackground(screenState);
                    }
                    drawLevelUp();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 9:
                    paintWorld(graphics);
                    drawHud();
                    drawPanel(0, 0, 240, 320, 0xA0000000, 0, 0, Game.graphics);
                    drawInGameMenu();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 10:
                    paintWorld(graphics);
                    drawHud();
                    drawSaveMessage();
                    break;

                case 12:
                    runLoadStep();
                    drawLoading();
                    break;

                case 13:
                    // frameTick acts as an acceleration counter here: the step is twice the held
                    // frames, capped at 72 pixels, and it drops back to 0 on any frame with none
                    // of these keys, so movement starts slow again.
                    if (frameTick > 36) {
                        frameTick = 36;
                    }
                    int step = frameTick * 2;

                    if (isKeyJustPressed(8192)) {
                        setScene(15);
                    } else if (isKeyHeld(4)) {
                        // The actor position moves by step << 8 while focusX moves by step, so the
                        // position uses 256 units per pixel, e.g. step = 20 adds 5120.
                        Actor.player.posX -= step << 8;
                        focusX -= step;
                    } else if (isKeyHeld(8)) {
                        Actor.player.posX += step << 8;
                        focusX += step;
                    } else if (isKeyHeld(1)) {
                        Actor.player.posY -= step << 8;
                        focusY -= step;
                    } else if (isKeyHeld(2)) {
                        Actor.player.posY += step << 8;
                        focusY += step;
                    } else if (isKeyJustPressed(16)) {
                        // Cycles 1..9, then -3, -2, -1, skipping 0, and back to 1.
                        spriteVariant++;
                        if (spriteVariant > 9)
                            spriteVariant = -3;
                        if (spriteVariant == 0)
                            spriteVariant = 1;
                    } else {
                        frameTick = 0;
                    }
                    if (!drawDone) {
                        // The camera follows only while drawDone is false.
                        updateCamera(false);
                    }
                    paintWorld(graphics);
                    break;

                case 15:
                    // Actors update every frame except when eventRunning is set, dialogueLine is
                    // not -1 and scriptRunning is off.
                    if (!scriptRunning && !eventRunning) {
                        updateActors();
                    } else if (eventRunning && dialogueLine == -1) {
                        updateActors();
                    } else if (scriptRunning) {
                        updateActors();
                    }
                    if (scriptRunning && isKeyJustPressed(16)) {
                        skipScript();
                        resetInput();
                    }
                    // A requested clear blanks the screen for exactly one frame and marks the game
                    // active, skipping world drawing on that frame.
                    if (needsClear) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        needsCameraSnap = true;
                        needsClear = false;
                    } else if (screenState == 15) {
                        try {
                            paintWorld(graphics);
                            drawFlash(graphics);
                            if (Actor.flashOn) {
                                // fillScreen always returns false, so a pending full-screen colour
                                // is shown for one frame and then cleared.
                                Actor.flashOn = fillScreen(graphics, Actor.flashColor);
                            }
                            drawGoldBar(graphics);
                        } catch (Exception ex) {
                        }

                        if (!Actor.compactMode) {
                            drawHud();
                        }
                        drawLetterboxBars(Game.graphics, 32);
                        if (clipEnabled) {
                            // With clipEnabled set the pause and defeat keys are ignored; the game
                            // switches to scene 31 once bit 0x40000000 of triggersDone[9] is set,
                            // unless eventRunning is on.
                            if ((triggersDone[9] & 0x40000000L) != 0L && !eventRunning) {
                                setScene(31);
                            }
                        } else if (Actor.player.state != 42 && !eventRunning && !scriptRunning) {
                            if (isKeyJustPressed(65536)) {
                                setScene(9);
                                SoundManager.pauseMusic();
                            } else if (isKeyJustPressed(131072)) {
                                setScene(22);
                                // Slot 0 is emptied before the overlay scene is entered.
                                previewLayers[0] = null;
                                SoundManager.pauseMusic();
                            }
                        }
                    }
                    Game.graphics.setColor(0x00FF0000);
                    updateShake();
                    Actor.tickD--;
                    break;

                case 16:
                    drawStageMenu();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 17:
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 22:
                    paintWorld(graphics);
                    drawHud();
                    drawPanel(0, 0, 240, 320, 0xA0000000, 0, 0, Game.graphics);
                    drawCharacterMenu();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 23:
                    drawShopScreen();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 24:
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 25:
                    drawCreditsScroll(54);
                    break;

                case 26:
                    drawDefeatMenu();
                    drawSoftKeyLabels(6 + 1, 999);
                    break;

                case 27:
                    drawAboutScreen();
                    drawSoftKeyLabels(999, 6);
                    break;

                case 28:
                    if (previousScreen != 3) {
                        paintWorld(graphics);
                    }
                    drawHelpScreen();
                    drawSoftKeyLabels(999, 6);
                    break;

                case 29:
                    drawSoundMenu();
                    drawSoftKeyLabels(999, 6);
                    break;

                case 30:
                    resetInput();
                    updateActors();
                    paintWorld(graphics);
                    drawHud();
                    drawLetterboxBars(Game.graphics, 32);
                    // Once fadeFrame passes fadeLength the game loads progress 9 with clipEnabled
                    // set, so scene 15 will then run in its timed mode.
                    if (fadeFrame > fadeLength) {
                        Actor.linkedSlot = 267;
                        progress = 9;
                        clipEnabled = true;
                        setScene(12);
                        SoundManager.pauseMusic();
                    }
                    break;

                case 31:
                    drawSplashTimer();
                    break;

                case 32:
                    openExitDialog();
                    break;

                case 75:
                    drawLevelSelect();
                    break;

                case 98:
                    drawSplash(Game.graphics);
                    drawSoftKeyLabels(6 + 1, 999);
                    break;

                case 150:
                    paintWorld(graphics);
                    drawHud();
                    drawNextStageQuestion();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 151:
                    paintWorld(graphics);
                    drawHud();
                    drawReviveQuestion();
                    drawSoftKeyLabels(6 + 1, 6);
                    break;

                case 152:
                    drawStoryText(graphics, 1);
                    break;
                case 198:
                    drawStoryText(graphics, 0);
                    break;

                // Confirmation dialog whose text and key behaviour depend on exitDialogVariant: variant 0
                // and variant 20 ask a yes/no question, variant 1 shows an information page, and
                // any other value draws only empty labels.
                case 779:
                    // exit / more-games dialog
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);

                    String message;
                    String leftLabel = "";
                    String rightLabel = "";
                    int leftColor = 0;
                    int rightColor = 0;
                    int knownVariant = 0;
                    if (exitDialogVariant == 0) {
                        knownVariant = 1;
                        leftColor = 0xffffff;
                        rightColor = 0xff0000;
                        message = "连接网络|并退出游戏？";
                        leftLabel = "否";
                        rightLabel = "是";
                    } else if (exitDialogVariant == 1) {
                        knownVariant = 1;
                        leftColor = 0xff0000;
                        rightColor = 0xffffff;
                        message = "更多精彩游戏|尽在游戏频道|wap.games.example";
                        leftLabel = "确认";
                        rightLabel = "退出";
                    } else if (exitDialogVariant == 20) {
                        knownVariant = 1;
                        leftColor = 0xffffff;
                        rightColor = 0xffffff;
                        message = "是否退出";
                        leftLabel = "否";
                        rightLabel = "是";
                    } else {
                        message = "";
                    }

                    // The background and bottom bar images are drawn only for the three known
                    // variants; lastImage is loaded in openExitDialog.
                    if (knownVariant != 0) {
                        graphics.drawImage(lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(backlineImage, 120, 320 - fontHeight - 6, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    graphics.setColor(leftColor);
                    // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin the two labels to the
                    // bottom corners.
                    graphics.drawString(leftLabel, 22, 320, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.setColor(rightColor);
                    graphics.drawString(rightLabel, 218, 320, Graphics.RIGHT | Graphics.BOTTOM);
                    int c = 0xFFFFFF;
                    drawParagraph(message, 0, 120, 106, 1, 9, 240, true, c, false, false, 0);
                    if (isKeyJustPressed(65536)) {
                        // Accepting variant 0 or 20 returns to scene 3 and resets exitDialogVariant, so the
                        // next visit starts from the first variant again.
                        if (exitDialogVariant == 0 || exitDialogVariant == 20) {
                            setScene(3);
                            exitDialogVariant = 0;
                            SoundManager.resumeMusic();
                        } else if (exitDialogVariant == 1) {
                            // The platform request runs on its own thread so paint returns at
                            // once; quitRequested is set whether or not the request throws.
                            new Thread() {
                                public final void run() {
                                    try {
                                        midlet.platformRequest("http://portal.games.example/go/more");
                                    } catch (Exception e) {
                                    }
                                    quitRequested = true;
                                }
                            }.start();
                        }
                    } else if (isKeyJustPressed(131072)) {
                        // Declining variant 0 or 20 moves on to variant 1 instead of leaving;
                        // declining variant 1 only sets quitRequested.
                        if (exitDialogVariant == 0 || exitDialogVariant == 20) {
                            exitDialogVariant = 1;
                        } else if (exitDialogVariant == 1) {
                            quitRequested = true;
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }
        // Sits outside the try, so the frame counter advances even when a screen throws.
        frameTick++;
    }
    /**
     * Slides a gold counter bar in from the left edge, holds it fully open for about fifteen
     * frames, then slides it back out; goldBarOpenWidth is the fully open width.
     */
    private static void drawGoldBar(Graphics graphics) {
        // A width of 0 means the bar is hidden, so once it has closed it stays hidden until
        // something else sets a nonzero width.
        if (Actor.goldBarWidth != 0) {

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 280, Actor.goldBarWidth + 2, 12);
            graphics.setColor(0x00FFC51B);
            graphics.fillRect(0, 278, Actor.goldBarWidth, 12);

            sizingGoldBar = true;
            // The text x is width - goldBarOpenWidth + 30, so it slides with the bar and rests at x=30
            // when fully open.
            drawTextBlock(0, Actor.money + "G", 0, Actor.goldBarWidth - goldBarOpenWidth + 30, 279, 0, 60, 0x03);
            itemSprites.draw(0, 81, Actor.goldBarWidth - goldBarOpenWidth, 276, false, false);
            sizingGoldBar = false;

            // slide the bar in or out, then hold it for a while once fully open
            if (Actor.goldBarHold == 0)
                Actor.goldBarWidth = (short) (byte) (Actor.goldBarWidth + (Actor.goldBarOpening ? 1 : -1) * 16);
            else {
                // While holding, the width is pinned to the open width instead of moving.
                Actor.goldBarWidth = goldBarOpenWidth;
            }

            // Entering the hold: the count reaches 15 on the fifteenth frame at full width, and
            // then the bar starts closing with the count back at 0.
            if (Actor.goldBarWidth >= goldBarOpenWidth) {
                Actor.goldBarHold++;
                if (Actor.goldBarHold == 15) {
                    Actor.goldBarOpening = false;
                    Actor.goldBarHold = 0;
                }
            }

            // Closing steps of 16 can overshoot below zero, so the width is clamped and the
            // direction reset for the next opening.
            if (Actor.goldBarWidth <= 0) {
                Actor.goldBarWidth = 0;
                Actor.goldBarOpening = true;
            }
        }

    }
    /**
     * Returns false so callers can assign the result straight to their pending flag.
     */
    private static boolean fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        return false;
    }
    /**
     * Plain dark screen that waits just over 100 frames and then goes to scene 5; idleFrames is
     * never reset here.
     */
    private static void drawSplashTimer() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x00202020);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x00FFFFFF);
        idleFrames++;
        if (idleFrames > 100) {
            setScene(5);
            SoundManager.pauseMusic();
        }
    }
    /**
     * Stage select in pages of four: pageIndex is the page, menuSelection the row and pageLastRow
     * the last valid row, and a confirm dialog turns the choice into a 1-based stage number in
     * progress before scene 12 loads it.
     */
    private static void drawStageMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawFramedBox(10, 50, 220, 240, 0x80000000, 0x676953, 0xffffff, 1, 15);
        frameSprite.draw(0, stageMenuFrames[0], 120, 25, false, false);
        drawMenuArrows(26, 70 - arrowSpread, 170 + arrowSpread, 10 + fontHeight / 2 + 2);
        // When the arrows have closed in (arrowSpread 0) it restarts at 5, so the arrows keep
        // pulsing.
        arrowSpread = arrowSpread == 0 ? 5 : arrowSpread;
        // Highlight bar placed on the selected row, using the same row spacing as the labels.
        drawFramedBox(100, centerOffset - 1 + menuSelection * (fontHeight), 80, fontHeight, 0x80000000, 0x676953, 0xffffff, 2, 0);
        int markerY = centerOffset + 7;
        int rowHeight = fontHeight;
        for (int i = 0; i < 4; i++) {
            if (i == menuSelection)
                frameSprite.draw(0, stageMenuFrames[1], 55, markerY + i * rowHeight - 5, false, false);
            else
                frameSprite.draw(0, stageMenuFrames[3], 60, markerY + i * rowHeight, false, false);
        }

        graphics.setColor(0xddaa66);
        graphics.setClip(0, 0, 240, 320);
        // stageTextIds[pageIndex] is the page title; the four row labels are read from stageTextIds starting
        // at index 2 + page * 4.
        graphics.drawString(texts[stageTextIds[pageIndex]], 120, 10, Graphics.HCENTER | Graphics.TOP);

        for (int i = 0; i < 4; i++)
            graphics.drawString(texts[stageTextIds[2 + i + pageIndex * 4]], 140, centerOffset + fontHeight * i, Graphics.HCENTER | Graphics.TOP);

        // Non-short-circuit OR; both are plain booleans, so the result matches ||. While the
        // dialog is open the navigation keys below are ignored.
        if (confirmOpen | cancelOpen) {
            drawFramedBox(10, 135, 220, 50, 0xa0000000, 0x676953, 0xffffff, 2, 15);
            drawParagraph(texts[confirmOpen ? 86 : 52], 0, 120, 135 + (50 - fontHeight) / 2, 1, 20, 240, false, 0xffffff, false, false, 0);

            // Mask 1114112 contains the 65536 bit plus one more; confirming loads the stage, e.g.
            // row 1 on page 1 gives progress 1 + 4 + 1 = 6.
            if (isKeyJustPressed(1114112)) {
                if (confirmOpen) {
                    progress = menuSelection + pageIndex * 4 + 1;
                    setScene(12);
                } else {
                    setScene(5);
                }
                confirmOpen = false;
                cancelOpen = false;
            } else if (isKeyJustPressed(131072)) {
                confirmOpen = false;
                cancelOpen = false;
            }
        } else if (isKeyJustPressed(1)) {
            menuSelection--;
            if (menuSelection < 0)
                menuSelection = (pageLastRow);
        } else if (isKeyJustPressed(2)) {
            menuSelection++;
            if (menuSelection > pageLastRow)
                menuSelection = 0;
        } else if (isKeyJustPressed(12)) {
            pageIndex++;
            if (pageIndex > (unlockedStages - 1) / 4)
                pageIndex = 0;
            if (pageIndex < 0)
                pageIndex = (unlockedStages - 1) / 4;
            // Example with unlockedStages 6: page 0 gets pageLastRow 3 (four rows), page 1 gets 5 % 4 = 1
            // (two rows).
            if (unlockedStages > 4 && pageIndex == 0) {
                pageLastRow = 3;
            } else {
                pageLastRow = (unlockedStages - 1) % 4;
            }
            // The row resets on page change only when there is more than one page.
            if ((unlockedStages - 1) / 4 != 0)
                menuSelection = 0;
        } else if (isKeyJustPressed(1114112)) {
            confirmOpen = true;
            cancelOpen = false;
        } else if (isKeyJustPressed(131072)) {
            cancelOpen = true;
            confirmOpen = false;
        }
    }
    /**
     * Two-item defeat menu: row 0 returns to scene 5 and row 1 sets quitRequested; the sound
     * effect plays on any accept key.
     */
    private static void drawDefeatMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF0000);
        graphics.drawString("征神失败", 120, 80, Graphics.HCENTER | Graphics.TOP);
        drawFramedBox(45, 133, 150, 27 * 2, 0x502D2D2F, 0x676953, 0xffffff, 2, 0);
        // The highlight moves down 27 pixels per row, matching the second label's y of 160 + (27 -
        // fontHeight) / 2.
        fillColorRect(0x523029, 70, 133 + (27 - fontHeight) / 2 + 27 * menuSelection, 100, fontHeight);
        drawParagraph("返回主菜单", 0, 120, 133 + (27 - fontHeight) / 2, 1, 2, 176, false, 0xffffff, false, false, 0);
        drawParagraph("退出游戏", 0, 120, 160 + (27 - fontHeight) / 2, 1, 2, 176, false, 0xffffff, false, false, 0);

        if (isKeyJustPressed(5)) {
            // The pre-decrement makes the menu wrap from 0 to 1; the increment below wraps from 1
            // back to 0.
            menuSelection = --menuSelection < 0 ? 1 : menuSelection;
            SoundManager.playEffect(0);
        } else if (isKeyJustPressed(10)) {
            menuSelection = ++menuSelection > 1 ? 0 : menuSelection;
            SoundManager.playEffect(0);
        }

        if (isKeyJustPressed(1114112)) {
            if (menuSelection == 0) {
                setScene(5);
                SoundManager.pauseMusic();
            } else if (menuSelection == 1) {
                quitRequested = true;
                SoundManager.pauseMusic();
            }
            SoundManager.playEffect(7);
        }
    }
    /**
     * Credit-style text that scrolls upward inside a panel: after a pause of sixteen frames it
     * moves 3 pixels per frame and loops.
     */
    private static void drawAboutScreen() {
        drawBackground(screenState);
        drawFramedBox(30, 54, 180, 212, 0xa0000000, 0x676953, 0xffffff, 1, 15);
        // The clip limits the text to the panel area so scrolled lines vanish at its edges.
        graphics.setClip(0, 54, 240, 207);
        menuIndex = drawParagraph(texts[143], 0, 120, 54 - textScrollY, 1, 20, 180, true, 0xffffff, true, false, 0);
        // Post-increment means the test first passes on the 17th call; parking textScrollDelay at 50 keeps
        // it passing on every later frame.
        if (textScrollDelay++ > 15) {
            textScrollY += 3;
            textScrollDelay = 50;
        }
        // restart the scroll from below once the whole text has passed
        if (textScrollY >= menuIndex)
            textScrollY = -212;
        // Mask 1245184 covers the bits of 65536, 131072 and one more; leaving is possible only
        // when the screen was opened from previousScreen 3, and the scroll state is reset so the next
        // visit starts from the top.
        if (isKeyJustPressed(1245184) && previousScreen == 3) {
            setScene(previousScreen);
            textScrollY = 0;
            textScrollDelay = 0;
        }
    }
    /**
     * Same scrolling scheme as drawAboutScreen in a narrower panel with a longer start delay,
     * and the exit keys work in every previousScreen.
     */
    private static void drawHelpScreen() {
        drawBackground(screenState);
        drawFramedBox(45, 70, 150, 180, 0xA0000000, 0x676953, 0xffffff, 1, 15);
        graphics.setClip(45, 72, 150, 176);
        menuIndex = drawParagraph(texts[147], 0, 120, 54 - textScrollY, 1, 20, 150, true, 0xffffff, true, false, 0);
        if (textScrollDelay++ > 20) {
            textScrollY += 3;
            textScrollDelay = 50;
        }
        // -212 places the text's top 212 pixels below its normal start, so it scrolls back in from
        // below.
        if (textScrollY >= menuIndex)
            textScrollY = -212;

        if (isKeyJustPressed(1245184)) {
            arrowSpread = 0;
            setScene(previousScreen);
            textScrollY = 0;
            textScrollDelay = 0;
        }
    }
    /**
     * Draws the same frame at both x positions, the second with the first boolean set, and shrinks
     * arrowSpread by one per frame down to 0, so the pair closes in as the delay runs out.
     */
    private static void drawMenuArrows(int frameId, int leftX, int rightX, int y) {
        frameSprite.draw(0, frameId, leftX, y - 7, false, false);
        frameSprite.draw(0, frameId, rightX, y - 7, true, false);
        arrowSpread = --arrowSpread < 0 ? 0 : arrowSpread;
    }
    /**
     * Sound on/off screen: mask 1048588 toggles sound, mask 131072 leaves to previousScreen and also
     * resumes music when previousScreen is not 9.
     */
    private static void drawSoundMenu() {
        drawBackground(screenState);
        drawOutline(0x676953, 30, 120, 180, 80, 2, 15);
        int labelY = 120 + (80 - fontHeight) / 2;
        drawParagraph(texts[29], 0, 75, labelY, 1, 2, 176, false, 0xffffff, false, false, 0);
        drawParagraph(soundEnabled ? texts[31] : texts[30], 0, 177, labelY, 1, 2, 176, false, 0xffffff, false, false, 0);
        if (isKeyJustPressed(1)) {
            // Steps the selection; the value stored comes from menuSelection after the
            // post-decrement unless the old value was already negative.
            menuSelection = menuSelection-- < 0 ? 2 : menuSelection;
        } else if (isKeyJustPressed(2)) {
            menuSelection = menuSelection++ > 2 ? 0 : menuSelection;
        } else if (isKeyJustPressed(1048588)) {
            arrowSpread = 5;
            soundEnabled = !soundEnabled;
            SoundManager.soundEnabled = soundEnabled;
            // Turning sound off stops music and returns early, so the arrows are not drawn on that
            // frame.
            if (!soundEnabled) {
                SoundManager.stopMusic();
                return;
            } else {
                // Turning sound on loads the stage track (or track 0 outside mode 9) and pauses it
                // straight away, so it only plays once it is resumed, as the exit branch below
                // does outside mode 9.
                if (previousScreen == 9) {
                    SoundManager.playMusic(levelMusic[progress]);
                } else {
                    SoundManager.playMusic(0);
                }
                SoundManager.pauseMusic();
                // The difficulty value flips each time sound is turned on.
                if (difficulty == 0) {
                    difficulty = 1;
                } else {
                    difficulty = 0;
                }
                SoundManager.playEffect(0);
            }
        } else if (isKeyJustPressed(131072)) {
            if (previousScreen == 9) {
                arrowSpread = 0;
                setScene(previousScreen);
            } else {
                arrowSpread = 0;
                setScene(previousScreen);
                SoundManager.resumeMusic();
            }
            SoundManager.playEffect(8);
        }
        drawMenuArrows(26, 159 - arrowSpread, 195 + arrowSpread, 160);
    }
    /**
     * Loads the closing image once, picks dialog variant 20 when previousScreen is 3 and variant 1
     * otherwise, then opens the dialog scene 779.
     */
    private static void openExitDialog() {
        if (lastImage == null) {
            try {
                lastImage = Image.createImage("/last.png");
            } catch (IOException ie) {
            }
        }
        if (previousScreen == 3) {
            exitDialogVariant = 20;
        } else {
            exitDialogVariant = 1;
        }
        setScene(779);
        SoundManager.pauseMusic();
    }
    /**
     * All images load in one try, so a failure leaves that image and all later ones null.
     */
    private void loadLogoResources() {
        app = Midlet.instance;
        try {
            gameLogoImage = Image.createImage("/gameLogo.png");
            soundAskImage = Image.createImage("/soundAsk.png");
            backgroundImage = Image.createImage("/bg.png");
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage("/logo" + i + ".png");
            }
            logoLeftImage = Image.createImage("/logo51.png");
            logoRightImage = Image.createImage("/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }
    private void initMusicPlayer() {
        try {
            // The MIDI track is realised up front and its volume set to 60 on the 0-100
            // VolumeControl scale; when the control is missing the default volume stays.
            musicPlayer = Manager.createPlayer(app.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
            musicPlayer.realize();
            VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(60);
            }
        } catch (Exception e) {
        }
    }
    /**
     * With sound on the player starts if it exists; with sound off it is closed and dropped, so it
     * must be created again by initMusicPlayer before it can play.
     */
    private void updateMusicPlayer() {
        try {
            if (soundOn) {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } else {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Drops every logo-screen reference so the images and player can be garbage collected once the
     * logos are done.
     */
    private void releaseLogoResources() {
        gameLogoImage = null;
        soundAskImage = null;
        backgroundImage = null;
        logoImages = null;
        logoLeftImage = null;
        logoRightImage = null;
        if (musicPlayer != null) musicPlayer.close();
        musicPlayer = null;
        app = null;
    }
    /**
     * Draws one logo animation frame over the background; the animation advances by changing
     * logoFrame, which is done outside this method.
     */
    private void drawLogoScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        // each frame holds three (image, step) pairs; -1 means no image in that column
        for (int i = 0; i < 3; i++) {
            if (logoFrames[logoFrame][i * 2] != -1) {
                int x = logoXs[i];
                // Images 3 and 4 take the x of the left or right column whatever column their pair
                // sits in.
                if (logoFrames[logoFrame][i * 2] == 3) {
                    x = logoXs[0];
                } else if (logoFrames[logoFrame][i * 2] == 4) {
                    x = logoXs[2];
                }
                // Image 5 is drawn as one of three variants picked by matching its step against
                // logoIds: logo51, logo5 or logo52, each at its own fixed y from logoYs.
                if (logoFrames[logoFrame][i * 2] == 5) {
                    // The 51 and 52 variants are shifted one pixel left in the middle and right
                    // columns.
                    int[] xNudge = {0, -1, -1};
                    if (logoFrames[logoFrame][i * 2 + 1] == logoIds[0]) {
                        graphics.drawImage(logoLeftImage, x + xNudge[i], logoYs[0], Graphics.HCENTER | Graphics.TOP);
                    } else if (logoFrames[logoFrame][i * 2 + 1] == logoIds[1]) {
                        graphics.drawImage(logoImages[logoFrames[logoFrame][i * 2]], x, logoYs[1], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (logoFrames[logoFrame][i * 2 + 1] == logoIds[2]) {
                        graphics.drawImage(logoRightImage, x + xNudge[i], logoYs[2], Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Other images use their step as a vertical offset from logoYs[3], e.g. step
                    // -20 draws at y 136.
                    graphics.drawImage(logoImages[logoFrames[logoFrame][i * 2]], x, logoFrames[logoFrame][i * 2 + 1] + logoYs[3], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }
    // fills a rectangle with one ARGB color through the Nokia pixel API
    private static void fillAlphaRect(int color, int x, int y, int width, int height, boolean transparent) {
        // A new buffer is allocated on every call, e.g. a full 240x320 fill fills 76800 ints.
        int size = width * height;
        pixelBuffer = new int[size];
        for (int k = 0; k < size; k++) {
            pixelBuffer[k] = color;
        }
        // Format 8888 is DirectGraphics' 32-bit ARGB type, so the colour's top byte is used as
        // alpha; scanlength equals width because rows are packed.
        directGraphics.drawPixels(pixelBuffer, transparent, 0, width, x, y, width, height, 0, 8888);
    }

   /*
 * Static screen routines for the splash, main menu, save-slot screen and scrolling credits. They
 * share static state: the Graphics in graphics, screenState, the menu cursors, menuSubState and the
 * credits buffers.
 */
  private static void drawTitleScreen() {
    drawBackground(screenState);
    graphics.setColor(0xffffff);
    // The line is skipped whenever frameCounter is a multiple of 7 (frames 0, 7, 14…), which makes
    // the text flicker.
    if ((frameCounter % 7) != 0) {
      drawParagraph(
        texts[1], 0, 120, 282, 1, 2, 176, false,
        0xffffff, false, false, 0
      );
    }
    frameCounter++;
    if (anyKeyJustPressed()) {
      setScene(3);
      SoundManager.playEffect(7);
    }
  }
  private static void drawBackground(final int state) {
    // The clip is reset to the full 240x320 screen so a clip left by earlier drawing cannot cut
    // off the background.
    graphics.setClip(0, 0, 240, 320);
    switch (state) {
      case 0:
      case 2:
      case 3:
      case 4:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Anchor 3 is HCENTER|VCENTER, so the image is centered on the screen midpoint (120,160).
        graphics.drawImage(bgImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        return;

      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        return;
      case 8:
      case 27:
      case 28:
      case 29:
      case 32:
        graphics.setColor(0x1b1b1b);
        graphics.fillRect(0, 0, 240, 320);
        return;
      default:
        graphics.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        return;
    }
  }
  private static void fillBox(
    final int x, final int y, final int width, final int height,
    final int color, final Graphics graphics
  ) {
    // Masking keeps only the RGB bytes, so a colour such as 0x80000000 paints black (0).
    graphics.setColor(color & 0xffffff);
    graphics.fillRect(x, y, width, height);
  }
  // Filled box with an optional border (borderColor) and rounded corner pixels (cornerColor)
  private static void drawPanel(
    final int x,
    final int y,
    final int width,
    final int height,
    final int color,
    final int borderColor,
    final int cornerColor,
    final Graphics graphics
  ) {
    fillBox(
      x,
      y,
      width,
      height,
      color,
      graphics
    );
    // A negative borderColor skips the border. The border is drawn one pixel inside the box, then a
    // 0x2d251d line runs one pixel outside each edge. The corner pixels of that outer ring are
    // left unpainted.
    if (borderColor >= 0) {
      graphics.setColor(borderColor);
      graphics.fillRect(x, y, width, 1);
      graphics.fillRect(x, y + height - 1, width, 1);
      graphics.fillRect(x, y, 1, height);
      graphics.fillRect(x + width - 1, y, 1, height);
      graphics.setColor(0x2d251d);
      graphics.fillRect(x, y - 1, width, 1);
      graphics.fillRect(x, y + height, width, 1);
      graphics.fillRect(x - 1, y, 1, height);
      graphics.fillRect(x + width, y, 1, height);
    }
    // A negative cornerColor skips the corners. Otherwise each corner gets a three-pixel L; top left is
    // (x,y), (x+1,y) and (x,y+1).
    if (cornerColor >= 0) {
      graphics.setColor(cornerColor);
      graphics.fillRect(x, y, 1, 1);
      graphics.fillRect(x + 1, y, 1, 1);
      graphics.fillRect(x, y + 1, 1, 1);
      graphics.fillRect(x + width - 1, y, 1, 1);
      graphics.fillRect(x + width - 2, y, 1, 1);
      graphics.fillRect(x + width - 1, y + 1, 1, 1);
      graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
      graphics.fillRect(x + width - 2, y + height - 1, 1, 1);
      graphics.fillRect(x + width - 1, y + height - 2, 1, 1);
      graphics.fillRect(x, y + height - 1, 1, 1);
      graphics.fillRect(x, y + height - 2, 1, 1);
      graphics.fillRect(x + 1, y + height - 1, 1, 1);
    }
  }
  // Bits of cornerMask select the corners to mark: 1 top left, 2 top right, 4 bottom right, 8 bottom left
  private static void drawCorners(int frameId, final int x, final int y, final int width, final int height, final int cornerMask) {
    // frameId is the sprite frame. Frame 1 sits 8 px outside the box and every other frame 3 px. The two
    // boolean flags are set for the right-hand and the bottom corners respectively.
    final int offset;
    if (frameId == 1) {
      offset = 8;
    } else {
      offset = 3;
    }
    if ((cornerMask & 0x1) != 0) {
      frameSprite.draw(0, frameId, x - offset, y - offset, false, false);
    }
    if ((cornerMask & 0x2) != 0) {
      frameSprite.draw(0, frameId, x + width + offset, y - offset, true, false);
    }
    if ((cornerMask & 0x4) != 0) {
      frameSprite.draw(0, frameId, x + width + offset, y + height + offset, true, true);
    }
    if ((cornerMask & 0x8) != 0) {
      frameSprite.draw(0, frameId, x - offset, y + height + offset, false, true);
    }
  }
  private static void drawFramedBox(
    int x, final int y, final int width, final int height, final int color, int borderColor, final int cornerColor, final int cornerFrame, final int cornerMask
  ) {
    graphics.setClip(0, 0, 240, 320);
    drawPanel(x, y, width, height, color, borderColor, cornerColor, graphics);
    // 999 means no corner sprites. borderColor and cornerColor go through as border and corner colours, where
    // negative values skip them.
    if (cornerFrame != 999) {
      drawCorners(cornerFrame, x, y, width, height, cornerMask);
    }
  }
  private static void drawSoftKeyLabels(final int leftFrame, final int rightFrame) {
    if (leftFrame != 999) {
      final int n3 = 0;
      final int n4 = 0;
      frameSprite.draw(0, leftFrame, 2, 302, false, false);
    }
    if (rightFrame != 999) {
      int bottomInset = 18;
      int rightInset;
      // Frame 8 is inset 24 px from the right and 21 from the bottom, giving (216,299). Other
      // frames sit at (222,302).
      if (rightFrame == 8) {
        rightInset = 24;
        bottomInset = 21;
      } else {
        rightInset = 18;
      }
      frameSprite.draw(0, rightFrame, 240 - rightInset, 320 - bottomInset, false, false);
    }
  }
  private static void drawOutline(
    final int color,
    final int x, final int y, final int width, final int height,
    final int cornerFrame, final int cornerMask
  ) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.drawRect(x, y, width, height);
    if (cornerFrame >= 0) {
      drawCorners(cornerFrame, x, y, width, height, cornerMask);
    }
  }
  private static void drawTitleMenu() {
    drawBackground(screenState);
    // Entry 2 has no texts index (titleMenuTextIds[2] is -1), so it draws a fixed label in 65280
    // instead.
    if (menuSelection == 2) {
      drawOutline(
        6777171, 70, 282, 100, fontHeight, 2, 15
      );
      drawParagraph(
        "更多游戏", 0, 120, 284, 1, 2, 176, false,
        65280, false, false, 0
      );
    } else {
      drawOutline(
        6777171, 70, 282, 100, fontHeight, 2, 15
      );
      drawParagraph(
        texts[titleMenuTextIds[menuSelection]], 0, 120, 284, 1, 2, 176,
        false, 0xffffff, false, false, 0
      );
    }
    // blinkPhase swings between -1 and 4. Going up, 3 becomes 4 and the direction flips; going
    // down, it passes 2, 1 and 0, and reaching -1 flips it back.
    if (blinkDirection) {
      blinkPhase++;
    } else {
      blinkPhase--;
    }
    if (blinkPhase > 3) {
      blinkDirection = false;
    } else if (blinkPhase < 0) {
      blinkDirection = true;
    }
    // Key codes 5 and 10 step the cursor, 1114112 activates the entry, and 131072 returns to scene
    // 2.
    if (isKeyJustPressed(5)) {
      menuSelection--;
      SoundManager.playEffect(0);
    } else if (isKeyJustPressed(10)) {
      menuSelection++;
      SoundManager.playEffect(0);
    } else if (isKeyJustPressed(1114112)) {
      if (menuSelection == 0) {
        setScene(4);
      } else if (menuSelection == 1) {
        setScene(28);
      } else if (menuSelection == 2) {
        // The platform request runs on its own thread. quitRequested is set once the request
        // returns or throws, because exceptions are swallowed.
        new Thread() {
          public void run() {
            try {
              Game.midlet.platformRequest(
                "http://portal.example/gamecms/go/jpgd"
              );
            } catch (final Exception e) {}
            quitRequested = true;
          }
        }.start();
        SoundManager.pauseMusic();
      } else if (menuSelection == 3) {
        setScene(29);
      } else if (menuSelection == 4) {
        setScene(27);
      } else if (menuSelection == 5) {
        setScene(32);
      }
      SoundManager.playEffect(7);
    } else if (isKeyJustPressed(131072)) {
      setScene(2);
      SoundManager.playEffect(8);
    }
    // Wraps after a step: -1 becomes 5 and 6 becomes 0.
    if (menuSelection < 0) {
      menuSelection = (titleMenuTextIds.length - 1);
    } else if (menuSelection > (titleMenuTextIds.length - 1)) {
      menuSelection = 0;
    }
    // menuIndex cycles 0..5, advancing one step per call.
    menuIndex++;
    if (menuIndex > 5) {
      menuIndex = 0;
    }
  }
  /**
   * Draws three slot tabs, a five-row detail panel for the selected slot (saveSlot) and a bottom
   * prompt, then handles input. menuSubState works as a sub-state: 0 is navigation, 1 is the delete
   * confirmation, 8 reloads the summaries and 9 saves.
   */
  private static void drawSaveSlots() {
    fillScreen(
      graphics, 2696484
    );
    final Font defaultFont = Font.getDefaultFont();
    // Half the width of a digit, used to center each slot number near x 61. The tabs span 40..83.
    final int halfDigitWidth = defaultFont.stringWidth("2") / 2;
    for (int i = 0; i < 3; i++) {
      fillBox(40, 70 + (i * 40), 43, 20, 0x80000000, graphics);
      if (i == Game.saveSlot) {
        drawFramedBox(
          40, 70 + (saveSlot * 40), 43, 20, 0x80000000, 6777171, 16777215, 2, 10
        );
        frameSprite.draw(0, 3, 61, 67 + (saveSlot * 40), true, false);
        frameSprite.draw(0, 3, 61, 93 + (saveSlot * 40), true, true);
      }
      graphics.setColor(0xffffff);
      graphics.drawString("" + (i + 1), 61 - halfDigitWidth, 70 + (i * 40), 0);
    }
    drawFramedBox(
      103, 65, 96, 120, 0x80000000, 6777171, 16777215, 1, 15
    );
    // Separators every 24 px split the 120-px panel into five rows starting at y 65, 89, 113, 137
    // and 161.
    for (int i = 1; i < 5; i++) {
      graphics.setColor(0x30332c);
      graphics.fillRect(104, 65 + (i * 24) + 1, 2, 2);
      graphics.drawLine(104, 65 + (i * 24), 198, 65 + (i * 24));
      graphics.fillRect(196, 65 + (i * 24) + 1, 2, 2);
    }
    drawPanel(
      40, 210, 160, 35, 0x80000000, 6777171, 16777215, graphics
    );
    graphics.setColor(0xddaa66);
    final String[] rowValues = new String[5];
    final String[] rowLabels = {
        "", "等级:", "时间:", "魂:", "完成度:"
    };
    boolean slotUsed = false;
    if (!saveRecords[(saveSlot * 5)].equals("空")) {
      final int savedProgress = Integer.parseInt(saveRecords[(saveSlot * 5)]);
      // The parsed value picks the title through stageTextIds[savedProgress+1]; a value of 3 reads stageTextIds[4].
      rowValues[0] = texts[stageTextIds[(savedProgress + 1)]];
      rowValues[1] = saveRecords[(saveSlot * 5 + 1)];
      rowValues[2] = saveRecords[(saveSlot * 5 + 2)];
      rowValues[3] = saveRecords[(saveSlot * 5 + 3)];
      // Values below 5 show texts[stageTextIds[0]], and values of 5 or more show texts[stageTextIds[1]].
      if (savedProgress < 5) {
        rowValues[4] = texts[stageTextIds[0]];
      } else {
        rowValues[4] = texts[stageTextIds[1]];
      }
      slotUsed = true;
    } else {
      for (int j = 0; j < rowValues.length; j++) {
        rowValues[j] = "空";
      }
    }
    for (int i = 0; i < rowValues.length; i++) {
      if (slotUsed) {
        // Rows 0 and 4 are centered at x 151 (anchor 17 is HCENTER|TOP). Other rows put the label
        // at x 105 and right-align the value at x 197 (anchor 24 is RIGHT|TOP).
        if (i == 0 || i == 4) {
          graphics.drawString(
            rowValues[i], 151, 65 + (i * 24), Graphics.HCENTER | Graphics.TOP
          );
        } else {
          graphics.drawString(
            rowLabels[i], 105, 65 + (i * 24), 0
          );
          graphics.drawString(
            rowValues[i], 197, 65 + (i * 24), Graphics.TOP | Graphics.RIGHT
          );
        }
      } else {
        graphics.drawString(rowValues[i], 151, 65 + (i * 24), Graphics.HCENTER | Graphics.TOP);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    graphics.drawString(
      texts[16],
      120,
      210 + ((35 - fontHeight) / 2),
      Graphics.HCENTER | Graphics.TOP
    );
    // Pending actions 8 and 9 run once and clear menuSubState back to 0.
    if (menuSubState == 8) {
      loadSlotSummaries();
      menuSubState = 0;
    } else if (menuSubState == 9) {
      saveGame(saveSlot);
      menuSubState = 0;
    } else if (menuSubState == 1) {
      drawFramedBox(
        30, 135, 180, 50, 0xa0000000, 6777171, 16777215, 2, 15
      );
      drawParagraph(
        texts[17], 0, 120, 135 + ((50 - fontHeight) / 2),
        1, 2, 176, false, 0xffffff, false, false, 0
      );
      if (isKeyJustPressed(1114112)) {
        try {
          if (slotUsed) {
            // The record store is removed only when the slot held data, and any failure is
            // ignored. Afterwards every slot's summary is blanked, not just this one. menuSubState 8
            // then makes the next call run loadSlotSummaries.
            RecordStore.deleteRecordStore("LOsM" + saveSlot + "sav");
          }
        } catch (final Exception e) {}
        for (int i = 0; i < saveRecords.length; i++) {
          saveRecords[i] = "空";
        }
        menuSubState = 8;
      } else if (isKeyJustPressed(131072)) {
        menuSubState = 0;
      }
    } else if (isKeyJustPressed(5)) {
      saveSlot--;
      SoundManager.playEffect(0);
    } else if (isKeyJustPressed(10)) {
      saveSlot++;
      SoundManager.playEffect(0);
    } else if (isKeyJustPressed(1114112)) {
      // If loadGame fails, a new run starts from zeroed progress and wave counters with a fresh
      // startTime. Both branches go to scene 12 with clipping off.
      if (loadGame(saveSlot)) {
        setScene(12);
        clipEnabled = false;
      } else {
        resetState();
        progress = 0;
        Actor.experience = 0;
        Actor.savedMoney = 0;
        Actor.playerLevel = 0;
        startTime = System.currentTimeMillis();
        setScene(12);
        clipEnabled = false;
      }
      SoundManager.pauseMusic();
      SoundManager.playEffect(7);
    } else if (isKeyJustPressed(131072)) {
      setScene(3);
      SoundManager.playEffect(8);
    } else if (isKeyJustPressed(16)) {
      // Key 16 opens the delete confirmation dialog (menuSubState 1).
      menuSubState = 1;
    }
    // Wraps the slot cursor to 0..2.
    if (saveSlot < 0) {
      saveSlot = 2;
    } else if (saveSlot > 2) {
      saveSlot = 0;
    }
  }
  // Wraps the selected credits text into lines no wider than 214 pixels
  private static void layoutStoryText(final int storyIndex) {
    // Only 0 and 1 choose a text; any other storyIndex re-wraps the previous storyText.
    if (storyIndex == 0) {
      storyText = texts[149];
    } else if (storyIndex == 1) {
      storyText = texts[150];
    }
    int lineIndex = 0;
    int lineWidth = 0;
    String line = "";
    // The character that pushes the width past 214 stays on the current line, and the counter
    // restarts at 0. With 12-px characters, the 18th brings the total to 216, so the line holds 18
    // characters.
    for (int i = 0; i < storyText.length(); i++) {
      lineWidth += currentFont.charWidth(storyText.charAt(i));
      if (lineWidth > 214) {
        storyLines[lineIndex] = line + storyText.charAt(i);
        lineIndex++;
        line = "";
        lineWidth = 0;
      } else {
        line = line + storyText.charAt(i);
      }
    }
    storyLines[lineIndex] = line;
    storyLineCount = (lineIndex + 1);
    // The negative total height of the text. For example, 10 lines with a 16-px font give
    // -(16+2)*10 = -180.
    storyScrollLimit = -(currentFont.getHeight() + 2) * storyLineCount;
  }
  private static void drawStoryText(final Graphics graphics, final int storyIndex) {
    // The clip leaves out a bottom strip fontHeight+4 high, which holds the prompt.
    graphics.setClip(0, 0, 240, 320 - fontHeight - 4);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(0xffffff);
    int lineY = Game.storyScrollY;
    for (int i = 0; i < storyLineCount; i++) {
      // Lines outside y -20..340 are not drawn, but y still advances so the following lines keep
      // their spacing.
      if (lineY < -20 || lineY > 340) {
        lineY += currentFont.getHeight() + 2;
      } else {
        graphics.drawString(
          storyLines[i], 120, lineY, Graphics.HCENTER | Graphics.TOP
        );
        lineY += currentFont.getHeight() + 2;
      }
    }
    // The text moves up 2 px per call.
    Game.storyScrollY -= 2;
    graphics.setClip(
      0,
      320 - fontHeight - 4,
      240,
      fontHeight + 4
    );
    graphics.setColor(0);
    graphics.fillRect(
      0,
      320 - fontHeight - 4,
      240,
      fontHeight + 4
    );
    graphics.setColor(0xffffff);
    // Anchor 65 is HCENTER|BASELINE, so the prompt's baseline sits at y 316, inside the reserved
    // strip.
    graphics.drawString(
      texts[70],
      120,
      316,
      Graphics.HCENTER | Graphics.BASELINE
    );
    // Ends once the text has scrolled 20 px past the limit, or on key 16. storyIndex 0 goes to scene 12 and
    // storyIndex 1 to scene 5. storyScrollY resets to 320 so the next run starts at the bottom edge; for
    // any other storyIndex, scrolling continues.
    if (Game.storyScrollY < storyScrollLimit - 20 || isKeyJustPressed(16)) {
      if (storyIndex == 0) {
        setScene(12);
        Game.storyScrollY = 320;
        storyScrollLimit = 0;
        return;
      }
      if (storyIndex == 1) {
        setScene(5);
        Game.storyScrollY = 320;
        storyScrollLimit = 0;
      }
    }
  }

   /*
 * Draws and runs three screens on a 240x320 canvas: an upgrade screen where coins become
 * experience for one row of Actor data, an in-game menu, and a save message. Each draw routine
 * paints first and then polls keys through isKeyJustPressed or isKeyHeld. It then changes static flags or
 * calls setScene, so the result shows on a later frame. Static fields such as levels, expGathered,
 * expNeeded, menuSubState and the two popup flags carry state between frames, and Actor supplies
 * slot ids, items and the coin count. A bitwise integer square root and a helper that attaches
 * sprite data when it is first drawn support the drawing.
 */
    /**
     * Paints the upgrade screen for the row picked by selectedWeaponSlot and then handles one frame
     * of input. Slot changes, coin spending and leaving happen only when no popup is open;
     * otherwise the level-up or no-coins popup is drawn over the screen.
     */
    private static void drawLevelUp() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        drawFramedBox(42, 55, 156, 200, 0xa0000000, 0x000000, 0xffffff, 1, 0xf);
        // A zero offset is replaced by 5, so the arrows always sit at least 13 px outside the
        // 85..155 span.
        arrowSpread = arrowSpread == 0 ? 5 : arrowSpread;
        drawMenuArrows(26, 85 - arrowSpread - 8, 155 + arrowSpread + 8, 75);
        drawRepeatedRows(102, 95, 90, 22, 0x191919, 21, 3, 22);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(emptySlotColor);
        for (int ii = 0; ii < 3; ii++)
            graphics.fillRect(104, 95 + 2 + ii * 22, 18, 18);
        // selectedWeaponSlot counts only filled slots, and Actor.equipped maps it to the row used for
        // levels, expGathered, expNeeded and the item arrays.
        Actor.selectedWeapon = Actor.equipped[selectedWeaponSlot];
        // The target comes from weaponLevelStats at row*6 + level*2, taken from the next level; for
        // example row 1 at level 0 reads index 6 + 1*2 = 8. At level 2 the current entry (index 10
        // for row 1) is used and expGathered is set equal to it, so the bar is drawn full.
        if (levels[Actor.selectedWeapon] != 2)
            expNeeded[Actor.selectedWeapon] = weaponLevelStats[Actor.selectedWeapon * 6 + (levels[Actor.selectedWeapon]
                    + 1) * 2];
        else {
            expNeeded[Actor.selectedWeapon] = weaponLevelStats[Actor.selectedWeapon * 6 + levels[Actor.selectedWeapon] * 2];
            expGathered[Actor.selectedWeapon] = expNeeded[Actor.selectedWeapon];
        }
        int[] slotCharms = new int[3];
        for (int ii = 0; ii < 3; ii++) {
            int slotCharm;
            // Item code = (type - 1) * 3 + level; for example type 2 with level 1 gives 4, which
            // draws icon charmFrames[3] and text texts[232]. A type of 0 with level 0 gives -3,
            // which takes the empty-slot branch.
            if ((slotCharm = (Actor.charmKinds[Actor.selectedWeapon * 3 + ii] - 1) * 3 + Actor.charmGrades[Actor.selectedWeapon
                    * 3 + ii]) > 0) {
                slotCharms[ii] = slotCharm;
                itemSprites.draw(0, charmFrames[slotCharm - 1], 105, 115 + ii * 22,
                        false, false);
                drawParagraph(
                        texts[229 + (slotCharm - 1)], 0, 128, 3 + 94 + ii * 22,
                        0, 1, 240,
                        false, 0xffffff, false, false, 0);
            } else
                if (ii < levels[Actor.selectedWeapon] + 1)
                    drawParagraph(texts[65], 0, 128, 3 + 94 + ii * 22, 0, 1,
                            240,
                            false, 0xffffff, false, false, 0);
                else
                    drawParagraph(texts[64], 0, 128, 3 + 94 + ii * 22, 0, 1,
                            240,
                            false, 0xffffff, false, false, 0);
        }
        drawParagraph(texts[179 + Actor.selectedWeapon * 2], 0, 120, 63, 1, 1,
                240,
                false, 0xffffff, false, false, 0);
        drawTextBlock(0, texts[12], 0, 60, 179, 0, 60, 1);
        drawTextBlock(0, levels[Actor.selectedWeapon] + 1 + "", 0, 90, 180, 0, 60, 3);
        drawSpriteSlot(4 + Actor.selectedWeapon, 30, 77, 205, false, false, false);
        frameSprite.draw(0, 23, 135, 180, false, false);
        drawTextBlock(0, Actor.money + "", 0, 150, 182, 0, 60, 3);
        graphics.setColor(0x8b0079);
        // Bar width is first turned into a truncated percent and then scaled to 120 px; 50 of 200
        // gives 25%, so 30 px. The clip keeps the shaded rows below within that width.
        graphics.setClip(62, 206, (expGathered[Actor.selectedWeapon] * 100 / expNeeded[Actor.selectedWeapon]
                * 120 / 100), 6);
        // The rows at 206, 207-208, 209-210 and 211 use three colours to build a shaded 6 px bar.
        graphics.fillRect(62, 206, expGathered[Actor.selectedWeapon] * 100 / expNeeded[Actor.selectedWeapon]
                * 120 / 100, 1);
        graphics.fillRect(62, 209, expGathered[Actor.selectedWeapon] * 100 / expNeeded[Actor.selectedWeapon]
                * 120 / 100, 2);
        graphics.setColor(0xc100d1);
        graphics.fillRect(62, 206 + 1, expGathered[Actor.selectedWeapon] * 100 / expNeeded[Actor.selectedWeapon]
                * 120 / 100, 2);
        graphics.setColor(0xa1006f);
        graphics.fillRect(62, 206 + 5, expGathered[Actor.selectedWeapon] * 100 / expNeeded[Actor.selectedWeapon]
                * 120 / 100, 1);
        drawFrameRow(53, 205);
        // The "value/target" text starts left of centre by the width of the current value plus 8
        // px.
        int valueWidth = digitWidth(expGathered[Actor.selectedWeapon]);
        drawTextBlock(0, expGathered[Actor.selectedWeapon] + "/" + expNeeded[Actor.selectedWeapon], 0,
                120 - valueWidth - 8, 209, 0, 240, 1);
        drawPanel(47, 223, 145, 30, 0x80000000, -1, -1, graphics);
        drawParagraph(texts[144], 0, 120, 223 + (30 - fontHeight) / 2, 1,
                100, 120,
                true, 0xffffff, false, false, 0);
        if (!levelUpShown && !noCoinsShown)
            if (isKeyJustPressed(4)) {
                selectedWeaponSlot--;
                if (selectedWeaponSlot < 0) {
                    // Stepping below 0 wraps to the last filled slot, found by counting slot ids
                    // that are not -1.
                    int count = 0;
                    for (int ii = 0; ii < Actor.equipped.length; ii++)
                        if (Actor.equipped[ii] != -1)
                            count++;
                    selectedWeaponSlot = count - 1;
                }
                labelScroll = 0;
            } else
                if (isKeyJustPressed(8)) {
                    selectedWeaponSlot++;
                    int count = 0;
                    for (int ii = 0; ii < Actor.equipped.length; ii++)
                        if (Actor.equipped[ii] != -1)
                            count++;
                    if (selectedWeaponSlot >= count)
                        selectedWeaponSlot = 0;
                    labelScroll = 0;
                } else
                    if (isKeyJustPressed(1114112))
                        ;
                    else
                        if (isKeyHeld(16)) {
                            labelScroll = 0;
                            // Spend coins on experience; the step grows the longer the key is held
                            if (Actor.money > 0 && levels[Actor.selectedWeapon] != 2) {
                                int amount;
                                // The step grows with spendTotal: the first 11 steps of a hold add
                                // 10 each (totals 0 to 100), then 20 each until the total passes
                                // 1000, then 50.
                                if (spendTotal <= 100)
                                    amount = 10;
                                else
                                    if (spendTotal <= 1000)
                                        amount = 20;
                                    else
                                        amount = 50;
                                spendTotal += amount;
                                int coinsLeft;
                                // When fewer coins remain than the step, only the rest is moved;
                                // with 7 coins and a step of 10, coinsLeft is -3, so 7 is added and
                                // coins drop to 0.
                                if ((coinsLeft = Actor.money - amount) >= 0) {
                                    expGathered[Actor.selectedWeapon] += amount;
                                    Actor.money -= amount;
                                } else {
                                    expGathered[Actor.selectedWeapon] += amount + coinsLeft;
                                    Actor.money -= amount + coinsLeft;
                                }
                                // The spark is drawn at the bar's current right end, using the
                                // same width formula as the bar.
                                drawSpriteFrame(
                                        13,
                                        effectFrames[sparkIndex],
                                        62 + (expGathered[Actor.selectedWeapon] * 100
                                                / expNeeded[Actor.selectedWeapon] * 120 / 100),
                                        209, false);
                                if (++sparkIndex >= effectFrames.length)
                                    sparkIndex = 0;
                                // Reaching the target raises the level, resets progress to 0 and
                                // gives back any excess as coins; on reaching level 2 the bar is
                                // filled with that level's value. The method then returns, and the
                                // popup appears on the next frame.
                                if (expGathered[Actor.selectedWeapon] >= expNeeded[Actor.selectedWeapon]) {
                                    levels[Actor.selectedWeapon]++;
                                    int overflow = expGathered[Actor.selectedWeapon]
                                            - expNeeded[Actor.selectedWeapon];
                                    expGathered[Actor.selectedWeapon] = 0;
                                    if (overflow > 0)
                                        Actor.money += overflow;
                                    if (levels[Actor.selectedWeapon] == 2) {
                                        expNeeded[Actor.selectedWeapon]
                                                = weaponLevelStats[Actor.selectedWeapon * 6 + levels[Actor.selectedWeapon]
                                                        * 2];
                                        expGathered[Actor.selectedWeapon] = expNeeded[Actor.selectedWeapon];
                                    }
                                    Actor.bonusesApplied = false;
                                    levelUpShown = true;
                                    return;
                                }
                            } else
                                if (Actor.money <= 0)
                                    noCoinsShown = true;
                        } else
                            if (isKeyJustPressed(131072)) {
                                setScene(15);
                                // Pickups recompute money from savedMoney, so the base takes the
                                // coins spent here; otherwise they come back with the next coin.
                                Actor.savedMoney = Actor.money - (coinCount * SpriteData.coinValues[1] + smallCoinCount * SpriteData.coinValues[0]);
                                selectedWeaponSlot = 0;
                                selectedRow = 0;
                                SoundManager.resumeMusic();
                                labelScroll = 0;
                            } else
                                spendTotal = 0;
        else {
            if (levelUpShown) {
                drawFramedBox(30, 85, 180, 150, 0xa0000000, 0x676953, 0xffffff, 2,
                        0xf);
                // Each row has its own table of text indices; an unknown row leaves the table from
                // the previous selection in place.
                switch (Actor.selectedWeapon) {
                case 0:
                    activeLines = hero0Lines;
                    break;
                case 1:
                    activeLines = hero1Lines;
                    break;
                case 2:
                    activeLines = hero2Lines;
                    break;
                case 3:
                    activeLines = hero3Lines;
                    break;
                case 4:
                    activeLines = hero4Lines;
                    break;
                default:
                    break;
                }
                // The six lines are centred as a block on the 50 px band starting at y 135; with a
                // font height of 12 the first line sits at 135 + (50 - 72) / 2 = 124.
                drawParagraph(
                        texts[activeLines[0]], 0, 120, 135 + (50 - 6 * fontHeight)
                                / 2, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
                drawParagraph(
                        texts[activeLines[1]], 0, 120, 135 + (50 - 6 * fontHeight)
                                / 2 + 1 * fontHeight, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
                drawParagraph(
                        texts[activeLines[2]], 0, 120, 135 + (50 - 6 * fontHeight)
                                / 2 + 2 * fontHeight, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
                drawParagraph(
                        texts[activeLines[3]], 0, 120, 135 + (50 - 6 * fontHeight)
                                / 2 + 3 * fontHeight, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
                drawParagraph(
                        texts[activeLines[4]], 0, 120, 135 + (50 - 6 * fontHeight)
                                / 2 + 4 * fontHeight, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
                // At level 2 the last line reads the text five entries further on in texts.
                drawParagraph(
                        texts[activeLines[5] + (levels[Actor.selectedWeapon] == 2 ? 5 : 0)],
                        0, 120, 135 + (50 - 6 * fontHeight) / 2 + 5
                                * fontHeight,
                        1, 100, 120,
                        true, 0xffffff, false, false, 0);
            }
            if (noCoinsShown) {
                drawFramedBox(10, 135, 220, 50, 0xa0000000, 0x676953, 0xffffff, 2,
                        0xf);
                drawParagraph(texts[311], 0, 120, 135 + (50 - fontHeight)
                        / 2, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
            }
            // Key mask 131072 closes both popups together.
            if (isKeyJustPressed(131072)) {
                noCoinsShown = levelUpShown = false;
                return;
            }
        }
    }
    /**
     * Draws that frame of sprite sheet spriteNum at (x, y). When the sheet's data is still
     * null, the sheet first takes it from sheetRenderers if useRenderer is set, or else from images. The draw
     * call is the same in every branch.
     */
    private static void drawSpriteFrame(
            int spriteNum,
            int frame,
            int x,
            int y,
            boolean useRenderer) {
        if (useRenderer) {
            if (sprites[spriteNum].renderer == null) {
                sprites[spriteNum].renderer = sheetRenderers[spriteNum];
                sprites[spriteNum].draw(0, frame, x, y, false, false);
            } else
                sprites[spriteNum].draw(0, frame, x, y, false, false);
        } else {
            if (sprites[spriteNum].image == null) {
                sprites[spriteNum].image = images[spriteNum];
                sprites[spriteNum].draw(0, frame, x, y, false, false);
            } else
                sprites[spriteNum].draw(0, frame, x, y, false, false);
        }
    }
    /**
     * Builds the floor square root one bit at a time from bit 15 down, keeping a bit only if the
     * square stays within the input. For 10, bits 3 and 2 are dropped (64 and 16 exceed 10), bits
     * 1 and 0 are kept (4 and 9), giving 3. Negative input returns 0.
     */
    public static int isqrt(int value) {
        int root = 0;
        if (value < 0)
            return 0;
        for (int bit = 15; bit >= 0; bit--) {
            if ((root = root | 1 << bit) * root > value) {
                root = root & ~(1 << bit);
            }
        }
        return root;
    }
    /**
     * Draws the menu and handles one frame of keys. menuSubState values 2 and 3 take keys in place of
     * normal navigation, and each handled key causes at most one state change.
     */
    private static void drawInGameMenu() {
        graphics.setClip(0, 0, 240, 320);
        drawFramedBox(40, 54, 160, 212, 0xa0000000, 0x676953, 0xffffff, 2, 0xf);
        drawParagraph(texts[21], 0, 120, 81, 1, 20, 120, true,
                0xffffff,
                false, false, 0);
        for (int ii = 0; ii < menuItems.length; ii++) {
            if (ii == menuSelection) {
                // The selected row gets a filled strip of height fontHeight behind its text.
                fillColorRect(0x523029, 66, 107 + ii * fontHeight, 108,
                        Game.fontHeight);
                drawParagraph(texts[menuItems[ii]], 0, 120, 107
                        + ii * fontHeight, 1, 20, 120, true, 0xffffff,
                        false, false, 0);
            } else
                drawParagraph(texts[menuItems[ii]], 0, 120, 107
                        + ii * fontHeight, 1, 20, 120, true, 0xffffff,
                        false, false, 0);
        }
        // Confirm panel: key mask 1114112 goes to scene 5 and pauses the music, and 131072 only
        // closes the panel.
        if (menuSubState == 2) {
            drawFramedBox(40, 135, 160, 50, 0x80000000, 0x676953, 0xffffff, 2,
                    0xf);
            drawParagraph(
                    texts[52], 0, 120, 135 + (50 - fontHeight) / 2, 1,
                    20, 120,
                    true,
                    0xffffff, false, false, 0);
            if (isKeyJustPressed(1114112)) {
                setScene(5);
                menuSubState = 0;
                SoundManager.pauseMusic();
                return;
            }
            if (isKeyJustPressed(131072)) {
                menuSubState = 0;
                return;
            }
        } else
            if (menuSubState == 3) {
                if (isKeyJustPressed(1114112)) {
                    quitRequested = true;
                    menuSubState = 0;
                    SoundManager.pauseMusic();
                    return;
                }
                if (isKeyJustPressed(131072)) {
                    menuSubState = 0;
                    return;
                }
            } else
                if (isKeyJustPressed(1)) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuItems.length - 1;
                        return;
                    }
                } else
                    if (isKeyJustPressed(2)) {
                        menuSelection++;
                        if (menuSelection > menuItems.length - 1) {
                            menuSelection = 0;
                            return;
                        }
                    } else
                        if (isKeyJustPressed(1114112)) {
                            // Item 3 does not change scene but sets menuSubState to 2, so the confirm
                            // panel appears from the next frame.
                            switch (menuSelection) {
                            case 0:
                                setScene(15);
                                SoundManager.resumeMusic();
                                break;
                            case 1:
                                setScene(29);
                                break;
                            case 2:
                                setScene(28);
                                break;
                            case 3:
                                menuSubState = 2;
                                break;
                            default:
                                break;
                            }
                        } else
                            if (isKeyJustPressed(131072)) {
                                setScene(15);
                                SoundManager.resumeMusic();
                            }
    }
    /**
     * The clip is left set to this rectangle, so drawing that follows is held to it unless the
     * clip is reset.
     */
    private static void fillColorRect(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
    /**
     * Shows a fixed panel with a status line, and in state 9 saves once and leaves to scene 15
     * after two seconds.
     */
    private static void drawSaveMessage() {
        drawFramedBox(40, 155, 160, 40, 0xff000000, 0x676953, 0xffffff, 2, 0);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 240, 320);
        // texts[55] shows before the save and for 2000 ms after it, then texts[73] is shown.
        if (!messageShown)
            graphics.drawString(texts[55], 120, 155 + (40 - fontHeight)
                    / 2, Graphics.HCENTER | Graphics.TOP);
        else
            if (System.currentTimeMillis() - messageStartTime < 2000L)
                graphics.drawString(texts[55], 120, 155 + (40 - fontHeight)
                        / 2, Graphics.HCENTER | Graphics.TOP);
            else
                graphics.drawString(texts[73], 120, 155 + (40 - fontHeight)
                        / 2, Graphics.HCENTER | Graphics.TOP);
        if (menuSubState == 9) {
            if (!messageShown) {
                // messageShown is set only when saveGame reports success, so a failed save is
                // tried again on the next frame.
                if (saveGame(saveSlot)) {
                    messageShown = true;
                    messageStartTime = System.currentTimeMillis();
                }
            } else
                if (System.currentTimeMillis() - messageStartTime > 2000L) {
                    setScene(15);
                    menuSubState = 0;
                    messageShown = false;
                    messageStartTime = 0L;
                }
        }
    }

   /*
 * Draws and runs a four-tab in-game menu on a 240 by 320 canvas, and formats the numbers it shows.
 * drawCharacterMenu is called once per frame. It repaints the tab strip and body frame, then
 * renders the tab chosen by menuSelection from Actor and Game values and the texts table.
 * Last, it reads held keys and updates the shared static selection fields, so the next frame shows
 * the move. While confirmBoxOpen is set, a confirmation box takes over input. Equipping a charm spans
 * two tabs: confirming a slot on tab 2 opens tab 3 with charmSlotChosen set, and a successful use
 * there returns to tab 2.
 * All state is static, so every frame and every caller shares the same menu selection and cursor
 * values.
 */
    /** Draws the current menu tab and handles its key input. */
    private static void drawCharacterMenu() {
        // Clears the whole screen to black every frame, so nothing from the previous tab survives.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // inactive tabs
        for (int i = 0; i < 4; i++) {
            if (menuSelection != i) {
                // Inactive tabs sit 23 px apart starting at x 32 and use body frame 37 with icon
                // 14 + i. The active tab uses frame 36 and icon 8 + i instead.
                frameSprite.draw(0, 37, 32 + i * 23, 72, false, false);
                frameSprite.draw(0, 14 + i, 32 + i * 23 + 3, 56, false, false);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xE7C9A5);
        // A 2 px border around the body box, which spans x 32 to 200 and y 70 to 252; the inner
        // fill below leaves only this border visible.
        graphics.fillRect(32, 70, 166, 2);
        graphics.fillRect(198, 70, 2, 182);
        graphics.fillRect(32, 70, 2, 182);
        graphics.fillRect(32, 250, 168, 2);

        graphics.setColor(0);
        graphics.fillRect(34, 72, 162, 178);

        // active tab and frame corners
        graphics.fillRect(32 + menuSelection * 23, 68, 23, 4);
        frameSprite.draw(0, 36, 32 + menuSelection * 23, 72, false, false);
        frameSprite.draw(0, 8 + menuSelection, 32 + menuSelection * 23 + 3, 56, false, false);
        // The same corner frame serves all four corners, mirrored by the two flip flags.
        frameSprite.draw(0, 35, 41, 70, true, false);
        frameSprite.draw(0, 35, 192, 70, false, false);
        frameSprite.draw(0, 35, 41, 252, true, true);
        frameSprite.draw(0, 35, 192, 252, false, true);

        if (menuSelection == 0) {
            int barWidth = drawHealthBar();

            graphics.setColor(0x8B0079);
            // Bar length is the whole-number percentage scaled to barWidth. With 3 of 8 collected
            // and barWidth 120: 300 / 8 = 37, and 37 * 120 / 100 = 44 px. experienceNeeded must not be
            // 0, or the integer division throws ArithmeticException.
            graphics.setClip(62, 225, Actor.experience * 100 / Actor.experienceNeeded * barWidth / 100, 6);
            graphics.fillRect(62, 225, Actor.experience * 100 / Actor.experienceNeeded * barWidth / 100, 1);
            graphics.fillRect(62, 228, Actor.experience * 100 / Actor.experienceNeeded * barWidth / 100, 2);
            graphics.setColor(0xC100D1);
            graphics.fillRect(62, 226, Actor.experience * 100 / Actor.experienceNeeded * barWidth / 100, 2);
            graphics.setColor(0xA1006F);
            graphics.fillRect(62, 230, Actor.experience * 100 / Actor.experienceNeeded * barWidth / 100, 1);

            drawHealthBarFrame();
            drawFrameRow(53, 224);

            drawPanel(100, 117, 95, 40, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawPanel(100, 167, 95, 40, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawFramedBox(43, 117, 50, 80, Integer.MIN_VALUE, -1, -1, 1, 5);
            frameSprite.draw(0, 24, 69, 161, false, false);
            drawTextBlock(0, texts[12], 0, 43, 181, 0, 60, 1);
            int level = Actor.playerLevel + 1;
            // Zero-pads one-digit levels: stored level 0 shows as 01, and level 9 shows as 10.
            drawTextBlock(0, (level < 10 ? "0" : "") + level, 0, 71, 183, 0, 60, 3);
            drawTextBlock(0, texts[47], 0, 38, 88, 0, 60, 1);

            // labels
            String[] labels = { texts[42], texts[41],
                    texts[43], texts[45] };
            for (int i = 0; i < 4; i++) {
                // Rows 0 and 1 go into the upper panel at y 123 and 138; rows 2 and 3 go into the
                // lower panel at 173 and 188.
                drawTextBlock(0, labels[i], 0, 102, (i < 2 ? 123 : 173) + i % 2 * 15, 0, 60, 1);
            }
            drawTextBlock(0, texts[49], 0, 103, 234, 0, 60, 1);
            int healthWidth = digitWidth(Actor.player.health);
            // Aligns the count by its digits, since digitWidth moves x left 8 px per digit: health 5
            // starts at x 120 and health 12 at x 112.
            drawTextBlock(0, Actor.player.health + "/" + Actor.maxHealth, 0, 120 - healthWidth + 8, 89, 0, 240, 3);
            int collectedWidth = digitWidth(Actor.experience);
            drawTextBlock(0, Actor.experience + "/" + Actor.experienceNeeded, 0, 120 - collectedWidth - 2, 222, 0, 240, 3);
            for (int i = 0; i < 4; i++) {
                drawTextBlock(0, ":", 0, 129, (i < 2 ? 126 : 176) + i % 2 * 15, 0, 60, 3);
            }

            String timeText = formatTime(elapsedMs, true);
            String[] values = { "" + Actor.player.attackPower,
                    "" + Actor.player.defensePower, "" + Actor.money, timeText };
            for (int i = 0; i < 4; i++) {
                drawTextBlock(0, values[i], 0, 135, (i < 2 ? 125 : 175) + i % 2 * 15, 0, 60, 3);
            }
        } else if (menuSelection == 1) {
            drawHealthBar();
            drawHealthBarFrame();
            drawFramedBox(47, 115, 145, 90, 0x502D2D2F, 0x676953, 0xFFFFFF, 2, 15);
            drawPanel(47, 215, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawRepeatedRows(52, 118, 125, 20, 0x191919, 21, 4, 21);

            int healthWidth = digitWidth(Actor.player.health);
            drawTextBlock(0, Actor.player.health + "/" + Actor.maxHealth, 0, 120 - healthWidth + 8, 89, 0, 240, 3);

            // Clamps the cursor when the list has shrunk since the last frame, for example after
            // an item's last unit is used.
            if (selectedItem >= itemCount && itemCount != 0) {
                selectedItem = itemCount - 1;
                selectedRow = itemCount - 1;
            }

            // entries holds names, icons and counts, followed by the selected entry
            int[] entries = packEntries(itemIds, SpriteData.itemFrames, itemCounts, selectedItem);
            // Three values per entry plus the trailing index: 3 entries give length 10, and 10 / 3
            // = 3.
            itemCount = entries.length / 3;
            selectedSourceIndex = entries[entries.length - 1];
            int first = 0;
            // Keeps the cursor inside the four visible rows: with selectedItem 5, first is 2 and
            // rows 2 to 5 are shown.
            if (selectedItem >= 4) {
                first = selectedItem - 4 + 1;
            }
            for (int i = 0; i < 4; i++) {
                if (i < itemCount) {
                    drawTextBlock(0, "x", 0, 74, 123 + i * 21, 0, 120, 3);
                    // Icons form the second third of entries and counts the last third, each
                    // offset by itemCount from the name.
                    itemSprites.draw(0, entries[i + first + itemCount * 1], 55, 136 + i * 22, false, false);
                    if (selectedRow == i + first) {
                        drawParagraph(texts[entries[i + first]], 0, 175, 118 + i * 21, 8, 2, 176, false, 0xFFFFFF, false, false, 0);
                        // The selected row's count uses style 1 instead of 0. Two-digit counts
                        // start 5 px further left so the digits stay aligned.
                        drawTextBlock(1, "" + entries[i + first + itemCount * 2], 0,
                                61 + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 123 + i * 21, 0, 120, 3);
                    } else {
                        drawParagraph(texts[entries[i + first]], 0, 175, 118 + i * 21, 8, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(0, "" + entries[i + first + itemCount * 2], 0,
                                61 + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 123 + i * 21, 0, 120, 3);
                    }
                }
            }
            if (itemCount > 0) {
                drawScrollingLabel(47, 215, 145, 30, texts[itemIds[selectedSourceIndex] + 1]);
                drawScrollBar(182, 118, 84, itemCount, selectedRow);
                drawSelectionFrame(52, 118, 3, 0, 21, selectedRow);
            }
            drawTextBlock(0, texts[47], 0, 38, 88, 0, 60, 1);

        } else if (menuSelection == 2) {
            drawPanel(47, 215, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawMenuArrows(26, 72 - arrowSpread - 8, 180 + arrowSpread, 95);
            drawRepeatedRows(102, 129, 92, 22, 0x191919, 21, 3, 22);

            // charm slots of the selected character
            Actor.selectedWeapon = Actor.equipped[selectedWeaponSlot];
            int[] slotCharms = new int[3];
            for (int i = 0; i < 3; i++) {
                int slotCharm;
                // Combines charm type and level into a 1-based charm number. For example, type 2
                // with level 1 gives 4, which selects charmFrames[3] and text 232. Type 0 with a
                // level under 3 gives 0 or less, so the slot counts as empty.
                if ((slotCharm = (Actor.charmKinds[Actor.selectedWeapon * 3 + i] - 1) * 3
                        + Actor.charmGrades[Actor.selectedWeapon * 3 + i]) > 0) {
                    slotCharms[i] = slotCharm;
                    itemSprites.draw(0, SpriteData.charmFrames[slotCharm - 1], 105, 149 + i * 22, false, false);
                    drawParagraph(texts[229 + slotCharm - 1], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(emptySlotColor);
                    // Empty slots below levels + 1 are unlocked and labelled with text
                    // 65; the slots above them are locked and use text 64.
                    if (i < levels[Actor.selectedWeapon] + 1) {
                        graphics.fillRect(104, 131 + i * 22, 18, 18);
                        drawParagraph(texts[65], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                    } else {
                        graphics.fillRect(104, 131 + i * 22, 18, 18);
                        drawParagraph(texts[64], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                    }
                }
            }
            // Rows 1 to 3 map to slots 0 to 2, both for the frame and for
            // Actor.selectedCharmSlot. Row 0, the selector, gets no frame.
            if (selectedRow >= 1 && selectedRow < 5) {
                Actor.selectedCharmSlot = selectedRow - 1;
                drawSelectionFrame(102, 129, 3, 0, 22, selectedRow > 4 ? 0 : selectedRow - 1);
            }

            drawTextBlock(0, texts[12], 0, 132, 110, 0, 60, 1);
            drawTextBlock(0, "" + (levels[Actor.selectedWeapon] + 1), 0, 162, 112, 0, 60, 3);
            // The character's name is at text 179 + 2c and its description at 180 + 2c.
            drawParagraph(texts[179 + Actor.selectedWeapon * 2], 0, 120, 84, 1, 2, 176, false, 0xFFFFFF, false, false, 0);
            drawSpriteSlot(4 + Actor.selectedWeapon, 30, 77, 225, false, false, false);

            // Outside the slot column, a fixed hint (text 93) is shown. Inside it, row 0 shows the
            // character description and a filled slot row shows its charm's description.
            if (inSlotColumn) {
                if (selectedRow >= 1 && selectedRow < 5) {
                    if (slotCharms[selectedRow - 1] > 0) {
                        drawScrollingLabel(47, 213, 145, 30, texts[charmIds[slotCharms[selectedRow - 1] - 1] + 1]);
                    }
                } else {
                    drawScrollingLabel(47, 213, 145, 30, texts[180 + Actor.selectedWeapon * 2]);
                }
            } else {
                drawScrollingLabel(47, 213, 145, 30, texts[93]);
            }
        } else if (menuSelection == 3) {
            drawFramedBox(47, 89, 145, 114, 0x502D2D2F, 0x676953, 0xFFFFFF, 2, 15);
            drawPanel(47, 213, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawRepeatedRows(51, 91, 128, 20, 0x191919, 21, 5, 22);

            if (selectedItem >= itemCount && itemCount != 0) {
                selectedItem = itemCount - 1;
                selectedRow = itemCount - 1;
            }

            // Same packing as tab 1, but this list has five visible rows.
            int[] entries = packEntries(charmIds, SpriteData.charmFrames, charmCounts, selectedItem);
            itemCount = entries.length / 3;
            selectedSourceIndex = entries[entries.length - 1];
            int first = 0;
            int countX = 98;
            if (selectedItem >= 5) {
                first = selectedItem - 5 + 1;
            }
            for (int i = 0; i < 5; i++) {
                if (i < itemCount) {
                    countX -= countX + 12;
                    if (selectedRow == i + first) {
                        drawParagraph(texts[entries[i + first]], 0, 76, 91 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(1, "" + entries[i + first + itemCount * 2], 0,
                                51 + countX + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 96 + i * 22, 0, 120, 3);
                    } else {
                        drawParagraph(texts[entries[i + first]], 0, 76, 91 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(0, "" + entries[i + first + itemCount * 2], 0,
                                51 + countX + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 96 + i * 22, 0, 120, 3);
                    }
                }
            }
            if (itemCount > 0) {
                drawScrollingLabel(47, 213, 145, 30, texts[charmIds[selectedSourceIndex] + 1]);
                drawScrollBar(184, 93, 110, itemCount, selectedRow);
                drawSelectionFrame(51, 91, 4, 0, 22, selectedRow);
            }
        } else if (menuSelection == 5) {
            drawPanel(37, 85, 100, 92, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawRepeatedRows(40, 88, 84, 22, 0x191919, 21, 4, 21);
            drawSelectionFrame(40, 88, 3, 0, 21, selectedRow);
            drawScrollBar(130, 90, 85, 5, selectedRow);
            drawFramedBox(147, 85, 50, 92, Integer.MIN_VALUE, -1, -1, 1, 5);

            // animation preview for the selected row
            int[] frames = null;
            switch (selectedRow) {
                case 0:
                    frames = setA;
                    break;
                case 1:
                    frames = setB;
                    break;
                case 2:
                    frames = setC;
                    break;
                case 3:
                    frames = setD;
                    break;
                case 4:
                    frames = setE;
                    break;
                case 5:
                    frames = setF;
                    break;
                default:
                    break;
            }
            // Advances the preview one frame per draw, wrapping to 0 at the end of the current
            // row's array.
            previewFrame = ++previewFrame >= frames.length ? 0 : previewFrame;
            // Runs once: after the first pass previewLayers[0] is non-null, and the array keeps these
            // layers.
            if (previewLayers[0] == null) {
                previewLayers[0] = sprites[1];
                previewLayers[1] = sprites[4];
                previewLayers[2] = sprites[2];
            }

            for (int i = 0; i < previewLayers.length; i++) {
                // Every layer draws the same frame index at one spot, so the layers stack into one
                // picture.
                previewLayers[i].draw(0, frames[previewFrame], 179, 167, false, false);
            }

            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < 4; i++) {
                // pageOffset decides which four of the five rows are listed, with gem icons to
                // match.
                drawTextBlock(0, texts[textIds[i + pageOffset]], 0, 66, 93 + i * 21, 0, 180, 2);
                itemSprites.draw(0, spriteIds[i + pageOffset], 43, 108 + i * 21, false, false);
            }

            // description text
            drawPanel(37, 197, 166, 35, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawScrollingLabel(37, 192, 166, 45, texts[textIds[selectedRow] + 1]);
        }

        if (resetFlag) {
            resetInput();
        }

        // The dialog is drawn after the tab so it covers it. Each handled key returns at once, so
        // the tab's own key handling does not also act on the same press.
        if (confirmBoxOpen) {
            if (inSlotColumn) {
                drawFramedBox(10, 135, 220, 50, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, 1, 0);
                // Centres one text line vertically in the 50 px box: with fontHeight 14, the text
                // sits at y 153.
                drawParagraph(texts[63], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                // Confirming from tab 2's slot column moves to the charm list on tab 3.
                // charmSlotChosen, set when this dialog opened, lets tab 3 accept a choice.
                if (isKeyJustPressed(1114112)) {
                    inSlotColumn = false;
                    menuSelection = 3;
                    confirmBoxOpen = false;
                    selectedRow = 0;
                    arrowSpread = 0;
                    selectedWeaponSlot = 0;
                    return;
                }
                if (isKeyJustPressed(131072)) {
                    confirmBoxOpen = false;
                    return;
                }

            } else {
                drawFramedBox(10, 135, 220, 50, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, 1, 0);
                if (menuSelection == 1) {
                    // When the last entry of itemCounts is highlighted, the box shows only text 98
                    // and can only be dismissed.
                    if (selectedSourceIndex == itemCounts.length - 1) {
                        drawParagraph(texts[98], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                        if (isKeyJustPressed(131072)) {
                            confirmBoxOpen = false;
                        }
                        return;
                    }
                    drawParagraph(texts[61], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                } else {
                    drawParagraph(texts[62], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                }

                if (isKeyJustPressed(1114112)) {
                    if (menuSelection == 1) {
                        // Actor.applyItem receives the count array, 0 for items or 1 for charms,
                        // and the entry index. A unit is taken off here only when it returns true;
                        // on false the dialog stays open.
                        if (Actor.applyItem(itemCounts, 0, selectedSourceIndex)) {
                            itemCounts[selectedSourceIndex]--;
                            if (itemCounts[selectedSourceIndex] <= 0) {
                                labelScroll = 0;
                            }
                            confirmBoxOpen = false;
                            return;
                        }
                    } else if (Actor.applyItem(charmCounts, 1, selectedSourceIndex)) {
                        charmCounts[selectedSourceIndex]--;
                        if (charmCounts[selectedSourceIndex] < 0) {
                            labelScroll = 0;
                        } else {
                            // After a charm is used, the selection is cleared and the menu goes
                            // back to tab 2.
                            charmSlotChosen = false;
                            selectedWeaponSlot = 0;
                            selectedRow = 0;
                            itemCount = 0;
                            selectedItem = 0;
                            pageOffset = 0;
                            menuSelection = 2;
                        }
                        confirmBoxOpen = false;
                        Actor.bonusesApplied = false;
                        return;
                    }
                } else if (isKeyJustPressed(131072)) {
                    confirmBoxOpen = false;
                    return;
                }
            }

        } else if (inSlotColumn) {
            // On tab 2 with the cursor in the slot column, keys act on the character and its slots
            // instead of switching tabs.
            switch (menuSelection) {
                case 2:
                    if (selectedRow == 0) {
                        // Entering the selector restarts arrowSpread at 3; leaving it resets
                        // arrowSpread to 0.
                        if (arrowSpread == 0) {
                            arrowSpread = 3;
                        }
                        if (isKeyJustPressed(4)) {
                            // previous occupied slot
                            for (int i = 0; i < Actor.equipped.length; i++) {
                                selectedWeaponSlot--;
                                if (selectedWeaponSlot < 0) {
                                    selectedWeaponSlot = Actor.equipped.length - 1;
                                }
                                selectedWeaponSlot %= Actor.equipped.length;
                                if (Actor.equipped[selectedWeaponSlot] != -1) {
                                    break;
                                }
                            }
                            labelScroll = 0;
                            break;
                        }
                        if (isKeyJustPressed(8)) {
                            // next occupied slot
                            for (int i = 0; i < Actor.equipped.length; i++) {
                                selectedWeaponSlot++;
                                selectedWeaponSlot %= Actor.equipped.length;
                                if (Actor.equipped[selectedWeaponSlot] != -1) {
                                    break;
                                }
                            }
                            labelScroll = 0;
                            break;
                        }
                        // Moving up from row 0 leaves the slot column.
                        if (isKeyJustPressed(1)) {
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 0;
                                inSlotColumn = false;
                            }
                            labelScroll = 0;
                            break;
                        }
                        if (isKeyJustPressed(2)) {
                            selectedRow++;
                            labelScroll = 0;
                            break;
                        }
                        if (isKeyJustPressed(131072)) {
                            setScene(15);
                            selectedRow = 0;
                            arrowSpread = 0;
                            selectedWeaponSlot = 0;
                            inSlotColumn = false;
                            SoundManager.resumeMusic();
                        }
                        break;
                    }
                    if (isKeyJustPressed(1)) {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 0;
                            inSlotColumn = false;
                        }
                        labelScroll = 0;
                        break;
                    }
                    if (isKeyJustPressed(2)) {
                        selectedRow++;
                        // Past the last unlocked slot the cursor wraps to row 0 and leaves the
                        // column. For example, level 1 allows rows up to 2.
                        if (selectedRow > levels[Actor.selectedWeapon] + 1) {
                            selectedRow = 0;
                            inSlotColumn = false;
                        }
                        labelScroll = 0;
                        break;
                    }
                    // Confirm on a slot row opens the dialog and sets charmSlotChosen, which tab
                    // 3 needs later.
                    if (isKeyJustPressed(1114112) && selectedRow != 0) {
                        confirmBoxOpen = true;
                        charmSlotChosen = true;
                    }
                    break;
                default:
                    break;
            }
            // Key 131072 leaves the menu for state 15, resumes music and clears the slot state,
            // from any row of the column.
            if (isKeyJustPressed(131072)) {
                setScene(15);
                selectedRow = 0;
                arrowSpread = 0;
                selectedWeaponSlot = 0;
                inSlotColumn = false;
                SoundManager.resumeMusic();
                return;
            }
        } else if (isKeyJustPressed(4)) {
            // A tab change drops all selection state, so the new tab starts at its first row; tabs
            // 0 and 3 wrap to each other.
            charmSlotChosen = false;
            selectedWeaponSlot = 0;
            selectedRow = 0;
            itemCount = 0;
            selectedItem = 0;
            menuSelection--;
            pageOffset = 0;
            if (menuSelection < 0) {
                menuSelection = 3;
                return;
            }
        } else if (isKeyJustPressed(8)) {
            charmSlotChosen = false;
            selectedWeaponSlot = 0;
            selectedRow = 0;
            itemCount = 0;
            selectedItem = 0;
            menuSelection++;
            pageOffset = 0;
            if (menuSelection >= 4) {
                menuSelection = 0;
                return;
            }
        } else {
            if (isKeyJustPressed(2)) {
                // Row and item advance together and wrap to 0 past the last entry.
                if (menuSelection == 1) {
                    selectedRow++;
                    selectedItem++;
                    if (selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    if (selectedRow >= itemCount) {
                        selectedRow = 0;
                    }
                    if (itemCount >= 4) {
                        // pageOffset grows only while the row is beyond the four visible rows;
                        // otherwise it returns to 0.
                        pageOffset = selectedRow > 3 ? pageOffset + 1 : 0;
                    } else {
                        pageOffset = selectedRow > itemCount - 1 ? pageOffset + 1 : 0;
                    }
                } else if (menuSelection == 2) {
                    // On tab 2, down enters the slot column at the selector, while up enters it at
                    // the last unlocked slot.
                    inSlotColumn = true;
                    selectedRow = 0;
                } else if (menuSelection == 3) {
                    selectedRow++;
                    selectedItem++;
                    if (selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    if (selectedRow >= itemCount) {
                        selectedRow = 0;
                    }
                    if (itemCount >= 5) {
                        pageOffset = selectedRow > 4 ? pageOffset + 1 : 0;
                    } else {
                        pageOffset = selectedRow > itemCount - 1 ? pageOffset + 1 : 0;
                    }
                } else if (menuSelection == 5) {
                    selectedRow++;
                    if (selectedRow >= 5) {
                        selectedRow = 0;
                    }
                    // Tab 5 shows five rows in a four-row list, so reaching row 4 scrolls by one.
                    pageOffset = selectedRow > 3 ? pageOffset + 1 : 0;
                }
                labelScroll = 0;
                return;
            }
            if (isKeyJustPressed(1)) {
                if (menuSelection == 1) {
                    selectedRow--;
                    if (itemCount >= 4) {
                        pageOffset = selectedRow > 3 ? pageOffset - 1 : 0;
                    } else {
                        pageOffset = selectedRow > itemCount - 1 ? pageOffset - 1 : 0;
                    }
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemCount - 1;
                    }
                    // Wrapping up from the first row jumps to the last entry and scrolls it into
                    // view: 6 items give pageOffset 2.
                    if (selectedRow < 0) {
                        selectedRow = itemCount - 1;
                        if (itemCount >= 4) {
                            pageOffset = itemCount - 4;
                        } else {
                            pageOffset = itemCount - 1;
                        }
                    }
                } else if (menuSelection == 2) {
                    inSlotColumn = true;
                    selectedRow = levels[Actor.selectedWeapon] + 1;
                } else if (menuSelection == 3) {
                    selectedRow--;
                    if (itemCount >= 5) {
                        pageOffset = selectedRow > 4 ? pageOffset - 1 : 0;
                    } else {
                        pageOffset = selectedRow > itemCount - 1 ? pageOffset - 1 : 0;
                    }
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemCount - 1;
                    }
                    if (selectedRow < 0) {
                        selectedRow = itemCount - 1;
                        if (itemCount >= 5) {
                            pageOffset = itemCount - 5;
                        } else {
                            pageOffset = itemCount - 1;
                        }
                    }
                } else if (menuSelection == 5) {
                    selectedRow--;
                    pageOffset = selectedRow > 3 ? pageOffset - 1 : 0;
                    if (selectedRow < 0) {
                        // Up from row 0 wraps to row 4 and scrolls the list by one.
                        selectedRow = 4;
                        pageOffset++;
                    }
                }
                labelScroll = 0;
                return;
            }
            if (isKeyJustPressed(1114112)) {
                // Confirm needs a non-empty list. On tab 3 it also needs charmSlotChosen, which a
                // slot choice on tab 2 sets.
                if (itemCount > 0) {
                    if (menuSelection == 1) {
                        confirmBoxOpen = true;
                        return;
                    }
                    if (menuSelection == 3 && charmSlotChosen) {
                        confirmBoxOpen = true;
                        return;
                    }
                }
            } else if (isKeyJustPressed(131072)) {
                // Leaves the menu for state 15, resumes music and resets the item cursor.
                setScene(15);
                selectedItem = 0;
                SoundManager.resumeMusic();
            }
        }
    }
    /**
     * Returns the pixel width consumed by the numeric string for {@code value}.
     * Each character occupies 8 px.
     */
    private static int digitWidth(int value) {
        // Covers values 0 to 9,999,999. Negative values count as one digit (8 px), and larger
        // values give 0. For example, 437 is below 1000, so its width is 24.
        int w = 0;
        if      (value <        10) w =  8;
        else if (value <       100) w = 16;
        else if (value <      1000) w = 24;
        else if (value <     10000) w = 32;
        else if (value <    100000) w = 40;
        else if (value <   1000000) w = 48;
        else if (value <  10000000) w = 56;
        return w;
    }
    /**
     * Formats milliseconds as HH:MM (and optionally :SS).
     *
     * @param ms        elapsed time in milliseconds
     * @param showSecs  {@code true} to include seconds
     * @return formatted time string
     */
    static String formatTime(long ms, boolean showSecs) {
        // Example: 3,725,000 ms is 3725 s, giving secs 5, mins 62, then hours 1 and mins 2, so the
        // result is "01:02:05". Hours are not capped, so 100 hours print as three digits.
        int totalSecs = (int) (ms / 1000L);
        int secs  = totalSecs % 60;
        int mins  = totalSecs / 60;
        int hours = mins / 60;
        mins = mins % 60;

        String s = "";
        if (hours < 10) s = "0";
        s += hours + ":";
        if (mins  < 10) s += "0";
        s += mins;

        if (showSecs) {
            s += ":";
            if (secs < 10) s += "0";
            s += secs;
        }
        return s;
    }

   /*
 * Draws several canvas screens on a 240 by 320 area: a shop where listed entries are bought or
 * sold for Actor.money, a text screen that scrolls upward, a pause confirmation and the in-play
 * HUD. All state lives in static fields that persist between frames. Each draw method paints and
 * also advances its own counters, timers and key handling once per call, so it must be called
 * exactly once per frame. The shop first compacts the shared item arrays with packEntries, then
 * draws rows from that packed list, clamps the chosen amount against money and stock, and commits
 * the transaction. Scene changes go through setScene.
 */
    // Keeps only entries with a non-zero count and lays them out as three rows
    // (ids, frames, counts); the last element holds the source index of the selected entry.
    static int[] packEntries(int[] ids, int[] iconFrames, int[] counts, int selected) {
        // Example: ids {5,6,7}, counts {2,0,4}, selected 1 gives count 2 and result {5,7, c0,c2,
        // 2,4, 2}. The selected packed position 1 maps back to source index 2.
        int[] outIds = new int[ids.length];
        int[] outIconFrames = new int[iconFrames.length];
        int[] outCounts = new int[counts.length];
        int offset = 0;
        int count = 0;
        int selectedSource = 0;
        for (int k = 0; k < counts.length; ) {
            if (counts[k] != 0) {
                // selected is compared with the packed position before it is incremented, so it
                // counts only kept entries. If selected is past the last kept entry, selectedSource
                // stays 0.
                if (selected == count) {
                    selectedSource = k;
                }
                outIds[count] = ids[k];
                outIconFrames[count] = iconFrames[k];
                outCounts[count] = counts[k];
                count++;
            }
            k++;
        }
        // Three rows of count values plus one trailing slot. With no kept entries the result is
        // just {0}.
        int total = 3;
        total = total * count + 1;
        int[] result = new int[total];
        for (int row = 0; row < 3; ) {
            for (int col = 0; col < count; ) {
                if (row == 0) {
                    result[row * count + col] = outIds[col];
                } else if (row == 1) {
                    result[row * count + col] = outIconFrames[col];
                } else if (row == 2) {
                    result[row * count + col] = outCounts[col];
                }
                col++;
            }
            row++;
        }
        result[total - 1] = selectedSource;
        return result;
    }
    /**
     * Bar width is health as a whole percentage scaled to 118 pixels. For example, health 37 of 50
     * gives 74 * 118 / 100 = 87. Four horizontal stripes fill rows 92 to 97. The full width 118 is
     * returned whatever the health.
     */
    private static int drawHealthBar() {
        graphics.setClip(77, 92, Actor.player.health * 100 / Actor.maxHealth * 118 / 100, 6);
        graphics.setColor(10162497);
        graphics.fillRect(77, 92, Actor.player.health * 100 / Actor.maxHealth * 118 / 100, 1);
        graphics.fillRect(77, 95, Actor.player.health * 100 / Actor.maxHealth * 118 / 100, 2);
        graphics.setColor(16387339);
        graphics.fillRect(77, 93, Actor.player.health * 100 / Actor.maxHealth * 118 / 100, 2);
        graphics.setColor(12334389);
        graphics.fillRect(77, 97, Actor.player.health * 100 / Actor.maxHealth * 118 / 100, 1);
        return 118;
    }
    /**
     * Puts either the animation renderer or the plain image for this index onto the shared
     * SpriteSheet before drawing. The assignment stays on the sheet after the call.
     */
    private static void drawSpriteSlot(int index, int frame, int x, int y, boolean flipX, boolean flipY, boolean useRenderer) {
        if (useRenderer) {
            sprites[index].renderer = sheetRenderers[index];
            sprites[index].draw(0, frame, x, y, flipX, flipY);
            return;
        }
        sprites[index].image = images[index];
        sprites[index].draw(0, frame, x, y, flipX, flipY);
    }
    /**
     * Text starts at the right edge and moves 6 pixels left per call. It returns true and restarts
     * once it has passed fully out. For example, width 145 and a 100-pixel string restart after 41
     * calls, when labelScroll reaches 246, which is more than 245.
     */
    private static boolean drawScrollingLabel(int x, int y, int width, int height, String label) {
        currentFont = smallFont;
        graphics.setFont(currentFont);
        graphics.setClip(x, y, width, height);
        graphics.setColor(textColor);
        graphics.drawString(label, x + width - labelScroll, y + (height - fontHeight) / 2 - 1, 0);
        labelScroll += 6;
        if (labelScroll > currentFont.stringWidth(label) + width) {
            labelScroll = 0;
            return true;
        }
        return false;
    }
    /**
     * The marker moves min(row, lastRow) steps along each positive step axis. The shop passes
     * lastRow 3 and a step of 21, so the marker stays on one of the four visible rows.
     */
    private static void drawSelectionFrame(int x, int y, int lastRow, int stepX, int stepY, int row) {
        int offsetX = 0;
        int offsetY = 0;
        if (stepX > 0) {
            offsetX += (row > lastRow ? lastRow : row) * stepX;
        }
        if (stepY > 0) {
            offsetY += (row > lastRow ? lastRow : row) * stepY;
        }
        frameSprite.draw(0, 22, x + offsetX, y + offsetY, false, false);
    }
    /**
     * A negative colour skips the fill, and frameId 999 skips the sprite. Each fill starts 2
     * pixels lower and is 3 pixels shorter than the row. Four rows with step 21 start at y, y+21,
     * y+42 and y+63.
     */
    private static void drawRepeatedRows(int x, int y, int width, int height, int color, int frameId, int rows, int rowStep) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        for (int row = 0; row < rows; row++) {
            if (color >= 0) {
                graphics.fillRect(x, y + 2 + row * rowStep, width, height - 3);
            }
            if (frameId != 999) {
                frameSprite.draw(0, frameId, x, y + row * rowStep, false, false);
            }
        }
    }
    /**
     * Three tiles 44 pixels apart, with a cap at each end; the right cap is mirrored.
     */
    private static void drawFrameRow(int x, int y) {
        for (int k = 0; k < 3; k++) {
            frameSprite.draw(0, 34, x + k * 44, y, false, false);
        }
        frameSprite.draw(0, 33, x - 2, y - 2, false, false);
        frameSprite.draw(0, 33, x + 133 + 6, y - 2, true, false);
    }
    private static void drawHealthBarFrame() {
        for (int index = 0; index < 3; index++) {
            frameSprite.draw(0, 34, 68 + index * 42, 91, false, false);
        }
        frameSprite.draw(0, 33, 68, 89, false, false);
        frameSprite.draw(0, 33, 68 + 128, 89, true, false);
    }
    /**
     * Track length and thumb travel come from how many entryCount-sized units fit. For example, height
     * 84 and entryCount 6 give thumbStep 73 / 6 = 12, track 71, start y+6, and thumb at start + pos * 12. An
     * entryCount of 0 would divide by zero, so the shop calls this only when itemCount > 0.
     */
    private static void drawScrollBar(int x, int y, int height, int entryCount, int pos) {
        int thumbStep = (height - 11) / entryCount;
        int trackLength = thumbStep * (entryCount - 1) + 11;
        int startY = y + (height - trackLength) / 2;
        int thumbY = startY + pos * thumbStep;
        graphics.setColor(1644825);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(x - 2, startY, 5, trackLength);
        frameSprite.draw(0, 4, x, thumbY, false, false);
        frameSprite.draw(0, 3, x, y + 4, false, false);
        frameSprite.draw(0, 3, x, y + height - 4, false, true);
    }
    private static void drawShopScreen() {
        int row;
        paintWorld(graphics);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        drawFramedBox(42, 55, 156, 210, -1610612736, 0, 16777215, 1, 15);
        drawFramedBox(47, 130, 145, 90, 1345137967, 50 + 6777121, 16777215, 1, 0);
        drawPanel(47, 230, 145, 30, Integer.MIN_VALUE, 6777171, 16777215, graphics);
        int[] menuList = null;
        drawRepeatedRows(52, 133, 125, 20, 1644825, 21, 4, 21);
        drawRepeatedRows(77, 133, 0, 20, 1644825, 21, 4, 21);
        // If the list has shrunk, for example after the last unit of an entry was sold, the
        // selection is pulled back onto the final row.
        if (selectedItem >= itemCount && itemCount != 0) {
            selectedItem = itemCount - 1;
            selectedRow = itemCount - 1;
        }
        // Buy mode lists entries whose buyLimits value is non-zero; sell mode lists only entries
        // still held.
        if (!sellMode) {
            menuList = packEntries(itemIds, SpriteData.itemFrames, buyLimits, selectedItem);
        } else {
            menuList = packEntries(itemIds, SpriteData.itemFrames, itemCounts, selectedItem);
        }
        // Integer division drops the trailing selection slot: a length of 3n + 1 gives n.
        itemCount = menuList.length / 3;
        selectedSourceIndex = menuList[menuList.length - 1];
        int first = 0;
        // First visible entry. With selectedItem 5 it is 2, so entries 2 to 5 show and the
        // selection sits on the bottom row.
        if (selectedItem >= 4) {
            first = selectedItem - 4 + 1;
        }
        for (row = 0; row < 4; ) {
            if (row < itemCount) {
                // Buy mode shows the held count of the row's source index, which packEntries gives
                // back for the row as the selection; hidden entries shift the packed positions.
                int held = sellMode ? 0 : itemCounts[packEntries(itemIds, SpriteData.itemFrames, buyLimits, row + first)[menuList.length - 1]];
                // The packed second row, copied from SpriteData.itemFrames, gives the itemSprites
                // frame for the icon.
                itemSprites.draw(0, menuList[row + first + itemCount * 1], 55, 151 + row * 22, false, false);
                if (selectedRow == row + first) {
                    drawParagraph(texts[menuList[row + first]], 0, 99, 134 + row * 21, 0, 2, 176, false, 16777215, false, false, 0);
                    drawTextBlock(0, "x", 0, 72, 137 + row * 21, 0, 120, 2);
                    if (!sellMode) {
                        // Counts below 10 are drawn 5 pixels further right so that single and
                        // double digits line up.
                        drawTextBlock(0, "" + held, 0, 67 + (held < 10 ? 20 : 15), 138 + row * 21, 0, 120, 3);
                    } else {
                        drawTextBlock(0, "" + menuList[row + first + itemCount * 2], 0, 67 + (menuList[row + first + itemCount * 2] < 10 ? 20 : 15), 138 + row * 21, 0, 120, 3);
                    }
                } else {
                    drawParagraph(texts[menuList[row + first]], 0, 99, 134 + row * 21, 0, 2, 176, false, 16777215, false, false, 0);
                    drawTextBlock(0, "x", 0, 72, 137 + row * 21, 0, 120, 2);
                    if (!sellMode) {
                        drawTextBlock(0, "" + held, 0, 67 + (held < 10 ? 20 : 15), 138 + row * 21, 0, 120, 3);
                    } else {
                        drawTextBlock(0, "" + menuList[row + first + itemCount * 2], 0, 67 + (menuList[row + first + itemCount * 2] < 10 ? 20 : 15), 138 + row * 21, 0, 120, 3);
                    }
                }
            }
            row++;
        }
        if (itemCount > 0) {
            // texts[id + 1] is the description that follows the entry's name.
            drawScrollingLabel(47, 230, 145, 30, texts[itemIds[selectedSourceIndex] + 1]);
            drawScrollBar(182, 133, 84, itemCount, selectedRow);
            drawSelectionFrame(52, 133, 3, 0, 21, selectedRow);
        }
        if (!sellMode) {
            drawParagraph(texts[56], 0, 59, 68, 0, 2, 176, false, 16777215, false, false, 0);
            drawParagraph(texts[57], 0, 104, 68, 0, 2, 176, false, 16777215, false, false, 0);
        } else {
            drawParagraph(texts[56], 0, 59, 68, 0, 2, 176, false, 16777215, false, false, 0);
            drawParagraph(texts[57], 0, 104, 68, 0, 2, 176, false, 16777215, false, false, 0);
        }
        int shift = 0;
        if (sellMode) {
            shift = 45;
        }
        // Both arrows move by arrowPhase in opposite directions, and shift them over the second
        // header in sell mode.
        frameSprite.draw(0, 25, 52 + shift - arrowPhase, 75, false, false);
        frameSprite.draw(0, 25, 97 + shift + arrowPhase, 75, true, false);
        arrowPhase--;
        if (arrowPhase < 0) {
            arrowPhase = 2;
        }
        graphics.setColor(16733703);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(48, 91, 70, 13);
        // In states 1 and 2 the figure shown is the money after the pending transaction. This
        // block also clamps amount itself, so the amount later confirmed is already limited.
        int shownMoney = Actor.money;
        if (menuState == 1 || menuState == 2) {
            if (!sellMode) {
                shownMoney -= SpriteData.buyPrices[selectedSourceIndex] * amount;
                // Lowers amount to what money can pay for. Money 250, price 60 and amount 5 give
                // -50, so amount becomes 4 and 10 is left.
                if (shownMoney < 0) {
                    amount = Actor.money / SpriteData.buyPrices[selectedSourceIndex];
                    if (amount <= 0) {
                        amount = 0;
                    } else {
                        shownMoney = Actor.money - SpriteData.buyPrices[selectedSourceIndex] * amount;
                    }
                }
                // Keeps the held count at 99 or less. Holding 97 and choosing 4 reduces amount to
                // 2, and the remaining money is recomputed.
                if (itemCounts[selectedSourceIndex] + amount > 99) {
                    amount -= itemCounts[selectedSourceIndex] + amount - 99;
                    shownMoney = Actor.money - SpriteData.buyPrices[selectedSourceIndex] * amount;
                }
            } else {
                // Selling cannot exceed the quantity held, and the proceeds are limited so money
                // stays at 99999 or less.
                if (itemCounts[selectedSourceIndex] - amount < 0) {
                    amount = itemCounts[selectedSourceIndex];
                }
                shownMoney += SpriteData.sellPrices[selectedSourceIndex] * amount;
                if (shownMoney > 99999) {
                    amount = (99999 - Actor.money) / SpriteData.sellPrices[selectedSourceIndex];
                    shownMoney = Actor.money + SpriteData.sellPrices[selectedSourceIndex] * amount;
                }
            }
        }
        if (shownMoney <= 0) {
            shownMoney = 0;
        }
        // Fewer digits get a larger right shift, so the number stays right-aligned. Five-digit
        // values use no shift and are capped at 99999.
        int digitOffset = 0;
        if (shownMoney < 10) {
            digitOffset = 32;
        } else if (shownMoney < 100) {
            digitOffset = 25;
        } else if (shownMoney < 1000) {
            digitOffset = 16;
        } else if (shownMoney < 10000) {
            digitOffset = 8;
        } else if (shownMoney >= 99999) {
            shownMoney = 99999;
        }
        if (menuState == 1 || menuState == 2) {
            drawTextBlock(0, "" + shownMoney, 0, 77 + digitOffset, 93, 0, 60, 3);
        } else {
            drawTextBlock(0, "" + Actor.money, 0, 77 + digitOffset, 93, 0, 60, 3);
        }
        itemSprites.draw(0, 81, 50, 89, false, false);
        // Unit price: buyPrices when buying, sellPrices when selling.
        if (!sellMode) {
            drawParagraph(texts[85], 0, 47, 105, 0, 2, 176, false, 16777215, false, false, 0);
            drawTextBlock(0, "" + SpriteData.buyPrices[selectedSourceIndex], 0, 120, 111, 0, 60, 3);
        } else {
            drawParagraph(texts[84], 0, 47, 105, 0, 2, 176, false, 16777215, false, false, 0);
            drawTextBlock(0, "" + SpriteData.sellPrices[selectedSourceIndex], 0, 120, 111, 0, 60, 3);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (menuState == 1) {
            int i = 0;
            int i2 = 50;
            drawFramedBox(10, 127, 220, 66, -805306368, 50 + 6777121, 16777215, 2, 0);
            if (!sellMode) {
                graphics.drawString(texts[76], 120, 135 + (i2 - fontHeight) / 2, 0);
                graphics.setColor(15055499);
                graphics.drawString(texts[79], 220, 193, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                graphics.drawString(texts[82], 120, 135 + (i2 - fontHeight) / 2, 0);
                graphics.setColor(15055499);
                graphics.drawString(texts[80], 220, 193, Graphics.RIGHT | Graphics.BOTTOM);
            }
            // arrowX holds the x of the left, right, up and down amount arrows.
            int[] arrowX = new int[4];
            arrowX[0] = 18;
            arrowX[1] = 68;
            arrowX[2] = 42;
            arrowX[3] = arrowX[2];
            graphics.setColor(2698286);
            graphics.fillRect(arrowX[0] + 7, 147, 36, 26);
            frameSprite.draw(0, 25, arrowX[0] - arrowTimers[0], 157, false, false);
            frameSprite.draw(0, 25, arrowX[1] + arrowTimers[1], 157, true, false);
            frameSprite.draw(0, 3, arrowX[2], 145 - arrowTimers[2], false, false);
            frameSprite.draw(0, 3, arrowX[3], 176 + arrowTimers[3], false, true);
            if (amount >= 99) {
                amount = 99;
            }
            // Two-digit amounts are drawn 5 pixels further left so they stay centred in the box.
            drawTextBlock(0, "" + amount, 0, arrowX[i] + 18 + 3 - (amount >= 10 ? 5 : 0), 155, 0, 60, 3);
            for (int k = 0; k < arrowTimers.length; ) {
                int[] timers = arrowTimers;
                int remaining = timers[k] - 1;
                timers[k] = remaining;
                if (remaining < 0) {
                    arrowTimers[k] = 0;
                }
                k++;
            }
        } else if (menuState == 2) {
            drawFramedBox(1, 135, 238, 50, -1610612736, 50 + 6777121, 16777215, 2, 0);
            if (!sellMode) {
                graphics.drawString(texts[75], 120, 135 + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString(texts[81], 120, 135 + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (menuState == 3) {
            drawFramedBox(30, 135, 180, 50, -1610612736, 50 + 6777121, 16777215, 2, 0);
            if (!sellMode) {
                graphics.drawString(texts[74], 120, 135 + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString(texts[83], 120, 135 + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Each handled key changes amount by 1 or 10 and sets the matching arrow timer. Increases
        // are capped by buyLimits when buying and by 99 when selling; the stock check above then
        // trims a selling amount on the next frame.
        if (menuState == 1) {
            if (isKeyJustPressed(4)) {
                arrowTimers[0] = 2;
                amount--;
                if (amount < 0) {
                    amount = 0;
                }
            } else if (isKeyJustPressed(8)) {
                arrowTimers[1] = 2;
                amount++;
                int limit = !sellMode ? buyLimits[selectedSourceIndex] : 99;
                if (amount >= limit) {
                    amount = limit;
                }
            } else if (isKeyJustPressed(1)) {
                arrowTimers[2] = 2;
                amount += 10;
                int limit = !sellMode ? buyLimits[selectedSourceIndex] : 99;
                if (amount >= limit) {
                    amount = limit;
                }
            } else if (isKeyJustPressed(2)) {
                arrowTimers[3] = 2;
                amount -= 10;
                if (amount <= 0) {
                    amount = 0;
                }
            } else if (isKeyJustPressed(1114112)) {
                if (amount > 0) {
                    menuState = 2;
                }
            } else if (isKeyJustPressed(131072)) {
                labelScroll = 0;
                menuState = 0;
                amount = 0;
            }
        } else if (menuState == 2) {
            // Commits the transaction, and savedMoney records the new balance.
            if (isKeyJustPressed(1114112)) {
                menuState = 3;
                if (!sellMode) {
                    Actor.money -= SpriteData.buyPrices[selectedSourceIndex] * amount;
                    coinCount = 0;
                    smallCoinCount = 0;
                    Actor.savedMoney = Actor.money;
                    itemCounts[selectedSourceIndex] += amount;
                    if (itemCounts[selectedSourceIndex] > 99) {
                        itemCounts[selectedSourceIndex - 3] = 99;
                    }
                } else {
                    Actor.money += SpriteData.sellPrices[selectedSourceIndex] * amount;
                    coinCount = 0;
                    smallCoinCount = 0;
                    Actor.savedMoney = Actor.money;
                    // coinCount and smallCoinCount were just set to 0, so this sum leaves money equal to
                    // savedMoney.
                    Actor.money = Actor.savedMoney + (coinCount * SpriteData.coinValues[1] + smallCoinCount * SpriteData.coinValues[0]);
                    itemCounts[selectedSourceIndex] -= amount;
                    if (Actor.money > 99999) {
                        Actor.money = 99999;
                    }
                }
            } else if (isKeyJustPressed(131072)) {
                menuState = 1;
            }
        } else if (menuState == 3) {
            // The first frame in state 3 records the start time. After 2000 ms the list returns
            // and amount is cleared.
            if (stateStartTime == 0) {
                stateStartTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - stateStartTime > 2000) {
                menuState = 0;
                stateStartTime = 0;
                amount = 0;
            }
        } else if (menuState == 0) {
            // Switching between buying and selling resets the selection and the amount, because
            // the listed entries change.
            if (isKeyJustPressed(12)) {
                sellMode = !sellMode;
                labelScroll = 0;
                selectedRow = 0;
                selectedItem = 0;
                amount = 0;
            } else if (isKeyJustPressed(1)) {
                labelScroll = 0;
                selectedRow--;
                if (itemCount >= 4) {
                    pageOffset = selectedRow > 3 ? pageOffset - 1 : 0;
                } else {
                    pageOffset = selectedRow > itemCount - 1 ? pageOffset - 1 : 0;
                }
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = itemCount - 1;
                }
                if (selectedRow < 0) {
                    selectedRow = itemCount - 1;
                    if (itemCount >= 4) {
                        pageOffset = itemCount - 4;
                    } else {
                        pageOffset = itemCount - 1;
                    }
                }
            } else if (isKeyJustPressed(2)) {
                // Moves the selection down and wraps to the first entry.
                labelScroll = 0;
                selectedRow++;
                selectedItem++;
                if (selectedItem >= itemCount) {
                    selectedItem = 0;
                }
                if (selectedRow >= itemCount) {
                    selectedRow = 0;
                }
                if (itemCount >= 4) {
                    pageOffset = selectedRow > 3 ? pageOffset + 1 : 0;
                } else {
                    pageOffset = selectedRow > itemCount - 1 ? pageOffset + 1 : 0;
                }
            } else if (isKeyJustPressed(1114112)) {
                labelScroll = 0;
                menuState = 1;
            } else if (isKeyJustPressed(131072)) {
                labelScroll = 0;
                setScene(15);
                sellMode = false;
                selectedItem = 0;
                selectedRow = 0;
                amount = 0;
                shopAfterDialogue = false;
                SoundManager.resumeMusic();
            }
        }
    }
    // Scrolls a text upward; leaves on key press or once it has scrolled through.
    private static void drawCreditsScroll(int index) {
        // The text is drawn from y = 320 minus the offset, so it rises 2 pixels per frame. It
        // finishes at offset 650, which is 325 frames. Skipping and finishing both reset progress,
        // go to scene 12 and pause the music.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawParagraph(altTexts[index], 0, 120, -creditsOffset + 320, 1, 100, 120, true, 16777215, false, false, 0);
        if (isKeyJustPressed(16)) {
            progress = 0;
            setScene(12); 
            SoundManager.pauseMusic();
            return;
        }
        if (creditsOffset < 650) {
            creditsOffset += 2;
        } else {
            progress = 0;
            setScene(12);
            SoundManager.pauseMusic();
        }
    }
    /**
     * A heldCount of 99 or more selects the last entry of pickupCaptionIds instead of bannerIndex. Setting
     * captionTimer to 12 makes drawOverlays show the top bar.
     */
    public static void showPickupCaption(int bannerIndex, int heldCount) {
        captionTimer = 12;
        if (heldCount >= 99) {
            captionIndex = pickupCaptionIds.length - 1;
        } else {
            captionIndex = bannerIndex;
        }
    }
    private static void drawOverlays() {
        if (captionTimer > 0) {
            drawBanner(45, false);
        }
        if (hasPendingDraw) {
            drawBanner(270, true);
        }
    }
    // Draw HUD
    private static void drawHud() {
        drawOverlays();
        drawLevelNameBanner(graphics);
        if (!scriptRunning) {
            frameSprite.draw(0, 0, 30, 25, false, false);
            graphics.setClip(40, 2, Actor.player.health * 100 / Actor.maxHealth * 66 / 100, 5);
            if (flashTimer > 0) {
                if (flashTimer % 2 == 0) {
                    graphics.setColor(16711680);
                    graphics.fillRect(40, 2, Actor.player.health * 100 / Actor.maxHealth * 66 / 100, 5);
                } else {
                    graphics.setColor(16776960);
                    graphics.fillRect(40, 2, Actor.player.health * 100 / Actor.maxHealth * 66 / 100, 5);
                }
                flashTimer--;
            } else {
                graphics.setColor(16711680);
                graphics.fillRect(40, 2, Actor.player.health * 100 / Actor.maxHealth * 66 / 100, 5);
            }
            graphics.setClip(0, 0, 240, 320);
            Actor.drawChargeBar(graphics);
            drawTextBlock(0, "" + Actor.money, 0, 74, 29, 0, 60, 3);
            // The counter shows itemCounts[0], or itemCounts[1] with a different icon once element
            // 0 is empty. Values below 10 are padded with a leading zero.
            if (itemCounts[0] <= 0) {
                itemSprites.draw(0, 4, 190, 23, false, false);
            } else {
                itemSprites.draw(0, 1, 190, 23, false, false);
            }
            if (itemCounts[0] < 10) {
                if (itemCounts[0] <= 0) {
                    if (itemCounts[1] < 10) {
                        drawTextBlock(0, "       x 0" + itemCounts[1], 0, 190, 10, 0, 60, 3);
                    } else {
                        drawTextBlock(0, "       x " + itemCounts[1], 0, 190, 10, 0, 60, 3);
                    }
                } else {
                    drawTextBlock(0, "       x 0" + itemCounts[0], 0, 190, 10, 0, 60, 3);
                }
            } else {
                drawTextBlock(0, "       x " + itemCounts[0], 0, 190, 10, 0, 60, 3);
            }
            frameSprite.draw(0, 23, 54, 27, false, false);
            if (dialogueLine == -1) {
                frameSprite.draw(0, 20, 120, 320, false, false);
                itemSprites.draw(0, 82, 100, 296, false, false);
                itemSprites.draw(0, Actor.slotIconFrames[Actor.selectedSlot], 123, 296, false, false);
            }
            if ((!scriptRunning || !eventRunning) && dialogueLine == -1) {
                drawSoftKeyLabels(5, 8);
            }
        }

        // Runs even while scriptRunning, after everything else has been drawn.
        updateDialogue();
    }
    private static void drawNextStageQuestion() {
        // Runs every frame the next-stage question is shown, so Actor.attackBlockA stays false.
        Actor.attackBlockA = false;
        drawPanel(0, 0, 240, 320, 0xA0000000, 0, 0, graphics);
        drawFramedBox(32, 111, 176, 98, 0xA0000000, 50 + 6777121, 16777215, 2, 15);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(texts[97], 120, 111 + (98 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        if (isKeyJustPressed(1114112)) {
            // When a confirmation is pending, unlockedStages is raised to at least progress - 1. For
            // example, progress 6 makes it at least 5. progress then takes nextStage before moving
            // to scene 12.
            if (confirmPending) {
                if (unlockedStages < progress - 3 + 2) {
                    unlockedStages = progress - 3 + 2;
                }
                confirmPending = false;
            }
            progress = nextStage;
            setScene(12);
        } else if (isKeyJustPressed(131072)) {
            setScene(15);
            confirmPending = false;
            SoundManager.playMusic(levelMusic[progress]);
        }
    }

   /*
 * Implements a full-screen canvas whose static helpers draw the start and splash screens, the
 * level-name banner animation, letterbox fade bars and text, and read and write save slots in the
 * record store. Text takes one of two paths. drawTextBlock tries bitmap glyphs through layoutText
 * and drawGlyph, and falls back to drawWrappedText with the system font. drawParagraph lays out
 * lines and passes each one to drawStyledText. Every drawing helper paints through the shared
 * graphics field, so it must be set first. Saves put one record per slot; loadSlotSummaries reads
 * only the headers, while loadGame and readSaveData restore the full state.
 * Every member is static, so the drawing code and the save code share one set of fields with Actor
 * rather than per-instance state.
 */
  /**
   * Redraws the panel and polls keys on every call; leaving depends only on the scene change made
   * here. The first key path puts the hero back at its spawnX/spawnY in state 0, sets invincibleTimer
   * to 70, takes one from the last itemCounts entry and resumes music. The second only switches to
   * scene 26.
   */
  private static void drawReviveQuestion() {
    Actor.attackBlockA = false;
    drawPanel(0, 0, 240, 320, -1610612736, 0, 0, graphics);
    drawFramedBox(32, 111, 176, 98, -1610612736, 6777171, 16777215, 2, 15);
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 240, 320);
    // Both lines are centred on x 120, the middle of the 176-wide panel starting at 32, and the
    // pair is centred in the panel's 98-pixel height. With fontHeight 14 the first line starts at
    // 111 + (98 - 30) / 2 = 145 and the second at 158.
    drawParagraph(texts[95], 0, 120, 111 + (98 - 2 * fontHeight - 2) / 2, 1, 2, 176, false, 16777215, false, false, 0);
    drawParagraph(texts[96], 0, 120, 111 + (98 - 2 * fontHeight - 2) / 2 + fontHeight - 1, 1, 2, 176, false, 16777215, false, false, 0);
    if (isKeyJustPressed(1114112)) {
      setScene(15);
      invincibleTimer = 70;
      Actor.player.gotoFrame(0);
      Actor.player.posX = Actor.player.spawnX;
      Actor.player.posY = Actor.player.spawnY;
      Actor.player.health = Actor.maxHealth;
      itemCounts[itemCounts.length - 1]--;
      SoundManager.resumeMusic();
    } else if (isKeyJustPressed(131072)) {
      setScene(26);
    } 
  }
  
  /**
   * The four images load on the first call and stay in icons until the confirm key clears it, so
   * they load again on the next visit. A failed load only prints the trace and leaves that entry
   * null.
   */
  private static void drawSplash(Graphics g) {
    if (icons == null) {
      String[] names = { "qqOne", "qqTwo", "npc3", "npc7" };
      icons = new Image[names.length];
      int i;
      for (i = 0; i < icons.length; i++) {
        try {
          icons[i] = Image.createImage("/" + names[i]);
        } catch (IOException e) {
          e.printStackTrace();
        } 
      } 
    } 
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(10766080);
    g.fillRect(38, 150, 175, 4);
    g.setColor(9175040);
    g.fillRect(38, 154, 175, 49);
    g.setColor(10766080);
    g.fillRect(38, 203, 175, 4);
    g.drawImage(icons[0], 42, 59, 0);
    g.drawImage(icons[1], 107, 220, 0);
    g.drawImage(icons[3], 58, 106, 0);
    // Transform 2 is Sprite.TRANS_MIRROR, so the third image is drawn flipped left to right.
    g.drawRegion(icons[2], 0, 0, icons[2].getWidth(), icons[2].getHeight(), 2, 106, 119, 0);
    if (isKeyJustPressed(1114112)) {
      icons = null;
      progress = 2;
      setScene(12);
      SoundManager.pauseMusic();
    } 
  }
  
  /**
   * Has two modes. If any of the first four hitFlags is set, the banner for activeLevel is drawn
   * still. Otherwise, while underlineHalfWidth is not negative, the banner for activeLevel + 1 plays an
   * animation whose state carries across calls in underlineHalfWidth, slideY and bannerHoldCount. Each text is
   * drawn twice, first in the darker colour one pixel up and left as a shadow.
   */
  private static void drawLevelNameBanner(Graphics g) {
    if (hitFlags[0] || hitFlags[1] || hitFlags[2] || hitFlags[3]) {
      String leftPart = "", rightPart = "", text = texts[stageTextIds[activeLevel]];
      char[] chars = text.toCharArray();
      boolean isDivided = false;
      // a '|' splits the banner into a left and a right part
      for (int j = 0; j < chars.length; j++) {
        if (text.charAt(j) == '|') {
          isDivided = true;
          leftPart = text.substring(0, j);
          rightPart = text.substring(j + 1, chars.length);
          break;
        } 
      } 
      // With textHeight and rightTextHeight both equal to fontHeight, the right part's y reduces to 108. Anchor 24 is
      // RIGHT|TOP, so that part ends at x 191, while the left part starts at x 50.
      int textHeight = fontHeight, rightTextHeight = fontHeight;
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      g.fillRect(50, 106, 140, 1);
      g.setColor(6316128);
      g.fillRect(51, 107, 140, 1);
      if (isDivided) {
        g.setColor(6316128);
        g.drawString(leftPart, 49, 103 - textHeight, 0);
        g.drawString(rightPart, 190, 108 + textHeight - rightTextHeight, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16777215);
        g.drawString(leftPart, 50, 104 - textHeight, 0);
        g.drawString(rightPart, 191, 109 + textHeight - rightTextHeight, Graphics.TOP | Graphics.RIGHT);
      } else {
        g.setColor(6316128);
        // Anchor 33 is HCENTER|BOTTOM, so undivided text sits centred just above the underline at
        // y 106.
        g.drawString(text, 119, 103, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(16777215);
        g.drawString(text, 120, 104, Graphics.HCENTER | Graphics.BOTTOM);
      } 
    } else if (underlineHalfWidth >= 0) {
      String leftPart = "", rightPart = "", text;
      // Progress 0 cancels the animation by making underlineHalfWidth negative, which skips this branch
      // on later calls too.
      if (progress == 0) {
        underlineHalfWidth = -1;
        return;
      } 
      text = texts[stageTextIds[activeLevel + 1]];
      char[] chars = text.toCharArray();
      boolean isDivided = false;
      for (int j = 0; j < chars.length; j++) {
        if (text.charAt(j) == '|') {
          isDivided = true;
          leftPart = text.substring(0, j);
          rightPart = text.substring(j + 1, chars.length);
          break;
        } 
      } 
      int textHeight = fontHeight, rightTextHeight = fontHeight;
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      // The underline spans 120 plus or minus underlineHalfWidth. It grows 3 pixels per side per call
      // while slideY is not negative, and shrinks after slideY drops below zero; once underlineHalfWidth
      // is negative this branch stops.
      g.fillRect(120 - underlineHalfWidth, 106, underlineHalfWidth * 2, 1);
      g.setColor(6316128);
      g.fillRect(121 - underlineHalfWidth, 107, underlineHalfWidth * 2, 1);
      if (slideY < 0) {
        underlineHalfWidth -= 3;
      } else {
        underlineHalfWidth += 3;
      } 
      // When the step pushes underlineHalfWidth past 70, it is taken back by 3, so the width holds
      // still. Counting 0, 3, ..., 69, the next step gives 72 and returns to 69. The text is drawn
      // and slideY moved only in this held state.
      if (underlineHalfWidth > 70) {
        underlineHalfWidth -= 3;
        if (isDivided) {
          g.setColor(6316128);
          // The clip is a band slideY pixels tall just above y 104, or just below y 109 for the
          // right part. The text therefore rises out of the underline as slideY grows and sinks
          // back as it shrinks; at slideY 0 nothing shows.
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(leftPart, 120 - underlineHalfWidth - 1, 103 - slideY, 0);
          g.setClip(0, 109, 240, slideY);
          g.drawString(rightPart, 120 + underlineHalfWidth, 108 + slideY - rightTextHeight, Graphics.TOP | Graphics.RIGHT);
          g.setColor(16777215);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(leftPart, 120 - underlineHalfWidth, 104 - slideY, 0);
          g.setClip(0, 109, 240, slideY);
          g.drawString(rightPart, 121 + underlineHalfWidth, 109 + slideY - rightTextHeight, Graphics.TOP | Graphics.RIGHT);
        } else {
          g.setColor(6316128);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(text, 119, 103 - slideY, Graphics.HCENTER | Graphics.TOP);
          g.setColor(16777215);
          g.setClip(0, 104 - slideY, 240, slideY);
          g.drawString(text, 120, 104 - slideY, Graphics.HCENTER | Graphics.TOP);
        } 
        // slideY climbs by 1 until it passes textHeight, then is clamped to textHeight while bannerHoldCount counts
        // those calls. Once bannerHoldCount exceeds 20, slideY counts down. With fontHeight 14 the text
        // stays fully open for about 21 calls, and after slideY reaches -1 the underline starts
        // shrinking.
        if (bannerHoldCount > 20) {
          slideY--;
        } else {
          slideY++;
        } 
        if (slideY <= textHeight)
          return; 
        slideY = textHeight;
        bannerHoldCount++;
      } 
    } 
  }
  
  /**
   * While scriptRunning is set, black bars grow 5 pixels per call from the top and bottom edges until
   * each is barHeight tall. When it is clear, letterboxHeight only counts back toward 0 and this call draws no
   * bars.
   */
  private static void drawLetterboxBars(Graphics g, int barHeight) {
    g.setClip(0, 0, 240, 320);
    if (scriptRunning) {
      letterboxHeight += 5;
      if (letterboxHeight >= barHeight)
        letterboxHeight = barHeight; 
      graphics.setColor(0);
      g.fillRect(0, 0, 240, letterboxHeight);
      g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
    } else {
      letterboxHeight -= 5;
      if (letterboxHeight >= 0)
        return; 
      letterboxHeight = 0;
    } 
  }
  
  /**
   * Follows the MIDP shutdown order: destroyApp does the MIDlet's clean-up first, then
   * notifyDestroyed tells the device the MIDlet has ended.
   */
  private static void quitApp() {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }
  
  /**
   * Adds one pixel of spacing to the glyph cell, so a 7 by 9 glyph gives advance 8 and line step
   * 10. Always returns 0.
   */
  static int setGlyphSize(int w, int h) {
    glyphAdvance = w + 1;
    glyphHeight = h + 1;
    return 0;
  }
  
  /**
   * Returns the x advance: 3 for a space, which draws nothing; glyphAdvance when the character is
   * in the mode's table and drawn as that frame of glyphSprites; and 0 when it is not found. The frame
   * is the mode's base plus the character's table position, so in mode 3 the character '5' sits at
   * index 7 and frame digitBase + 7 is drawn.
   */
  private static int drawGlyph(int page, char c, int mode, int x, int y) {
    boolean ok = false;
    int advance = 0;
    int frame;
    if (c == ' ') {
      advance = 3;
    } else {
      switch (mode) {
        case 3:
          frame = "/x0123456789-:".indexOf(c) + digitBase;
          if (frame >= digitBase) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 4:
          frame = "".indexOf(c) + letterBase;
          if (frame >= letterBase) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 5:
          frame = "".indexOf(c) + punctBase;
          if (frame >= punctBase) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 6:
          frame = "".indexOf(c) + iconBase;
          if (frame >= iconBase) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
          } else {
            ok = false;
          } 
          break;
        case 1:
          // Mode 1 uses the character's position in this string as the frame, with no base offset.
          frame = "等级战魂完成时间生命魔力防御攻击经验值".indexOf(c);
          if (frame >= 0) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
            break;
          } 
          ok = false;
          break;
        case 2:
          frame = "".indexOf(c) + symbolBase;
          if (frame >= symbolBase) {
            ok = true;
            glyphSprites.draw(page, frame, x, y, false, false);
          } else {
            ok = false;
          } 
          break;
      } 
      if (ok)
        advance = glyphAdvance; 
    } 
    return advance;
  }
  
  /**
   * currentFont is null until something assigns it (drawParagraph sets smallFont), so a font must
   * be set before this is called.
   */
  private static int measureChar(char c) {
    return currentFont.charWidth(c);
  }
  
  /**
   * Draws s from index start as bitmap glyphs, moving x by each advance and starting a new line at
   * baseX once curLen reaches lineLen. Returns false when every character is drawn or the next
   * line would start below 320 - glyphHeight. Returns true when any character throws, which
   * drawTextBlock takes as the cue to use the system font.
   */
  private static boolean layoutText(int page, String s, int start, int x, int y, int lineLen, int align, int glyphMode) {
    // Both sizes start at zero, so curLen and the line step grow only by what glyphAdvance and
    // glyphHeight hold as each character is reached.
    glyphAdvance = 0;
    glyphHeight = 0;
    int curLen = 0;
    int curH = 0;
    int baseX = x;
    int baseY = y;
    int switchedMode = glyphMode;
    int switchedGlyphsLeft = 0;
    int slen = s.length();
    // Align 8 shifts the start left by the full lineLen and align 1 by half of it. The shift
    // applies only to the first line, because wrapped lines restart at baseX.
    if (align == 8) {
      x -= lineLen;
    } else if (align == 1) {
      x -= lineLen / 2;
    } 
    for (int i = start; i < slen; i++) {
      try {
        curLen += glyphAdvance;
        if (curLen >= lineLen) {
          curLen = 0;
          curH += glyphHeight;
          x = baseX;
          y = baseY + curH;
          if (y > 320 - glyphHeight)
            return false; 
        } 
        // With sizingGoldBar set, goldBarOpenWidth takes the current line position plus 40 on every
        // character.
        if (sizingGoldBar)
          goldBarOpenWidth = (short)(curLen + 40); 
        // an 'x' switches the next glyph to the digit set
        if (s.charAt(i) == 'x') {
          switchedMode = 3;
          switchedGlyphsLeft = 1;
        } 
        if (switchedGlyphsLeft == 0) {
          x += drawGlyph(page, s.charAt(i), glyphMode, x, y);
        } else {
          x += drawGlyph(page, s.charAt(i), switchedMode, x, y);
          switchedGlyphsLeft--;
        } 
      } catch (Exception e) {
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * The fallback redraws the whole string from the original x and y, including any characters
   * already drawn as glyphs.
   */
  private static void drawTextBlock(int page, String s, int start, int x, int y, int align, int lineLen, int glyphMode) {
    if (layoutText(page, s, start, x, y, lineLen, align, glyphMode))
      drawWrappedText(s, x, y, align, lineLen); 
  }
  
  /**
   * Draws s in white with smallFont, wrapping by pixel width; s must be non-empty because of
   * charAt(0). A line is cut once its running width exceeds lineLen minus the first character's
   * width, and the crossing character stays on that line. For example, with lineLen 100 and an
   * 8-pixel first character, the cut comes once the width passes 92.
   */
  private static void drawWrappedText(String s, int x, int y, int align, int lineLen) {
    int textWidth = smallFont.stringWidth(s);
    int firstCharWidth = smallFont.charWidth(s.charAt(0));
    graphics.setColor(16777215);
    graphics.setClip(0, 0, 240, 320);
    if (textWidth > lineLen) {
      int curLen = 0;
      int lineStart = 0;
      for (int i = 0; i < s.length(); i++) {
        curLen += smallFont.charWidth(s.charAt(i));
        if (curLen > lineLen - firstCharWidth) {
          // Anchors 8 and 1 (RIGHT and HCENTER) gain TOP, becoming 24 and 17. Other values pass
          // unchanged, and because the converted values no longer match, the mapping happens only
          // once.
          if (align == 8) {
            align = 24;
          } else if (align == 1) {
            align = 17;
          } 
          graphics.drawString(s.substring(lineStart, i + 1), x, y, align);
          lineStart = i + 1;
          curLen = 0;
          y += fontHeight;
        } 
      } 
      // Whatever follows the last cut becomes the final line.
      if (lineStart != s.length()) {
        if (align == 8) {
          align = 24;
        } else if (align == 1) {
          align = 17;
        } 
        graphics.drawString(s.substring(lineStart, s.length()), x, y, align);
      } 
    } else {
      if (align == 8) {
        align = 24;
      } else if (align == 1) {
        align = 17;
      } 
      graphics.drawString(s, x, y, align);
    } 
  }
  
  // Draws up to the given number of lines; in measure mode returns the height used,
  // otherwise the index to continue from, -1 when the text is done, 0 when off screen.
  private static int drawParagraph(String text, int start, int x, int y, int align, int lines, int width, boolean breakAtBars, int color, boolean measureOnly, boolean outline, int outlineColor) {
    // usedHeight starts at one line's height, so measuring a single-line text returns the font height + 1,
    // and each further line adds the same again.
    int len, lineStart = start;
    if (!measureOnly)
      graphics.setClip(0, 0, 240, 320); 
    currentFont = smallFont;
    int usedHeight = currentFont.getHeight() + 1;
    int idx = lineStart;
    len = text.length();
    while (lines > 0) {
      int strW = 0;
      // In breakAtBars mode, lines split only at '|' and width is ignored; the '|' itself is skipped by
      // the idx++ below. Otherwise characters are taken while the running width stays below width,
      // and width 0 means no limit.
      if (breakAtBars) {
        for (; idx < len && text.charAt(idx) != '|'; idx++)
          strW += measureChar(text.charAt(idx)); 
      } else {
        // The width is added before the comparison, so the character that makes strW reach width
        // is left for the next line.
        for (; idx < len && ((strW += measureChar(text.charAt(idx))) < width || width == 0); idx++) {}
        if (idx >= len)
          idx = len; 
      } 
      // A line starting below 320 ends the call: drawing mode returns 0 and measure mode returns
      // the height counted so far.
      if (!measureOnly) {
        if (y > 320)
          return 0; 
      } else if (y > 320) {
        return usedHeight;
      } 
      // Lines at y 0 or above the top edge are not drawn, but they still consume their characters
      // and height.
      if (y > 0) {
        int rx = x;
        // Align 8 right-aligns the line at x and align 1 centres it, both using the measured strW.
        if (align == 8) {
          rx -= strW;
        } else if (align == 1) {
          rx -= strW / 2;
        } 
        if (y >= -50)
          drawStyledText(text, lineStart, idx, rx, y, currentFont, color, outline, outlineColor); 
      } 
      // Reaching the end of text returns -1 in drawing mode. If lines run out first, the index of
      // the next unread character is returned so a later call can continue from it.
      if (idx == len) {
        if (!measureOnly)
          return -1; 
        return usedHeight;
      } 
      y += currentFont.getHeight() + 1;
      usedHeight += currentFont.getHeight() + 1;
      if (breakAtBars)
        idx++; 
      lineStart = idx;
      lines--;
    } 
    if (!measureOnly)
      return idx; 
    return usedHeight;
  }
  
  /**
   * Draws characters from start up to end one at a time, advancing by measureChar. With outline
   * set, each character is first stamped at its eight one-pixel neighbours in colour outlineColor to form
   * an outline, then drawn in color. The main colour is skipped when x is outside -40..240 or y
   * outside -40..320, but the outline is not. An exception on one character is swallowed and the
   * loop goes on.
   */
  private static void drawStyledText(String text, int start, int end, int x, int y, Font font, int color, boolean outline, int outlineColor) {
    int lx = x;
    int ly = y;
    graphics.setFont(font);
    graphics.setColor(color);
    for (int i = start; i < end; i++) {
      try {
        char c = text.charAt(i);
        if (outline) {
          graphics.setColor(outlineColor);
          graphics.drawChar(c, lx + 1, ly, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx, ly + 1, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx - 1, ly, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx, ly - 1, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx - 1, ly - 1, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx + 1, ly - 1, Graphics.TOP | Graphics.LEFT);
          graphics.drawChar(c, lx - 1, ly + 1, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(color);
        } 
        if (lx <= 240 && lx > -40) {
          if (ly >= -40)
            if (ly <= 320)
              graphics.drawString("" + c, lx, ly, Graphics.TOP | Graphics.LEFT);  
        } 
        lx += measureChar(c);
      } catch (Exception e) {}
    } 
  }
  
  /**
   * Each slot has its own record store named from the slot number, created if absent and holding a
   * single record. saveState runs first, then saveData is stored as record 1: added when the store
   * is empty, which yields ID 1, or overwritten otherwise. Any exception returns false.
   */
  private static boolean saveGame(int slot) {
    try {
      recordStore = RecordStore.openRecordStore("LOsM" + slot + "sav", true);
      saveState();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(saveData, 0, saveData.length);
      } else {
        recordStore.setRecord(1, saveData, 0, saveData.length);
      } 
      recordStore.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
  
  // Reads the header of each of the three save slots for the slot list.
  private static boolean loadSlotSummaries() {
    // A slot whose store is missing throws from openRecordStore with create false and is skipped,
    // so its saveRecords entries keep their old values. Slot i fills saveRecords[i * 5] to [i * 5
    // + 4], so slot 2 fills indices 10 to 14. The level is shown one-based.
    for (int i = 0; i < 3; i++) {
      try {
        recordStore = RecordStore.openRecordStore("LOsM" + i + "sav", false);
        if (recordStore.getNumRecords() > 0) {
          ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          // Uses the live game fields as scratch space, reading the header in the same order as
          // readSaveData.
          progress = dis.readByte();
          Actor.playerLevel = dis.readByte();
          elapsedBase = dis.readLong();
          Actor.experience = dis.readInt();
          cameraScroll = dis.readInt();
          dis.close();
          recordStore.closeRecordStore();
          saveRecords[i * 5] = String.valueOf(progress);
          saveRecords[i * 5 + 1] = String.valueOf(Actor.playerLevel + 1);
          saveRecords[i * 5 + 2] = formatTime(elapsedBase, false);
          saveRecords[i * 5 + 3] = String.valueOf(Actor.experience);
          saveRecords[i * 5 + 4] = String.valueOf(cameraScroll);
        } else {
          recordStore.closeRecordStore();
        }
      } catch (Exception e) {
        // A header that fails to read leaves the store open; a missing store leaves nothing to close.
        try { recordStore.closeRecordStore(); } catch (Exception notOpen) {}
      }
    } 
    // Only these three fields are reset; progress, Actor.playerLevel and Actor.experience keep the values
    // of the last slot read.
    cameraScroll = 0;
    elapsedBase = 0L;
    startTime = 0L;
    return true;
  }
  
  /**
   * Returns false when the store is missing or empty. Otherwise it returns true after
   * readSaveData, which reports true even when reading stopped early.
   */
  private static boolean loadGame(int slot) {
    try {
      recordStore = RecordStore.openRecordStore("LOsM" + slot + "sav", false);
      if (recordStore != null && recordStore.getNumRecords() > 0) {
        readSaveData();
        recordStore.closeRecordStore();
        return true;
      } 
      recordStore.closeRecordStore();
      return false;
    } catch (Exception e) {
      return false;
    } 
  }
  
  // Restores the full game state from the open record store; read errors are ignored.
  private static boolean readSaveData() {
    DataInputStream dis = null;
    try {
      // The read order is the record layout: header first, then every other field. A new field
      // must be written at the same position, and each array is filled to its current length, so
      // array sizes must match those used when the record was written.
      ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
      dis = new DataInputStream(bais);
      progress = dis.readByte();
      Actor.playerLevel = dis.readByte();
      elapsedBase = dis.readLong();
      Actor.experience = dis.readInt();
      cameraScroll = dis.readInt();
      baseTime = elapsedBase;
      Actor.linkedSlot = dis.readByte();
      dis.readFully(extraData);
      Actor.nextAction = dis.readByte();
      Actor.auxCounter1 = dis.readByte();
      Actor.auxCounter2 = dis.readByte();
      Actor.spareByte = dis.readByte();
      rowOrder[0] = dis.readShort();
      rowOrder[1] = dis.readShort();
      rowOrder[2] = dis.readShort();
      rowOrder[3] = dis.readShort();
      // Stored in seconds and converted here, so 30 in the record gives 30000 milliseconds.
      playMillis = dis.readInt() * 1000;
      difficulty = dis.readByte();
      int i = 0;
      for (i = 0; i < 9; i++)
        triggersDone[i] = dis.readLong(); 
      Actor.bonusHealth = dis.readInt();
      Actor.bonusEnergy = dis.readInt();
      for (i = 0; i < Actor.stats.length; ) {
        Actor.stats[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.indices.length; ) {
        Actor.indices[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.slotIconFrames.length; ) {
        Actor.slotIconFrames[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.equipped.length; ) {
        Actor.equipped[i] = dis.readByte();
        i++;
      } 
      Actor.equipIndex = dis.readInt();
      Actor.selectedSlot = dis.readInt();
      for (i = 0; i < Actor.charmKinds.length; ) {
        Actor.charmKinds[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.charmGrades.length; ) {
        Actor.charmGrades[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.slotItems.length; ) {
        Actor.slotItems[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < itemCounts.length; ) {
        itemCounts[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < charmCounts.length; ) {
        charmCounts[i] = dis.readInt();
        i++;
      } 
      unlockedStages = dis.readInt();
      coinCount = dis.readInt();
      smallCoinCount = dis.readInt();
      Actor.money = dis.readInt();
      Actor.savedMoney = dis.readInt();
      for (i = 0; i < Actor.levelFlags.length; ) {
        Actor.levelFlags[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.cooldowns.length; ) {
        Actor.cooldowns[i] = dis.readByte();
        i++;
      } 
      for (i = 0; i < Actor.counters.length; ) {
        Actor.counters[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.trapsFired.length; ) {
        Actor.trapsFired[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.pickupsTaken.length; ) {
        Actor.pickupsTaken[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.coinTotals.length; ) {
        Actor.coinTotals[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.lastPos.length; ) {
        Actor.lastPos[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < Actor.bossDefeated.length; ) {
        Actor.bossDefeated[i] = dis.readBoolean();
        i++;
      } 
      for (i = 0; i < slotsA.length; ) {
        slotsA[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < levels.length; ) {
        levels[i] = dis.readInt();
        i++;
      } 
      Actor.goldBarHold = dis.readInt();
      for (i = 0; i < expGathered.length; ) {
        expGathered[i] = dis.readInt();
        i++;
      } 
      for (i = 0; i < rowIndex.length; ) {
        rowIndex[i] = dis.readInt();
        i++;
      } 
      Actor.savedX = dis.readInt();
      Actor.savedY = dis.readInt();
      Actor.tickD = dis.readInt();
      flagByte = dis.readByte();
      recordsLoaded = dis.readBoolean();
      dis.close();
    } catch (Exception e) {} 
    startTime = System.currentTimeMillis();
    return true;
  }

   /*
 * Runs the game's full-screen canvas and keeps nearly all shared game state in static fields.
 * saveState packs progress, timers, scores and many Actor tables into the saveData byte array in
 * one fixed order. setScene switches screens and resets per-screen cursors and counters. Loading
 * is done a step at a time: runInitStep and runLoadStep are called once per frame, do the work
 * tied to the current idleFrames value, then advance it. Once idleFrames passes 100 they switch
 * scenes, while drawLoading shows idleFrames as a progress bar. Level resources are chosen by bits
 * of the per-entry masks read from "/a", and actors come from a fixed pool of 70 linked by index
 * arrays.
 * Holds its state in statics, so every method works on one shared game instance and the order of
 * calls between them matters.
 */
   /**
    * The field order below is the record format itself, and no lengths or tags are stored, so any
    * reader must read the same fields with the same types and array lengths in this exact order.
    */
   private static void saveState() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         // writeByte keeps only the low 8 bits, so progress and the byte-sized fields that follow
         // are stored modulo 256.
         out.writeByte(progress);
         out.writeByte(Actor.playerLevel);
         // Stores the total play time so far: for example, elapsedBase 60000 with a start 5000 ms
         // ago writes 65000.
         out.writeLong(elapsedBase + (System.currentTimeMillis() - startTime));
         out.writeInt(Actor.experience);
         out.writeInt(cameraScroll);
         out.writeByte(Actor.linkedSlot);
         // Raw bytes with no length prefix, so a reader must know extraData's length in advance.
         out.write(extraData);
         out.writeByte(Actor.nextAction);
         out.writeByte((byte)Actor.auxCounter1);
         out.writeByte((byte)Actor.auxCounter2);
         out.writeByte((byte)Actor.spareByte);
         out.writeShort(rowOrder[0]);
         out.writeShort(rowOrder[1]);
         out.writeShort(rowOrder[2]);
         out.writeShort(rowOrder[3]);
         // Whole seconds only; 2999 ms is saved as 2.
         out.writeInt(playMillis / 1000);
         out.writeByte(difficulty);

         int index;
         for(index = 0; index < 9; ++index) {
            out.writeLong(triggersDone[index]);
         }

         out.writeInt(Actor.bonusHealth);
         out.writeInt(Actor.bonusEnergy);

         // Each array loop writes exactly its current length in elements, so changing an array's
         // size changes the record layout.
         for(index = 0; index < Actor.stats.length; ++index) {
            out.writeInt(Actor.stats[index]);
         }

         for(index = 0; index < Actor.indices.length; ++index) {
            out.writeInt(Actor.indices[index]);
         }

         for(index = 0; index < Actor.slotIconFrames.length; ++index) {
            out.writeInt(Actor.slotIconFrames[index]);
         }

         for(index = 0; index < Actor.equipped.length; ++index) {
            out.writeByte(Actor.equipped[index]);
         }

         out.writeInt(Actor.equipIndex);
         out.writeInt(Actor.selectedSlot);

         for(index = 0; index < Actor.charmKinds.length; ++index) {
            out.writeInt(Actor.charmKinds[index]);
         }

         for(index = 0; index < Actor.charmGrades.length; ++index) {
            out.writeInt(Actor.charmGrades[index]);
         }

         for(index = 0; index < Actor.slotItems.length; ++index) {
            out.writeInt(Actor.slotItems[index]);
         }

         for(index = 0; index < itemCounts.length; ++index) {
            out.writeInt(itemCounts[index]);
         }

         for(index = 0; index < charmCounts.length; ++index) {
            out.writeInt(charmCounts[index]);
         }

         out.writeInt(unlockedStages);
         out.writeInt(coinCount);
         out.writeInt(smallCoinCount);
         out.writeInt(Actor.money);
         out.writeInt(Actor.savedMoney);

         for(index = 0; index < Actor.levelFlags.length; ++index) {
            out.writeInt(Actor.levelFlags[index]);
         }

         for(index = 0; index < Actor.cooldowns.length; ++index) {
            out.writeByte(Actor.cooldowns[index]);
         }

         for(index = 0; index < Actor.counters.length; ++index) {
            out.writeInt(Actor.counters[index]);
         }

         for(index = 0; index < Actor.trapsFired.length; ++index) {
            out.writeInt(Actor.trapsFired[index]);
         }

         for(index = 0; index < Actor.pickupsTaken.length; ++index) {
            out.writeInt(Actor.pickupsTaken[index]);
         }

         for(index = 0; index < Actor.coinTotals.length; ++index) {
            out.writeInt(Actor.coinTotals[index]);
         }

         for(index = 0; index < Actor.lastPos.length; ++index) {
            out.writeInt(Actor.lastPos[index]);
         }

         for(index = 0; index < Actor.bossDefeated.length; ++index) {
            out.writeBoolean(Actor.bossDefeated[index]);
         }

         for(index = 0; index < slotsA.length; ++index) {
            out.writeInt(slotsA[index]);
         }

         for(index = 0; index < levels.length; ++index) {
            out.writeInt(levels[index]);
         }

         out.writeInt(Actor.goldBarHold);

         for(index = 0; index < expGathered.length; ++index) {
            out.writeInt(expGathered[index]);
         }

         for(index = 0; index < rowIndex.length; ++index) {
            out.writeInt(rowIndex[index]);
         }

         out.writeInt(Actor.savedX);
         out.writeInt(Actor.savedY);
         out.writeInt(Actor.tickD);
         out.writeByte(flagByte);
         out.writeBoolean(recordsLoaded);
         // Closing flushes the DataOutputStream, so buffer holds every byte before toByteArray
         // copies it.
         out.close();
         saveData = buffer.toByteArray();
      } catch (Exception ignored) {
      }

   }
   /**
    * Besides setting screenState, this clears or keeps per-screen counters depending on the target
    * state, so adding a state means checking each condition below.
    */
   public static void setScene(int state) {
      previousScreen = screenState;
      screenState = state;
      if (state == 198) {
         layoutStoryText(0);
      } else if (state == 152) {
         layoutStoryText(1);
      }

      // States 12, 5, 22 and 21 get a random offset from random(0, 65), state 15 gets 120,
      // and every other state gets 0.
      if (state != 12 && state != 5 && state != 22 && state != 21) {
         if (state == 15) {
            creditsOffset = 120;
         } else {
            creditsOffset = 0;
         }
      } else {
         creditsOffset = random(0, 65);
      }

      if (state == 4) {
         saveSlot = 0;
         menuSubState = 8;
      }

      if (state == 2) {
         frameTick = 0;
      }

      if (state == 9 || state == 22 || state == 3 || state == 20 || state == 19 || state == 23) {
         menuSelection = 0;
      }

      // idleFrames carries over into states 2, 15 and 3; every other state restarts it at 0, which
      // is also where the loading sequence begins.
      if (state != 2 && state != 15 && state != 3) {
         idleFrames = 0;
      }

      // Only state 12 keeps its cursor position.
      if (state != 12) {
         selectedRow = 0;
      }

      blinkPhase = 0;
      blinkDirection = false;
      fadeFrame = 0;
      // Whatever was set above, menuSelection ends at 0 for every state except 16, which keeps its
      // old value.
      if (state != 16) {
         menuSelection = 0;
      }

      // Chooses which of the texts entries from index 254 onward drawLoading shows as its hint
      // line.
      loadingTextIndex = random(0, 25);
   }
   /**
    * Draws the loading screen for one frame from idleFrames and the hint index chosen by setScene.
    */
   private static void drawLoading() {
      fillScreen(graphics, 2696484);
      drawFramedBox(30, 53, 180, 190, Integer.MIN_VALUE, 6777171, 16777215, 1, 15);
      // Bar length scales the 240-pixel width by the percentage; for example, idleFrames 45 gives
      // 240 * 45 / 100 = 108 pixels.
      int barWidth = 240 * idleFrames / 100;
      graphics.setColor(6841936);
      graphics.fillRect(0, 310, 240, 5);
      graphics.setColor(16711680);
      graphics.fillRect(0, 310, barWidth, 5);
      graphics.setColor(16777215);
      if (idleFrames > 100) {
         idleFrames = 100;
      }

      drawParagraph(texts[145], 0, 120, 57, 1, 1, 240, false, 16777215, false, false, 0);
      drawParagraph(texts[254 + loadingTextIndex], 0, 40, 81, 0, 6, 170, false, 16777215, false, false, 0);
      // Anchor 33 is HCENTER plus BOTTOM, so the caption is centred at x 120 with its baseline
      // area ending at y 310.
      graphics.drawString(texts[146], 120, 310, Graphics.HCENTER | Graphics.BOTTOM);
      // Cycles loadingFrame through 0, 1, 2, 3 and back to 0.
      loadingFrame = loadingFrame + 1 >= 4 ? 0 : ++loadingFrame;
   }
   /**
    * Resource "/s" holds two blocks, each made of a short string count, an int byte length, then
    * that many UTF strings.
    */
   private static void loadStrings() throws Exception {
      DataInputStream stream;
      short count = (stream = new DataInputStream(Game.class.getResourceAsStream("/s"))).readShort();
      int skipLength = stream.readInt();
      int index;
      // The main table is read only once; on later calls its byte length is used to skip past it,
      // so only altTexts is rebuilt.
      if (texts == null) {
         texts = new String[count];

         for(index = 0; index < count; ++index) {
            texts[index] = stream.readUTF();
         }
      } else {
         stream.skip(skipLength);
      }

      count = stream.readShort();
      // The second block's byte length is read only to move the stream past it.
      stream.readInt();
      altTexts = new String[count];

      for(index = 0; index < count; ++index) {
         altTexts[index] = stream.readUTF();
      }

      stream.close();
   }
   /**
    * Resource "/pv" is an array of six-int records of 24 bytes each; for example, entry 3 skips 72
    * bytes and returns the fourth record.
    */
   public static int[] readLevelStats(int entry) throws Exception {
      int[] values = new int[6];
      DataInputStream stream;
      (stream = new DataInputStream(Game.class.getResourceAsStream("/pv"))).skip(entry * 6 * 4);

      for(int index = 0; index < 6; ++index) {
         values[index] = stream.readInt();
      }

      stream.close();
      return values;
   }
   /**
    * Performs one step of level loading per call, picked by idleFrames; values with no case do
    * nothing but still advance the counter.
    */
   private static void runLoadStep() {
      try {
         // Starting from 0, the counter visits 0, 5, ... 100, so each case below runs exactly once
         // per load.
         switch (idleFrames) {
            case 15:
               Actor.bonusesApplied = false;
               Actor.bodiesCreated = false;

               int index;
               for(index = 0; index < viewRect.length; ++index) {
                  viewRect[index] = 0;
               }

               for(index = 0; index < Actor.cameraBounds.length; ++index) {
                  Actor.cameraBounds[index] = null;
               }

               Actor.goldBarOpening = false;
               SoundManager.stopMusic();
               break;
            case 20:
               initLevelState();
               clearImages();
               collectGarbage();
               loadSheetImages();
               break;
            case 25:
               loadChunk(progress);
               break;
            case 30:
               loadEntries();
               images[9] = Image.createImage("/levelStr");
               images[18] = Image.createImage("/soul");
               // Bit progress of each entry's mask marks whether that level needs the image; for
               // progress 2 the test uses mask 4.
               if ((SpriteSheet.levelMasks[20] & (long)(1 << progress)) != 0L) {
                  images[20] = Image.createImage("/jiguan");
               }

               if ((SpriteSheet.levelMasks[11] & (long)(1 << progress)) != 0L) {
                  images[11] = Image.createImage("/npc");
               }

               if ((SpriteSheet.levelMasks[19] & (long)(1 << progress)) != 0L) {
                  images[19] = Image.createImage("/Seal");
               }
               break;
            case 35:
               if ((SpriteSheet.levelMasks[25] & (long)(1 << progress)) != 0L) {
                  images[25] = Image.createImage("/boss2");
               }

               images[12] = Image.createImage("/jianzhong");
               if ((SpriteSheet.levelMasks[17] & (long)(1 << progress)) != 0L) {
                  images[17] = Image.createImage("/snow3");
               }
               break;
            case 40:
               // Levels below 5 use one pair of effect animations, and later levels use the other
               // pair.
               if (progress < 5) {
                  tileSheets[0] = new AnimationData(new DataInputStream(Game.class.getResourceAsStream("/fr_1")));
                  tileSheets[1] = new AnimationData(new DataInputStream(Game.class.getResourceAsStream("/fr_2")));
               } else {
                  tileSheets[0] = new AnimationData(new DataInputStream(Game.class.getResourceAsStream("/snow1")));
                  tileSheets[1] = new AnimationData(new DataInputStream(Game.class.getResourceAsStream("/snow2")));
               }
               break;
            case 55:
               AnimationData.clearAnimation(1, true);
               initTileCache(0);
               prepareTileSheets(progress);
               break;
            case 60:
               underlineHalfWidth = 0;
               slideY = 0;
               bannerHoldCount = 0;
               activeLevel = progress;
               hitFlags[0] = false;
               hitFlags[1] = false;
               hitFlags[2] = false;
               hitFlags[3] = false;
               if ((SpriteSheet.levelMasks[16] & (long)(1 << progress)) != 0L) {
                  images[16] = Image.createImage("/for_3");
               }

               // One goat image is loaded when either slot 21 or slot 22 needs it and shared by
               // whichever slots are flagged; the goblin slots below work the same way.
               if ((SpriteSheet.levelMasks[21] & (long)(1 << progress)) != 0L || (SpriteSheet.levelMasks[22] & (long)(1 << progress)) != 0L) {
                  Image goatImage = Image.createImage("/goat");
                  if ((SpriteSheet.levelMasks[21] & (long)(1 << progress)) != 0L) {
                     images[21] = goatImage;
                  }

                  if ((SpriteSheet.levelMasks[22] & (long)(1 << progress)) != 0L) {
                     images[22] = goatImage;
                  }
               }

               if ((SpriteSheet.levelMasks[23] & (long)(1 << progress)) != 0L || (SpriteSheet.levelMasks[24] & (long)(1 << progress)) != 0L) {
                  Image goblinImage = Image.createImage("/goblin");
                  if ((SpriteSheet.levelMasks[23] & (long)(1 << progress)) != 0L) {
                     images[23] = goblinImage;
                  }

                  if ((SpriteSheet.levelMasks[24] & (long)(1 << progress)) != 0L) {
                     images[24] = goblinImage;
                  }
               }
               break;
            case 65:
               images[14] = Image.createImage("/hurtEf");
               break;
            case 75:
               images[0] = Image.createImage("/pcg");
               // Slots 0 to 2 all share one image, as do coin images 0 to 3 and 4 to 5 below.
               images[1] = images[0];
               images[2] = images[0];
               images[3] = Image.createImage("/daoguang");
               images[4] = Image.createImage("/wq1");
               images[5] = Image.createImage("/wq4");
               break;
            case 80:
               backBuffer = Image.createImage("/co_n");
               coinImages[0] = Image.createImage("/co_n_01");
               coinImages[2] = coinImages[0];
               coinImages[1] = coinImages[0];
               coinImages[3] = coinImages[0];
               coinImages[4] = Image.createImage("/co_c");
               coinImages[5] = coinImages[4];
               initSpriteCache(1000);
               collectGarbage();
               break;
            case 90:
               // Animation data is cleared and memory collected before the map is read, since the
               // map load allocates one large buffer.
               AnimationData.clearAnimation(3, true);
               collectGarbage();
               loadLevelMap(progress);
               break;
            case 95:
               collectGarbage();
               initActors();
               collectGarbage();
         }
      } catch (Exception ignored) {
      }

      idleFrames += 5;
      // After the step at 100 the counter reaches 105, which ends loading, opens screen 15 and
      // starts the level's music.
      if (idleFrames > 100) {
         setScene(15);
         SoundManager.playMusic(levelMusic[progress]);
      }

   }
   /**
    * Returns progress, counters, actor tables and timing to new-game values, and then calls
    * resetTables.
    */
   private static void resetState() {
      progress = 0;
      baseTime = 0L;

      int index;
      for(index = 0; index < Actor.levelFlags.length; ++index) {
         Actor.levelFlags[index] = 0;
      }

      for(index = 0; index < Actor.cooldowns.length; ++index) {
         Actor.cooldowns[index] = 0;
      }

      for(index = 0; index < Actor.extraCounts.length; ++index) {
         Actor.extraCounts[index] = 0;
      }

      for(index = 0; index < Actor.counters.length; ++index) {
         Actor.counters[index] = 0;
      }

      for(index = 0; index < Actor.trapsFired.length; ++index) {
         Actor.trapsFired[index] = 0;
      }

      for(index = 0; index < Actor.pickupsTaken.length; ++index) {
         Actor.pickupsTaken[index] = 0;
      }

      for(index = 0; index < Actor.coinTotals.length; ++index) {
         Actor.coinTotals[index] = 0;
      }

      for(index = 0; index < Actor.lastPos.length; ++index) {
         Actor.lastPos[index] = 0;
      }

      Actor.goldBarHold = 0;

      for(index = 0; index < Actor.bossDefeated.length; ++index) {
         Actor.bossDefeated[index] = false;
      }

      for(index = 0; index < triggersDone.length; ++index) {
         triggersDone[index] = 0L;
      }

      for(index = 0; index < viewRect.length; ++index) {
         viewRect[index] = 0;
      }

      scriptIndex = 0;
      scriptFrame = 0;
      scriptTime = 0;
      scriptSlot = 0;
      actorTarget = null;
      scriptStarted = false;
      cameraX = 0;
      cameraY = 0;
      cameraStepX = 0;
      cameraStepY = 0;
      focusX = 0;
      focusY = 0;
      // Replaces the pool with a fresh four-element array, matching the limits of 4 set just
      // below.
      Actor.bodies = null;
      Actor.bodies = new Actor[4];
      Actor.facingLeftStreak = 4;
      Actor.facingRightStreak = 4;
      Actor.currentWeapon = 0;
      Actor.introStep = 0;

      for(index = 0; index < Actor.stats.length; ++index) {
         Actor.stats[index] = 0;
      }

      // Entry 0 starts at 0 and the rest at -1, which marks them empty; stageTextIds below follows the
      // same pattern.
      for(index = 0; index < Actor.indices.length; ++index) {
         if (index == 0) {
            Actor.indices[index] = 0;
         } else {
            Actor.indices[index] = -1;
         }
      }

      for(index = 0; index < Actor.equipped.length; ++index) {
         if (index == 0) {
            Actor.equipped[index] = 0;
         } else {
            Actor.equipped[index] = -1;
         }
      }

      Actor.equipIndex = 0;
      Actor.selectedSlot = 0;

      for(index = 0; index < Actor.charmKinds.length; ++index) {
         Actor.charmKinds[index] = 0;
      }

      for(index = 0; index < Actor.charmGrades.length; ++index) {
         Actor.charmGrades[index] = 0;
      }

      for(index = 0; index < Actor.slotItems.length; ++index) {
         Actor.slotItems[index] = -1;
      }

      // A new game starts with 5 in itemCounts slot 1 and every other count at 0.
      itemCounts = new int[]{0, 5, 0, 0, 0};
      charmCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      Actor.playerLevel = 0;
      Actor.experience = 0;
      unlockedStages = 1;
      pageLastRow = 0;
      pageIndex = 0;
      // resetTables installs fresh Actor.slotItems, Actor.equipped and Actor.indices arrays, so those values come
      // from its literals in the end.
      resetTables();
   }
   /**
    * Replaces the reel, slot and index tables with new arrays, clears slotsA, levels, Actor.charmKinds and
    * Actor.charmGrades, and recomputes Actor.money.
    */
   public static void resetTables() {
      int[] reels = new int[]{-1, -1, -1, -1};
      byte[] slots = new byte[]{0, -1, -1};
      Actor.slotItems = reels;
      Actor.equipped = slots;
      Actor.selectedSlot = 0;
      Actor.equipIndex = 0;
      int[] indexTable = new int[]{0, -1, -1, -1, -1};
      Actor.indices = indexTable;
      Actor.goldBarHold = 0;

      int index;
      for(index = 0; index < slotsA.length; ++index) {
         slotsA[index] = 0;
      }

      for(index = 0; index < levels.length; ++index) {
         levels[index] = 0;
      }

      // Clears charmGrades with the same index, so it relies on charmGrades being at least as long as
      // charmKinds.
      for(index = 0; index < Actor.charmKinds.length; ++index) {
         Actor.charmKinds[index] = 0;
         Actor.charmGrades[index] = 0;
      }

      Actor.savedMoney = 0;
      // With Actor.savedMoney at 0, coinCount 2 and smallCoinCount 1 this gives 2 * coinValues[1] +
      // coinValues[0].
      Actor.money = Actor.savedMoney + coinCount * SpriteData.coinValues[1] + smallCoinCount * SpriteData.coinValues[0];
   }
   /**
    * Performs one step of startup loading per call, advancing idleFrames by 10 so that steps 0
    * through 100 run once each.
    */
   private static void runInitStep() throws Exception {
      try {
         switch (idleFrames) {
            case 10:
               SoundManager.stopMusic();
               resetState();
               break;
            case 20:
               initLevelState();
               loadSheetImages();
               break;
            case 30:
               Sprite.releaseAll();
               break;
            case 40:
               bgImage = Image.createImage("/logo.png");
               break;
            case 70:
               // The level index is loaded only the first time; later runs reuse sprites.
               if (sprites == null) {
                  loadSpriteSheets();
               }
               break;
            case 80:
               Image.createImage("/more.png");
               lastImage = Image.createImage("/last.png");
               backlineImage = Image.createImage("/backline.png");
               exitDialogVariant = 0;
               break;
            case 100:
               images[0] = Image.createImage("/pcg");
               AnimationData.clearAnimation(0, true);
               AnimationData.clearAnimation(1, true);
         }
      } catch (Exception ignored) {
      }

      idleFrames += 10;
      // After the step at 100 the counter becomes 110, which opens screen 2 and starts track 0.
      if (idleFrames > 100) {
         setScene(2);
         SoundManager.playMusic(0);
      }

   }
   /**
    * Selects animation 0 on every entry that has both a sprite sheet and animation data, then
    * starts channel 0 for the given slotCount.
    */
   private static void initSpriteCache(int slotCount) {
      for(int index = 0; index < sheetCount; ++index) {
         if (sprites[index] != null && sheetRenderers[index] != null) {
            sheetRenderers[index].selectAnimation(0);
         }
      }

      AnimationData.initAnimation(0, slotCount);
   }
   /**
    * Same as initSpriteCache, but for the four effect slots on channel 1.
    */
   private static void initTileCache(int slotCount) {
      for(int index = 0; index < 4; ++index) {
         if (tileSheets[index] != null) {
            tileSheets[index].selectAnimation(1);
         }
      }

      AnimationData.initAnimation(1, slotCount);
   }
   /**
    * "/a" holds an unsigned short count, then one byte plus one 64-bit level mask per entry, then
    * per entry an ignored unsigned short followed by sheet data.
    */
   private static void loadSpriteSheets() throws Exception {
      dataStream = new DataInputStream(Game.class.getResourceAsStream("/a"));
      sheetCount = dataStream.readUnsignedShort();
      // images and sheetRenderers are allocated once and kept across reloads, while sheetFlags and the masks
      // are rebuilt every time.
      if (images == null) {
         images = new Image[sheetCount];
         sheetRenderers = new AnimationData[sheetCount];
      }

      sheetFlags = new byte[sheetCount];
      SpriteSheet.levelMasks = new long[sheetCount];

      int index;
      for(index = 0; index < sheetCount; ++index) {
         sheetFlags[index] = dataStream.readByte();
         SpriteSheet.levelMasks[index] = dataStream.readLong();
      }

      sprites = new SpriteSheet[sheetCount];
      SpriteSheet.frameCounts = new int[sheetCount];

      for(index = 0; index < sheetCount; ++index) {
         dataStream.readUnsignedShort();
         SpriteSheet sheet = new SpriteSheet();
         sprites[index] = sheet;
         sheet.load(dataStream);
         // Stores each sheet's frame count by entry index for later lookup.
         SpriteSheet.frameCounts[index] = sheet.frameCount;
      }

      dataStream.close();
      dataStream = null;
   }
   /**
    * The map section starts with a layer count byte; each layer then has a short width, a short
    * height, two skipped bytes and width times height tile bytes.
    */
   private static void loadLevelMap(int level) throws Exception {
      DataInputStream stream = openSection(new StringBuffer().append("/l").append(level).toString(), 0);
      int size;
      byte[] bytes = new byte[size = sectionSize(0)];
      stream.readFully(bytes, 0, size);
      stream.close();
      System.gc();
      int offset = 0;
      layerCount = bytes[0];
      ++offset;
      tileData = new byte[layerCount][];
      mapWidth = new int[layerCount];
      mapHeight = new int[layerCount];
      pixelWidth = new int[layerCount];
      pixelHeight = new int[layerCount];

      for(int layer = 0; layer < layerCount; ++layer) {
         mapWidth[layer] = readShortAt(bytes, offset);
         offset += 2;
         mapHeight[layer] = readShortAt(bytes, offset);
         offset += 2;
         // Tiles are 16 pixels square, so a 20-tile-wide layer is 320 pixels wide.
         pixelWidth[layer] = mapWidth[layer] * 16;
         pixelHeight[layer] = mapHeight[layer] * 16;
         ++offset;
         ++offset;
         tileData[layer] = new byte[mapWidth[layer] * mapHeight[layer]];
         copyBytes(bytes, offset, tileData[layer]);
         // Moves past this layer's tiles; the first layer's tiles begin at offset 7 (1 count byte
         // plus 2 + 2 + 2 header bytes).
         offset += tileData[layer].length;
      }

      System.gc();
   }
   /**
    * Creates all 70 actors up front, so later spawning only relinks indices and never allocates.
    */
   private static void initActorPool() {
      actorPool = new Actor[70];
      nextShell = new short[70];
      prevShell = new short[70];
      sortNext = new short[70];
      unslottedIds = new int[70];

      for(int index = 0; index < 70; ++index) {
         actorPool[index] = new Actor();
      }

   }
   /**
    * Puts every pool slot back in order and clears each actor, leaving no active actors.
    */
   private static void resetActorPool() {
      activeCount = 0;

      for(int index = 0; index < 70; ++index) {
         // Links slot i to i + 1 and i - 1, making the whole pool one chain; the ends are set to
         // -1 after the loop.
         nextShell[index] = (short)(index + 1);
         prevShell[index] = (short)(index - 1);
         actorPool[index].handle = -1;
         // Drops both body references before reset, so a reused actor keeps no links from its
         // previous life.
         if (actorPool[index].sheet != null && (actorPool[index].sheet.image != null || actorPool[index].sheet.renderer != null)) {
            actorPool[index].sheet.image = null;
            actorPool[index].sheet.renderer = null;
         }

         actorPool[index].reset();
         // Gives each slot a distinct negative base, so slot 0 gets -64 and slot 5 gets -69.
         unslottedIds[index] = -index - 64;
      }

      prevShell[0] = -1;
      nextShell[69] = -1;
      // An empty active chain is marked by -1, and the free chain begins at slot 0.
      firstActive = -1;
      freeHead = 0;
   }

   /*
 * Runs one level of the game on a full-screen canvas: the pool of actor shells, the tile-map
 * drawing, the scrolling camera, scripted sequences and the shake and flash effects, all held in
 * static state. Shells sit on one of two doubly linked lists sharing nextShell/prevShell, the
 * active list from firstActive and the free list from freeHead, and slotActor maps a level slot to
 * its shell. Each frame updateActors updates the active actors, steps any running script through
 * beginScript and endScript, and activates or releases slot actors by testing their rectangles
 * against the view rectangle in viewRect. It then calls updateCamera, which rewrites
 * viewRect for the next frame's test. initActors must size slotActor before the first update,
 * and initLevelState drops the level's images and script tables.
 */
    /**
     * Takes the shell at the head of the free list and moves it to the head of the active list. A
     * non-negative actorId is a level slot; a negative actorId asks for an unslotted actor, which gets its id
     * from unslottedIds. Returns null when the pool is empty, when the slot is already live and force is
     * false, or when tryAttach refuses; in each case the lists are left untouched.
     */
    static Actor activateActor(int actorId, boolean force) {
        new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString();
        short shell = (short) freeHead;
        if (shell < 0) return null;
        // A slot that already maps to a shell is refused unless force is set; unslotted requests
        // always pass this check.
        if (actorId >= 0 && !force && slotActor[actorId] >= 0) return null;
        if (!actorPool[shell].tryAttach(shell, actorId)) return null;
        if (actorId >= 0) {
            slotActor[actorId] = shell;
        } else {
            // The actor takes the shell's current generation id, and actorId becomes that negative
            // value, so enter() below is not called for it.
            actorId = actorPool[shell].flagIndex = unslottedIds[shell];
        }
        // The taken shell was the free head, so unlinking it only needs the head to move on.
        freeHead = nextShell[shell];
        if (freeHead >= 0) {
            prevShell[freeHead] = -1;
        }
        nextShell[shell] = (short)firstActive;
        if (firstActive >= 0) {
            prevShell[firstActive] = shell;
        }
        firstActive = shell;
        ++activeCount;
        new StringBuffer().append(" ++ _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shell).append(", pos = (").append(actorPool[shell].posX >> 8).append(", ").append(actorPool[shell].posY >> 8).append(")").append(", animationID(actionID) =  ").append(actorId < 0 ? "unknown now" : new StringBuffer().append(actorPool[shell].type).append("(").append(actorPool[shell].animId).append(")").toString()).toString();
        actorPool[shell].visible = true;
        if (actorId >= 0) {
            // Only slot actors get enter(); unslotted ones start without it.
            actorPool[shell].enter();
        }
        return actorPool[shell];
    }
    /**
     * Takes a shell index rather than an actor id. When release() vetoes, nothing changes and null
     * is returned. Otherwise the slot mapping is cleared, or an unslotted id is aged by 64, and
     * the shell is unlinked from the active list and pushed onto the free head; the caller gets
     * the actor back, for example to reset it.
     */
    static Actor deactivateActor(int shell) {
        if (shell < 0) return null;
        if (!actorPool[shell].release()) return null;
        int actorId = actorPool[shell].flagIndex;
        if (actorId >= 0) {
            slotActor[actorId] = -1;
        } else {
            // Ages the generation: shell 5 with id -5 becomes -69, and 69 & 63 is still 5, but
            // findShell(-5) now fails the equality test.
            unslottedIds[shell] = unslottedIds[shell] - 64;
        }
        // With no previous link the shell is the active head, so firstActive moves past it.
        if (prevShell[shell] >= 0) {
            nextShell[prevShell[shell]] = nextShell[shell];
        } else {
            firstActive = nextShell[shell];
        }
        if (nextShell[shell] >= 0) {
            prevShell[nextShell[shell]] = prevShell[shell];
        }
        prevShell[shell] = -1;
        nextShell[shell] = (short)freeHead;
        if (freeHead >= 0) {
            prevShell[freeHead] = (short)shell;
        }
        freeHead = shell;
        --activeCount;
        new StringBuffer().append(" -- _active_actors_count ").append(activeCount).append(" : actorID = ").append(actorId).append(" : shellID = ").append(shell).append(", pos = (").append(actorPool[shell].posX >> 8).append(", ").append(actorPool[shell].posY >> 8).append(")").append(", animationID(actionID) = ").append(actorPool[shell].type).append("(").append(actorPool[shell].animId).append(")").toString();
        Actor.removeWallActor(actorPool[shell]);
        return actorPool[shell];
    }
    /**
     * Maps an actor id to its shell index, or -1 when it has none; for a slot this is slotActor's
     * entry, which holds -1 while the slot is inactive.
     */
    static int findShell(int actorId) {
        if (actorId >= 0) {
            return slotActor[actorId];
        }
        // negative ids carry their shell index in the low six bits
        int shell = -actorId & 63;
        // The id counts only if it equals the shell's current generation, so -5 finds shell 5
        // until that shell is released once.
        if (actorId == unslottedIds[shell]) return shell;
        return -1;
    }
    /**
     * Returns the live actor for an id, activating a slot actor on demand with bl true; a negative
     * id with no live shell gives null.
     */
    private static Actor getOrActivateActor(int actorId) {
        int shell;
        if ((shell = Game.findShell(actorId)) < 0) {
            if (actorId >= 0) {
                return Game.activateActor(actorId, true);
            }
            return null;
        }
        return actorPool[shell];
    }
    static void clearLevel() {
        drawDone = false;
        Game.collectGarbage();
    }
    /**
     * Fills the screen with a colour chosen by progress, then either draws the layer-3 image or
     * the buffer image, and then draws the visible tiles of every layer except layer 2 for the
     * view whose top-left is viewX, viewY in world pixels.
     */
    private static void drawMap(int viewX, int viewY) {
        if (progress > 4) {
            graphics.setColor(3355460);
        } else {
            graphics.setColor(14597492);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        if (layerImages[3] != null && progress <= 3) {
            graphics.drawImage(layerImages[3], 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            if (bufferImage != null) {
                graphics.drawImage(bufferImage, 0, 0, 0);
            }
            if (cacheImage != null && cacheGraphics != null) {
                cacheGraphics.drawImage(tileset, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 16 columns and 21 rows, inclusive, cover the 240x320 screen with a partly visible tile
        // at each edge, and are then clipped to the map.
        int startCol = viewX / 16;
        int endCol = startCol + 15;
        int startRow = viewY / 16;
        int endRow = startRow + 20;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol >= mapWidth[0]) {
            endCol = mapWidth[0] - 1;
        }
        if (endRow >= mapHeight[0]) {
            endRow = mapHeight[0] - 1;
        }
        int y = -(viewY % 16) + 0;
        int row = startRow;
        while (row <= endRow) {
            // The first column starts left of the screen by the sub-tile offset: with viewX = 37,
            // startCol is 2 and drawing starts at x = -5.
            int x = -(viewX % 16);
            int col = startCol;
            while (col <= endCol) {
                // Clipping to one cell keeps a frame from painting over its neighbours.
                graphics.setClip(x, y, 16, 16);
                int layer = 0;
                while (layer < layerCount) {
                    if (layer != 2) {
                        int index = mapWidth[layer] * row + col;
                        int tile = tileData[layer][index] & 255;
                        int transform = 0;
                        // high bit marks a mirrored tile
                        if ((tile & 128) != 0) {
                            transform = 2;
                        }
                        int frame;
                        // After masking off the mirror bit, 127 marks an empty cell that is not
                        // drawn.
                        if ((frame = tile & 127) != 127) {
                            try {
                                // A failing frame is skipped so one bad tile does not stop the map
                                // from drawing.
                                tileSheets[layer].drawFrame(graphics, frame, x, y, transform, Graphics.TOP | Graphics.LEFT, 256);
                            }
                            catch (Exception exception) {}
                        }
                    }
                    ++layer;
                }
                x += 16;
                ++col;
            }
            y += 16;
            ++row;
        }
    }
    /**
     * Clears the one-shot bounds and locks; MAX_VALUE stands for no upper limit and -1 for no
     * lock.
     */
    static void resetBounds() {
        boundMinY = 0;
        boundMaxY = Integer.MAX_VALUE;
        boundMinX = 0;
        boundMaxX = Integer.MAX_VALUE;
        lockFlagX = 0;
        lockFlagY = 0;
        lockX = -1;
        lockY = -1;
        Game.clearScrollWindow();
    }
    private static void clearScrollWindow() {
        scrollMinX = -1;
        scrollMaxX = -1;
    }
    /**
     * Chooses a target view, clamps it and moves the camera toward it: eased when ease is true,
     * snapped when false. The target follows focusX/focusY, a locked coordinate or the player, and
     * actorTarget while scriptRunning or eventRunning. It then applies auto-scroll, the
     * one-shot bounds and the scroll window, and publishes the view rectangle.
     */
    static void updateCamera(boolean ease) {
        if (autoScrolling) {
            // During auto-scroll the player is kept inside the view, pushed along 10 px from the
            // left edge and held at the right edge.
            if ((Actor.player.posX >> 8) - 10 <= cameraX) {
                Actor.player.posX = cameraX + 10 << 8;
                ++Actor.player.velX;
            } else if (Actor.player.posX >> 8 >= cameraX + 240) {
                Actor.player.posX = cameraX + 240 << 8;
            }
        }
        int n2;
        int n3;
        if (!scriptRunning && !eventRunning) {
            if (useFocus) {
                n2 = focusX;
                n3 = focusY;
            } else {
                // A timed drift: scrollSpeed is added to the horizontal target once per frame
                // while scrollTimer counts down.
                if (scrollOffsetX == 0 && scrollTimer >= 0 && !autoScrolling) {
                    scrollDeltaX += scrollSpeed;
                    --scrollTimer;
                }
                n2 = lockFlagX < 0 ? lockX : (Actor.player.posX >> 8) + Actor.viewOffsetX + scrollDeltaX;
                n3 = lockFlagY < 0 ? lockY : (Actor.player.posY >> 8) + Actor.viewOffsetY + scrollOffsetY;
            }
        } else {
            n2 = lockFlagX < 0 ? lockX : (actorTarget.posX >> 8) + Actor.viewOffsetX;
            n3 = lockFlagY < 0 ? lockY : (actorTarget.posY >> 8) + Actor.viewOffsetY;
        }
        int targetViewX;
        if (Actor.player != null && Actor.player.flipX) {
            // Shifts the target sideways by a tenth of the screen per look-ahead step below 4;
            // Actor.facingLeftStreak 2 gives 120 + 480/10 = 168, putting the target 168 px from the view's
            // left edge.
            if (Actor.facingLeftStreak < 4) {
                cameraOffsetX = 120 + 240 * Actor.facingLeftStreak / 10;
                targetViewX = n2 - cameraOffsetX;
            } else {
                cameraOffsetX = 120;
                targetViewX = n2 - cameraOffsetX;
            }
        } else if (Actor.facingRightStreak < 4) {
            cameraOffsetX = 120 - 240 * Actor.facingRightStreak / 10;
            targetViewX = n2 - cameraOffsetX;
        } else {
            cameraOffsetX = 120;
            targetViewX = n2 - cameraOffsetX;
        }
        if (targetViewX <= 0) {
            targetViewX = 0;
        }
        // The view's left edge may not pass the map's last screen width; reaching it also sets
        // atRightEdge.
        if ((targetViewX += scrollOffsetX) >= pixelWidth[0] - 240) {
            targetViewX = mapWidth[0] * 16 - 240;
            atRightEdge = true;
        } else {
            atRightEdge = false;
        }
        // n2 is reused here: the target is placed 256 px down the 320-pixel view, and the top edge
        // is clamped at 0.
        if ((n2 = n3 - 256) <= 0) {
            n2 = 0;
        }
        if ((n3 = n2 + scrollOffsetY) >= pixelHeight[0] - 320) {
            n3 = mapHeight[0] * 16 - 320;
        }
        // Actor.cameraBounds holds optional left, top, right and bottom limit actors in 8.8 fixed point;
        // they are ignored while scriptRunning unless actorTarget exists and its animId is not 6.
        if (!scriptRunning || actorTarget != null && actorTarget.animId != 6) {
            if (Actor.cameraBounds[2] != null && targetViewX >= (Actor.cameraBounds[2].posX >> 8) - 240) {
                targetViewX = (Actor.cameraBounds[2].posX >> 8) - 240;
                atRightEdge = true;
            }
            if (Actor.cameraBounds[0] != null && targetViewX <= Actor.cameraBounds[0].posX >> 8) {
                targetViewX = Actor.cameraBounds[0].posX >> 8;
            }
            if (Actor.cameraBounds[3] != null && n3 >= (Actor.cameraBounds[3].posY >> 8) - 320) {
                n3 = (Actor.cameraBounds[3].posY >> 8) - 320;
            }
            if (Actor.cameraBounds[1] != null && n3 <= Actor.cameraBounds[1].posY >> 8) {
                n3 = Actor.cameraBounds[1].posY >> 8;
            }
        }
        if (ease) {
            // ease toward the target position
            cameraStepX = targetViewX - cameraX + cameraStepX;
            cameraStepY = n3 - cameraY + cameraStepY;
            cameraStepX /= 4;
            cameraStepY /= 4;
            // Normal motion is limited to 30 px per frame; while scriptRunning the limit is 20000.
            if (!scriptRunning) {
                if (cameraStepX < -30) {
                    cameraStepX = -30;
                }
                if (cameraStepX > 30) {
                    cameraStepX = 30;
                }
            } else {
                if (cameraStepX < -20000) {
                    cameraStepX = -20000;
                }
                if (cameraStepX > 20000) {
                    cameraStepX = 20000;
                }
            }
            // During auto-scroll cameraX is driven only by the fixed 3 px advance below.
            if (!autoScrolling) {
                cameraX = cameraX + cameraStepX;
            }
            cameraY = cameraY + cameraStepY;
        } else {
            if (!autoScrolling) {
                cameraX = targetViewX;
            }
            cameraY = n3;
            cameraStepX = 0;
            cameraStepY = 0;
        }
        // Auto-scroll stops at scrollLimit, when set, or at the map's right end, and records
        // scrollAnchor so the camera can no longer move left of that point.
        if (autoScrolling) {
            if (cameraX + 240 < mapWidth[0] * 16 - 1) {
                if (scrollLimit != 0) {
                    if (cameraX + 240 < scrollLimit) {
                        cameraX = cameraX + 3;
                    } else {
                        autoScrolling = false;
                        scrollAnchor = cameraX;
                    }
                } else {
                    cameraX = cameraX + 3;
                }
            } else {
                autoScrolling = false;
                scrollAnchor = cameraX;
            }
        }
        // The view centre is kept inside each one-shot bound once, and that bound is then cleared,
        // so it has to be set again to hold.
        if (cameraY + 160 < boundMinY) {
            cameraY = boundMinY - 160;
            boundMinY = 0;
        }
        if (cameraY + 160 > boundMaxY) {
            cameraY = boundMaxY - 160;
            boundMaxY = Integer.MAX_VALUE;
        }
        if (cameraX + 120 < boundMinX) {
            cameraX = boundMinX - 120;
            boundMinX = 0;
        }
        if (cameraX + 120 > boundMaxX) {
            cameraX = boundMaxX - 120;
            boundMaxX = Integer.MAX_VALUE;
        }
        // A scroll window needs both edges set; crossing the right edge puts the camera back at
        // last frame's x, and the player is held inside the window.
        if (scrollMinX != -1 && scrollMaxX != -1) {
            if (cameraX <= scrollMinX) {
                cameraX = scrollMinX;
            }
            if (cameraX + 240 >= scrollMaxX) {
                cameraX = prevViewX;
            }
            if (Actor.player.posX >> 8 <= scrollMinX) {
                Actor.player.posX = scrollMinX << 8;
            }
            if (Actor.player.posX >> 8 >= scrollMaxX) {
                Actor.player.posX = scrollMaxX << 8;
            }
            cameraY = cameraY - 10;
        }
        prevViewX = cameraX;
        // Published before the scrollAnchor clamp below, so this frame's activation test sees the
        // unclamped left edge.
        viewRect[0] = (short)cameraX;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX + 240);
        viewRect[3] = (short)(cameraY + 320);
        // Records the view centre, so turning on useFocus holds the camera where it is.
        focusX = cameraX + 120;
        focusY = cameraY + 160;
        // Locks last a single frame and must be set again each frame to keep holding.
        lockFlagX = 0;
        lockFlagY = 0;
        lockX = -1;
        lockY = -1;
        if (scrollAnchor != 0 && cameraX <= scrollAnchor) {
            cameraX = scrollAnchor;
        }
    }
    /**
     * Starts the script at scriptIndex: clears every active actor's track, activates each track's
     * actor and gives it its track number, starts the player's script at step 0 and runs one
     * followPath per actor. The frame counter is then set to 1 and the time to 3, matching the
     * 3-per-frame advance in updateActors.
     */
    private static void beginScript() {
        int shell = firstActive;
        while (shell >= 0) {
            actorPool[shell].pathIndex = -1;
            shell = nextShell[shell];
        }
        scriptFrame = 0;
        scriptTime = 0;
        int track = 0;
        while (track < scriptTrackCounts[scriptIndex]) {
            Actor actor = Game.getOrActivateActor(scriptTrackActors[scriptIndex][track]);
            actor.pathIndex = track;
            actor.pathStep = 0;
            if (actor == Actor.player) {
                Actor.player.gotoFrame(0);
            }
            actor.followPath();
            track = track + 1;
        }
        scriptFrame = 1;
        scriptTime = 3;
        scriptStarted = true;
    }
    /**
     * Ends a script by moving the player to its track's final recorded position and taking every
     * track actor off its track. The sequence is closed only when the actor in scriptSlot has
     * health 0; otherwise scriptIndex stays set and the frame counter stays at or past the
     * frame count, so updateActors calls this again on the following frames.
     */
    private static void endScript() {
        int n = 0;
        while (n < scriptTrackCounts[scriptIndex]) {
            Actor actor = Game.getOrActivateActor(scriptTrackActors[scriptIndex][n]);
            if (actor == Actor.player) {
                byte[] path = scriptTrackData[scriptIndex][n];
                // the last eight-byte record holds the final position
                int last = (path.length / 8 - 1) * 8;
                Actor.player.posX = readPair(path[last + 3], path[last + 3 + 1]) << 8;
                Actor.player.posY = readPair(path[last + 5], path[last + 5 + 1]) << 8;
                Actor.player.collisionFlags |= 1;
            }
            actor.pathIndex = -1;
            ++n;
        }
        short scriptShell = slotActor[scriptSlot];
        if (scriptShell < 0 || actorPool[scriptShell].health == 0) {
            scriptIndex = -1;
            scriptFrame = -1;
            if (scriptShell >= 0) {
                // params[0] names the next actor to follow; its params[11], when not -1, redirects
                // to another actor that is activated if needed.
                n = findShell(actorPool[scriptShell].params[0]);
                Game.deactivateActor(actorPool[scriptShell].handle);
                if (n != -1) {
                    actorTarget = actorPool[n];
                    if (actorTarget.params[11] != -1) {
                        int shell;
                        if ((shell = findShell(actorTarget.params[11])) < 0) {
                            Actor actor;
                            shell = (actor = activateActor(actorTarget.params[11], false)).handle;
                        }
                        actorTarget = actorPool[shell];
                    }
                }
                // A params[12] other than -1 changes scene, the choice depending on progress; from
                // progress 0 it also advances progress to 1 and resets the tables.
                if (actorTarget.params[12] != -1) {
                    if (progress == 0) {
                        progress = 1;
                        Game.setScene(198);
                        Game.resetTables();
                    } else if (progress == 8) {
                        Game.setScene(152);
                    } else {
                        Game.setScene(12);
                    }
                    SoundManager.pauseMusic();
                }
            }
            scriptSlot = -1;
            scriptStarted = false;
            scriptRunning = false;
            pendingSlot = -1;
        }
    }
    /**
     * Runs whole frames of actor updates, with no drawing in between, until the running script
     * clears scriptIndex or scriptFrame.
     */
    private static void skipScript() {
        while (scriptIndex >= 0 && scriptFrame >= 0) {
            Game.updateActors();
        }
    }
    /**
     * Drops every image, sprite and script table the level held and returns actor, camera-limit
     * and script state to the values a new level expects.
     */
    private static void initLevelState() {
        Actor.clearWallActors();
        Game.resetActorPool();
        Actor.cameraBounds[0] = null;
        Actor.cameraBounds[1] = null;
        Actor.cameraBounds[2] = null;
        Actor.cameraBounds[3] = null;
        Actor.player = null;
        Actor.scrollLockX = false;
        Actor.hostActor = null;
        Actor.otherActor = null;
        layerImages[0] = null;
        layerImages[1] = null;
        layerImages[2] = null;
        layerImages[3] = null;
        tileSheets[0] = null;
        tileSheets[1] = null;
        tileSheets[2] = null;
        if (images != null) {
            int index = 0;
            while (index < images.length) {
                images[index] = null;
                sheetRenderers[index] = null;
                if (sprites[index] != null) {
                    sprites[index].image = null;
                    sprites[index].renderer = null;
                }
                ++index;
            }
        }
        int index = 0;
        while (index < sideImages.length) {
            sideImages[index] = null;
            ++index;
        }
        index = 0;
        while (index < coinImages.length) {
            coinImages[index] = null;
            ++index;
        }
        bufferImage = null;
        background = null;
        backBuffer = null;
        index = 0;
        while (index < Actor.lockList.length) {
            Actor.lockList[index] = -1;
            ++index;
        }
        index = 0;
        while (index < Actor.scratch.length) {
            Actor.scratch[index] = 0;
            ++index;
        }
        scriptFrameCounts = null;
        scriptTrackCounts = null;
        scriptTrackActors = null;
        scriptTrackData = null;
        scriptIndex = -1;
        scriptFrame = -1;
        scriptSlot = -1;
        actorTarget = null;
        scriptStarted = false;
        dialogueLine = -1;
        eventRunning = false;
        lastDialogueLine = -1;
        Game.collectGarbage();
    }
    private static void clearImages() {
        bgImage = null;
        background = null;
        lastImage = null;
        backlineImage = null;
    }
    /**
     * Gives every slot -1, meaning no shell, clears the bounds and sets needsClear so the next
     * update snaps the camera instead of easing it.
     */
    private static void initActors() {
        slotActor = null;
        slotActor = new short[actorSlotCount];
        int slot = 0;
        while (slot < actorSlotCount) {
            slotActor[slot] = -1;
            ++slot;
        }
        Game.resetBounds();
        needsClear = true;
        frameTick = 0;
    }
    /**
     * One game frame. The wait flag can skip the whole frame until the awaited key is held. Then
     * each active actor is updated, the script is advanced, slot actors are activated or released
     * against the view rectangle, and finally the camera moves. Actor positions are 8.8 fixed
     * point, hence the shifts by 8.
     */
    private static void updateActors() {
        Sprite.updateAll();
        if ((scriptRunning || eventRunning) && scriptStarted && !Game.isKeyJustPressed(16) && (!eventRunning || !Game.isKeyJustPressed(512))) {
            Game.resetInput();
        }
        if (!Game.isKeyJustPressed(1245200) && dialogueLine != -1) {
            Game.resetInput();
        }
        if (waitingForKey) {
            if (!Game.isKeyJustPressed(waitKey)) {
                return;
            }
            waitingForKey = false;
        }
        int n = firstActive;
        while (n >= 0) {
            Actor actor;
            walkCursor = nextShell[n];
            actor = actorPool[n];
            // During a cutscene, or while the player is in state 48, only the player updates.
            if (Game.cutscene && actor != Actor.player || Actor.player.state == 48 && actor != Actor.player) {
                n = walkCursor;
                continue;
            }
            // While scriptRunning, actors on a script track follow the script instead of their own
            // logic.
            if (scriptRunning && actor.pathIndex >= 0) {
                actor.followPath();
            } else if ((actor.type != 7 || !scriptRunning) && (actor.pathFlags & 2) == 0) {
                // Flags an actor whose horizontal gap to the player, plus its own width, fits
                // within the player's on-screen distance to the view edge on that side; relativeX
                // 100 allows 100 px plus width behind and 140 px plus width ahead.
                if (actor != Actor.player && drawDone && actor.type != 1 && actor.type != 15 && actor.type != 8 && actor.type != 7 && actor.type != 6) {
                    Game.computeRelX();
                    if (Actor.player.posX - actor.posX > 0) {
                        actor.getBounds(0, Actor.boxA);
                        int width = Actor.boxA[2] - Actor.boxA[0];
                        if (Actor.player.posX - actor.posX <= Actor.relativeX + width << 8 && (Actor.player.stateFlags & 32) == 0) {
                            actor.setFlag();
                        }
                    } else if (actor.posX - Actor.player.posX > 0) {
                        actor.getBounds(0, Actor.boxA);
                        int width = Actor.boxA[2] - Actor.boxA[0];
                        if (actor.posX - Actor.player.posX <= 240 - Actor.relativeX + width << 8 && (Actor.player.stateFlags & 32) == 0) {
                            actor.setFlag();
                        }
                    }
                } else {
                    actor.clearFlag();
                }
                // An actor runs its own update only once its timer has gone below zero.
                --actor.lockTimer;
                try {
                    if ((actor.stateFlags & 64) == 0) {
                        if (actor.lockTimer < 0) {
                            actor.update();
                        }
                        if ((Actor.player.stateFlags & 32) == 0) {
                            actor.stateFlags = Actor.clearBits(32, actor.stateFlags);
                        } else if ((actor.stateFlags & 32) != 0 && actor.type != 25) {
                            actor.velX = 0;
                            actor.velY = 0;
                        }
                    }
                }
                catch (Exception exception) {}
            }
            n = walkCursor;
        }
        if (scriptIndex >= 0) {
            if (scriptFrame < 0) {
                beginScript();
            } else {
                // Script time advances 3 per frame; reaching the frame count in scriptFrameCounts ends the
                // script.
                scriptTime += 3;
                ++scriptFrame;
                if (scriptFrame >= scriptFrameCounts[scriptIndex]) {
                    endScript();
                }
            }
        }
        n = 0;
        while (n < actorSlotCount) {
            int slotBits = slotFlags[n];
            short shell;
            if ((shell = slotActor[n]) < 0) {
                // An empty slot is activated when not scriptRunning and either flag 16 is set or its
                // rectangle overlaps the view, as long as flags 4 and 1024 are clear; pendingSlot
                // is activated regardless of the view, while 1024 still blocks it.
                if ((!scriptRunning && (slotBits & 16) != 0 || !scriptRunning && rectsOverlap(viewRect, Game.readRect(n, Actor.boxA))) && (slotBits & 4) == 0 && (slotBits & 1024) == 0 || pendingSlot == n && (slotBits & 1024) == 0) {
                    Game.activateActor(n, false);
                }
            } else {
                Actor actor;
                // A live slot is released and reset only when not scriptRunning, with no dialogueLine,
                // with flags 16 and 32 clear and with its rectangle outside the view.
                if (!scriptRunning && dialogueLine == -1 && (slotBits & 16) == 0 && !rectsOverlap(viewRect, Game.readRect(n, Actor.boxA)) && (slotBits & 32) == 0 && (actor = Game.deactivateActor(shell)) != null) {
                    actor.reset();
                }
            }
            ++n;
        }
        // The camera eases normally but snaps when needsCameraSnap or needsClear is set; needsCameraSnap lasts a
        // single frame.
        if (!needsCameraSnap && !needsClear) {
            if (!drawDone) {
                Game.updateCamera(true);
            }
        } else {
            if (!drawDone) {
                Game.updateCamera(false);
            }
            needsCameraSnap = false;
        }
    }
    private static void computeRelX() {
        // Player x relative to the camera's left edge; Java's % keeps the sign, so a player left
        // of the camera gives a negative value.
        Actor.relativeX = ((Actor.player.posX >> 8) - cameraX) % 240;
    }
    public static void clearShake() {
        shaking = false;
        shakeCount = 0;
    }
    /**
     * Saves the camera coordinate on the chosen axis as the centre the shake returns to on every
     * step.
     */
    public static void startShake(boolean enabled, boolean horizontal, int count) {
        shaking = enabled;
        shakeHoriz = horizontal;
        shakeCount = count;
        if (shakeHoriz) {
            shakeBase = cameraX;
        } else {
            shakeBase = cameraY;
        }
    }
    /**
     * Draws a red border flashSize pixels thick on all four edges, the side bars filling the gap
     * between the top and bottom bars. Its size does not change while shaking. Starting at 0 with
     * flashShrinking false, the border thickens to 5, flips flashShrinking, thins back to 0 and stops once
     * the size drops below 0.
     */
    private static void drawFlash(Graphics g) {
        if (!flashing) return;
        int sideTop = flashSize;
        int sideHeight = 320 - 2 * flashSize;
        g.setColor(16711680);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, flashSize);
        g.fillRect(0, 320 - flashSize, 240, flashSize);
        g.fillRect(0, sideTop, flashSize, sideHeight);
        g.fillRect(240 - flashSize, sideTop, flashSize, sideHeight);
        if (shaking) return;
        if (flashShrinking) {
            --flashSize;
        }
        if (flashSize < 5) {
            if (!flashShrinking) {
                ++flashSize;
            }
        } else {
            flashShrinking = !flashShrinking;
        }
        if (flashSize < 0) {
            flashing = false;
            flashShrinking = false;
            flashSize = 0;
        }
    }
    /**
     * Moves the camera back to the saved base, then offsets it by -count and then +count, lowering
     * count after each pair; a count of 3 gives -3, +3, -2, +2, -1, +1, 0 and then stops. Because
     * the base is restored on every call, the shaken axis ignores updateCamera's movement while
     * the shake lasts.
     */
    private static void updateShake() {
        if (!shaking) return;
        if (shakeHoriz) {
            cameraX = shakeBase;
        } else {
            cameraY = shakeBase;
        }
        if (shakePhase >= 2) {
            shakePhase = 0;
            --shakeCount;
        }
        if (shakePhase == 0) {
            if (shakeHoriz) {
                cameraX = cameraX - shakeCount;
            } else {
                cameraY = cameraY - shakeCount;
            }
        } else if (shakePhase == 1) {
            if (shakeHoriz) {
                cameraX = cameraX + shakeCount;
            } else {
                cameraY = cameraY + shakeCount;
            }
        }
        ++shakePhase;
        if (shakeCount <= 0) {
            shaking = false;
            shakePhase = 0;
        }
    }

   /*
 * Runs a full-screen game canvas whose thread shows a splash, waits out a sound prompt, plays an
 * intro animation, and then repaints at a fixed rate until quitRequested is set. Key events become
 * bitmasks that go through a six-slot ring. updateKeys turns them into held, newly pressed and
 * double-pressed sets, which the isKey methods query. Level data is read from sectioned resources:
 * openSection reads the offset table, loadChunk fills levelChunk, and loadEntries and loadScripts
 * parse it. paintWorld draws the map, the z-ordered actors, the sprites and the fades. Almost all
 * state is static and shared by every method.
 * Because nearly every field is static, all instances and threads read and write the same state.
 * Only app, the intro tables, lastFrameTime and gameLogoImage belong to an instance.
 */
    @Override
    public final void showNotify() {
        // Clearing input stops a key that was held across the interruption from staying down
        // afterwards.
        resetInput();
        if (screenState == 15) {
            setScene(9);

        }
        else if ((previousScreen == 3 && (screenState == 28 || screenState == 29 || screenState == 27 || screenState == 32)) ||
            screenState == 2 || screenState == 3 || screenState == 4)
        {
            // Music comes back only when soundEnabled is set, which matches hideNotify pausing it
            // under the same test.
            if (soundEnabled)
                SoundManager.resumeMusic();

        }

    }
    @Override
    public final void hideNotify() {
        if (soundEnabled)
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
                if (logoFrame == 0)
                updateMusicPlayer();
                repaint();
                serviceRepaints();
                Thread.currentThread().sleep(logoFrames[logoFrame][6]);
                logoFrame++;

                if (lastFrameTime == 0) {
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    long tDelta = System.currentTimeMillis() - lastFrameTime;

                    if (tDelta < frameDelay) {
                        Thread.currentThread().sleep(frameDelay - tDelta);
                    }

                    lastFrameTime = System.currentTimeMillis();
                }

                if (logoFrame >= logoFrames.length) {
                    animating = false;
                }
            }
        } catch (Exception e) {} finally {
            // Any exception ends the intro early, but the finally block still releases the intro
            // images before the main loop starts.
            releaseLogoResources();
        }

        while (!quitRequested) {
            // The lastTick check skips the first pass, when there is no earlier tick to measure
            // from.
            if (screenState >= 15 && screenState <= 24 && lastTick != 0) {
                playMillis += (int)(System.currentTimeMillis() - lastTick);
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

        // Reached only after quitRequested becomes true.
        quitApp();


    }
    static int random(int minVal, int maxVal) {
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
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y, Graphics.TOP | Graphics.LEFT);
            } else if (type == 1) {
                graphics.setClip(x + width * (len - 1 - i), y, width, height / 2);
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(x + width * (len - 1 - i), y, width, height / 2);
                // Type 0 draws the lower half of the strip by moving it up half a height inside
                // the clip.
                graphics.drawImage(img, (x + width * (len - 1 - i)) - ((num / pow) % 10) * width, y - height / 2, Graphics.TOP | Graphics.LEFT);
            }
        }


        return width * len;
    }
    private static void paintWorld(Graphics g) {
        try {
            // Actor.compactMode replaces the map with a black fill, and any exception while drawing the
            // map is swallowed so the actors still draw.
            if (!Actor.compactMode)
                drawMap(cameraX, cameraY);
            else
                fillScreen(graphics, 0);
        }

        catch (Exception _e) {}

        // The fade runs once before the actors in incMode, which only types 4 and up act on, and
        // once after them, which only types 1 to 3 act on.
        if (scriptRunning || eventRunning)
            if (fadeFrame <= fadeLength) {
                if (eventRunning && !scriptRunning)
                    fadeFrame = fadeLength + 1;
                else
                    fadeScreen(fadeFrame, fadeLength, idleFrames, true);

            }
        int sortedHead = -1;

        // build a list of the active actors sorted by z order
        for (int iter = firstActive; iter >= 0; iter = nextShell[iter]) {
            int z;

            if ((z = actorPool[iter].zOrder) >= 0) {
                int prev = -1;

                int next;

                for (next = sortedHead; next >= 0 && actorPool[next].zOrder < z; next = sortNext[next])
                {
                    prev = next;
                }

                if (prev == -1) {
                    sortedHead = iter;
                } else
                    sortNext[prev] = (short)iter;

                sortNext[iter] = (short)next;
            }
        }
        walkCursor = sortedHead;
        cameraY -= 0;
        while (walkCursor >= 0) {
            // Bit value 2 in pathFlags hides an actor.
            if ((actorPool[walkCursor].pathFlags & 2) == 0) {
                if (Actor.compactMode) {
                    // In compact mode only actors whose type is 0 to 15 are drawn.
                    if ((actorPool[walkCursor].type + 1 > 0 && actorPool[walkCursor].type + 1 <= 16) ||
                        actorPool[walkCursor].type == 14 || actorPool[walkCursor].type == 8) {
                        actorPool[walkCursor].draw(g);
                    }
                }
                else
                    actorPool[walkCursor].draw(g);
            }
            walkCursor = sortNext[walkCursor];
        }
        cameraY += 0;
        // Sprites always draw above every actor.
        Sprite.drawAll(graphics);
        if (Actor.ringTimer > 0) {
            Actor.drawRing(g, 0, 8);
        }
        if (scriptRunning || eventRunning)
            if (fadeFrame <= fadeLength) {
                fadeScreen(fadeFrame, fadeLength, idleFrames, false);
            }
    }
    private static boolean fadeScreen(int time, int totalTime, int type, boolean beforeActors) {
        // Type 0 disables the fade. Types 5 to 7 act like 1 to 3 but in the pre-actor pass, and
        // types above 7 end the fade at once by setting fadeFrame to fadeLength.
        if (type == 0)
        return false;
        if (type >= 4) {
            if (!beforeActors)
                return false;
            if (type == 4) {
                // Cancels the increment at the end, so type 4 holds a full black screen without
                // advancing.
                fadeFrame--;
            } else {
                if (type > 4 && type <= 7)
                    type -= 4;
                else if (type >= 7) {
                    fadeFrame = fadeLength;
                    return false;
                }
            }
        } else {
            if (beforeActors)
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
        fillAlphaRect((fade << 24) + 0, 0, 0, 240, 320, true);
        fadeFrame++;
        return false;
    }
    public static int tileAt(int x, int y) {
        int index;

        // Positions outside layer 2 report tile type 10.
        if ((index = tileIndex(x, y)) < 0)
            return 10;
        return tileData[2][index];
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
    private static void updateDialogue() {
        if (dialogueLine == -1)
            return;
        // Missing images load from "/wq" plus id+1 into images[4+id]; a failed load is printed and
        // leaves that slot null.
        if (Actor.pickedWeapon != 0) {
            for (int iter = 0; iter < Actor.equipped.length; iter++)
                if (Actor.equipped[iter] >= 0) {
                    try {
                        if ((images[4 + Actor.equipped[iter]]) == null)
                            images[4 + Actor.equipped[iter]] = Image.createImage("/wq" + (Actor.equipped[iter] + 1));
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            Actor.pickedWeapon = 0;
        }

        if (Actor.pickedItem != 0) {
            Actor.pickedItem = 0;
        }

        String dialogStr = altTexts[dialogueLine];
        int lineHeight = currentFont.getHeight();

        // Each line starts with two digit characters; parseInt throws if they are not digits, and
        // then they are stripped from the shown text.
        Integer.parseInt(dialogStr.substring(0, 1));
        Integer.parseInt(dialogStr.substring(1, 2));
        dialogStr = dialogStr.substring(2);
        if (dialogueLine == -1 || lastDialogueLine == -1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);

        // The panel is two font lines plus 30 pixels tall and sits 4 pixels above the bottom edge.
        drawFramedBox(4, 320 - lineHeight * 2 - 34, 232, lineHeight * 2 + 30, -867553244, 6777171, 16777215, 2, 15);

        // Drawn at textPos every frame. The second call below only runs on a fresh press and takes
        // the next position, where -1 means the line is finished.
        drawParagraph(dialogStr, textPos, 6, 320 - (lineHeight * 2 + 30) + 10, 4, 2, 228, false, 16777215, false, false, 0);


        if (isKeyJustPressed(1048592)) {
            textPos = drawParagraph(dialogStr, textPos, 6, 320 - (lineHeight * 2 + 30) + 10, 4, 2, 228, false, 16777215, false, false, 0);
            if (textPos == -1) {
                dialogueLine++;
                textPos = 0;
            }
        }

        // Past the final line, dialogue closes. shopAfterDialogue leads to scene 23 with music paused;
        // otherwise idleFrames 4 resets progress and the timer and opens scene 25.
        if (dialogueLine > lastDialogueLine) {
            dialogueLine = -1;
            lastDialogueLine = -1;
            eventRunning = false;
            if (shopAfterDialogue) {
                setScene(23);
                SoundManager.pauseMusic();
            } else if (idleFrames == 4) {
                progress = 0;
                Actor.resetSavedFields();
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

        return stream.readByte();
    }
    static byte nextByte(DataInputStream stream) throws Exception {

        return (byte)(stream.readByte() & 255);
    }
    static int readCount(DataInputStream stream) throws Exception {

        // Big-endian and unsigned, 0 to 65535.
        return (stream.readByte() & 255) << 8 | stream.readByte() & 255;
    }
    static short readShort(DataInputStream stream) throws Exception {

        // The high byte keeps its sign, so the bytes FF FE give -2.
        return (short)((stream.readByte() << 8) | stream.readByte() & 255);
    }
    static int readInt(DataInputStream stream) throws Exception {

        return (stream.readByte() & 255) << 24 | (stream.readByte() & 255) << 16 | (stream.readByte() & 255) << 8 |
            (stream.readByte() & 255);
    }
    /**
     * Returns count on success, or -1 if buf is null, the range passes its end or a read fails;
     * bytes read before a failure stay in buf.
     */
    static int readBytes(DataInputStream dis, byte[] buf, int offset, int count) throws Exception {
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
        // Signed big-endian, like readShort but from an array.
        return (short)(((arr[offset]) << 8) + (arr[offset + 1] & 0xff));
    }
    static short readPair(byte msb, byte lsb) {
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
        // sectionSize depends on sectionEnds from this openSection call, so the open must come
        // first.
        dis = openSection("/c", chunkNum);
        int chunkLen = sectionSize(chunkNum);
        // Replaces levelChunk, which loadEntries and loadScripts then parse; the garbage collection
        // afterwards frees the old buffer.
        levelChunk = new byte[chunkLen];
        dis.readFully(levelChunk, 0, chunkLen);
        dis.close();
        System.gc();
    }
    // the resource starts with a section count and a table of 4-byte end offsets
    private static DataInputStream openSection(String baseName, int sectionIndex) throws Exception {
        // Opens the resource as an absolute path through Game.class. The section count is
        // written into the shared frameCounter.
        DataInputStream dis = new DataInputStream(Game.class.getResourceAsStream(baseName));
        frameCounter = dis.readUnsignedShort();
        int offset = 0;
        sectionEnds = new byte[frameCounter * 4];
        dis.readFully(sectionEnds, 0, frameCounter * 4);
        if (sectionIndex > 0) {
            // Table entries are end offsets counted from after the table, so section 0 starts at 0
            // and section n starts where n-1 ends. With the table 100, 250, section 1 skips 100
            // bytes and is 150 long.
            offset = readBigEndian(sectionEnds, (sectionIndex - 1) * 4, 4);
        }
        dis.skip(offset);
        return dis;
    }
    private static void loadEntries() {
        // The chunk begins with a 2-byte record count, and each record starts with a 2-byte length
        // and takes length+6 bytes.
        actorSlotCount = readBigEndian(levelChunk, 0, 2);
        recordOffsets = new int[actorSlotCount];
        bounds = new short[actorSlotCount * 4];
        slotFlags = new int[actorSlotCount];
        int chunkPtr = 2;
        for (int slot = 0; slot < actorSlotCount; slot++) {
            // Remembers where each record starts in levelChunk.
            recordOffsets[slot] = chunkPtr;

            // The 4-byte value at record offset 4 is cut to short and sign-extended.
            slotFlags[slot] = (short)readBigEndian(levelChunk, chunkPtr + 4, 4);

            // The rectangle is stored as x1, y1, x2, y2 from record offsets 14, 16, 18 and 20, the
            // order readRect and rectsOverlap expect.
            bounds[slot * 4] = (short)readBigEndian(levelChunk, chunkPtr + 10 + 3 + 1, 2);


            bounds[slot * 4 + 2] = (short)readBigEndian(levelChunk, chunkPtr + 14 + 3 + 1, 2);


            bounds[slot * 4 + 1] = (short)readBigEndian(levelChunk, chunkPtr + 12 + 3 + 1, 2);

            bounds[slot * 4 + 3] = (short)readBigEndian(levelChunk, chunkPtr + 16 + 3 + 1, 2);

            chunkPtr += 6 + readBigEndian(levelChunk, chunkPtr, 2);
        }
        // The script tables follow directly after the last record.
        loadScripts(chunkPtr);
    }
    private static byte byteAt(byte[] arr, int offset) {
        return arr[offset];
    }
    private static void loadScripts(int pos) {
        // Layout is a count byte, then per script a short frame count and a track count, then per track a
        // short actor id and a byte recordCount followed by recordCount*8 bytes.
        scriptCount = byteAt(levelChunk, pos);

        // A count of zero returns before the arrays are replaced, so the previous level's layer
        // arrays stay in place.
        if (scriptCount == 0)
            return;
        pos++;

        scriptFrameCounts = new short[scriptCount];
        scriptTrackCounts = new byte[scriptCount];

        scriptTrackActors = new short[scriptCount][];
        scriptTrackData = new byte[scriptCount][][];

        for (int script = 0; script < scriptCount; script++) {
            scriptFrameCounts[script] = readShortAt(levelChunk, pos);
            pos += 2;
            byte trackCount = byteAt(levelChunk, pos);
            pos++;
            scriptTrackCounts[script] = trackCount;
            scriptTrackActors[script] = new short[trackCount];
            scriptTrackData[script] = new byte[trackCount][];
            for (int track = 0; track < trackCount; track++) {
                scriptTrackActors[script][track] = readShortAt(levelChunk, pos);
                pos += 2;
                byte recordCount = byteAt(levelChunk, pos);
                pos++;
                scriptTrackData[script][track] = new byte[recordCount * 8];
                copyBytes(levelChunk, pos, scriptTrackData[script][track]);
                pos += (scriptTrackData[script][track]).length;
            }
        }
    }
    private static int sectionSize(int sectionIndex) {
        int startOffset = 0;
        if (sectionIndex > 0) {
            startOffset = readBigEndian(sectionEnds, (sectionIndex - 1) * 4, 4);
        }

        // Length of the section as the difference of end offsets; it reads the table from the
        // latest openSection.
        return readBigEndian(sectionEnds, sectionIndex * 4, 4) - startOffset;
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
        keysHeld = 0;
        keysJustPressed = 0;
        keysDoublePressed = 0;
        lastKeys = 0;
        updatesSincePress = 0;
        keyMask = 0;
        for (int index = 0; index < 6; index++) {
            keyQueue[index] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }
    private static boolean queueKey(int keys) {
        // One slot always stays empty, so the ring holds five states and rejects the new one when
        // full; keyMask still keeps the latest state.
        if (((queueTail + 1) % 6) == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }
    private static int pollKey() {
        if (queueTail == queueHead) {
            // When nothing is queued, the live mask is returned so held keys stay held.
            return keyMask;
        }
        int keys = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return keys;
    }
    private static void updateKeys() {
        int currentKeys = pollKey();
        // Only bits set now but not in the previous update count as new.
        keysJustPressed = currentKeys & ~keysHeld;
        keysHeld = currentKeys;

        updatesSincePress++;

        if (keysJustPressed != 0) {
            // the same keys pressed again within four updates count as a double press
            if (lastKeys != 0 && updatesSincePress < 4) {
                if (lastKeys == keysJustPressed) {
                    keysDoublePressed = keysJustPressed;
                    lastKeys = 0;
                    return;
                }
            }

            updatesSincePress = 0;
            keysDoublePressed = 0;

            lastKeys = keysJustPressed;
            return;
        }
        // A double press lasts a single update.
        if (keysDoublePressed != 0) {
            keysDoublePressed = 0;
        }
    }
    static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }
    private static boolean anyKeyJustPressed() {
        if (keysJustPressed != 0) {
            return true;
        }
        return false;
    }
    static boolean isKeyDoublePressed(int mask) {
        if ((keysDoublePressed & mask) != 0) {
            return true;
        }
        return false;
    }
    /**
     * Tests keysJustPressed, so it is true only in the update where the key first went down.
     */
    static boolean isKeyJustPressed(int mask) {
        if ((keysJustPressed & mask) != 0) {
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

        // During a cutscene without eventRunning, only the key that maps to 16 (code 48) is
        // accepted.
        if (cutscene && !eventRunning && mask != 16) {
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
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int iter = 0; iter < 10; iter++) {
            Thread.yield();

            if (Runtime.getRuntime().freeMemory() < freeBefore) {
            return;
            }
        }
    }
}
