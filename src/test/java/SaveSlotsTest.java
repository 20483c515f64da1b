/*
 * Saves through the stage-1 checkpoint, loads the slot back and then deletes it. Money and a
 * potion count are set first. Scene 5 resets them, so seeing 4321 and 3 again proves the load
 * restored them. The slot summary reads "1" while saved and "空" once deleted. @After returns to
 * the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class SaveSlotsTest {
    @After
    public void backToTitle() {
        GameDriver.toTitle();
    }

    @Test
    public void theCheckpointSavesTheSlotWhichShowsItsStageLoadsItBackAndIsEmptiedAfterConfirmation() {
        GameDriver.enterPlay();
        GameDriver.betweenFrames(() -> {
            Game.saveSlot = 0; // the slot chosen when this game began
            Actor.money = 4321;
            Game.itemCounts[0] = 3;
        });
        GameDriver.bringHeroTo(820); // in front of stage 1's checkpoint
        // Walking into the checkpoint switches to scene 10, where the save happens.
        GameDriver.holdUntil(GameDriver.RIGHT, () -> Game.screenState == 10);
        // The save shows a message, and then play resumes.
        GameDriver.await(() -> Game.messageShown, 5000);
        GameDriver.await(() -> Game.screenState == 15, 10000);

        GameDriver.toSaveSlot(0); // through scene 5, which resets money and items
        assertEquals(0, Game.itemCounts[0]);
        // The summary holds the saved stage as text.
        assertEquals("the slot shows its stage", "1", Game.saveRecords[0]);
        Game.progress = 5; // the slot summaries use progress as scratch space
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(() -> Game.screenState == 15, 20000);
        // Loading puts back the saved progress, overwriting the scratch value 5.
        assertEquals(1, Game.progress);
        assertEquals(4321, Actor.money);
        assertEquals(3, Game.itemCounts[0]);

        GameDriver.toSaveSlot(0);
        GameDriver.press(48);
        assertEquals("delete asks first", 1, Game.menuSubState);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("summaries read again", 0, Game.menuSubState);
        // An emptied slot's summary shows this marker instead of a stage number.
        assertEquals("空", Game.saveRecords[0]);
    }
}
