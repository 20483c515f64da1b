/*
 * Checks rules under the save slots and level loading by calling Game's private static methods
 * through reflection. It covers the save-and-load round trip, the double-press window and key
 * queue, rectangle overlap at shared edges, and the section table at the head of resource files.
 * The running game is started and taken to the title once for the whole class. Work that touches
 * game state runs between frames, and input is reset after each test so held keys do not carry
 * over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the save slots and level loading: save record, key queue, rectangles, sections. */
public class CoreRulesTest {
    /**
     * 8 is the bit the game sets in keysDoublePressed for RIGHT, as the first double-press
     * assertion expects.
     */
    private static final int RIGHT = GameDriver.RIGHT, RIGHT_MASK = 8;

    @BeforeClass
    public static void atTheTitle() {
        GameDriver.start();
        GameDriver.toTitle();
    }

    @After
    public void clearKeys() {
        GameDriver.betweenFrames(Game::resetInput);
    }

    /** Calls one of Game's private static methods. */
    private static Object call(String name, Object... args) {
        // A method is matched by name and parameter count only, so argument types are not
        // compared; the first match found is invoked.
        for (Method method : Game.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The method's own exception is unwrapped, so a failure reports the game's
                    // error rather than the reflection wrapper.
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    @Test
    public void loadGameGivesBackEveryItemThatSaveStateWrote() {
        // The whole round trip runs between frames, so no frame changes these fields while they
        // are saved or loaded.
        GameDriver.betweenFrames(() -> {
            Game.progress = 3;
            Actor.playerLevel = 7;
            Actor.money = 4321;
            Actor.savedMoney = 99;
            Game.itemCounts[2] = 6;
            Game.charmCounts[14] = 2;
            Actor.equipped[2] = 5;
            Actor.slotItems[3] = 11;
            // Far indices and a large long value are set, so a field saved at the wrong size or
            // left out would show after loading.
            Actor.cooldowns[287] = 9;
            Actor.bossDefeated[3] = true;
            Game.triggersDone[8] = 123456789L;
            Actor.savedY = -40;
            Game.flagByte = 4;
            assertTrue((Boolean) call("saveGame", 1));
            // A copy is needed because the next save writes into the same saveData array.
            byte[] saved = Game.saveData.clone();
            call("resetState"); // a new game's values
            assertTrue((Boolean) call("loadGame", 1));
            assertEquals(3, Game.progress);
            assertEquals(7, Actor.playerLevel);
            assertEquals(4321, Actor.money);
            assertEquals(6, Game.itemCounts[2]);
            assertEquals(5, Actor.equipped[2]);
            assertTrue(Actor.bossDefeated[3]);
            assertEquals(-40, Actor.savedY);
            // saving again writes the same bytes, apart from the play time in bytes 2 to 9
            call("saveState");
            // Bytes 2 to 9 (eight bytes) are zeroed in both records before comparing, since the
            // play time moves between the two saves.
            Arrays.fill(saved, 2, 10, (byte) 0);
            Arrays.fill(Game.saveData, 2, 10, (byte) 0);
            assertArrayEquals(saved, Game.saveData);
            // Reset again so that later tests do not start with these values.
            call("resetState");
        });
        Game.setScene(4); // the slot screen reads the summaries again
        GameDriver.await(() -> Game.menuSubState == 0, 5000);
        // The slot screen shows summary fields as strings taken from the slot 1 record written
        // above.
        assertEquals("3", Game.saveRecords[5]);
        assertEquals("8", Game.saveRecords[6]);
        // DOWN moves to slot 1, and the '0' key (48) followed by fire empties it, so the in-memory
        // store is empty again for other tests.
        GameDriver.press(GameDriver.DOWN, 48, GameDriver.FIRE); // empties slot 1 again
        Game.setScene(2);
    }

    @Test
    public void aSecondPressWithinFourFramesIsADoublePressAndTheQueueHoldsFiveStates() {
        GameDriver.betweenFrames(() -> {
            // With 2 released frames between presses, the second press lands on the fourth frame
            // and counts as a double press. With 3 frames it lands on the fifth and does not.
            assertEquals("pressed again on the fourth frame", RIGHT_MASK, doublePress(2));
            assertEquals("pressed again on the fifth frame", 0, doublePress(3));
            Game.resetInput();
            for (int state = 1; state <= 5; state++) {
                assertTrue((Boolean) call("queueKey", state));
            }
            // Five states fit and the sixth is refused, so the queue holds five.
            assertFalse("one of the six slots stays empty", (Boolean) call("queueKey", 6));
        });
    }

    /** Presses RIGHT, lets the given frames pass released, presses it again: keysDoublePressed then. */
    private static int doublePress(int framesBetween) {
        // Input is reset first so that no earlier press falls inside the four-frame window.
        Game.resetInput();
        Midlet.game.keyPressed(RIGHT);
        // Each updateKeys call stands for one frame's reading of the keys.
        call("updateKeys");
        Midlet.game.keyReleased(RIGHT);
        for (int i = 0; i < framesBetween; i++) {
            call("updateKeys");
        }
        Midlet.game.keyPressed(RIGHT);
        call("updateKeys");
        return Game.keysDoublePressed;
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // Boxes that share only the line x = 10 or y = 10 do not overlap, while a box starting at
        // 9, 9 does.
        short[] box = {0, 0, 10, 10};
        for (short[] touching : new short[][] {{10, 0, 20, 10}, {0, 10, 10, 20}}) {
            assertFalse((Boolean) call("rectsOverlap", box, touching));
            // Both argument orders are checked, so the rule must hold whichever box comes first.
            assertFalse((Boolean) call("rectsOverlap", touching, box));
        }
        assertTrue((Boolean) call("rectsOverlap", box, new short[] {9, 9, 20, 20}));
    }

    @Test
    public void theSectionTableLaysTheSectionsBackToBackAfterIt() throws Exception {
        for (String file : new String[] {"/c", "/l0"}) {
            byte[] bytes = read(Game.class.getResourceAsStream(file));
            // The first two bytes hold the section count, big-endian. For example, 0x00 0x03 gives
            // 3 sections.
            int count = (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
            // Each table entry takes 4 bytes, so with 3 sections the first section starts at 2 +
            // 12 = 14.
            int start = 2 + 4 * count;
            for (int i = 0; i < count; i++) {
                DataInputStream section = (DataInputStream) call("openSection", file, i);
                int size = (Integer) call("sectionSize", i);
                // Only the first bytes, up to 64, are compared. That is enough to show the section
                // starts at the expected offset.
                byte[] head = new byte[Math.min(size, 64)];
                section.readFully(head);
                section.close();
                assertArrayEquals(file + " section " + i, Arrays.copyOfRange(bytes, start, start + head.length), head);
                // The next section must begin right after this one, with no gap.
                start += size;
            }
            // After the last section the offset must equal the file length, so there are no
            // trailing bytes.
            assertEquals(file + " ends with its last section", bytes.length, start);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops when read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
