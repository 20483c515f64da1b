/*
 * Drives the running game by key presses to check the character menu that the right soft key opens
 * from play. It checks that the tabs wrap and the item list scrolls, that a picked-up attack charm
 * can be put into a slot, and that souls spent at the level-up statue raise the weapon level. Each
 * test reads the game's static fields after a fixed order of presses, so the steps depend on that
 * order. The @After step resets the shared tables and the bonus flag, so gear given by one test is
 * gone before the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class CharacterMenuTest {
    /**
     * Key codes are copied from GameDriver so that the press sequences below read as names.
     */
    private static final int RIGHT_SOFT = GameDriver.RIGHT_SOFT, FIRE = GameDriver.FIRE,
            DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;
    /**
     * 48 is the character code of '0', which is sent straight to keyPressed at the statue.
     */
    private static final int KEY_0 = 48;

    /** Takes back the charms, weapon levels and coins a test gave, through the game's own reset. */
    @After
    public void resetGear() {
        Game.resetTables();
        Actor.bonusesApplied = false;
    }

    @Test
    public void tabsWrapAndTheItemListScrolls() {
        GameDriver.enterPlay();
        // The game's own array is kept so that the finally block can put it back even when an
        // assertion fails.
        int[] held = Game.itemCounts;
        Game.itemCounts = new int[] {1, 2, 3, 4, 5}; // five items for four rows
        try {
            GameDriver.press(RIGHT_SOFT);
            // The right soft key takes play (scene 15) to the character menu, scene 22.
            assertEquals(22, Game.screenState);
            GameDriver.press(LEFT);
            // Going left from tab 0 gives 3, so the tabs are 0 to 3. Two presses to the right then
            // go 3 to 0 to 1.
            assertEquals("left from the first tab wraps to the last", 3, Game.menuSelection);
            GameDriver.press(RIGHT, RIGHT);
            assertEquals(1, Game.menuSelection);
            // On tab 1 the cursor starts on item 0, so four presses down reach index 4. That is
            // the fifth item, one row past the visible four.
            GameDriver.press(DOWN, DOWN, DOWN, DOWN);
            assertEquals("the fifth item, below the four rows, is chosen", 4, Game.selectedSourceIndex);
            GameDriver.press(DOWN);
            assertEquals("past the last item the list starts again", 0, Game.selectedSourceIndex);
            // The right soft key closes the menu and returns to play.
            GameDriver.press(RIGHT_SOFT);
            assertEquals(15, Game.screenState);
        } finally {
            Game.itemCounts = held;
        }
    }

    @Test
    public void anAttackCharmPickedUpAndPutIntoTheFirstSlotRaisesTheHerosAttack() {
        // A fresh stage 1, started through the title reset, so the charm slots and counts hold a
        // new game's values.
        GameDriver.enterLevel(1);
        // The attack is read before the charm is picked up, so the last assertion checks only the
        // charm's +2.
        int attack = Actor.player.attackPower;
        GameDriver.bringHeroTo(300);
        // Holding right walks the hero from x 300 until the charm counter reaches 1, which means
        // it has been picked up.
        GameDriver.holdUntil(RIGHT, () -> Game.charmCounts[0] == 1); // attack charm, first grade: +2
        // The menu opens on tab 0, and two presses to the right reach tab 2, where the charm slots
        // are.
        GameDriver.press(RIGHT_SOFT, RIGHT, RIGHT);
        assertEquals(2, Game.menuSelection);
        GameDriver.press(DOWN, DOWN, FIRE, FIRE);
        assertEquals("confirming the slot opens the charm list", 3, Game.menuSelection);
        // The charm list is closed again (menuSelection back to 2) once the charm is placed.
        GameDriver.press(FIRE, FIRE);
        assertEquals(2, Game.menuSelection);
        // Placing the charm takes it out of the inventory count and fills slot 0 with kind 1,
        // grade 1.
        assertEquals(0, Game.charmCounts[0]);
        assertEquals("attack kind", 1, Actor.charmKinds[0]);
        assertEquals("first grade", 1, Actor.charmGrades[0]);
        GameDriver.press(RIGHT_SOFT);
        assertEquals(15, Game.screenState);
        // Play must run a couple of frames before the slot bonus shows in attackPower.
        GameDriver.frames(2);
        assertEquals(attack + 2, Actor.player.attackPower);
    }

    @Test
    public void choosingASlotAndLeavingWithoutACharmKeepsTheMapDrawn() {
        GameDriver.enterPlay();
        GameDriver.press(RIGHT_SOFT, RIGHT, RIGHT, DOWN, DOWN, FIRE, FIRE, RIGHT_SOFT);
        assertEquals(15, Game.screenState);
        assertFalse("play is not left in its compact drawing mode", Actor.compactMode);
    }

    @Test
    public void soulsSpentOnTheWeaponRaiseItsLevelAndStaySpentAfterTheNextCoin() {
        // Bit 0 of stage 1's pickup flags is cleared before entering play, so the coin is there to
        // collect again.
        Actor.pickupsTaken[1] &= ~1; // stage 1's coin not taken yet
        GameDriver.enterPlay();
        Game.coinCount = 0;
        Game.smallCoinCount = 0;
        Actor.money = Actor.savedMoney = 100;
        // 2380 + 20 = 2400. With 100 souls, two steps of 10 bring the weapon to level 1 and the
        // gathered count back to 0.
        Game.expGathered[0] = 2380; // 20 short of the first weapon level
        atTheStatue();
        // The key is held down, not sent through press(), because souls only flow while '0' stays
        // pressed. Release comes only after the level-up screen shows.
        Midlet.game.keyPressed(KEY_0);
        GameDriver.await(() -> Game.levelUpShown, 5000);
        Midlet.game.keyReleased(KEY_0);
        assertEquals(1, Game.levels[0]);
        assertEquals(0, Game.expGathered[0]);
        assertEquals("two steps of 10 souls", 80, Actor.money);

        // Two presses of the right soft key leave the level-up screen and then return to play.
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(15, Game.screenState);
        GameDriver.bringHeroTo(100); // back before the coin
        GameDriver.holdUntil(RIGHT, () -> Game.coinCount == 1);
        // 80 + 50 = 130. If the 100 set at the start were given back, the total would be 150.
        assertEquals("the coin adds 50 to what was left", 130, Actor.money);
    }

    @Test
    public void theLastSoulsGoInASmallerStepAndThenTheUpgradeIsRefused() {
        GameDriver.enterPlay();
        // 15 souls: one step of 10 leaves 5, which go in a smaller step. Then nothing is left and
        // the "no coins" notice appears.
        Actor.money = Actor.savedMoney = 15;
        Game.expGathered[0] = 0;
        atTheStatue();
        Midlet.game.keyPressed(KEY_0);
        GameDriver.await(() -> Game.noCoinsShown, 5000);
        Midlet.game.keyReleased(KEY_0);
        assertEquals(0, Actor.money);
        assertEquals(15, Game.expGathered[0]);
        assertEquals(0, Game.levels[0]);
        GameDriver.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(15, Game.screenState);
    }

    /** Brings the hero to stage 1's level-up statue, where fire opens the level-up screen (8). */
    private static void atTheStatue() {
        // Stage 1's statue stands near x 540, and bringHeroTo waits for the camera so the statue
        // is awake before fire is pressed.
        GameDriver.bringHeroTo(540);
        GameDriver.press(FIRE);
        assertEquals(8, Game.screenState);
    }
}
