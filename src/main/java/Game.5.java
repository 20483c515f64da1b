/*
 * Draws and runs a four-tab in-game menu on a 240 by 320 canvas, and formats the numbers it shows.
 * drawCurrentScreen is called once per frame. It repaints the tab strip and body frame, then
 * renders the tab chosen by sceneIndex from GameData values and the resorcesReady text table.
 * Last, it reads held keys and updates the shared static selection fields, so the next frame shows
 * the move. While isDescision is set, a confirmation box takes over input. Equipping a charm spans
 * two tabs: confirming a slot on tab 2 opens tab 3 with GameData.checked set, and a successful use
 * there returns to tab 2.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every frame and every caller shares the same menu selection and cursor
 * values.
 */
public final class Game extends FullCanvas implements Runnable, ScreenConstants, SpriteData {

    /* ════════════════════════════ Fields ════════════════════════════ */

    public static Midlet midlet;

    /** Primary graphics context used throughout all draw calls. */
    public static Graphics graphics;

    /**
     * Source sheets; on its first frame the tab 5 preview copies indexes 1, 4 and 2 into textures.
     */
    static SpriteSheet[] sprites;
    /**
     * Sheet for the tabs, the tab icons and the frame corners.
     */
    static SpriteSheet   menuSprite;
    static SpriteSheet   stageSprite;
    /**
     * Draws item icons, charm icons and gem icons in the list rows.
     */
    static SpriteSheet   iconSprite;

    public static boolean showLoading;
    public static DataInputStream dataStream;

    static Image[] images;
    static Image   bgImage;
    static Image   introImage;

    static int sceneCounter;
    static int itemIndex;
    static int stateTimer;
    /**
     * Text table indexed both by fixed numbers and by ids taken from itemIds, charmIds and
     * textIds; the description for an id sits at id + 1.
     */
    static String[] resorcesReady;
    /**
     * Active tab. Keys 4 and 8 cycle it through 0 to 3, and drawCurrentScreen also holds a layout
     * for 5.
     */
    public static int sceneIndex;

    /** Total height of the menu font. */
    static int fontHeight = Game.FONT.getHeight();
    MIDlet app;

    /**
     * Fill colour of the tab 2 charm slot squares that have nothing equipped.
     */
    public static int emptySlotColor;
    /**
     * Index into GameData.slots of the character shown on tab 2; slots holding -1 are skipped when
     * cycling.
     */
    public static int selectedSlot;
    /**
     * On tab 2, true while the cursor is inside the character's slot column instead of on the tab
     * row. It also decides which text and action the confirmation box uses.
     */
    public static boolean changeTheme;

    /**
     * Filled lazily from sprites on the first tab 5 frame; every entry is drawn at the same point,
     * so the layers stack.
     */
    public static SpriteSheet[] textures;
    /**
     * Current frame of the tab 5 preview, advanced once per draw and wrapped at the array length.
     */
    public static int spriteIndex;

    /**
     * Frame indexes for the tab 5 preview, one array per list row.
     */
    public static final int[] heroFrames;
    public static final int[] cloudFrames;
    public static final int[] snowFrames;
    public static final int[] desertFrames;
    public static final int[] lightningFrames;
    public static final int[] fogFrames;
    public static final int[] gemFrames;
    /**
     * Text ids of the tab 5 rows: the name is at the id and the description at id + 1.
     */
    public static final int[] textIds;

