import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Plays through the menu that the left soft key opens during play, and through the next-stage
 * question scene. The tests check scene numbers and whether music is playing, which is read from
 * SoundManager's private player by reflection. Both tests start from a freshly loaded stage 1 and
 * rely on GameDriver's presses coming in order.
 */
public class InGameMenuTest {
    private static final int LEFT_SOFT = GameDriver.LEFT_SOFT, RIGHT_SOFT = GameDriver.RIGHT_SOFT,
            FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN;

    /** True while the music player plays; SoundManager keeps its player to itself. */
    private static boolean musicPlaying() throws ReflectiveOperationException {
        Field field = SoundManager.class.getDeclaredField("midiPlayer");
        field.setAccessible(true);
        Player player = (Player) field.get(null);
        // A missing player counts as not playing.
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void menuResumesOpensSoundAndHelpAndLeavesForTheTitle() throws Exception {
        GameDriver.enterPlay();
        assertTrue(musicPlaying());
        GameDriver.press(LEFT_SOFT);
        assertEquals(9, Game.screenState);
        assertFalse("the menu pauses the music", musicPlaying());
        GameDriver.press(FIRE);
        assertEquals(15, Game.screenState);
        assertTrue("resume plays it again", musicPlaying());

        // The second row of the in-game menu (scene 9) opens the sound screen, scene 29.
        GameDriver.press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(29, Game.screenState);
        GameDriver.press(FIRE);
        assertFalse("fire on the sound screen turns sound off", SoundManager.soundEnabled);
        // A second fire turns sound back on, and the right soft key returns to the menu.
        GameDriver.press(FIRE, RIGHT_SOFT);
        assertTrue(SoundManager.soundEnabled);
        assertEquals(9, Game.screenState);

        GameDriver.press(DOWN, DOWN, FIRE);
        assertEquals(28, Game.screenState);
        GameDriver.press(RIGHT_SOFT);
        assertEquals(9, Game.screenState);

        GameDriver.press(UP, FIRE);
        assertEquals("the last row only asks first", 9, Game.screenState);
        // The second fire confirms: the music stops and the title loads, which can take a while,
        // hence the long wait.
        GameDriver.press(FIRE);
        assertFalse(musicPlaying());
        GameDriver.await(() -> Game.screenState == 2, 20000);
    }

    @Test
    public void nextStageQuestionGoesBackToPlayOrLoadsTheChosenStage() throws Exception {
        GameDriver.enterPlay();
        Game.nextStage = 2; // the stage a trigger names
        Game.setScene(150);
        // The right soft key declines: play resumes on stage 1 with its music.
        GameDriver.press(RIGHT_SOFT);
        assertEquals(15, Game.screenState);
        assertEquals(1, Game.progress);
        assertTrue(musicPlaying());

        Game.setScene(150);
        // Fire accepts, and scene 12-style loading of stage 2 runs before play returns, hence the
        // 30-second wait.
        GameDriver.press(FIRE);
        GameDriver.await(() -> Game.screenState == 15, 30000);
        assertEquals(2, Game.progress);
    }
}
