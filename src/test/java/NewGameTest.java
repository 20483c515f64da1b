/*
 * Starts a new game from an emptied save slot and follows it through the loading scene (12,
 * progress 0) into play on level 0. The @After hook returns to the title so each test begins
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class NewGameTest {
    @After
    public void backToTitle() {
        GameDriver.toTitle();
    }

    @Test
    public void anEmptySlotLoadsTheFirstLevelIntoPlay() {
        GameDriver.start();
        GameDriver.toSaveSlot(1);
        GameDriver.press(48, GameDriver.FIRE); // delete, confirmed, so that the slot is empty
        GameDriver.press(GameDriver.FIRE);
        assertEquals("level loading", 12, Game.screenState);
        assertEquals(0, Game.progress);

        GameDriver.await(() -> Game.screenState == 15, 20000);
        // idleFrames counts the loading steps, so at least 100 means loading did not stop early.
        assertTrue("loading ran to its last step", Game.idleFrames >= 100);
        assertEquals(0, Game.activeLevel);
    }
}