    public static boolean resetFlag;
    /**
     * Parallel with itemCounts, one text id per item; packEntries builds the visible list from the
     * pair.
     */
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int charm;
    public static int offsetX;
    /**
     * Parallel with charmCounts, one text id per charm; description at id + 1.
     */
    public static int[] charmIds;
    public static int[] charmCounts;
    /**
     * While true, a confirmation box is drawn over the tab and only its keys are handled.
     */
    public static boolean isDescision;
    /**
     * One entry per character. Level + 1 is the number of unlocked charm slots, and also the
     * highest row the slot cursor can reach.
     */
    public static int[] characterLevels;
    /**
     * Entry count of the current list, recomputed every frame from packEntries. At 0 the dialog,
     * the description and the scroll bar are all skipped.
     */
    public static int itemCount;
    /**
     * Index into the id and count arrays of the highlighted entry, read from the last element of
     * packEntries' result.
     */
    public static int selectedEntry;
    /**
     * Cursor row. On list tabs it moves together with selectedItem; on tab 2, row 0 is the
     * character selector and rows 1 to 3 are the slots.
     */
    public static int selectedRow;
    public static int selectedItem;
    /**
     * Shift of the visible rows in scrolled lists; every tab change resets it to 0.
     */
    public static int scrollOffset;
    /**
     * Extra height of the tab 2 character panel: 3 while the slot selector is active, 0 otherwise.
     */
    public static int panelOffset;
    public static int keyTimer;
    public static boolean redrawFull;
    public static int counter;
    public static Image[] bits;
    public static final int[] numbers;
    public static int[] currentFrames;
    public static byte[] particleX;
    public static long[] particleTime;
    /**
     * Elapsed milliseconds, shown on tab 0 through formatTime with seconds.
     */
    public static long playTime;


    /* ══════════════════════════ Draw helpers ══════════════════════════ */

