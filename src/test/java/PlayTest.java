/*
 * Drives play the way a user does, through key events and frame waits from GameDriver. Positions
 * are fixed point with 8 fractional bits, so shifting right by 8 gives pixels. Each test enters
 * its level afresh. The exit tests check where each stage's end leads: the story scene 198, the
 * stage menu 16, the ending 152, or the credits 25, each followed by loading (12) and play again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play (scene 15) as a user drives it, and the stage menu (16) that an exit opens. */
public class PlayTest {
    private static final int FLOOR_Y = 272; // the hero's foot on the ground rows of every map

    @Test
    public void theArrowKeyWalksTheHeroAndTheCameraFollows() {
        GameDriver.enterLevel(2);
        // Pixel position before the key is pressed; the walk is measured against it.
        int startX = x(Actor.player);
        Midlet.game.keyPressed(GameDriver.RIGHT);
        GameDriver.frames(20);
        int walked = x(Actor.player) - startX;
        // The camera scrolls only once the hero has moved far enough, so this waits for it rather
        // than checking at once.
        GameDriver.await(() -> Game.cameraX > 0, 5000);
        Midlet.game.keyReleased(GameDriver.RIGHT);
        // 20 frames at 3 pixels is 60; the range of 45 to 66 admits 15 to 22 frames' worth of
        // movement, for start-up and timing slack.
        assertTrue("3 pixels a frame: " + walked, walked >= 45 && walked <= 66);
        // Walking must not lift the hero off the floor row.
        assertEquals(FLOOR_Y, Actor.player.posY >> 8);
    }

    @Test
    public void theUpKeyJumpsOffTheFloorAndTheHeroLandsOnItAgain() {
        GameDriver.enterLevel(2);
        GameDriver.press(GameDriver.UP);
        GameDriver.await(() -> Actor.player.posY >> 8 < FLOOR_Y - 40, 3000); // leaves the floor
        GameDriver.await(() -> Actor.player.state == 0, 3000); // and lands
        // Landing must snap exactly onto the floor, not a few pixels into it.
        assertEquals(FLOOR_Y, Actor.player.posY >> 8);
    }

    @Test
    public void theWalkerPatrolsHitsTheHeroAndFallsToTheFireKey() {
        GameDriver.enterLevel(3);
        // Type 21 is the walker placed in level 3.
        Actor walker = GameDriver.actorOfType(21);
        int health = walker.health;
        // Waits until the walker has left its spawn point, proving it patrols on its own.
        GameDriver.await(() -> walker.posX != walker.spawnX, 3000);
        // The move is done between frames so no actor update sees a half-changed position; it puts
        // the hero 30 pixels to the walker's left.
        GameDriver.betweenFrames(() -> Actor.player.posX = walker.posX - (30 << 8));
        // Contact with the walker must cost the hero health.
        GameDriver.await(() -> Actor.player.health < Actor.maxHealth, 5000);
        // Fire is pressed repeatedly until one hit lands, and then until the walker is removed
        // from the actor list.
        GameDriver.pressUntil(GameDriver.FIRE, () -> walker.health < health);
        GameDriver.pressUntil(GameDriver.FIRE, () -> GameDriver.actorOfType(21) == null);
    }

    @Test
    public void aCoinAddsFiftyToTheMoneyAndAPotionOneToItsCount() {
        GameDriver.enterLevel(4);
        int money = Actor.money;
        int potions = Game.itemCounts[0];
        Midlet.game.keyPressed(GameDriver.RIGHT);
        // Walking right in level 4 must pick up a coin first and then a potion.
        GameDriver.await(() -> Actor.money > money, 5000);
        GameDriver.await(() -> Game.itemCounts[0] > potions, 5000);
        Midlet.game.keyReleased(GameDriver.RIGHT);
        // A coin adds exactly 50, and a potion adds 1 to itemCounts[0].
        assertEquals(money + 50, Actor.money);
        assertEquals(potions + 1, Game.itemCounts[0]);
    }

    @Test
    public void theFirstStageEndsInTheStoryAndThenStageOneLoads() {
        GameDriver.enterLevel(0);
        walkToTheEnd(760);
        // Stage 0's exit leads to the story scene 198 rather than the stage menu.
        GameDriver.await(() -> Game.screenState == 198, 10000);
        GameDriver.press(48); // the 0 key ends the story
        GameDriver.await(() -> Game.screenState == 12, 3000);
        // Ending the story advances progress to 1 before loading starts.
        assertEquals(1, Game.progress);
        GameDriver.await(() -> Game.screenState == 15, 10000);
    }

    @Test
    public void anExitOpensTheStageMenuWhoseChoiceLoadsTheNextStage() {
        GameDriver.enterLevel(5);
        walkToTheEnd(1150);
        GameDriver.await(() -> Game.screenState == 16, 10000);
        // The menu opens with the row after the finished stage already chosen.
        assertEquals("the next stage's row is chosen", 1, Game.menuSelection);
        GameDriver.press(GameDriver.FIRE, GameDriver.LEFT_SOFT);
        assertEquals(12, Game.screenState);
        // Choosing that row loads stage 6, the stage after 5.
        assertEquals(6, Game.progress);
        GameDriver.await(() -> Game.screenState == 15, 10000);
    }

    @Test
    public void theLastStageEndsInTheEndingAndThenTheTitle() {
        GameDriver.enterLevel(8);
        walkToTheEnd(1340);
        // The last stage's exit opens the ending scene 152, and the 0 key leads from it to the
        // title (2).
        GameDriver.await(() -> Game.screenState == 152, 10000);
        GameDriver.press(48);
        GameDriver.await(() -> Game.screenState == 2, 10000);
    }

    @Test
    public void theClosingTalkOfTheLastStageRunsTheCreditsScrollAndThenThePrologue() {
        GameDriver.enterLevel(8);
        GameDriver.bringHeroTo(1200); // in front of the elder, before the exit
        GameDriver.press(GameDriver.FIRE);
        // The talk starts at dialogueLine 2, so this talk's lines are not counted from 0.
        assertEquals("fire starts the talk at its first line", 2, Game.dialogueLine);
        GameDriver.pressUntil(GameDriver.FIRE, () -> Game.screenState == 25);
        // Reaching the credits scene resets progress to 0 for a new run.
        assertEquals(0, Game.progress);
        GameDriver.await(() -> Game.creditsOffset > 20, 5000); // the text rises
        GameDriver.press(48); // the 0 key skips the rest
        GameDriver.await(() -> Game.screenState == 15, 20000);
        // After the credits the prologue plays on level 0.
        assertEquals(0, Game.activeLevel);
    }

    /** Puts the hero at x and holds the right arrow until play is left. */
    private static void walkToTheEnd(int x) {
        GameDriver.bringHeroTo(x);
        GameDriver.holdUntil(GameDriver.RIGHT, () -> Game.screenState != 15);
    }

    private static int x(Actor actor) {
        // Drops the 8 fractional bits to get whole pixels.
        return actor.posX >> 8;
    }
}
