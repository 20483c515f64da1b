import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Title screen and main menu. The entries that close the MIDlet are tested in the nested classes,
 * which the pom runs each in a JVM of its own: after notifyDestroyed the headless device keeps the
 * JVM running, but the game's thread has ended and Midlet.game is gone.
 */
public class MainMenuTest {
    /**
     * From any scene: the title (through loading, which loads the backgrounds that play drops), a
     * key for the main menu (scene 3) and its cursor moved down to the entry.
     */
    private static void select(int entry) {
        GameDriver.start();
        GameDriver.toTitle();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("any key on the title opens the menu", 3, Game.screenState);
        for (int i = 0; i < entry; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(entry, Game.menuSelection);
    }

    @Test
    public void aKeyOnTheTitleOpensTheMenuAndFireOpensTheEntrysScreen() {
        select(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("save slots", 4, Game.screenState);
        select(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("help", 28, Game.screenState);
        select(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("about", 27, Game.screenState);
        GameDriver.await(() -> Game.textScrollY > 0, 5000); // its text starts scrolling

        select(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("sound settings", 29, Game.screenState);
        boolean on = Game.soundEnabled; // what the screen shows
        byte difficulty = Game.difficulty;
        try {
            GameDriver.press(GameDriver.FIRE);
            assertEquals("fire switches the music, SoundManager reads it", !on, SoundManager.soundEnabled);
            assertEquals("and the screen shows it", !on, Game.soundEnabled);
            GameDriver.press(GameDriver.FIRE);
            assertEquals(on, SoundManager.soundEnabled);
        } finally {
            Game.difficulty = difficulty; // switching sound on also flips it
        }
    }

    @Test
    public void theRightSoftKeyLeadsBackToTheMenuAndFromThereToTheTitle() {
        GameDriver.start();
        GameDriver.toTitle();
        for (int scene : new int[] {4, 28, 29, 27}) {
            GameDriver.betweenFrames(() -> {
                Game.setScene(3);
                Game.setScene(scene); // as the menu opens it
            });
            GameDriver.frames(2); // the save slots read their summaries in their first frame
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertEquals("back from " + scene, 3, Game.screenState);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void theCursorWrapsAtBothEndsOfTheSixEntries() {
        select(0);
        GameDriver.press(GameDriver.UP);
        assertEquals("up from the first entry", 5, Game.menuSelection);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("down from the last entry", 0, Game.menuSelection);
    }

    /** Waits until the MIDlet has closed: destroyApp dropped the game, notifyDestroyed the MIDlet. */
    private static void awaitClosed() {
        GameDriver.await(() -> Midlet.game == null && MIDletBridge.getMIDletContext(Midlet.instance) == null, 10000);
        assertTrue("the game loop ended", Game.quitRequested);
    }

    public static class MoreGames {
        @Test
        public void fireHandsTheAddressToTheDeviceThenTheMidletCloses() {
            List<String> messages = new CopyOnWriteArrayList<>();
            // headless MicroEmulator only reports the request through Message.info: no network
            Message.addListener((level, title, text, thrown) -> messages.add(text));
            select(2);
            Midlet.game.keyPressed(GameDriver.FIRE);
            awaitClosed();
            GameDriver.await(() -> !messages.isEmpty(), 5000);
            assertEquals("MIDlet requests that the device handle the following URL: "
                + "http://portal.example/gamecms/go/jpgd", messages.get(0));
        }
    }

    public static class ExitDialog {
        @Test
        public void noGoesBackYesShowsTheMoreGamesPageAndLeavingItClosesTheMidlet() {
            select(5);
            GameDriver.press(GameDriver.FIRE);
            assertEquals("exit (32) asks its question in 779", 779, Game.screenState);
            assertEquals(20, Game.exitDialogVariant);
            GameDriver.press(GameDriver.LEFT_SOFT);
            assertEquals("no: back to the menu", 3, Game.screenState);

            select(5);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            assertEquals("yes: the more-games page", 1, Game.exitDialogVariant);
            assertEquals(779, Game.screenState);
            Midlet.game.keyPressed(GameDriver.RIGHT_SOFT);
            awaitClosed();
        }
    }
}
