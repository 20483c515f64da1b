/*
 * Draws and runs three screens on a 240x320 canvas: an upgrade screen where coins become
 * experience for one row of GameState data, an in-game menu, and a save message. Each draw routine
 * paints first and then polls keys through isKeyHeld or isKeyDown. It then changes static flags or
 * calls setScene, so the result shows on a later frame. Static fields such as levels, colIndex,
 * expNeeded, hudDelay and the two popup flags carry state between frames, and GameState supplies
 * slot ids, items and the coin count. A bitwise integer square root and a helper that attaches
 * sprite data when it is first drawn support the drawing.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable,
        ScreenConstants, SpriteData {
    public static Midlet midlet;
    public static Graphics graphics;

    /**
     * Indexed by sprite number; drawWidget fills in a sheet's image or animationData from images
     * or sprites2 at the same index the first time that sheet is drawn.
     */
    static SpriteSheet[] sprites;
    static SpriteSheet frameSprite;

    static SpriteSheet iconSprites;
    static SpriteSheet dialogPanel;

    static byte[] byteBuffer;
    static Image[] images;
    static AnimationData[] sprites2;
    static Image background;

    static String[] texts;
    public static int menuSelection;
    public static int lastKey;
    static int fontHeight = Game.smallFont.getHeight();
    /**
     * Sub-state of the menu screens: 2 shows the confirm panel in drawMainMenu, 3 takes keys with
     * no panel drawn, and 9 lets drawSaveMessage perform the save.
     */
    public static int hudDelay;
    /**
     * Indexed by rowOrder, together with colIndex; colIndex is the amount gathered toward
     * expNeeded and is drawn both as "value/target" text and as the bar.
     */
    public static int[] expNeeded;
    public static int[] colIndex;
    /**
     * While either popup flag is true, drawLevelUp draws the popup instead of taking upgrade
     * input, until key mask 131072 clears both.
     */
    public static boolean levelUpShown;
    public static boolean gameOverShown;
    public static int[] activeLines;
    public static final int[] dirTable;
    public static final int[] hero1Lines;
    public static final int[] hero2Lines;
    public static final int[] hero3Lines;
    public static final int[] hero4Lines;
    public static final int[] effectFrames;
    /**
     * Index into effectFrames for the spark drawn while coins are spent; it wraps to 0 at the end
     * of the table.
     */
    public static int actorState;
    /**
     * Running total spent during the current hold of the spend key; it picks the step size and
     * goes back to 0 on a frame where no handled key is down.
     */
    public static int bonusTotal;
    public static int highlightColor;
    static final int[] menuItems;
    public static long messageStartTime;
    public static boolean messageShown;
    public static int selectedCharacter;
    /**
     * Level per rowOrder, from 0 to 2; at 2 the bar is held full and spending stops.
     */
    public static int[] levels;
    public static int cursor;
    public static int cursorDelay;
    public static int idleTicks;
    public static boolean creditsOpened;
    static Image bgImage;

    /**
     * Paints the upgrade screen for the row picked by selectedCharacter and then handles one frame
     * of input. Slot changes, coin spending and leaving happen only when no popup is open;
     * otherwise the level-up or no-coins popup is drawn over the screen.
     */
    private static void drawLevelUp() {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        drawPanel(42, 55, 156, 200, 0xa0000000, 0x000000, 0xffffff, 1, 0xf);
        // A zero offset is replaced by 5, so the arrows always sit at least 13 px outside the
        // 85..155 span.
        cursorDelay = cursorDelay == 0 ? 5 : cursorDelay;
        drawMenuArrows(26, 85 - cursorDelay - 8, 155 + cursorDelay + 8, 75);
        drawRepeatedRows(102, 95, 90, 22, 0x191919, 21, 3, 22);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        for (int ii = 0; ii < 3; ii++)
            graphics.fillRect(104, 95 + 2 + ii * 22, 18, 18);
        // selectedCharacter counts only filled slots, and slotIds maps it to the row used for
        // levels, colIndex, expNeeded and the item arrays.
        GameState.rowOrder = GameState.slotIds[selectedCharacter];
        // The target comes from pathData at row*6 + level*2, taken from the next level; for
        // example row 1 at level 0 reads index 6 + 1*2 = 8. At level 2 the current entry (index 10
        // for row 1) is used and colIndex is set equal to it, so the bar is drawn full.
        if (levels[GameState.rowOrder] != 2)
            expNeeded[GameState.rowOrder] = pathData[GameState.rowOrder * 6 + (levels[GameState.rowOrder]
                    + 1) * 2];
        else {
            expNeeded[GameState.rowOrder] = pathData[GameState.rowOrder * 6 + levels[GameState.rowOrder] * 2];
            colIndex[GameState.rowOrder] = expNeeded[GameState.rowOrder];
        }
        int[] table = new int[3];
        for (int ii = 0; ii < 3; ii++) {
            int it;
            // Item code = (type - 1) * 3 + level; for example type 2 with level 1 gives 4, which
            // draws icon durationTable[3] and text texts[232]. A type of 0 with level 0 gives -3,
            // which takes the empty-slot branch.
            if ((it = (GameState.itemType[GameState.rowOrder * 3 + ii] - 1) * 3 + GameState.itemLevel[GameState.rowOrder
                    * 3 + ii]) > 0) {
                table[ii] = it;
                dialogPanel.draw(0, durationTable[it - 1], 105, 115 + ii * 22,
                        false, false);
                drawParagraph(
                        texts[229 + (it - 1)], 0, 128, 3 + 94 + ii * 22,
                        0, 1, 240,
                        false, 0xffffff, false, false, 0);
            } else
                if (ii < levels[GameState.rowOrder] + 1)
                    drawParagraph(texts[65], 0, 128, 3 + 94 + ii * 22, 0, 1,
                            240,
                            false, 0xffffff, false, false, 0);
                else
                    drawParagraph(texts[64], 0, 128, 3 + 94 + ii * 22, 0, 1,
                            240,
                            false, 0xffffff, false, false, 0);
        }
        drawParagraph(texts[179 + GameState.rowOrder * 2], 0, 120, 63, 1, 1,
                240,
                false, 0xffffff, false, false, 0);
        drawTextBlock(0, texts[12], 0, 60, 179, 0, 60, 1);
        drawTextBlock(0, levels[GameState.rowOrder] + 1 + "", 0, 90, 180, 0, 60, 3);
        drawSpriteSlot(4 + GameState.rowOrder, 30, 77, 205, false, false, false);
        frameSprite.draw(0, 23, 135, 180, false, false);
        drawTextBlock(0, GameState.coinCount + "", 0, 150, 182, 0, 60, 3);
        graphics.setColor(0x8b0079);
        // Bar width is first turned into a truncated percent and then scaled to 120 px; 50 of 200
        // gives 25%, so 30 px. The clip keeps the shaded rows below within that width.
        graphics.setClip(62, 206, (colIndex[GameState.rowOrder] * 100 / expNeeded[GameState.rowOrder]
                * 120 / 100), 6);
        // The rows at 206, 207-208, 209-210 and 211 use three colours to build a shaded 6 px bar.
        graphics.fillRect(62, 206, colIndex[GameState.rowOrder] * 100 / expNeeded[GameState.rowOrder]
                * 120 / 100, 1);
        graphics.fillRect(62, 209, colIndex[GameState.rowOrder] * 100 / expNeeded[GameState.rowOrder]
                * 120 / 100, 2);
        graphics.setColor(0xc100d1);
        graphics.fillRect(62, 206 + 1, colIndex[GameState.rowOrder] * 100 / expNeeded[GameState.rowOrder]
                * 120 / 100, 2);
        graphics.setColor(0xa1006f);
        graphics.fillRect(62, 206 + 5, colIndex[GameState.rowOrder] * 100 / expNeeded[GameState.rowOrder]
                * 120 / 100, 1);
        drawFrameRow(53, 205);
        // The "value/target" text starts left of centre by the width of the current value plus 8
        // px.
        int reqExp = digitWidth(colIndex[GameState.rowOrder]);
        drawTextBlock(0, colIndex[GameState.rowOrder] + "/" + expNeeded[GameState.rowOrder], 0,
                120 - reqExp - 8, 209, 0, 240, 1);
        drawFramedBox(47, 223, 145, 30, 0x80000000, -1, -1, graphics);
        drawParagraph(texts[144], 0, 120, 223 + (30 - fontHeight) / 2, 1,
                100, 120,
                true, 0xffffff, false, false, 0);
        if (!levelUpShown && !gameOverShown)
            if (isKeyHeld(4)) {
                selectedCharacter--;
                if (selectedCharacter < 0) {
                    // Stepping below 0 wraps to the last filled slot, found by counting slot ids
                    // that are not -1.
                    int count = 0;
                    for (int ii = 0; ii < GameState.slotIds.length; ii++)
                        if (GameState.slotIds[ii] != -1)
                            count++;
                    selectedCharacter = count - 1;
                }
                idleTicks = 0;
            } else
                if (isKeyHeld(8)) {
                    selectedCharacter++;
                    int count = 0;
                    for (int ii = 0; ii < GameState.slotIds.length; ii++)
                        if (GameState.slotIds[ii] != -1)
                            count++;
                    if (selectedCharacter >= count)
                        selectedCharacter = 0;
                    idleTicks = 0;
                } else
                    if (isKeyHeld(1114112))
                        ;
                    else
                        if (isKeyDown(16)) {
                            idleTicks = 0;
                            // Spend coins on experience; the step grows the longer the key is held
                            if (GameState.coinCount > 0 && levels[GameState.rowOrder] != 2) {
                                int amount;
                                // The step grows with bonusTotal: the first 11 steps of a hold add
                                // 10 each (totals 0 to 100), then 20 each until the total passes
                                // 1000, then 50.
                                if (bonusTotal <= 100)
                                    amount = 10;
                                else
                                    if (bonusTotal <= 1000)
                                        amount = 20;
                                    else
                                        amount = 50;
                                bonusTotal += amount;
                                int coinAmt;
                                // When fewer coins remain than the step, only the rest is moved;
                                // with 7 coins and a step of 10, coinAmt is -3, so 7 is added and
                                // coins drop to 0.
                                if ((coinAmt = GameState.coinCount - amount) >= 0) {
                                    colIndex[GameState.rowOrder] += amount;
                                    GameState.coinCount -= amount;
                                } else {
                                    colIndex[GameState.rowOrder] += amount + coinAmt;
                                    GameState.coinCount -= amount + coinAmt;
                                }
                                // The spark is drawn at the bar's current right end, using the
                                // same width formula as the bar.
                                drawWidget(
                                        13,
                                        effectFrames[actorState],
                                        62 + (colIndex[GameState.rowOrder] * 100
                                                / expNeeded[GameState.rowOrder] * 120 / 100),
                                        209, false);
                                if (++actorState >= effectFrames.length)
                                    actorState = 0;
                                // Reaching the target raises the level, resets progress to 0 and
                                // gives back any excess as coins; on reaching level 2 the bar is
                                // filled with that level's value. The method then returns, and the
                                // popup appears on the next frame.
                                if (colIndex[GameState.rowOrder] >= expNeeded[GameState.rowOrder]) {
                                    levels[GameState.rowOrder]++;
                                    int overflow = colIndex[GameState.rowOrder]
                                            - expNeeded[GameState.rowOrder];
                                    colIndex[GameState.rowOrder] = 0;
                                    if (overflow > 0)
                                        GameState.coinCount += overflow;
                                    if (levels[GameState.rowOrder] == 2) {
                                        expNeeded[GameState.rowOrder]
                                                = pathData[GameState.rowOrder * 6 + levels[GameState.rowOrder]
                                                        * 2];
                                        colIndex[GameState.rowOrder] = expNeeded[GameState.rowOrder];
                                    }
                                    GameState.dirty = false;
                                    levelUpShown = true;
                                    return;
                                }
                            } else
                                if (GameState.coinCount <= 0)
                                    gameOverShown = true;
                        } else
                            if (isKeyHeld(131072)) {
                                setScene(15);
                                selectedCharacter = 0;
                                cursor = 0;
                                Sound.resumeMusic();
                                idleTicks = 0;
                            } else
                                bonusTotal = 0;
        else {
            if (levelUpShown) {
                drawPanel(30, 85, 180, 150, 0xa0000000, 0x676953, 0xffffff, 2,
                        0xf);
                // Each row has its own table of text indices; an unknown row leaves the table from
                // the previous selection in place.
                switch (GameState.rowOrder) {
                case 0:
                    activeLines = dirTable;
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
                        texts[activeLines[5] + (levels[GameState.rowOrder] == 2 ? 5 : 0)],
                        0, 120, 135 + (50 - 6 * fontHeight) / 2 + 5
                                * fontHeight,
                        1, 100, 120,
                        true, 0xffffff, false, false, 0);
            }
            if (gameOverShown) {
                drawPanel(10, 135, 220, 50, 0xa0000000, 0x676953, 0xffffff, 2,
                        0xf);
                drawParagraph(texts[311], 0, 120, 135 + (50 - fontHeight)
                        / 2, 1, 100, 120,
                        true,
                        0xffffff, false, false, 0);
            }
            // Key mask 131072 closes both popups together.
            if (isKeyHeld(131072)) {
                gameOverShown = levelUpShown = false;
                return;
            }
        }
    }

    /**
     * Draws frame type of sprite sheet spriteNum at (area, index). When the sheet's data is still
     * null, the sheet first takes it from sprites2 if rotate is set, or else from images. The draw
     * call is the same in every branch.
     */
    private static void drawWidget(
            int spriteNum,
            int type,
            int area,
            int index,
            boolean rotate) {
        if (rotate) {
            if (sprites[spriteNum].animationData == null) {
                sprites[spriteNum].animationData = sprites2[spriteNum];
                sprites[spriteNum].draw(0, type, area, index, false, false);
            } else
                sprites[spriteNum].draw(0, type, area, index, false, false);
        } else {
            if (sprites[spriteNum].image == null) {
                sprites[spriteNum].image = images[spriteNum];
                sprites[spriteNum].draw(0, type, area, index, false, false);
            } else
                sprites[spriteNum].draw(0, type, area, index, false, false);
        }
    }

    /**
     * Builds the floor square root one bit at a time from bit 15 down, keeping a bit only if the
     * square stays within the input. For 10, bits 3 and 2 are dropped (64 and 16 exceed 10), bits
     * 1 and 0 are kept (4 and 9), giving 3. Negative input returns 0.
     */
    public static int isqrt(int it) {
        int x = 0;
        if (it < 0)
            return 0;
        for (int ii = 15; ii >= 0; ii--) {
            if ((x = x | 1 << ii) * x > it) {
                x = x & ~(1 << ii);
            }
        }
        return x;
    }

    /**
     * Draws the menu and handles one frame of keys. hudDelay values 2 and 3 take keys in place of
     * normal navigation, and each handled key causes at most one state change.
     */
    private static void drawMainMenu() {
        graphics.setClip(0, 0, 240, 320);
        drawPanel(40, 54, 160, 212, 0xa0000000, 0x676953, 0xffffff, 2, 0xf);
        drawParagraph(texts[21], 0, 120, 81, 1, 20, 120, true,
                0xffffff,
                false, false, 0);
        for (int ii = 0; ii < menuItems.length; ii++) {
            if (ii == menuSelection) {
                // The selected row gets a filled strip of height SCR_SMALL behind its text.
                fillColorRect(0x523029, 66, 107 + ii * fontHeight, 108,
                        ScreenConstants.SCR_SMALL);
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
        if (hudDelay == 2) {
            drawPanel(40, 135, 160, 50, 0x80000000, 0x676953, 0xffffff, 2,
                    0xf);
            drawParagraph(
                    texts[52], 0, 120, 135 + (50 - fontHeight) / 2, 1,
                    20, 120,
                    true,
                    0xffffff, false, false, 0);
            if (isKeyHeld(1114112)) {
                setScene(5);
                hudDelay = 0;
                Sound.pauseMusic();
                return;
            }
            if (isKeyHeld(131072)) {
                hudDelay = 0;
                return;
            }
        } else
            if (hudDelay == 3) {
                if (isKeyHeld(1114112)) {
                    creditsOpened = true;
                    hudDelay = 0;
                    Sound.pauseMusic();
                    return;
                }
                if (isKeyHeld(131072)) {
                    hudDelay = 0;
                    return;
                }
            } else
                if (isKeyHeld(1)) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuItems.length - 1;
                        return;
                    }
                } else
                    if (isKeyHeld(2)) {
                        menuSelection++;
                        if (menuSelection > menuItems.length - 1) {
                            menuSelection = 0;
                            return;
                        }
                    } else
                        if (isKeyHeld(1114112)) {
                            // Item 3 does not change scene but sets hudDelay to 2, so the confirm
                            // panel appears from the next frame.
                            switch (menuSelection) {
                            case 0:
                                setScene(15);
                                Sound.resumeMusic();
                                break;
                            case 1:
                                setScene(29);
                                break;
                            case 2:
                                setScene(28);
                                break;
                            case 3:
                                hudDelay = 2;
                                break;
                            default:
                                break;
                            }
                        } else
                            if (isKeyHeld(131072)) {
                                setScene(15);
                                Sound.resumeMusic();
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
        drawPanel(40, 155, 160, 40, 0xff000000, 0x676953, 0xffffff, 2, 0);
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
        if (hudDelay == 9) {
            if (!messageShown) {
                // messageShown is set only when saveGame reports success, so a failed save is
                // tried again on the next frame.
                if (saveGame(lastKey)) {
                    messageShown = true;
                    messageStartTime = System.currentTimeMillis();
                }
            } else
                if (System.currentTimeMillis() - messageStartTime > 2000L) {
                    setScene(15);
                    hudDelay = 0;
                    messageShown = false;
                    messageStartTime = 0L;
                }
        }
    }
}
