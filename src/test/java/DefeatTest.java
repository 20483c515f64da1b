import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** When the hero's health runs out: the revive offer (151) and the defeat menu (26). */
public class DefeatTest {
    @After
    public void backToANewGamesTitle() {
        GameDriver.toTitle(); // the stones and potions set below go with the reset
    }

    @Test
    public void fireSpendsThePickedUpRevivalStoneAndRevivesTheHeroAtHisSpawnPoint() {
        die(true);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(15, Game.screenState);
        assertEquals(0, Game.itemCounts[4]);
        assertEquals(Actor.player.spawnX, Actor.player.posX);
        assertEquals(Actor.player.spawnY, Actor.player.posY);
        assertEquals(Actor.maxHealth, Actor.player.health);
    }

    @Test
    public void refusingTheRevivalOpensTheDefeatMenuWhoseFirstRowLeadsToTheTitle() {
        die(true);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(26, Game.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(() -> Game.screenState == 2, 10000);
    }

    @Test
    public void withoutARevivalStoneTheDefeatMenuOpensAtOnce() {
        die(false);
    }

    /**
     * Stage 1, where the hero may first walk onto its revival stone; then no potions (they would
     * heal) and 1 health left, and the hero is put in front of the walker, whose next blow ends it.
     */
    private static void die(boolean withStone) {
        GameDriver.enterLevel(1);
        if (withStone) {
            GameDriver.bringHeroTo(260);
            GameDriver.holdUntil(GameDriver.RIGHT, () -> Game.itemCounts[4] == 1);
        }
        GameDriver.betweenFrames(() -> {
            Game.itemCounts[0] = Game.itemCounts[1] = 0;
            Actor.player.health = 1;
            Actor.player.posX = GameDriver.actorOfType(21).posX - (30 << 8);
        });
        GameDriver.await(() -> Game.screenState != 15, 10000);
        assertEquals(withStone ? 151 : 26, Game.screenState);
    }
}
