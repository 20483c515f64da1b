/*
 * Draws several canvas screens on a 240 by 320 area: a shop where listed entries are bought or
 * sold for Actor.money, a text screen that scrolls upward, a pause confirmation and the in-play
 * HUD. All state lives in static fields that persist between frames. Each draw method paints and
 * also advances its own counters, timers and key handling once per call, so it must be called
 * exactly once per frame. The shop first compacts the shared item arrays with packEntries, then
 * draws rows from that packed list, clamps the chosen amount against money and stock, and commits
 * the transaction. Scene changes go through setScene.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {
    public static Midlet midlet;
    public static Graphics graphics;
    static SpriteSheet[] sprites;
    static SpriteSheet frameSprite;
    static SpriteSheet iconSprites;
    static SpriteSheet dialogPanel;
    public static boolean recordsLoaded;
    static Image[] images;
    static AnimationData[] sprites2;
    static int slideY;
    static int lastIndex;
    static Image lastImage;
    static Image backlineImage;
    static int fadeStep;
    static String[] texts;
    static String[] altTexts;
    public static int progress = 0;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font currentFont;
    static int lineHeight = smallFont.getHeight();
    public static int pageCount = 1;
    public static int cursorY = 0;
    public static boolean confirmPending;
    MIDlet app;
    /**
     * Entry ids per shop slot; texts[id] is an entry's name and texts[id + 1] its description.
     */
    public static int[] itemIds;
    /**
     * Quantity held per entry. Buying adds to it and selling subtracts from it. In sell mode it
     * also decides which entries are listed, and the HUD shows element 0, or element 1 when
     * element 0 is empty.
     */
    public static int[] coinCounts;
    /**
     * Per-entry limit. In buy mode a zero here hides the entry, and a non-zero value caps how many
     * can be chosen.
     */
    public static int[] maxLevels;
    public static int coinCount;
    public static int dragY;
    /**
     * Number of entries currently listed. drawShopScreen recomputes it every frame from the packed
     * list.
     */
    public static int itemTotal;
    /**
     * Source index (into itemIds, coinCounts and the price tables) of the highlighted entry, taken
     * from the last element of packEntries' result.
     */
    public static int lastIndex2;
    /**
     * Highlighted row. It moves together with scrollOffset, which is the selection packEntries
     * receives and which sets the first visible row.
     */
    public static int cursor;
    public static int scrollOffset;
    public static int pageOffset;
    /**
     * Pixel distance drawScrollingLabel has moved its text. Setting it to 0 restarts the scroll
     * from the right edge.
     */
    public static int idleTicks;
    public static int textColor;
    public static boolean dirty;
    /**
     * False means buying (money goes down, coinCounts goes up); true means selling (the reverse).
     */
    public static boolean alternateMode;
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
    public static int creditsOffset;
    public static final int[] selectionLevels;
    /**
     * Set to 12 by setSelectedIndex; drawOverlays draws the top bar while this is positive.
     */
    public static int selectionTimer;
    public static int currentIndex;
    public static boolean hasPendingDraw;
    /**
     * While positive, the HUD health bar alternates colour every frame and this counts down by one
     * per frame.
     */
    public static int flashTimer;
    public static final int[] optionValues;
    public static boolean[] hitFlags;
    static boolean dragging;
    static boolean hudAlternate;

    /**
     * At -1 the HUD draws the bottom item slot and the screen frame.
     */
    static int connectState;

    // Keeps only entries with a non-zero count and lays them out as three rows
    // (ids, frames, counts); the last element holds the source index of the selected entry.
    private static int[] packEntries(int[] ids, int[] costs, int[] counts, int selected) {
        // Example: ids {5,6,7}, counts {2,0,4}, selected 1 gives count 2 and result {5,7, c0,c2,
        // 2,4, 2}. The selected packed position 1 maps back to source index 2.
        int[] outIds = new int[ids.length];
        int[] outCosts = new int[costs.length];
        int[] outCounts = new int[counts.length];
        int offset = 0;
        int count = 0;
        int selectedOut = 0;
        for (int k = 0; k < counts.length; ) {
            if (counts[k] != 0) {
                // selected is compared with the packed position before it is incremented, so it
                // counts only kept entries. If selected is past the last kept entry, selectedOut
                // stays 0.
                if (selected == count) {
                    selectedOut = k;
                }
                outIds[count] = ids[k];
                outCosts[count] = costs[k];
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
                    result[row * count + col] = outCosts[col];
                } else if (row == 2) {
                    result[row * count + col] = outCounts[col];
                }
                col++;
            }
            row++;
        }
        result[total - 1] = selectedOut;
        return result;
    }
    /**
     * Bar width is health as a whole percentage scaled to 118 pixels. For example, health 37 of 50
     * gives 74 * 118 / 100 = 87. Four horizontal stripes fill rows 92 to 97. The full width 118 is
     * returned whatever the health.
     */
    private static int drawProgressBar() {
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
    private static void drawSpriteSlot(int index, int x, int y, int frame, boolean flipX, boolean flipY, boolean useRenderer) {
        if (useRenderer) {
            sprites[index].renderer = sprites2[index];
            sprites[index].draw(0, x, y, frame, flipX, flipY);
            return;
        }
        sprites[index].image = images[index];
        sprites[index].draw(0, x, y, frame, flipX, flipY);
    }

    /**
     * Text starts at the right edge and moves 6 pixels left per call. It returns true and restarts
     * once it has passed fully out. For example, width 145 and a 100-pixel string restart after 41
     * calls, when idleTicks reaches 246, which is more than 245.
     */
    private static boolean drawScrollingLabel(int x, int y, int width, int height, String label) {
        currentFont = smallFont;
        graphics.setFont(currentFont);
        graphics.setClip(x, y, width, height);
        graphics.setColor(textColor);
        graphics.drawString(label, x + width - idleTicks, y + (height - lineHeight) / 2 - 1, 0);
        idleTicks += 6;
        if (idleTicks > currentFont.stringWidth(label) + width) {
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * The marker moves min(count, maxCount) steps along each positive step axis. The shop passes
     * maxCount 3 and a step of 21, so the marker stays on one of the four visible rows.
     */
    private static void drawSpriteStack(int x, int y, int maxCount, int stepX, int stepY, int count) {
        int offsetX = 0;
        int offsetY = 0;
        if (stepX > 0) {
            offsetX += (count > maxCount ? maxCount : count) * stepX;
        }
        if (stepY > 0) {
            offsetY += (count > maxCount ? maxCount : count) * stepY;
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

    private static void drawFixedFrame() {
        for (int index = 0; index < 3; index++) {
            frameSprite.draw(0, 34, 68 + index * 42, 91, false, false);
        }
        frameSprite.draw(0, 33, 68, 89, false, false);
        frameSprite.draw(0, 33, 68 + 128, 89, true, false);
    }

    /**
     * Track length and thumb travel come from how many step-sized units fit. For example, height
     * 84 and step 6 give count 73 / 6 = 12, track 71, start y+6, and thumb at start + pos * 12. A
     * step of 0 would divide by zero, so the shop calls this only when itemTotal > 0.
     */
    private static void drawScrollbar(int x, int y, int height, int step, int pos) {
        int count = (height - 11) / step;
        int trackLength = count * (step - 1) + 11;
        int startY = y + (height - trackLength) / 2;
        int thumbY = startY + pos * count;
        graphics.setColor(1644825);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(x - 2, startY, 5, trackLength);
        frameSprite.draw(0, 4, x, thumbY, false, false);
        frameSprite.draw(0, 3, x, y + 4, false, false);
        frameSprite.draw(0, 3, x, y + height - 4, false, true);
    }

    private static void drawShopScreen() {
        int j;
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        drawPanel(42, 55, 156, 210, -1610612736, 0, 16777215, 1, 15);
        drawPanel(47, 130, 145, 90, 1345137967, 50 + 6777121, 16777215, 1, 0);
        drawFramedBox(47, 230, 145, 30, Integer.MIN_VALUE, 6777171, 16777215, graphics);
        int[] menuList = null;
        drawRepeatedRows(52, 133, 125, 20, 1644825, 21, 4, 21);
        drawRepeatedRows(77, 133, 0, 20, 1644825, 21, 4, 21);
        // If the list has shrunk, for example after the last unit of an entry was sold, the
        // selection is pulled back onto the final row.
        if (scrollOffset >= itemTotal && itemTotal != 0) {
            scrollOffset = itemTotal - 1;
            cursor = itemTotal - 1;
        }
        // Buy mode lists entries whose maxLevels value is non-zero; sell mode lists only entries
        // still held.
        if (!alternateMode) {
            menuList = packEntries(itemIds, SpriteData.soundIds, maxLevels, scrollOffset);
        } else {
            menuList = packEntries(itemIds, SpriteData.soundIds, coinCounts, scrollOffset);
        }
        // Integer division drops the trailing selection slot: a length of 3n + 1 gives n.
        itemTotal = menuList.length / 3;
        lastIndex2 = menuList[menuList.length - 1];
        int j2 = 0;
        // First visible entry. With scrollOffset 5 it is 2, so entries 2 to 5 show and the
        // selection sits on the bottom row.
        if (scrollOffset >= 4) {
            j2 = scrollOffset - 4 + 1;
        }
        for (j = 0; j < 4; ) {
            if (j < itemTotal) {
                // The packed second row, copied from SpriteData.soundIds, gives the dialogPanel
                // frame for the icon.
                dialogPanel.draw(0, menuList[j + j2 + itemTotal * 1], 55, 151 + j * 22, false, false);
                if (cursor == j + j2) {
                    drawParagraph(texts[menuList[j + j2]], 0, 99, 134 + j * 21, 0, 2, 176, false, 16777215, false, false, 0);
                    drawTextBlock(0, "x", 0, 72, 137 + j * 21, 0, 120, 2);
                    if (!alternateMode) {
                        // Counts below 10 are drawn 5 pixels further right so that single and
                        // double digits line up.
                        drawTextBlock(0, "" + coinCounts[j + j2], 0, 67 + (coinCounts[j + j2] < 10 ? 20 : 15), 138 + j * 21, 0, 120, 3);
                    } else {
                        drawTextBlock(0, "" + menuList[j + j2 + itemTotal * 2], 0, 67 + (menuList[j + j2 + itemTotal * 2] < 10 ? 20 : 15), 138 + j * 21, 0, 120, 3);
                    }
                } else {
                    drawParagraph(texts[menuList[j + j2]], 0, 99, 134 + j * 21, 0, 2, 176, false, 16777215, false, false, 0);
                    drawTextBlock(0, "x", 0, 72, 137 + j * 21, 0, 120, 2);
                    if (!alternateMode) {
                        drawTextBlock(0, "" + coinCounts[j + j2], 0, 67 + (coinCounts[j + j2] < 10 ? 20 : 15), 138 + j * 21, 0, 120, 3);
                    } else {
                        drawTextBlock(0, "" + menuList[j + j2 + itemTotal * 2], 0, 67 + (menuList[j + j2 + itemTotal * 2] < 10 ? 20 : 15), 138 + j * 21, 0, 120, 3);
                    }
                }
            }
            j++;
        }
        if (itemTotal > 0) {
            // texts[id + 1] is the description that follows the entry's name.
            drawScrollingLabel(47, 230, 145, 30, texts[itemIds[lastIndex2] + 1]);
            drawScrollbar(182, 133, 84, itemTotal, cursor);
            drawSpriteStack(52, 133, 3, 0, 21, cursor);
        }
        if (!alternateMode) {
            drawParagraph(texts[56], 0, 59, 68, 0, 2, 176, false, 16777215, false, false, 0);
            drawParagraph(texts[57], 0, 104, 68, 0, 2, 176, false, 16777215, false, false, 0);
        } else {
            drawParagraph(texts[56], 0, 59, 68, 0, 2, 176, false, 16777215, false, false, 0);
            drawParagraph(texts[57], 0, 104, 68, 0, 2, 176, false, 16777215, false, false, 0);
        }
        int shift = 0;
        if (alternateMode) {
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
        int coins = Actor.money;
        if (menuState == 1 || menuState == 2) {
            if (!alternateMode) {
                coins -= SpriteData.delayTable[lastIndex2] * amount;
                // Lowers amount to what money can pay for. Money 250, price 60 and amount 5 give
                // -50, so amount becomes 4 and 10 is left.
                if (coins < 0) {
                    amount = Actor.money / SpriteData.delayTable[lastIndex2];
                    if (amount <= 0) {
                        amount = 0;
                    } else {
                        coins = Actor.money - SpriteData.delayTable[lastIndex2] * amount;
                    }
                }
                // Keeps the held count at 99 or less. Holding 97 and choosing 4 reduces amount to
                // 2, and the remaining money is recomputed.
                if (coinCounts[lastIndex2] + amount > 99) {
                    amount -= coinCounts[lastIndex2] + amount - 99;
                    coins = Actor.money - SpriteData.delayTable[lastIndex2] * amount;
                }
            } else {
                // Selling cannot exceed the quantity held, and the proceeds are limited so money
                // stays at 99999 or less.
                if (coinCounts[lastIndex2] - amount < 0) {
                    amount = coinCounts[lastIndex2];
                }
                coins += SpriteData.thresholdTable[lastIndex2] * amount;
                if (coins > 99999) {
                    amount = (99999 - Actor.money) / SpriteData.thresholdTable[lastIndex2];
                    coins = Actor.money + SpriteData.thresholdTable[lastIndex2] * amount;
                }
            }
        }
        if (coins <= 0) {
            coins = 0;
        }
        // Fewer digits get a larger right shift, so the number stays right-aligned. Five-digit
        // values use no shift and are capped at 99999.
        int digitOffset = 0;
        if (coins < 10) {
            digitOffset = 32;
        } else if (coins < 100) {
            digitOffset = 25;
        } else if (coins < 1000) {
            digitOffset = 16;
        } else if (coins < 10000) {
            digitOffset = 8;
        } else if (coins >= 99999) {
            coins = 99999;
        }
        if (menuState == 1 || menuState == 2) {
            drawTextBlock(0, "" + coins, 0, 77 + digitOffset, 93, 0, 60, 3);
        } else {
            drawTextBlock(0, "" + Actor.money, 0, 77 + digitOffset, 93, 0, 60, 3);
        }
        dialogPanel.draw(0, 81, 50, 89, false, false);
        // Unit price: delayTable when buying, thresholdTable when selling.
        if (!alternateMode) {
            drawParagraph(texts[85], 0, 47, 105, 0, 2, 176, false, 16777215, false, false, 0);
            drawTextBlock(0, "" + SpriteData.delayTable[lastIndex2], 0, 120, 111, 0, 60, 3);
        } else {
            drawParagraph(texts[84], 0, 47, 105, 0, 2, 176, false, 16777215, false, false, 0);
            drawTextBlock(0, "" + SpriteData.thresholdTable[lastIndex2], 0, 120, 111, 0, 60, 3);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (menuState == 1) {
            int i = 0;
            int i2 = 50;
            drawPanel(10, 127, 220, 66, -805306368, 50 + 6777121, 16777215, 2, 0);
            if (!alternateMode) {
                graphics.drawString(texts[76], 120, 135 + (i2 - lineHeight) / 2, 0);
                graphics.setColor(15055499);
                graphics.drawString(texts[79], 220, 193, 40);
            } else {
                graphics.drawString(texts[82], 120, 135 + (i2 - lineHeight) / 2, 0);
                graphics.setColor(15055499);
                graphics.drawString(texts[80], 220, 193, 40);
            }
            // boxX holds the x of the left, right, up and down amount arrows.
            int[] boxX = new int[4];
            boxX[0] = 18;
            boxX[1] = 68;
            boxX[2] = 42;
            boxX[3] = boxX[2];
            graphics.setColor(2698286);
            graphics.fillRect(boxX[0] + 7, 147, 36, 26);
            frameSprite.draw(0, 25, boxX[0] - arrowTimers[0], 157, false, false);
            frameSprite.draw(0, 25, boxX[1] + arrowTimers[1], 157, true, false);
            frameSprite.draw(0, 3, boxX[2], 145 - arrowTimers[2], false, false);
            frameSprite.draw(0, 3, boxX[3], 176 + arrowTimers[3], false, true);
            if (amount >= 99) {
                amount = 99;
            }
            // Two-digit amounts are drawn 5 pixels further left so they stay centred in the box.
            drawTextBlock(0, "" + amount, 0, boxX[i] + 18 + 3 - (amount >= 10 ? 5 : 0), 155, 0, 60, 3);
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
            drawPanel(1, 135, 238, 50, -1610612736, 50 + 6777121, 16777215, 2, 0);
            if (!alternateMode) {
                graphics.drawString(texts[75], 120, 135 + (50 - lineHeight) / 2, 17);
            } else {
                graphics.drawString(texts[81], 120, 135 + (50 - lineHeight) / 2, 17);
            }
        } else if (menuState == 3) {
            drawPanel(30, 135, 180, 50, -1610612736, 50 + 6777121, 16777215, 2, 0);
            if (!alternateMode) {
                graphics.drawString(texts[74], 120, 135 + (50 - lineHeight) / 2, 17);
            } else {
                graphics.drawString(texts[83], 120, 135 + (50 - lineHeight) / 2, 17);
            }
        }
        // Each handled key changes amount by 1 or 10 and sets the matching arrow timer. Increases
        // are capped by maxLevels when buying and by 99 when selling; the stock check above then
        // trims a selling amount on the next frame.
        if (menuState == 1) {
            if (isKeyHeld(4)) {
                arrowTimers[0] = 2;
                amount--;
                if (amount < 0) {
                    amount = 0;
                }
            } else if (isKeyHeld(8)) {
                arrowTimers[1] = 2;
                amount++;
                int limit = !alternateMode ? maxLevels[lastIndex2] : 99;
                if (amount >= limit) {
                    amount = limit;
                }
            } else if (isKeyHeld(1)) {
                arrowTimers[2] = 2;
                amount += 10;
                int limit = !alternateMode ? maxLevels[lastIndex2] : 99;
                if (amount >= limit) {
                    amount = limit;
                }
            } else if (isKeyHeld(2)) {
                arrowTimers[3] = 2;
                amount -= 10;
                if (amount <= 0) {
                    amount = 0;
                }
            } else if (isKeyHeld(1114112)) {
                if (amount > 0) {
                    menuState = 2;
                }
            } else if (isKeyHeld(131072)) {
                idleTicks = 0;
                menuState = 0;
                amount = 0;
            }
        } else if (menuState == 2) {
            // Commits the transaction, and savedMoney records the new balance.
            if (isKeyHeld(1114112)) {
                menuState = 3;
                if (!alternateMode) {
                    Actor.money -= SpriteData.delayTable[lastIndex2] * amount;
                    coinCount = 0;
                    dragY = 0;
                    Actor.savedMoney = Actor.money;
                    coinCounts[lastIndex2] += amount;
                    if (coinCounts[lastIndex2] > 99) {
                        coinCounts[lastIndex2 - 3] = 99;
                    }
                } else {
                    Actor.money += SpriteData.thresholdTable[lastIndex2] * amount;
                    coinCount = 0;
                    dragY = 0;
                    Actor.savedMoney = Actor.money;
                    // coinCount and dragY were just set to 0, so this sum leaves money equal to
                    // savedMoney.
                    Actor.money = Actor.savedMoney + (coinCount * SpriteData.limitTable[1] + dragY * SpriteData.limitTable[0]);
                    coinCounts[lastIndex2] -= amount;
                    if (Actor.money > 99999) {
                        Actor.money = 99999;
                    }
                }
            } else if (isKeyHeld(131072)) {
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
            if (isKeyHeld(12)) {
                alternateMode = !alternateMode;
                idleTicks = 0;
                cursor = 0;
                scrollOffset = 0;
                amount = 0;
            } else if (isKeyHeld(1)) {
                idleTicks = 0;
                cursor--;
                if (itemTotal >= 4) {
                    pageOffset = cursor > 3 ? pageOffset - 1 : 0;
                } else {
                    pageOffset = cursor > itemTotal - 1 ? pageOffset - 1 : 0;
                }
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = itemTotal - 1;
                }
                if (cursor < 0) {
                    cursor = itemTotal - 1;
                    if (itemTotal >= 4) {
                        pageOffset = itemTotal - 4;
                    } else {
                        pageOffset = itemTotal - 1;
                    }
                }
            } else if (isKeyHeld(2)) {
                // Moves the selection down and wraps to the first entry.
                idleTicks = 0;
                cursor++;
                scrollOffset++;
                if (scrollOffset >= itemTotal) {
                    scrollOffset = 0;
                }
                if (cursor >= itemTotal) {
                    cursor = 0;
                }
                if (itemTotal >= 4) {
                    pageOffset = cursor > 3 ? pageOffset + 1 : 0;
                } else {
                    pageOffset = cursor > itemTotal - 1 ? pageOffset + 1 : 0;
                }
            } else if (isKeyHeld(1114112)) {
                idleTicks = 0;
                menuState = 1;
            } else if (isKeyHeld(131072)) {
                idleTicks = 0;
                setScene(15);
                alternateMode = false;
                scrollOffset = 0;
                cursor = 0;
                amount = 0;
                dirty = false;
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
        if (isKeyHeld(16)) {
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
     * A value of 99 or more selects the last entry of selectionLevels instead of index. Setting
     * selectionTimer to 12 makes drawOverlays show the top bar.
     */
    public static void setSelectedIndex(int index, int value) {
        selectionTimer = 12;
        if (value >= 99) {
            currentIndex = selectionLevels.length - 1;
        } else {
            currentIndex = index;
        }
    }

    private static void drawOverlays() {
        if (selectionTimer > 0) {
            drawMenuBar(45, false);
        }
        if (hasPendingDraw) {
            drawMenuBar(270, true);
        }
    }

    // Draw HUD
    private static void drawHud() {
        drawOverlays();
        drawBanner(graphics);
        if (!dragging) {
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
            Actor.drawStatus(graphics);
            drawTextBlock(0, "" + Actor.score, 0, 74, 29, 0, 60, 3);
            // The counter shows coinCounts[0], or coinCounts[1] with a different icon once element
            // 0 is empty. Values below 10 are padded with a leading zero.
            if (coinCounts[0] <= 0) {
                dialogPanel.draw(0, 4, 190, 23, false, false);
            } else {
                dialogPanel.draw(0, 1, 190, 23, false, false);
            }
            if (coinCounts[0] < 10) {
                if (coinCounts[0] <= 0) {
                    if (coinCounts[1] < 10) {
                        drawTextBlock(0, "       x 0" + coinCounts[1], 0, 190, 10, 0, 60, 3);
                    } else {
                        drawTextBlock(0, "       x " + coinCounts[1], 0, 190, 10, 0, 60, 3);
                    }
                } else {
                    drawTextBlock(0, "       x 0" + coinCounts[0], 0, 190, 10, 0, 60, 3);
                }
            } else {
                drawTextBlock(0, "       x " + coinCounts[0], 0, 190, 10, 0, 60, 3);
            }
            frameSprite.draw(0, 23, 54, 27, false, false);
            if (connectState == -1) {
                frameSprite.draw(0, 20, 120, 320, false, false);
                dialogPanel.draw(0, 82, 100, 296, false, false);
                dialogPanel.draw(0, Actor.itemFrames[Actor.selectedItem], 123, 296, false, false);
            }
            if ((!dragging || !hudAlternate) && connectState == -1) {
                drawScreenFrame(5, 8);
            }
        }

        // Runs even while dragging, after everything else has been drawn.
        updateText();
    }

    private static void drawPauseMenu() {
        // Runs every frame the pause screen is shown, so Actor.running stays false.
        Actor.running = false;
        drawFramedBox(0, 0, 240, 320, 0xA0000000, 0, 0, graphics);
        drawPanel(32, 111, 176, 98, 0xA0000000, 50 + 6777121, 16777215, 2, 15);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(texts[97], 120, 111 + (98 - lineHeight) / 2, 17);
        if (isKeyHeld(1114112)) {
            // When a confirmation is pending, pageCount is raised to at least progress - 1. For
            // example, progress 6 makes it at least 5. progress then takes cursorY before moving
            // to scene 12.
            if (confirmPending) {
                if (pageCount < progress - 3 + 2) {
                    pageCount = progress - 3 + 2;
                }
                confirmPending = false;
            }
            progress = cursorY;
            setScene(12);
        } else if (isKeyHeld(131072)) {
            setScene(15);
            confirmPending = false;
            SoundManager.playMusic(optionValues[progress]);
        }
    }

}
