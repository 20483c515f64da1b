/*
 * Drives a 240x320 canvas game as a frame-by-frame state machine in which every repaint reads
 * input, updates and draws whatever screen the static screenState selects, then counts the frame.
 * Nearly all state is static and shared: helpers read the Graphics and DirectGraphics that paint
 * stores first, and menus change screens only through setScene, so the next paint picks up the new
 * case. Start-up runs in order: logo image, sound question, logo animation, then scene 5 for
 * loading. Loading and menus hand over through progress, gameMode and the dialog selector
 * fadeStep. Exceptions inside a frame are swallowed, so one bad frame never stops later repaints.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {

    public static Midlet midlet;
    static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean clipEnabled;
    public static int idleFrames;
    public static int screenState = 0;
    static Sprite frameSprite;
    static Sprite effectSprite;
    static Sprite hudSprite;
    public static byte loadPhase;
    public static boolean stateFlag;
    public static boolean refreshFlag;
    static byte[] byteTable;
    static int[] intTable;
    static short[] shortTable;
    static byte[] extraBytes;
    public static int frameTick;
    public static DataInputStream inputStream;
    public static int readOffset;
    static byte[] resourceBytes;
    static Image[] images;
    static Animation[] animations;
    static Image bufferImage;
    static Image overlayImage;
    static int imageIndex;
    static Image lastImage;
    static Image backlineImage;
    static int fadeStep;
    static String[] texts;
    static String[] extraTexts;
    static boolean needsClear;
    static boolean active;
    public static int progress = 0;
    public static boolean hasResume;
    public static int menuSelection;
    /**
     * Fixed sequence of scene numbers, with -1 as one entry.
     */
    static final int[] stepOrder = {2, 3, -1, 4, 5, 6};
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; the other
     * layout fields are derived from this font's height.
     */
    static final Font smallFont = Font.getFont(0, 0, 8);
    static Font currentFont;
    /**
     * Initialised here but overwritten on every paint with the same font's height.
     */
    static int fontHeight = Game.smallFont.getHeight();
    public static short cameraMode = 0;
    public static boolean clipText;
    /**
     * These values are passed to frameSprite.draw as frame arguments in drawMenu, not compared
     * with key events.
     */
    public static final int[] keyCodes = {41, 38, 40, 39};
    /**
     * Vertical start that centres four text rows in a 240-pixel band below y=50, e.g. fontHeight
     * 16 gives 50 + (240 - 64) / 2 = 138; it must be declared after fontHeight because static
     * fields initialise in textual order.
     */
    public static final int centerOffset = 50 + (240 - 4 * Game.fontHeight) / 2;
    public static int menuIndex = 0;
    /**
     * Number of selectable entries in the stage menu; drawMenu splits them into pages of four.
     */
    public static int pageLimit = 1;
    /**
     * Index of the last valid row on the current menu page, so menuSelection wraps within
     * 0..pageCount.
     */
    public static int pageCount = 0;
    public static int scrollOffset = 0;
    public static boolean confirmOpen;
    public static boolean cancelOpen;
    /**
     * Scroll offset for the scrolling text screens; the text is drawn at 54 minus this value.
     */
    public static int fadeStep2;
    /**
     * Frame counter that delays the start of scrolling and is then parked at 50 so scrolling
     * continues every frame.
     */
    public static int fadeMax;
    public static int textHeight;
    MIDlet ownerMidlet;
    public static boolean soundOn;
    public static boolean animating;
    public static boolean splashShowing;
    public static boolean askingSound;
    Image frameImage;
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
    int[] logoSteps;
    /**
     * One row per animation frame, holding three (image index, step) pairs as read by
     * drawLogoScreen.
     */
    int[][] logoFrames;
    static int[] pixelBuffer;
    public static boolean useDirectDraw;
    public static Sprite[] objectSlots;
    public static int cursorDelay;
    public static byte phaseFlag;
    public static boolean flashPending;
    public static int[] flashColors;
    public static final int[] slotIds;
    public static final int[] optionValues;
    public static int spriteVariant;
    public static long[] timestamps;
    public static byte difficulty;
    public static int gameMode;
    public static boolean drawDone;
    static int effectE;
    static int effectF;
    static boolean dragging;
    static boolean hudAlternate;
    public static int waveLimit;
    public static int bannerTimer;
    public static boolean creditsOpened;
    static int connectState;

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
            // Runs before the switch so every isKeyHeld and isKeyDown test below sees this frame's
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
                        graphics.drawImage(frameImage, 120, 160, 3);
                        return;
                    } else if (askingSound) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(frameImage, 120, 160, 3);
                        // Anchor 33 is HCENTER|BOTTOM, so the prompt sits on the bottom edge.
                        graphics.drawImage(soundAskImage, 120, 320, 33);
                        if (askingSound) {
                            // Mask 65536 turns sound on and mask 131072 turns it off; either
                            // answer sets animating so the following frames play the logo
                            // animation.
                            if (isKeyHeld(65536)) {
                                soundOn = true;
                                animating = true;
                                askingSound = false;
                                SoundManager.soundEnabled = true;
                                // hasResume mirrors the sound choice and later decides which
                                // on/off label drawSoundMenu shows.
                                hasResume = true;
                            } else if (isKeyHeld(131072)) {
                                soundOn = false;
                                animating = true;
                                askingSound = false;
                                SoundManager.soundEnabled = false;
                                hasResume = false;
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
                    updateIntro();
                    break;

                case 3:
                    updateTitleScreen();
                    break;

                case 4:
                    updateGameScreen();
                    // Most menu screens finish by drawing the shared frame.
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 5:
                    runInitStep();
                    drawLoading();
                    break;

                case 6:
                    drawLoading();
                    break;

                case 8:
                    // useDirectDraw chooses between drawing the live world with its HUD and
                    // drawing the static background for this state.
                    if (useDirectDraw) {
                        paintWorld(graphics);
                        drawHud();
                    } else {
                        drawBackground(screenState);
                    }
                    drawLevelUp();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 9:
                    paintWorld(graphics);
                    drawHud();
                    drawFramedBox(0, 0, 240, 320, 0xA0000000, 0, 0, Game.graphics);
                    drawMainMenu();
                    drawScreenFrame(6 + 1, 6);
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
                    int i = frameTick * 2;

                    if (isKeyHeld(8192)) {
                        setScene(15);
                    } else if (isKeyDown(4)) {
                        // The actor position moves by i << 8 while effectE moves by i, so the
                        // position uses 256 units per pixel, e.g. i = 20 adds 5120.
                        Actor.app.posX -= i << 8;
                        effectE -= i;
                    } else if (isKeyDown(8)) {
                        Actor.app.posX += i << 8;
                        effectE += i;
                    } else if (isKeyDown(1)) {
                        Actor.app.posY -= i << 8;
                        effectF -= i;
                    } else if (isKeyDown(2)) {
                        Actor.app.posY += i << 8;
                        effectF += i;
                    } else if (isKeyHeld(16)) {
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
                    // Actors update every frame except when hudAlternate is set, connectState is
                    // not -1 and dragging is off.
                    if (!dragging && !hudAlternate) {
                        updateActors();
                    } else if (hudAlternate && connectState == -1) {
                        updateActors();
                    } else if (dragging) {
                        updateActors();
                    }
                    if (dragging && isKeyHeld(16)) {
                        processScripts();
                        resetInput();
                    }
                    // A requested clear blanks the screen for exactly one frame and marks the game
                    // active, skipping world drawing on that frame.
                    if (needsClear) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        active = true;
                        needsClear = false;
                    } else if (screenState == 15) {
                        try {
                            paintWorld(graphics);
                            drawFlash(graphics);
                            if (Actor.hasPendingDraw) {
                                // fillScreen always returns false, so a pending full-screen colour
                                // is shown for one frame and then cleared.
                                Actor.hasPendingDraw = fillScreen(graphics, Actor.pendingColor);
                            }
                            drawStatusBar(graphics);
                        } catch (Exception localException) {
                        }

                        if (!Actor.hudHidden) {
                            drawHud();
                        }
                        drawFade(Game.graphics, 32);
                        if (clipEnabled) {
                            // With clipEnabled set the pause and defeat keys are ignored; the game
                            // switches to scene 31 once bit 0x40000000 of timestamps[9] is set,
                            // unless hudAlternate is on.
                            if ((timestamps[9] & 0x40000000L) != 0L && !hudAlternate) {
                                setScene(31);
                            }
                        } else if (Actor.app.actionState != 42 && !hudAlternate && !dragging) {
                            if (isKeyHeld(65536)) {
                                setScene(9);
                                SoundManager.pauseMusic();
                            } else if (isKeyHeld(131072)) {
                                setScene(22);
                                // Slot 0 is emptied before the overlay scene is entered.
                                objectSlots[0] = null;
                                SoundManager.pauseMusic();
                            }
                        }
                    }
                    Game.graphics.setColor(0x00FF0000);
                    updateShake();
                    Actor.tickCounter--;
                    break;

                case 16:
                    drawMenu();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 17:
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 22:
                    paintWorld(graphics);
                    drawHud();
                    drawFramedBox(0, 0, 240, 320, 0xA0000000, 0, 0, Game.graphics);
                    drawDefeatOverlay();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 23:
                    drawShopScreen();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 24:
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 25:
                    drawCreditsScroll(54);
                    break;

                case 26:
                    drawDefeatMenu();
                    drawScreenFrame(6 + 1, 999);
                    break;

                case 27:
                    drawScrollingText();
                    drawScreenFrame(999, 6);
                    break;

                case 28:
                    if (gameMode != 3) {
                        paintWorld(graphics);
                    }
                    drawScrollingPanel();
                    drawScreenFrame(999, 6);
                    break;

                case 29:
                    drawSoundMenu();
                    drawScreenFrame(999, 6);
                    break;

                case 30:
                    resetInput();
                    updateActors();
                    paintWorld(graphics);
                    drawHud();
                    drawFade(Game.graphics, 32);
                    // Once bannerTimer passes waveLimit the game loads progress 9 with clipEnabled
                    // set, so scene 15 will then run in its timed mode.
                    if (bannerTimer > waveLimit) {
                        Actor.menuState = 267;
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
                    showLastScreen();
                    break;

                case 75:
                    drawStageSelect();
                    break;

                case 98:
                    drawSplash(Game.graphics);
                    drawScreenFrame(6 + 1, 999);
                    break;

                case 150:
                    paintWorld(graphics);
                    drawHud();
                    drawPauseMenu();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 151:
                    paintWorld(graphics);
                    drawHud();
                    showStartScreen();
                    drawScreenFrame(6 + 1, 6);
                    break;

                case 152:
                    drawCredits(graphics, 1);
                    break;
                case 198:
                    drawCredits(graphics, 0);
                    break;

                // Confirmation dialog whose text and key behaviour depend on fadeStep: variant 0
                // and variant 20 ask a yes/no question, variant 1 shows an information page, and
                // any other value draws only empty labels.
                case 779:
                    // exit / more-games dialog
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);

                    String str1;
                    String str2 = "";
                    String str3 = "";
                    int cleft = 0;
                    int cright = 0;
                    int t_flag = 0;
                    if (fadeStep == 0) {
                        t_flag = 1;
                        cleft = 0xffffff;
                        cright = 0xff0000;
                        str1 = "连接网络|并退出游戏？";
                        str2 = "否";
                        str3 = "是";
                    } else if (fadeStep == 1) {
                        t_flag = 1;
                        cleft = 0xff0000;
                        cright = 0xffffff;
                        str1 = "更多精彩游戏|尽在游戏频道|wap.games.example";
                        str2 = "确认";
                        str3 = "退出";
                    } else if (fadeStep == 20) {
                        t_flag = 1;
                        cleft = 0xffffff;
                        cright = 0xffffff;
                        str1 = "是否退出";
                        str2 = "否";
                        str3 = "是";
                    } else {
                        str1 = "";
                    }

                    // The background and bottom bar images are drawn only for the three known
                    // variants; lastImage is loaded in showLastScreen.
                    if (t_flag != 0) {
                        graphics.drawImage(lastImage, 120, 160, 3);
                        graphics.drawImage(backlineImage, 120, 320 - fontHeight - 6, 33);
                    }
                    graphics.setColor(cleft);
                    // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) pin the two labels to the
                    // bottom corners.
                    graphics.drawString(str2, 22, 320, 36);
                    graphics.setColor(cright);
                    graphics.drawString(str3, 218, 320, 40);
                    int c = 0xFFFFFF;
                    drawParagraph(str1, 0, 120, 106, 1, 9, 240, true, c, false, false, 0);
                    if (isKeyHeld(65536)) {
                        // Accepting variant 0 or 20 returns to scene 3 and resets fadeStep, so the
                        // next visit starts from the first variant again.
                        if (fadeStep == 0 || fadeStep == 20) {
                            setScene(3);
                            fadeStep = 0;
                            SoundManager.resumeMusic();
                        } else if (fadeStep == 1) {
                            // The platform request runs on its own thread so paint returns at
                            // once; creditsOpened is set whether or not the request throws.
                            new Thread() {
                                public final void run() {
                                    try {
                                        midlet.platformRequest("http://portal.games.example/go/more");
                                    } catch (Exception e) {
                                    }
                                    creditsOpened = true;
                                }
                            }.start();
                        }
                    } else if (isKeyHeld(131072)) {
                        // Declining variant 0 or 20 moves on to variant 1 instead of leaving;
                        // declining variant 1 only sets creditsOpened.
                        if (fadeStep == 0 || fadeStep == 20) {
                            fadeStep = 1;
                        } else if (fadeStep == 1) {
                            creditsOpened = true;
                        }
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception localException) {
        }
        // Sits outside the try, so the frame counter advances even when a screen throws.
        frameTick++;
    }

    /**
     * Slides a gold counter bar in from the left edge, holds it fully open for about fifteen
     * frames, then slides it back out; cameraMode is the fully open width.
     */
    private static void drawStatusBar(Graphics graphics) {
        // A width of 0 means the bar is hidden, so once it has closed it stays hidden until
        // something else sets a nonzero width.
        if (Actor.goldBarWidth != 0) {

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 280, Actor.goldBarWidth + 2, 12);
            graphics.setColor(0x00FFC51B);
            graphics.fillRect(0, 278, Actor.goldBarWidth, 12);

            clipText = true;
            // The text x is width - cameraMode + 30, so it slides with the bar and rests at x=30
            // when fully open.
            drawTextBlock(0, Actor.gold + "G", 0, Actor.goldBarWidth - cameraMode + 30, 279, 0, 60, 0x03);
            hudSprite.draw(0, 81, Actor.goldBarWidth - cameraMode, 276, false, false);
            clipText = false;

            // slide the bar in or out, then hold it for a while once fully open
            if (Actor.goldBarHold == 0)
                Actor.goldBarWidth = (short) (byte) (Actor.goldBarWidth + (Actor.goldBarOpening ? 1 : -1) * 16);
            else {
                // While holding, the width is pinned to the open width instead of moving.
                Actor.goldBarWidth = cameraMode;
            }

            // Entering the hold: the count reaches 15 on the fifteenth frame at full width, and
            // then the bar starts closing with the count back at 0.
            if (Actor.goldBarWidth >= cameraMode) {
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
    private static boolean fillScreen(Graphics graphics, int i) {
        graphics.setColor(i);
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
     * Stage select in pages of four: menuIndex is the page, menuSelection the row and pageCount
     * the last valid row, and a confirm dialog turns the choice into a 1-based stage number in
     * progress before scene 12 loads it.
     */
    private static void drawMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawPanel(10, 50, 220, 240, 0x80000000, 0x676953, 0xffffff, 1, 15);
        frameSprite.draw(0, keyCodes[0], 120, 25, false, false);
        drawMenuArrows(26, 70 - cursorDelay, 170 + cursorDelay, 10 + fontHeight / 2 + 2);
        // When the arrows have closed in (cursorDelay 0) it restarts at 5, so the arrows keep
        // pulsing.
        cursorDelay = cursorDelay == 0 ? 5 : cursorDelay;
        // Highlight bar placed on the selected row, using the same row spacing as the labels.
        drawPanel(100, centerOffset - 1 + menuSelection * (fontHeight), 80, fontHeight, 0x80000000, 0x676953, 0xffffff, 2, 0);
        int h1 = centerOffset + 7;
        int st1 = fontHeight;
        for (int i = 0; i < 4; i++) {
            if (i == menuSelection)
                frameSprite.draw(0, keyCodes[1], 55, h1 + i * st1 - 5, false, false);
            else
                frameSprite.draw(0, keyCodes[3], 60, h1 + i * st1, false, false);
        }

        graphics.setColor(0xddaa66);
        graphics.setClip(0, 0, 240, 320);
        // slotIds[menuIndex] is the page title; the four row labels are read from slotIds starting
        // at index 2 + page * 4.
        graphics.drawString(texts[slotIds[menuIndex]], 120, 10, 17);

        for (int i = 0; i < 4; i++)
            graphics.drawString(texts[slotIds[2 + i + menuIndex * 4]], 140, centerOffset + fontHeight * i, 17);

        // Non-short-circuit OR; both are plain booleans, so the result matches ||. While the
        // dialog is open the navigation keys below are ignored.
        if (confirmOpen | cancelOpen) {
            drawPanel(10, 135, 220, 50, 0xa0000000, 0x676953, 0xffffff, 2, 15);
            drawParagraph(texts[confirmOpen ? 86 : 52], 0, 120, 135 + (50 - fontHeight) / 2, 1, 20, 240, false, 0xffffff, false, false, 0);

            // Mask 1114112 contains the 65536 bit plus one more; confirming loads the stage, e.g.
            // row 1 on page 1 gives progress 1 + 4 + 1 = 6.
            if (isKeyHeld(1114112)) {
                if (confirmOpen) {
                    progress = menuSelection + menuIndex * 4 + 1;
                    setScene(12);
                } else {
                    setScene(5);
                }
                confirmOpen = false;
                cancelOpen = false;
            } else if (isKeyHeld(131072)) {
                confirmOpen = false;
                cancelOpen = false;
            }
        } else if (isKeyHeld(1)) {
            menuSelection--;
            if (menuSelection < 0)
                menuSelection = (pageCount);
        } else if (isKeyHeld(2)) {
            menuSelection++;
            if (menuSelection > pageCount)
                menuSelection = 0;
        } else if (isKeyHeld(12)) {
            menuIndex++;
            if (menuIndex > (pageLimit - 1) / 4)
                menuIndex = 0;
            if (menuIndex < 0)
                menuIndex = (pageLimit - 1) / 4;
            // Example with pageLimit 6: page 0 gets pageCount 3 (four rows), page 1 gets 5 % 4 = 1
            // (two rows).
            if (pageLimit > 4 && menuIndex == 0) {
                pageCount = 3;
            } else {
                pageCount = (pageLimit - 1) % 4;
            }
            // The row resets on page change only when there is more than one page.
            if ((pageLimit - 1) / 4 != 0)
                menuSelection = 0;
        } else if (isKeyHeld(1114112)) {
            confirmOpen = true;
            cancelOpen = false;
        } else if (isKeyHeld(131072)) {
            cancelOpen = true;
            confirmOpen = false;
        }
    }

    /**
     * Two-item defeat menu: row 0 returns to scene 5 and row 1 sets creditsOpened; the sound
     * effect plays on any accept key.
     */
    private static void drawDefeatMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFF0000);
        graphics.drawString("征神失败", 120, 80, 17);
        drawPanel(45, 133, 150, 27 * 2, 0x502D2D2F, 0x676953, 0xffffff, 2, 0);
        // The highlight moves down 27 pixels per row, matching the second label's y of 160 + (27 -
        // fontHeight) / 2.
        fillColorRect(0x523029, 70, 133 + (27 - fontHeight) / 2 + 27 * menuSelection, 100, fontHeight);
        drawParagraph("返回主菜单", 0, 120, 133 + (27 - fontHeight) / 2, 1, 2, 176, false, 0xffffff, false, false, 0);
        drawParagraph("退出游戏", 0, 120, 160 + (27 - fontHeight) / 2, 1, 2, 176, false, 0xffffff, false, false, 0);

        if (isKeyHeld(5)) {
            // The pre-decrement makes the menu wrap from 0 to 1; the increment below wraps from 1
            // back to 0.
            menuSelection = --menuSelection < 0 ? 1 : menuSelection;
            SoundManager.playEffect(0);
        } else if (isKeyHeld(10)) {
            menuSelection = ++menuSelection > 1 ? 0 : menuSelection;
            SoundManager.playEffect(0);
        }

        if (isKeyHeld(1114112)) {
            if (menuSelection == 0) {
                setScene(5);
                SoundManager.pauseMusic();
            } else if (menuSelection == 1) {
                creditsOpened = true;
                SoundManager.pauseMusic();
            }
            SoundManager.playEffect(7);
        }
    }

    /**
     * Credit-style text that scrolls upward inside a panel: after a pause of sixteen frames it
     * moves 3 pixels per frame and loops.
     */
    private static void drawScrollingText() {
        drawBackground(screenState);
        drawPanel(30, 54, 180, 212, 0xa0000000, 0x676953, 0xffffff, 1, 15);
        // The clip limits the text to the panel area so scrolled lines vanish at its edges.
        graphics.setClip(0, 54, 240, 207);
        textHeight = drawParagraph(texts[143], 0, 120, 54 - fadeStep2, 1, 20, 180, true, 0xffffff, true, false, 0);
        // Post-increment means the test first passes on the 17th call; parking fadeMax at 50 keeps
        // it passing on every later frame.
        if (fadeMax++ > 15) {
            fadeStep2 += 3;
            fadeMax = 50;
        }
        // restart the scroll from below once the whole text has passed
        if (fadeStep2 >= textHeight)
            fadeStep2 = -212;
        // Mask 1245184 covers the bits of 65536, 131072 and one more; leaving is possible only
        // when the screen was opened from gameMode 3, and the scroll state is reset so the next
        // visit starts from the top.
        if (isKeyHeld(1245184) && gameMode == 3) {
            setScene(gameMode);
            fadeStep2 = 0;
            fadeMax = 0;
        }
    }

    /**
     * Same scrolling scheme as drawScrollingText in a narrower panel with a longer start delay,
     * and the exit keys work in every gameMode.
     */
    private static void drawScrollingPanel() {
        drawBackground(screenState);
        drawPanel(45, 70, 150, 180, 0xA0000000, 0x676953, 0xffffff, 1, 15);
        graphics.setClip(45, 72, 150, 176);
        textHeight = drawParagraph(texts[147], 0, 120, 54 - fadeStep2, 1, 20, 150, true, 0xffffff, true, false, 0);
        if (fadeMax++ > 20) {
            fadeStep2 += 3;
            fadeMax = 50;
        }
        // -212 places the text's top 212 pixels below its normal start, so it scrolls back in from
        // below.
        if (fadeStep2 >= textHeight)
            fadeStep2 = -212;

        if (isKeyHeld(1245184)) {
            cursorDelay = 0;
            setScene(gameMode);
            fadeStep2 = 0;
            fadeMax = 0;
        }
    }

    /**
     * Draws the same frame at both x positions, the second with the first boolean set, and shrinks
     * cursorDelay by one per frame down to 0, so the pair closes in as the delay runs out.
     */
    private static void drawMenuArrows(int leftByte, int leftX, int rightX, int y) {
        frameSprite.draw(0, leftByte, leftX, y - 7, false, false);
        frameSprite.draw(0, leftByte, rightX, y - 7, true, false);
        cursorDelay = --cursorDelay < 0 ? 0 : cursorDelay;
    }

    /**
     * Sound on/off screen: mask 1048588 toggles sound, mask 131072 leaves to gameMode and also
     * resumes music when gameMode is not 9.
     */
    private static void drawSoundMenu() {
        drawBackground(screenState);
        drawRectOutline(0x676953, 30, 120, 180, 80, 2, 15);
        int k = 120 + (80 - fontHeight) / 2;
        drawParagraph(texts[29], 0, 75, k, 1, 2, 176, false, 0xffffff, false, false, 0);
        drawParagraph(hasResume ? texts[31] : texts[30], 0, 177, k, 1, 2, 176, false, 0xffffff, false, false, 0);
        if (isKeyHeld(1)) {
            // Steps the selection; the value stored comes from menuSelection after the
            // post-decrement unless the old value was already negative.
            menuSelection = menuSelection-- < 0 ? 2 : menuSelection;
        } else if (isKeyHeld(2)) {
            menuSelection = menuSelection++ > 2 ? 0 : menuSelection;
        } else if (isKeyHeld(1048588)) {
            cursorDelay = 5;
            hasResume = !hasResume;
            SoundManager.soundEnabled = hasResume;
            // Turning sound off stops music and returns early, so the arrows are not drawn on that
            // frame.
            if (!hasResume) {
                SoundManager.stopMusic();
                return;
            } else {
                // Turning sound on loads the stage track (or track 0 outside mode 9) and pauses it
                // straight away, so it only plays once it is resumed, as the exit branch below
                // does outside mode 9.
                if (gameMode == 9) {
                    SoundManager.playMusic(optionValues[progress]);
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
        } else if (isKeyHeld(131072)) {
            if (gameMode == 9) {
                cursorDelay = 0;
                setScene(gameMode);
            } else {
                cursorDelay = 0;
                setScene(gameMode);
                SoundManager.resumeMusic();
            }
            SoundManager.playEffect(8);
        }
        drawMenuArrows(26, 159 - cursorDelay, 195 + cursorDelay, 160);
    }

    /**
     * Loads the closing image once, picks dialog variant 20 when gameMode is 3 and variant 1
     * otherwise, then opens the dialog scene 779.
     */
    private static void showLastScreen() {
        if (lastImage == null) {
            try {
                lastImage = Image.createImage("/last.png");
            } catch (IOException ie) {
            }
        }
        if (gameMode == 3) {
            fadeStep = 20;
        } else {
            fadeStep = 1;
        }
        setScene(779);
        SoundManager.pauseMusic();
    }

    /**
     * All images load in one try, so a failure leaves that image and all later ones null.
     */
    private void loadLogoResources() {
        ownerMidlet = Midlet.instance;
        try {
            frameImage = Image.createImage("/gameLogo.png");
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
            musicPlayer = Manager.createPlayer(ownerMidlet.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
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
        frameImage = null;
        soundAskImage = null;
        backgroundImage = null;
        logoImages = null;
        logoLeftImage = null;
        logoRightImage = null;
        musicPlayer = null;
        ownerMidlet = null;
    }

    /**
     * Draws one logo animation frame over the background; the animation advances by changing
     * logoFrame, which is done outside this method.
     */
    private void drawLogoScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 120, 160, 3);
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
                // logoSteps: logo51, logo5 or logo52, each at its own fixed y from logoYs.
                if (logoFrames[logoFrame][i * 2] == 5) {
                    // The 51 and 52 variants are shifted one pixel left in the middle and right
                    // columns.
                    int[] xNudge = {0, -1, -1};
                    if (logoFrames[logoFrame][i * 2 + 1] == logoSteps[0]) {
                        graphics.drawImage(logoLeftImage, x + xNudge[i], logoYs[0], 17);
                    } else if (logoFrames[logoFrame][i * 2 + 1] == logoSteps[1]) {
                        graphics.drawImage(logoImages[logoFrames[logoFrame][i * 2]], x, logoYs[1], 3);
                    } else if (logoFrames[logoFrame][i * 2 + 1] == logoSteps[2]) {
                        graphics.drawImage(logoRightImage, x + xNudge[i], logoYs[2], 17);
                    }
                } else {
                    // Other images use their step as a vertical offset from logoYs[3], e.g. step
                    // -20 draws at y 136.
                    graphics.drawImage(logoImages[logoFrames[logoFrame][i * 2]], x, logoFrames[logoFrame][i * 2 + 1] + logoYs[3], 3);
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

}
