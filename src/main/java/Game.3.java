import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static screen routines for the splash, main menu, save-slot screen and scrolling credits. They
 * share static state: the Graphics in graphics, screenState, the menu cursors, hudDelay and the
 * credits buffers.
 */
public final class Game extends FullCanvas implements Runnable, GameConstants, DisplayConstants {

  public static Graphics graphics;
  public static boolean clipEnabled;
  /**
   * drawBackground keys off this value. States 0 and 2–4 show bgImage on black, 1 is plain black,
   * and 8, 27, 28, 29 and 32 are filled 0x1b1b1b. Any other value draws backgroundImage.
   */
  public static int screenState = 0;
  static SpriteSheet achievementSprites;
  public static byte currentWorld;
  public static int levelCount;
  static Image[] images;
  static Image backgroundImage;
  static Image bgImage;
  static String[] texts;

  static boolean active;

  public static int progress = 0;
  public static int menuIndex;
  public static int menuSelection;
  public static int lastKey;
  /**
   * Maps menuSelection to a texts index. Entry 2 is -1 and is never used as an index, because
   * changeScene draws a literal label for that entry. The array length, 6, sets the wrap range
   * 0..5.
   */
  static final int[] cursorOrder = { 2, 3, -1, 4, 5, 6 };
  static int menuIndex2;
  public static int frameCounter;
  static Font currentFont;
  /**
   * Read once, when the class initializes, from Game.smallFont. A later font change does not
   * update it.
   */
  static int fontHeight = Game.smallFont.getHeight();

  static byte[] stageData;
  static byte[] waveReward;
  static int[] enemyData;

  public static int hudDelay;

  private static String creditsText;
  private static String[] creditsLines;
  private static int creditsLineCount;
  private static int creditsScrollY;
  private static int creditsScrollLimit;
  public static int blinkPhase;
  public static boolean blinkDirection;
  public static int currentLevel;
  public static final int[] slotIds;
  public static long startTime;
  /**
   * Five strings per slot: slot s uses indices s*5 to s*5+4. The first is parsed as an integer,
   * and indices 1–3 are shown as values beside their labels. A slot whose first entry is the
   * marker string "空" is treated as empty.
   */
  public static String[] saveRecords;
  public static Midlet midlet;
  public static boolean creditsOpened;

  private static void drawSplash() {
    drawBackground(screenState);
    graphics.setColor(0xffffff);
    // The line is skipped whenever frameCounter is a multiple of 7 (frames 0, 7, 14…), which makes
    // the text flicker.
    if ((frameCounter % 7) != 0) {
      drawText(
        texts[1], 0, 120, 282, 1, 2, 176, false,
        0xffffff, false, false, 0
      );
    }
    frameCounter++;
    if (anyKeyPressed()) {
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
        graphics.drawImage(bgImage, 120, 160, 3);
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
        graphics.drawImage(backgroundImage, 120, 160, 3);
        return;
    }
  }

  private static void fillBox(
    final int n, final int n2, final int n3, final int n4,
    final int n5, final Graphics graphics
  ) {
    // Masking keeps only the RGB bytes, so a colour such as 0x80000000 paints black (0).
    graphics.setColor(n5 & 0xffffff);
    graphics.fillRect(n, n2, n3, n4);
  }

  // Filled box with an optional border (n6) and rounded corner pixels (n7)
  private static void drawPanel(
    final int n,
    final int n2,
    final int n3,
    final int n4,
    final int n5,
    final int n6,
    final int n7,
    final Graphics graphics
  ) {
    fillBox(
      n,
      n2,
      n3,
      n4,
      n5,
      graphics
    );
    // A negative n6 skips the border. The border is drawn one pixel inside the box, then a
    // 0x2d251d line runs one pixel outside each edge. The corner pixels of that outer ring are
    // left unpainted.
    if (n6 >= 0) {
      graphics.setColor(n6);
      graphics.fillRect(n, n2, n3, 1);
      graphics.fillRect(n, n2 + n4 - 1, n3, 1);
      graphics.fillRect(n, n2, 1, n4);
      graphics.fillRect(n + n3 - 1, n2, 1, n4);
      graphics.setColor(0x2d251d);
      graphics.fillRect(n, n2 - 1, n3, 1);
      graphics.fillRect(n, n2 + n4, n3, 1);
      graphics.fillRect(n - 1, n2, 1, n4);
      graphics.fillRect(n + n3, n2, 1, n4);
    }
    // A negative n7 skips the corners. Otherwise each corner gets a three-pixel L; top left is
    // (n,n2), (n+1,n2) and (n,n2+1).
    if (n7 >= 0) {
      graphics.setColor(n7);
      graphics.fillRect(n, n2, 1, 1);
      graphics.fillRect(n + 1, n2, 1, 1);
      graphics.fillRect(n, n2 + 1, 1, 1);
      graphics.fillRect(n + n3 - 1, n2, 1, 1);
      graphics.fillRect(n + n3 - 2, n2, 1, 1);
      graphics.fillRect(n + n3 - 1, n2 + 1, 1, 1);
      graphics.fillRect(n + n3 - 1, n2 + n4 - 1, 1, 1);
      graphics.fillRect(n + n3 - 2, n2 + n4 - 1, 1, 1);
      graphics.fillRect(n + n3 - 1, n2 + n4 - 2, 1, 1);
      graphics.fillRect(n, n2 + n4 - 1, 1, 1);
      graphics.fillRect(n, n2 + n4 - 2, 1, 1);
      graphics.fillRect(n + 1, n2 + n4 - 1, 1, 1);
    }
  }

