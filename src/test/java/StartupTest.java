import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void splashSoundQuestionAndLoadingLeadToTheTitle() {
        GameDriver.start();
        assertEquals(2, Game.screenState);
        assertTrue("left soft key at the sound question turns sound on", Game.soundOn);
    }
}
