/*
 * Checks the level-3 collision layer against the hero's movement. Tiles are 16 pixels, so a column
 * or row index times 16 gives its edge in pixels. A solid tile stops walking and holds the hero
 * after a fall. A ledge tile lets a jump pass up through it and then holds him on its top. Each
 * case first checks the tile code so that a changed map fails clearly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The collision layer of the maps as the hero meets it: solid tiles and the one-way ledge. */
public class TileCollisionRulesTest {
    /**
     * Tile codes returned by Game.tileAt for the two kinds of collision.
     */
    private static final int SOLID = 10, LEDGE = 0;

    @Test
    public void theSolidWallStopsTheHeroAndTheSolidFloorHoldsHimAfterAFall() {
        GameDriver.enterLevel(3);
        // Column 0 of row 16 is solid: the wall on the map's left edge.
        assertEquals(SOLID, Game.tileAt(0, 16));
        Midlet.game.keyPressed(GameDriver.LEFT);
        GameDriver.frames(20);
        Midlet.game.keyReleased(GameDriver.LEFT);
        int left = (Actor.player.posX >> 8) - 8; // the body box's left edge
        // The wall column ends at 1 * 16 = 16 pixels; one pixel of slack covers rounding of the
        // fixed-point position.
        assertTrue("stopped at the wall column's edge (x 16): " + left, Math.abs(left - 16) <= 1);

        assertEquals(SOLID, Game.tileAt(5, 17));
        // Lifting the hero to y 100 makes him fall onto the solid row 17.
        GameDriver.betweenFrames(() -> Actor.player.posY = 100 << 8);
        GameDriver.await(() -> Actor.player.posY >> 8 >= 17 * 16, 3000); // falls to the floor
        GameDriver.frames(5);
        // 17 * 16 = 272: he rests on the row's top edge and is standing (state 0).
        assertEquals("stays on the top of row 17", 17 * 16, Actor.player.posY >> 8);
        assertEquals(0, Actor.player.state);
    }

    @Test
    public void theLedgeLetsTheHeroJumpUpThroughItAndHoldsHimOnItsTop() {
        GameDriver.enterLevel(3);
        assertEquals(LEDGE, Game.tileAt(24, 14));
        // Places the hero at x 350, just left of the ledge.
        GameDriver.betweenFrames(() -> Actor.player.posX = 350 << 8);
        GameDriver.press(51); // the 3 key jumps forward
        GameDriver.await(() -> Actor.player.state == 0, 3000);
        GameDriver.frames(5);
        // Column 24 starts at 24 * 16 = 384 pixels, the ledge's left edge.
        assertTrue("over the ledge (x 384 to 464)", Actor.player.posX >> 8 >= 384);
        // 14 * 16 = 224, the top of the ledge row, so he landed on the ledge and not below it.
        assertEquals("on the top of row 14", 14 * 16, Actor.player.posY >> 8);
    }
}