  // Bits of n6 select the corners to mark: 1 top left, 2 top right, 4 bottom right, 8 bottom left
  private static void drawCorners(int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    // n is the sprite frame. Frame 1 sits 8 px outside the box and every other frame 3 px. The two
    // boolean flags are set for the right-hand and the bottom corners respectively.
    final int n7;
    if (n == 1) {
      n7 = 8;
    } else {
      n7 = 3;
    }
    if ((n6 & 0x1) != 0) {
      achievementSprites.drawFrame(0, n, n2 - n7, n3 - n7, false, false);
    }
    if ((n6 & 0x2) != 0) {
      achievementSprites.drawFrame(0, n, n2 + n4 + n7, n3 - n7, true, false);
    }
    if ((n6 & 0x4) != 0) {
      achievementSprites.drawFrame(0, n, n2 + n4 + n7, n3 + n5 + n7, true, true);
    }
    if ((n6 & 0x8) != 0) {
      achievementSprites.drawFrame(0, n, n2 - n7, n3 + n5 + n7, false, true);
    }
  }

  private static void drawDecoratedPanel(
    int n, final int n2, final int n3, final int n4, final int n5, int n6, final int n7, final int n8, final int n9
  ) {
    graphics.setClip(0, 0, 240, 320);
    drawPanel(n, n2, n3, n4, n5, n6, n7, graphics);
    // 999 means no corner sprites. n6 and n7 go through as border and corner colours, where
    // negative values skip them.
    if (n8 != 999) {
      drawCorners(n8, n, n2, n3, n4, n9);
    }
  }

  private static void drawSoftKeys(final int n, final int n2) {
    if (n != 999) {
      final int n3 = 0;
      final int n4 = 0;
      achievementSprites.drawFrame(0, n, 2, 302, false, false);
    }
    if (n2 != 999) {
      int n5 = 18;
      int n6;
      // Frame 8 is inset 24 px from the right and 21 from the bottom, giving (216,299). Other
      // frames sit at (222,302).
      if (n2 == 8) {
        n6 = 24;
        n5 = 21;
      } else {
        n6 = 18;
      }
      achievementSprites.drawFrame(0, n2, 240 - n6, 320 - n5, false, false);
    }
  }

