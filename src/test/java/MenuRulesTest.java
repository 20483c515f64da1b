/*
 * Checks pure game rules by calling Game and Actor statics directly rather than through key
 * presses: packing held menu entries, using potions and charms, the integer square root and time
 * formatting. The class-wide setup starts the game once, because these statics need it. The item
 * test enters play, pauses on scene 9 and then edits health and counts by hand. Its finally block
 * puts back the original item array, resets the tables and resumes scene 15, so later tests start
 * from untouched state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    /** Game's static fields need the running MIDlet, whichever test class runs first. */
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @Test
    public void packEntriesKeepsHeldEntriesAndMapsTheChoiceBack() {
        int[] ids = {5, 6, 7}, icons = {50, 60, 70};
        // Id 6 has a zero count, so it is dropped. The survivors' ids (5, 7), icons (50, 70) and
        // counts (2, 4) follow one another, and the last slot holds the choice mapped back. When
        // every count is zero, only {0} is left.
        assertArrayEquals(new int[] {5, 7, 50, 70, 2, 4, 2}, Game.packEntries(ids, icons, new int[] {2, 0, 4}, 1));
        assertEquals("a choice past the list maps to 0", 0, Game.packEntries(ids, icons, new int[] {2, 0, 4}, 5)[6]);
        assertArrayEquals(new int[] {0}, Game.packEntries(ids, icons, new int[3], 0));
    }

    @Test
    public void potionsHealUpToTheMaximumAndCharmsFillTheChosenSlot() {
        GameDriver.enterPlay();
        Game.setScene(9); // paused: no actor runs while the rules are called
        GameDriver.frames(1);
        // Keeps the live array so the finally block can restore it after the test swaps in its own
        // counts.
        int[] held = Game.itemCounts;
        try {
            Actor.player.health = Actor.maxHealth - 400;
            // A small potion heals 300, so a hero 400 below the maximum ends 100 below it.
            assertTrue(Actor.applyItem(new int[] {0, 1, 0, 0, 0}, 0, 1));
            assertEquals("small potion: 300", Actor.maxHealth - 100, Actor.player.health);
            // The second potion would overshoot by 200, so health stops at the maximum.
            assertTrue(Actor.applyItem(new int[] {0, 1, 0, 0, 0}, 0, 1));
            assertEquals(Actor.maxHealth, Actor.player.health);
            assertFalse("none held", Actor.applyItem(new int[5], 0, 1));

            Actor.player.health = Actor.maxHealth - 350;
            Game.itemCounts = new int[] {0, 2, 0, 0, 0};
            // With kind 0 empty, the second kind in the range 0 to 1 is spent: 350 missing minus
            // 300 healed leaves 50 missing.
            Actor.spendItem(Game.itemCounts, 0, 1);
            assertEquals("the second kind when the first is out", 1, Game.itemCounts[1]);
            assertEquals(Actor.maxHealth - 50, Actor.player.health);
            Game.itemCounts[0] = 1;
            // When the first kind is held it is spent first, and the second kind's count stays at
            // 1.
            Actor.spendItem(Game.itemCounts, 0, 1);
            assertArrayEquals(new int[] {0, 1, 0, 0, 0}, Game.itemCounts);
            Actor.spendItem(Game.itemCounts, 2, 3);
            assertArrayEquals("nothing of either kind", new int[] {0, 1, 0, 0, 0}, Game.itemCounts);

            Actor.selectedWeapon = 0;
            Actor.selectedCharmSlot = 2;
            int[] charms = new int[15];
            charms[14] = 1;
            // The charm goes into the slot held in selectedCharmSlot, so slot 2 receives its kind
            // and grade.
            assertTrue(Actor.applyItem(charms, 1, 14));
            assertEquals("fifth kind", 5, Actor.charmKinds[2]);
            assertEquals("third grade", 3, Actor.charmGrades[2]);
        } finally {
            Game.itemCounts = held;
            // Restores the charm tables changed above, and then scene 15 lets play run again.
            Game.resetTables();
            Game.setScene(15);
        }
    }

    @Test
    public void isqrtIsTheFloorOfTheSquareRoot() {
        // 3*3 = 9 <= 10 < 16 = 4*4, so the floor is 3; negative input gives 0.
        assertEquals(3, Game.isqrt(10));
        assertEquals(4, Game.isqrt(16));
        assertEquals(3, Game.isqrt(15));
        assertEquals(0, Game.isqrt(0));
        assertEquals(0, Game.isqrt(-5));
        // 32768 squared is exactly 2^30, so the root of 2^30 - 1 must be 32767.
        assertEquals(32767, Game.isqrt((1 << 30) - 1));
    }

    @Test
    public void formatTimeGivesHoursMinutesAndSeconds() {
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s; with false the seconds are dropped.
        assertEquals("01:02:05", Game.formatTime(3725000L, true));
        assertEquals("01:02", Game.formatTime(3725000L, false));
        assertEquals("00:00:00", Game.formatTime(999L, true));
        // 360000000 ms is 100 hours, and the hours field widens past two digits instead of
        // wrapping.
        assertEquals("100:00", Game.formatTime(360000000L, false));
    }
}