    /** Draws the current menu tab and handles its key input. */
    private static void drawCurrentScreen() {
        // Clears the whole screen to black every frame, so nothing from the previous tab survives.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // inactive tabs
        for (int i = 0; i < 4; i++) {
            if (sceneIndex != i) {
                // Inactive tabs sit 23 px apart starting at x 32 and use body frame 37 with icon
                // 14 + i. The active tab uses frame 36 and icon 8 + i instead.
                menuSprite.draw(0, 37, 32 + i * 23, 72, false, false);
                menuSprite.draw(0, 14 + i, 32 + i * 23 + 3, 56, false, false);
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
        graphics.fillRect(32 + sceneIndex * 23, 68, 23, 4);
        menuSprite.draw(0, 36, 32 + sceneIndex * 23, 72, false, false);
        menuSprite.draw(0, 8 + sceneIndex, 32 + sceneIndex * 23 + 3, 56, false, false);
        // The same corner frame serves all four corners, mirrored by the two flip flags.
        menuSprite.draw(0, 35, 41, 70, true, false);
        menuSprite.draw(0, 35, 192, 70, false, false);
        menuSprite.draw(0, 35, 41, 252, true, true);
        menuSprite.draw(0, 35, 192, 252, false, true);

        if (sceneIndex == 0) {
            int barWidth = drawProgressBar();

            graphics.setColor(0x8B0079);
            // Bar length is the whole-number percentage scaled to barWidth. With 3 of 8 collected
            // and barWidth 120: 300 / 8 = 37, and 37 * 120 / 100 = 44 px. collectTotal must not be
            // 0, or the integer division throws ArithmeticException.
            graphics.setClip(62, 225, GameData.collected * 100 / GameData.collectTotal * barWidth / 100, 6);
            graphics.fillRect(62, 225, GameData.collected * 100 / GameData.collectTotal * barWidth / 100, 1);
            graphics.fillRect(62, 228, GameData.collected * 100 / GameData.collectTotal * barWidth / 100, 2);
            graphics.setColor(0xC100D1);
            graphics.fillRect(62, 226, GameData.collected * 100 / GameData.collectTotal * barWidth / 100, 2);
            graphics.setColor(0xA1006F);
            graphics.fillRect(62, 230, GameData.collected * 100 / GameData.collectTotal * barWidth / 100, 1);

            drawStatsFrame();
            drawProgressIcon(53, 224);

            drawPanel(100, 117, 95, 40, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawPanel(100, 167, 95, 40, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawFramedBox(43, 117, 50, 80, Integer.MIN_VALUE, -1, -1, 1, 5);
            menuSprite.draw(0, 24, 69, 161, false, false);
            drawTextBlock(0, resorcesReady[12], 0, 43, 181, 0, 60, 1);
            int level = GameData.level + 1;
            // Zero-pads one-digit levels: stored level 0 shows as 01, and level 9 shows as 10.
            drawTextBlock(0, (level < 10 ? "0" : "") + level, 0, 71, 183, 0, 60, 3);
            drawTextBlock(0, resorcesReady[47], 0, 38, 88, 0, 60, 1);

            // labels
            String[] labels = { resorcesReady[42], resorcesReady[41],
                    resorcesReady[43], resorcesReady[45] };
            for (int i = 0; i < 4; i++) {
                // Rows 0 and 1 go into the upper panel at y 123 and 138; rows 2 and 3 go into the
                // lower panel at 173 and 188.
                drawTextBlock(0, labels[i], 0, 102, (i < 2 ? 123 : 173) + i % 2 * 15, 0, 60, 1);
            }
            drawTextBlock(0, resorcesReady[49], 0, 103, 234, 0, 60, 1);
            int keysWidth = digitWidth(GameData.player.keys);
            // Aligns the count by its digits, since digitWidth moves x left 8 px per digit: 5 keys
            // start at x 120 and 12 keys at x 112.
            drawTextBlock(0, GameData.player.keys + "/" + GameData.maxKeys, 0, 120 - keysWidth + 8, 89, 0, 240, 3);
            int collectedWidth = digitWidth(GameData.collected);
            drawTextBlock(0, GameData.collected + "/" + GameData.collectTotal, 0, 120 - collectedWidth - 2, 222, 0, 240, 3);
            for (int i = 0; i < 4; i++) {
                drawTextBlock(0, ":", 0, 129, (i < 2 ? 126 : 176) + i % 2 * 15, 0, 60, 3);
            }

            String timeText = formatTime(playTime, true);
            String[] values = { "" + GameData.player.score,
                    "" + GameData.player.lives, "" + GameData.charmTotal, timeText };
            for (int i = 0; i < 4; i++) {
                drawTextBlock(0, values[i], 0, 135, (i < 2 ? 125 : 175) + i % 2 * 15, 0, 60, 3);
            }
        } else if (sceneIndex == 1) {
            drawProgressBar();
            drawStatsFrame();
            drawFramedBox(47, 115, 145, 90, 0x502D2D2F, 0x676953, 0xFFFFFF, 2, 15);
            drawPanel(47, 215, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawListRows(52, 118, 125, 20, 0x191919, 21, 4, 21);

            int keysWidth = digitWidth(GameData.player.keys);
            drawTextBlock(0, GameData.player.keys + "/" + GameData.maxKeys, 0, 120 - keysWidth + 8, 89, 0, 240, 3);

            // Clamps the cursor when the list has shrunk since the last frame, for example after
            // an item's last unit is used.
            if (selectedItem >= itemCount && itemCount != 0) {
                selectedItem = itemCount - 1;
                selectedRow = itemCount - 1;
            }

            // entries holds names, icons and counts, followed by the selected entry
            int[] entries = packEntries(itemIds, SpriteData.iconFrames, itemCounts, selectedItem);
            // Three values per entry plus the trailing index: 3 entries give length 10, and 10 / 3
            // = 3.
            itemCount = entries.length / 3;
            selectedEntry = entries[entries.length - 1];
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
                    iconSprite.draw(0, entries[i + first + itemCount * 1], 55, 136 + i * 22, false, false);
                    if (selectedRow == i + first) {
                        drawParagraph(resorcesReady[entries[i + first]], 0, 175, 118 + i * 21, 8, 2, 176, false, 0xFFFFFF, false, false, 0);
                        // The selected row's count uses style 1 instead of 0. Two-digit counts
                        // start 5 px further left so the digits stay aligned.
                        drawTextBlock(1, "" + entries[i + first + itemCount * 2], 0,
                                61 + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 123 + i * 21, 0, 120, 3);
                    } else {
                        drawParagraph(resorcesReady[entries[i + first]], 0, 175, 118 + i * 21, 8, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(0, "" + entries[i + first + itemCount * 2], 0,
                                61 + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 123 + i * 21, 0, 120, 3);
                    }
                }
            }
            if (itemCount > 0) {
                drawDescription(47, 215, 145, 30, resorcesReady[itemIds[selectedEntry] + 1]);
                drawScrollBar(182, 118, 84, itemCount, selectedRow);
                drawSelectionFrame(52, 118, 3, 0, 21, selectedRow);
            }
            drawTextBlock(0, resorcesReady[47], 0, 38, 88, 0, 60, 1);

        } else if (sceneIndex == 2) {
            drawPanel(47, 215, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawTheMenu(26, 72 - panelOffset - 8, 180 + panelOffset, 95);
            drawListRows(102, 129, 92, 22, 0x191919, 21, 3, 22);

            // charm slots of the selected character
            GameData.selectedCharacter = GameData.slots[selectedSlot];
            int[] slotCharms = new int[3];
            for (int i = 0; i < 3; i++) {
                int slotCharm;
                // Combines charm type and level into a 1-based charm number. For example, type 2
                // with level 1 gives 4, which selects charmFrames[3] and text 232. Type 0 with a
                // level under 3 gives 0 or less, so the slot counts as empty.
                if ((slotCharm = (GameData.slotCharmTypes[GameData.selectedCharacter * 3 + i] - 1) * 3
                        + GameData.slotCharmLevels[GameData.selectedCharacter * 3 + i]) > 0) {
                    slotCharms[i] = slotCharm;
                    iconSprite.draw(0, SpriteData.charmFrames[slotCharm - 1], 105, 149 + i * 22, false, false);
                    drawParagraph(resorcesReady[229 + slotCharm - 1], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(emptySlotColor);
                    // Empty slots below characterLevels + 1 are unlocked and labelled with text
                    // 65; the slots above them are locked and use text 64.
                    if (i < characterLevels[GameData.selectedCharacter] + 1) {
                        graphics.fillRect(104, 131 + i * 22, 18, 18);
                        drawParagraph(resorcesReady[65], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                    } else {
                        graphics.fillRect(104, 131 + i * 22, 18, 18);
                        drawParagraph(resorcesReady[64], 0, 125, 131 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                    }
                }
            }
            // Rows 1 to 3 map to slots 0 to 2, both for the frame and for
            // GameData.selectedOptionIndex. Row 0, the selector, gets no frame.
            if (selectedRow >= 1 && selectedRow < 5) {
                GameData.selectedOptionIndex = selectedRow - 1;
                drawSelectionFrame(102, 129, 3, 0, 22, selectedRow > 4 ? 0 : selectedRow - 1);
            }

            drawTextBlock(0, resorcesReady[12], 0, 132, 110, 0, 60, 1);
            drawTextBlock(0, "" + (characterLevels[GameData.selectedCharacter] + 1), 0, 162, 112, 0, 60, 3);
            // The character's name is at text 179 + 2c and its description at 180 + 2c.
            drawParagraph(resorcesReady[179 + GameData.selectedCharacter * 2], 0, 120, 84, 1, 2, 176, false, 0xFFFFFF, false, false, 0);
            drawCharacter(4 + GameData.selectedCharacter, 30, 77, 225, false, false, false);

            // Outside the slot column, a fixed hint (text 93) is shown. Inside it, row 0 shows the
            // character description and a filled slot row shows its charm's description.
            if (changeTheme) {
                if (selectedRow >= 1 && selectedRow < 5) {
                    if (slotCharms[selectedRow - 1] > 0) {
                        drawDescription(47, 213, 145, 30, resorcesReady[charmIds[slotCharms[selectedRow - 1] - 1] + 1]);
                    }
                } else {
                    drawDescription(47, 213, 145, 30, resorcesReady[180 + GameData.selectedCharacter * 2]);
                }
            } else {
                drawDescription(47, 213, 145, 30, resorcesReady[93]);
            }
        } else if (sceneIndex == 3) {
            drawFramedBox(47, 89, 145, 114, 0x502D2D2F, 0x676953, 0xFFFFFF, 2, 15);
            drawPanel(47, 213, 145, 30, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawListRows(51, 91, 128, 20, 0x191919, 21, 5, 22);

            if (selectedItem >= itemCount && itemCount != 0) {
                selectedItem = itemCount - 1;
                selectedRow = itemCount - 1;
            }

            // Same packing as tab 1, but this list has five visible rows.
            int[] entries = packEntries(charmIds, SpriteData.charmFrames, charmCounts, selectedItem);
            itemCount = entries.length / 3;
            selectedEntry = entries[entries.length - 1];
            int first = 0;
            int countX = 98;
            if (selectedItem >= 5) {
                first = selectedItem - 5 + 1;
            }
            for (int i = 0; i < 5; i++) {
                if (i < itemCount) {
                    countX -= countX + 12;
                    if (selectedRow == i + first) {
                        drawParagraph(resorcesReady[entries[i + first]], 0, 76, 91 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(1, "" + entries[i + first + itemCount * 2], 0,
                                51 + countX + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 96 + i * 22, 0, 120, 3);
                    } else {
                        drawParagraph(resorcesReady[entries[i + first]], 0, 76, 91 + i * 22, 0, 2, 176, false, 0xFFFFFF, false, false, 0);
                        drawTextBlock(0, "" + entries[i + first + itemCount * 2], 0,
                                51 + countX + (entries[i + first + itemCount * 2] < 10 ? 20 : 15), 96 + i * 22, 0, 120, 3);
                    }
                }
            }
            if (itemCount > 0) {
                drawDescription(47, 213, 145, 30, resorcesReady[charmIds[selectedEntry] + 1]);
                drawScrollBar(184, 93, 110, itemCount, selectedRow);
                drawSelectionFrame(51, 91, 4, 0, 22, selectedRow);
            }
        } else if (sceneIndex == 5) {
            drawPanel(37, 85, 100, 92, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawListRows(40, 88, 84, 22, 0x191919, 21, 4, 21);
            drawSelectionFrame(40, 88, 3, 0, 21, selectedRow);
            drawScrollBar(130, 90, 85, 5, selectedRow);
            drawFramedBox(147, 85, 50, 92, Integer.MIN_VALUE, -1, -1, 1, 5);

            // animation preview for the selected row
            int[] frames = null;
            switch (selectedRow) {
                case 0:
                    frames = heroFrames;
                    break;
                case 1:
                    frames = cloudFrames;
                    break;
                case 2:
                    frames = snowFrames;
                    break;
                case 3:
                    frames = desertFrames;
                    break;
                case 4:
                    frames = fogFrames;
                    break;
                case 5:
                    frames = lightningFrames;
                    break;
                default:
                    break;
            }
            // Advances the preview one frame per draw, wrapping to 0 at the end of the current
            // row's array.
            spriteIndex = ++spriteIndex >= frames.length ? 0 : spriteIndex;
            // Runs once: after the first pass textures[0] is non-null, and the array keeps these
            // layers.
            if (textures[0] == null) {
                textures[0] = sprites[1];
                textures[1] = sprites[4];
                textures[2] = sprites[2];
            }

            for (int i = 0; i < textures.length; i++) {
                // Every layer draws the same frame index at one spot, so the layers stack into one
                // picture.
                textures[i].draw(0, frames[spriteIndex], 179, 167, false, false);
            }

            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < 4; i++) {
                // scrollOffset decides which four of the five rows are listed, with gem icons to
                // match.
                drawTextBlock(0, resorcesReady[textIds[i + scrollOffset]], 0, 66, 93 + i * 21, 0, 180, 2);
                iconSprite.draw(0, gemFrames[i + scrollOffset], 43, 108 + i * 21, false, false);
            }

            // description text
            drawPanel(37, 197, 166, 35, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, graphics);
            drawDescription(37, 192, 166, 45, resorcesReady[textIds[selectedRow] + 1]);
        }

        if (resetFlag) {
            resetInput();
        }

        // The dialog is drawn after the tab so it covers it. Each handled key returns at once, so
        // the tab's own key handling does not also act on the same press.
        if (isDescision) {
            if (changeTheme) {
                drawFramedBox(10, 135, 220, 50, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, 1, 0);
                // Centres one text line vertically in the 50 px box: with fontHeight 14, the text
                // sits at y 153.
                drawParagraph(resorcesReady[63], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                // Confirming from tab 2's slot column moves to the charm list on tab 3.
                // GameData.checked, set when this dialog opened, lets tab 3 accept a choice.
                if (isKeyHeld(1114112)) {
                    changeTheme = false;
                    sceneIndex = 3;
                    isDescision = false;
                    selectedRow = 0;
                    panelOffset = 0;
                    selectedSlot = 0;
                    return;
                }
                if (isKeyHeld(131072)) {
                    isDescision = false;
                    return;
                }

            } else {
                drawFramedBox(10, 135, 220, 50, Integer.MIN_VALUE, 0x676953, 0xFFFFFF, 1, 0);
                if (sceneIndex == 1) {
                    // When the last entry of itemCounts is highlighted, the box shows only text 98
                    // and can only be dismissed.
                    if (selectedEntry == itemCounts.length - 1) {
                        drawParagraph(resorcesReady[98], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                        if (isKeyHeld(131072)) {
                            isDescision = false;
                        }
                        return;
                    }
                    drawParagraph(resorcesReady[61], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                } else {
                    drawParagraph(resorcesReady[62], 0, 120, 135 + (50 - fontHeight) / 2, 1, 100, 120, true, 0xFFFFFF, false, false, 0);
                }

                if (isKeyHeld(1114112)) {
                    if (sceneIndex == 1) {
                        // GameData.tryBuy receives the count array, 0 for items or 1 for charms,
                        // and the entry index. A unit is taken off here only when it returns true;
                        // on false the dialog stays open.
                        if (GameData.tryBuy(itemCounts, 0, selectedEntry)) {
                            itemCounts[selectedEntry]--;
                            if (itemCounts[selectedEntry] <= 0) {
                                keyTimer = 0;
                            }
                            isDescision = false;
                            return;
                        }
                    } else if (GameData.tryBuy(charmCounts, 1, selectedEntry)) {
                        charmCounts[selectedEntry]--;
                        if (charmCounts[selectedEntry] < 0) {
                            keyTimer = 0;
                        } else {
                            // After a charm is used, the selection is cleared and the menu goes
                            // back to tab 2.
                            GameData.checked = false;
                            selectedSlot = 0;
                            selectedRow = 0;
                            itemCount = 0;
                            selectedItem = 0;
                            scrollOffset = 0;
                            sceneIndex = 2;
                        }
                        isDescision = false;
                        GameData.redrawFull = false;
                        return;
                    }
                } else if (isKeyHeld(131072)) {
                    isDescision = false;
                    return;
                }
            }

        } else if (changeTheme) {
            // On tab 2 with the cursor in the slot column, keys act on the character and its slots
            // instead of switching tabs.
            switch (sceneIndex) {
                case 2:
                    if (selectedRow == 0) {
                        // Entering the selector makes the panel 3 px taller; leaving it resets
                        // panelOffset to 0.
                        if (panelOffset == 0) {
                            panelOffset = 3;
                        }
                        if (isKeyHeld(4)) {
                            // previous occupied slot
                            for (int i = 0; i < GameData.slots.length; i++) {
                                selectedSlot--;
                                if (selectedSlot < 0) {
                                    selectedSlot = GameData.slots.length - 1;
                                }
                                selectedSlot %= GameData.slots.length;
                                if (GameData.slots[selectedSlot] != -1) {
                                    break;
                                }
                            }
                            keyTimer = 0;
                            break;
                        }
                        if (isKeyHeld(8)) {
                            // next occupied slot
                            for (int i = 0; i < GameData.slots.length; i++) {
                                selectedSlot++;
                                selectedSlot %= GameData.slots.length;
                                if (GameData.slots[selectedSlot] != -1) {
                                    break;
                                }
                            }
                            keyTimer = 0;
                            break;
                        }
                        // Moving up from row 0 leaves the slot column.
                        if (isKeyHeld(1)) {
                            selectedRow--;
                            if (selectedRow < 0) {
                                selectedRow = 0;
                                changeTheme = false;
                            }
                            keyTimer = 0;
                            break;
                        }
                        if (isKeyHeld(2)) {
                            selectedRow++;
                            keyTimer = 0;
                            break;
                        }
                        if (isKeyHeld(131072)) {
                            setState(15);
                            selectedRow = 0;
                            panelOffset = 0;
                            selectedSlot = 0;
                            changeTheme = false;
                            SoundManager.resumeMusic();
                        }
                        break;
                    }
                    if (isKeyHeld(1)) {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 0;
                            changeTheme = false;
                        }
                        keyTimer = 0;
                        break;
                    }
                    if (isKeyHeld(2)) {
                        selectedRow++;
                        // Past the last unlocked slot the cursor wraps to row 0 and leaves the
                        // column. For example, level 1 allows rows up to 2.
                        if (selectedRow > characterLevels[GameData.selectedCharacter] + 1) {
                            selectedRow = 0;
                            changeTheme = false;
                        }
                        keyTimer = 0;
                        break;
                    }
                    // Confirm on a slot row opens the dialog and sets GameData.checked, which tab
                    // 3 needs later.
                    if (isKeyHeld(1114112) && selectedRow != 0) {
                        isDescision = true;
                        GameData.checked = true;
                    }
                    break;
                default:
                    break;
            }
            // Key 131072 leaves the menu for state 15, resumes music and clears the slot state,
            // from any row of the column.
            if (isKeyHeld(131072)) {
                setState(15);
                selectedRow = 0;
                panelOffset = 0;
                selectedSlot = 0;
                changeTheme = false;
                SoundManager.resumeMusic();
                return;
            }
        } else if (isKeyHeld(4)) {
            // A tab change drops all selection state, so the new tab starts at its first row; tabs
            // 0 and 3 wrap to each other.
            GameData.checked = false;
            selectedSlot = 0;
            selectedRow = 0;
            itemCount = 0;
            selectedItem = 0;
            sceneIndex--;
            scrollOffset = 0;
            if (sceneIndex < 0) {
                sceneIndex = 3;
                return;
            }
        } else if (isKeyHeld(8)) {
            GameData.checked = false;
            selectedSlot = 0;
            selectedRow = 0;
            itemCount = 0;
            selectedItem = 0;
            sceneIndex++;
            scrollOffset = 0;
            if (sceneIndex >= 4) {
                sceneIndex = 0;
                return;
            }
        } else {
            if (isKeyHeld(2)) {
                // Row and item advance together and wrap to 0 past the last entry.
                if (sceneIndex == 1) {
                    selectedRow++;
                    selectedItem++;
                    if (selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    if (selectedRow >= itemCount) {
                        selectedRow = 0;
                    }
                    if (itemCount >= 4) {
                        // scrollOffset grows only while the row is beyond the four visible rows;
                        // otherwise it returns to 0.
                        scrollOffset = selectedRow > 3 ? scrollOffset + 1 : 0;
                    } else {
                        scrollOffset = selectedRow > itemCount - 1 ? scrollOffset + 1 : 0;
                    }
                } else if (sceneIndex == 2) {
                    // On tab 2, down enters the slot column at the selector, while up enters it at
                    // the last unlocked slot.
                    changeTheme = true;
                    selectedRow = 0;
                } else if (sceneIndex == 3) {
                    selectedRow++;
                    selectedItem++;
                    if (selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    if (selectedRow >= itemCount) {
                        selectedRow = 0;
                    }
                    if (itemCount >= 5) {
                        scrollOffset = selectedRow > 4 ? scrollOffset + 1 : 0;
                    } else {
                        scrollOffset = selectedRow > itemCount - 1 ? scrollOffset + 1 : 0;
                    }
                } else if (sceneIndex == 5) {
                    selectedRow++;
                    if (selectedRow >= 5) {
                        selectedRow = 0;
                    }
                    // Tab 5 shows five rows in a four-row list, so reaching row 4 scrolls by one.
                    scrollOffset = selectedRow > 3 ? scrollOffset + 1 : 0;
                }
                keyTimer = 0;
                return;
            }
            if (isKeyHeld(1)) {
                if (sceneIndex == 1) {
                    selectedRow--;
                    if (itemCount >= 4) {
                        scrollOffset = selectedRow > 3 ? scrollOffset - 1 : 0;
                    } else {
                        scrollOffset = selectedRow > itemCount - 1 ? scrollOffset - 1 : 0;
                    }
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemCount - 1;
                    }
                    // Wrapping up from the first row jumps to the last entry and scrolls it into
                    // view: 6 items give scrollOffset 2.
                    if (selectedRow < 0) {
                        selectedRow = itemCount - 1;
                        if (itemCount >= 4) {
                            scrollOffset = itemCount - 4;
                        } else {
                            scrollOffset = itemCount - 1;
                        }
                    }
                } else if (sceneIndex == 2) {
                    changeTheme = true;
                    selectedRow = characterLevels[GameData.selectedCharacter] + 1;
                } else if (sceneIndex == 3) {
                    selectedRow--;
                    if (itemCount >= 5) {
                        scrollOffset = selectedRow > 4 ? scrollOffset - 1 : 0;
                    } else {
                        scrollOffset = selectedRow > itemCount - 1 ? scrollOffset - 1 : 0;
                    }
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = itemCount - 1;
                    }
                    if (selectedRow < 0) {
                        selectedRow = itemCount - 1;
                        if (itemCount >= 5) {
                            scrollOffset = itemCount - 5;
                        } else {
                            scrollOffset = itemCount - 1;
                        }
                    }
                } else if (sceneIndex == 5) {
                    selectedRow--;
                    scrollOffset = selectedRow > 3 ? scrollOffset - 1 : 0;
                    if (selectedRow < 0) {
                        // Up from row 0 wraps to row 4 and scrolls the list by one.
                        selectedRow = 4;
                        scrollOffset++;
                    }
                }
                keyTimer = 0;
                return;
            }
            if (isKeyHeld(1114112)) {
                // Confirm needs a non-empty list. On tab 3 it also needs GameData.checked, which a
                // slot choice on tab 2 sets.
                if (itemCount > 0) {
                    if (sceneIndex == 1) {
                        isDescision = true;
                        return;
                    }
                    if (sceneIndex == 3 && GameData.checked) {
                        isDescision = true;
                        return;
                    }
                }
            } else if (isKeyHeld(131072)) {
                // Leaves the menu for state 15, resumes music and resets the item cursor.
                setState(15);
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
    private static String formatTime(long ms, boolean showSecs) {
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
}