  private static void drawOutline(
    final int color,
    final int n, final int n2, final int n3, final int n4,
    final int n5, final int n6
  ) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.drawRect(n, n2, n3, n4);
    if (n5 >= 0) {
      drawCorners(n5, n, n2, n3, n4, n6);
    }
  }

  private static void changeScene() {
    drawBackground(screenState);
    // Entry 2 has no texts index (cursorOrder[2] is -1), so it draws a fixed label in 65280
    // instead.
    if (menuSelection == 2) {
      drawOutline(
        6777171, 70, 282, 100, fontHeight, 2, 15
      );
      drawText(
        "更多游戏", 0, 120, 284, 1, 2, 176, false,
        65280, false, false, 0
      );
    } else {
      drawOutline(
        6777171, 70, 282, 100, fontHeight, 2, 15
      );
      drawText(
        texts[cursorOrder[menuSelection]], 0, 120, 284, 1, 2, 176,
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
    if (isKeyHeld(5)) {
      menuSelection--;
      SoundManager.playEffect(0);
    } else if (isKeyHeld(10)) {
      menuSelection++;
      SoundManager.playEffect(0);
    } else if (isKeyHeld(1114112)) {
      if (menuSelection == 0) {
        setScene(4);
      } else if (menuSelection == 1) {
        setScene(28);
      } else if (menuSelection == 2) {
        // The platform request runs on its own thread. creditsOpened is set once the request
        // returns or throws, because exceptions are swallowed.
        new Thread() {
          public void run() {
            try {
              Game.midlet.platformRequest(
                "http://portal.example/gamecms/go/jpgd"
              );
            } catch (final Exception _ex) {}
            creditsOpened = true;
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
    } else if (isKeyHeld(131072)) {
      setScene(2);
      SoundManager.playEffect(8);
    }
    // Wraps after a step: -1 becomes 5 and 6 becomes 0.
    if (menuSelection < 0) {
      menuSelection = (cursorOrder.length - 1);
    } else if (menuSelection > (cursorOrder.length - 1)) {
      menuSelection = 0;
    }
    // menuIndex cycles 0..5, advancing one step per call.
    menuIndex++;
    if (menuIndex > 5) {
      menuIndex = 0;
    }
  }

  /**
   * Draws three slot tabs, a five-row detail panel for the selected slot (lastKey) and a bottom
   * prompt, then handles input. hudDelay works as a sub-state: 0 is navigation, 1 is the delete
   * confirmation, 8 reloads the summaries and 9 saves.
   */
  private static void saveGameSelection() {
    fillScreen(
      graphics, 2696484
    );
    final Font defaultFont = Font.getDefaultFont();
    // Half the width of a digit, used to center each slot number near x 61. The tabs span 40..83.
    final int n = defaultFont.stringWidth("2") / 2;
    for (int i = 0; i < 3; i++) {
      fillBox(40, 70 + (i * 40), 43, 20, 0x80000000, graphics);
      if (i == Game.lastKey) {
        drawDecoratedPanel(
          40, 70 + (lastKey * 40), 43, 20, 0x80000000, 6777171, 16777215, 2, 10
        );
        achievementSprites.drawFrame(0, 3, 61, 67 + (lastKey * 40), true, false);
        achievementSprites.drawFrame(0, 3, 61, 93 + (lastKey * 40), true, true);
      }
      graphics.setColor(0xffffff);
      graphics.drawString("" + (i + 1), 61 - n, 70 + (i * 40), 0);
    }
    drawDecoratedPanel(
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
    final String[] array = new String[5];
    final String[] array2 = {
        "", "等级:", "时间:", "魂:", "完成度:"
    };
    boolean b = false;
    if (!saveRecords[(lastKey * 5)].equals("空")) {
      final int int1 = Integer.parseInt(saveRecords[(lastKey * 5)]);
      // The parsed value picks the title through slotIds[int1+1]; a value of 3 reads slotIds[4].
      array[0] = texts[slotIds[(int1 + 1)]];
      array[1] = saveRecords[(lastKey * 5 + 1)];
      array[2] = saveRecords[(lastKey * 5 + 2)];
      array[3] = saveRecords[(lastKey * 5 + 3)];
      // Values below 5 show texts[slotIds[0]], and values of 5 or more show texts[slotIds[1]].
      if (int1 < 5) {
        array[4] = texts[slotIds[0]];
      } else {
        array[4] = texts[slotIds[1]];
      }
      b = true;
    } else {
      for (int j = 0; j < array.length; j++) {
        array[j] = "空";
      }
    }
    for (int i = 0; i < array.length; i++) {
      if (b) {
        // Rows 0 and 4 are centered at x 151 (anchor 17 is HCENTER|TOP). Other rows put the label
        // at x 105 and right-align the value at x 197 (anchor 24 is RIGHT|TOP).
        if (i == 0 || i == 4) {
          graphics.drawString(
            array[i], 151, 65 + (i * 24), 17
          );
        } else {
          graphics.drawString(
            array2[i], 105, 65 + (i * 24), 0
          );
          graphics.drawString(
            array[i], 197, 65 + (i * 24), 24
          );
        }
      } else {
        graphics.drawString(array[i], 151, 65 + (i * 24), 17);
      }
    }
    graphics.setClip(0, 0, 240, 320);
    graphics.drawString(
      texts[16],
      120,
      210 + ((35 - fontHeight) / 2),
      17
    );
    // Pending actions 8 and 9 run once and clear hudDelay back to 0.
    if (hudDelay == 8) {
      loadSlotSummaries();
      hudDelay = 0;
    } else if (hudDelay == 9) {
      saveGame(lastKey);
      hudDelay = 0;
    } else if (hudDelay == 1) {
      drawDecoratedPanel(
        30, 135, 180, 50, 0xa0000000, 6777171, 16777215, 2, 15
      );
      drawText(
        texts[17], 0, 120, 135 + ((50 - fontHeight) / 2),
        1, 2, 176, false, 0xffffff, false, false, 0
      );
      if (isKeyHeld(1114112)) {
        try {
          if (b) {
            // The record store is removed only when the slot held data, and any failure is
            // ignored. Afterwards every slot's summary is blanked, not just this one. hudDelay 8
            // then makes the next call run loadSlotSummaries.
            RecordStore.deleteRecordStore("LOsM" + lastKey + "sav");
          }
        } catch (final Exception _ex) {}
        for (int i = 0; i < saveRecords.length; i++) {
          saveRecords[i] = "空";
        }
        hudDelay = 8;
      } else if (isKeyHeld(131072)) {
        hudDelay = 0;
      }
    } else if (isKeyHeld(5)) {
      lastKey--;
      SoundManager.playEffect(0);
    } else if (isKeyHeld(10)) {
      lastKey++;
      SoundManager.playEffect(0);
    } else if (isKeyHeld(1114112)) {
      // If loadGame fails, a new run starts from zeroed progress and wave counters with a fresh
      // startTime. Both branches go to scene 12 with clipping off.
      if (loadGame(lastKey)) {
        setScene(12);
        clipEnabled = false;
      } else {
        resetState();
        progress = 0;
        PlayerState.waveIndex = 0;
        PlayerState.totalWaves = 0;
        PlayerState.selectedLevelIndex = 0;
        startTime = System.currentTimeMillis();
        setScene(12);
        clipEnabled = false;
      }
      SoundManager.pauseMusic();
      SoundManager.playEffect(7);
    } else if (isKeyHeld(131072)) {
      setScene(3);
      SoundManager.playEffect(8);
    } else if (isKeyHeld(16)) {
      // Key 16 opens the delete confirmation dialog (hudDelay 1).
      hudDelay = 1;
    }
    // Wraps the slot cursor to 0..2.
    if (lastKey < 0) {
      lastKey = 2;
    } else if (lastKey > 2) {
      lastKey = 0;
    }
  }

  private static void fillScreen(final Graphics graphics, final int color) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }

  // Wraps the selected credits text into lines no wider than 214 pixels
  private static void layoutCredits(final int n) {
    // Only 0 and 1 choose a text; any other n re-wraps the previous creditsText.
    if (n == 0) {
      creditsText = texts[149];
    } else if (n == 1) {
      creditsText = texts[150];
    }
    int n2 = 0;
    int n3 = 0;
    String string = "";
    // The character that pushes the width past 214 stays on the current line, and the counter
    // restarts at 0. With 12-px characters, the 18th brings the total to 216, so the line holds 18
    // characters.
    for (int i = 0; i < creditsText.length(); i++) {
      n3 += currentFont.charWidth(creditsText.charAt(i));
      if (n3 > 214) {
        creditsLines[n2] = string + creditsText.charAt(i);
        n2++;
        string = "";
        n3 = 0;
      } else {
        string = string + creditsText.charAt(i);
      }
    }
    creditsLines[n2] = string;
    creditsLineCount = (n2 + 1);
    // The negative total height of the text. For example, 10 lines with a 16-px font give
    // -(16+2)*10 = -180.
    creditsScrollLimit = -(currentFont.getHeight() + 2) * creditsLineCount;
  }

  private static void drawCredits(final Graphics graphics, final int n) {
    // The clip leaves out a bottom strip fontHeight+4 high, which holds the prompt.
    graphics.setClip(0, 0, 240, 320 - fontHeight - 4);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(0xffffff);
    int creditsScrollY = Game.creditsScrollY;
    for (int i = 0; i < creditsLineCount; i++) {
      // Lines outside y -20..340 are not drawn, but y still advances so the following lines keep
      // their spacing.
      if (creditsScrollY < -20 || creditsScrollY > 340) {
        creditsScrollY += currentFont.getHeight() + 2;
      } else {
        graphics.drawString(
          creditsLines[i], 120, creditsScrollY, 17
        );
        creditsScrollY += currentFont.getHeight() + 2;
      }
    }
    // The text moves up 2 px per call.
    Game.creditsScrollY -= 2;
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
    // Anchor 65 is HCENTER|BOTTOM, so the prompt's bottom edge sits at y 316, inside the reserved
    // strip.
    graphics.drawString(
      texts[70],
      120,
      316,
      65
    );
    // Ends once the text has scrolled 20 px past the limit, or on key 16. n 0 goes to scene 12 and
    // n 1 to scene 5. creditsScrollY resets to 320 so the next run starts at the bottom edge; for
    // any other n, scrolling continues.
    if (Game.creditsScrollY < creditsScrollLimit - 20 || isKeyHeld(16)) {
      if (n == 0) {
        setScene(12);
        Game.creditsScrollY = 320;
        creditsScrollLimit = 0;
        return;
      }
      if (n == 1) {
        setScene(5);
        Game.creditsScrollY = 320;
        creditsScrollLimit = 0;
      }
    }
  }
}
