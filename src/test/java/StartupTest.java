/*
 * Follows the launch from splash to title: the splash stays about 2 seconds, the sound question
 * follows, and the left soft key turns sound on. The logo animation then starts its music, and the
 * loading scene 5 fills step by step until the title (2). It only makes sense in a fresh JVM, so
 * it is skipped when the MIDlet already exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Watches the start-up from the launch on, so the pom runs it first in a JVM of its own. */
public class StartupTest {
    @Test
    public void splashSoundQuestionLogoWithMusicAndLoadingLeadToTheTitle() {
        // Once another test class has started the MIDlet, the splash can no longer be observed.
        assumeTrue("the MIDlet already started in this JVM", Midlet.game == null);
        GameDriver.launch();
        long shown = System.currentTimeMillis();
        assertTrue(Game.splashShowing && Game.screenState == 0);
        GameDriver.await(() -> !Game.splashShowing, 10000);
        // The 1900 ms bound leaves 100 ms of slack below the 2 s splash for clock and frame
        // timing.
        assertTrue("the splash stays 2 s", System.currentTimeMillis() - shown >= 1900);
        assertTrue("then the sound question", Game.askingSound);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.await(() -> !Game.askingSound, 5000);
        assertTrue("left soft key: sound on", Game.soundOn && SoundManager.soundEnabled && Game.soundEnabled);
        // Waits until the logo is animating or already done, so the music player exists.
        GameDriver.await(() -> Game.logoFrame > 0 || !Game.animating, 10000);
        Player music = Midlet.game.musicPlayer;
        assertEquals("the logo animation plays its music", Player.STARTED, music.getState());

        GameDriver.await(() -> Game.screenState == 5, 10000);
        // Stops when loading is halfway through, so the loading scene is seen while it is still
        // running.
        GameDriver.await(() -> Game.idleFrames >= 50 || Game.screenState != 5, 10000);
        assertEquals("the loading bar fills step by step", 5, Game.screenState);
        GameDriver.await(() -> Game.screenState == 2, 10000);
        // idleFrames ends at 110, the number of steps runInitStep goes through.
        assertEquals("runInitStep ran all its steps", 110, Game.idleFrames);
    }
}
