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
    public void fireSpendsARevivalStoneAndRevivesTheHeroAtHisSpawnPoint() {
        dieWithRevivalStones(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(15, Game.screenState);
        assertEquals(1, Game.coinCounts[4]);
        assertEquals(Actor.player.spawnX, Actor.player.posX);
        assertEquals(Actor.player.spawnY, Actor.player.posY);
    }

    @Test
    public void refusingTheRevivalOpensTheDefeatMenuWhoseFirstRowLeadsToTheTitle() {
        dieWithRevivalStones(1);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(26, Game.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.await(() -> Game.screenState == 2, 10000);
    }

    @Test
    public void withoutARevivalStoneTheDefeatMenuOpensAtOnce() {
        dieWithRevivalStones(0);
        assertEquals(26, Game.screenState);
    }

    /**
     * Stage 2 with the given stones, no potions (they would heal) and 1 health left; the hero is put
     * in front of the walker, whose next blow ends his health.
     */
    private static void dieWithRevivalStones(int stones) {
        GameDriver.enterLevel(2);
        GameDriver.betweenFrames(() -> {
            Game.coinCounts[0] = Game.coinCounts[1] = 0;
            Game.coinCounts[4] = stones;
            Actor.player.health = 1;
            Actor.player.posX = 170 << 8;
        });
        GameDriver.await(() -> Game.screenState != 15, 10000);
        assertEquals(stones == 0 ? 26 : 151, Game.screenState);
    }
}
