import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, as a user starts it, and drives the
 * running game through its own key handlers; each frame is painted by the game's own thread.
 */
final class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameDriver() {
    }

    /** Starts the emulator on first use, answers the sound question and waits for the title. */
    static synchronized Game start() {
        if (Midlet.game == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(() -> Headless.main(new String[] {
                "--resizableDevice", "240", "320", "--appclassloader", "system", "Midlet"}));
            emulator.setDaemon(true);
            emulator.start();
            await(() -> Midlet.game != null && !Game.splashShowing, 20000);
            press(LEFT_SOFT);
            await(() -> Game.screenState == 2, 30000);
        }
        return Midlet.game;
    }

    /** Presses and releases one key, each held for a few frames so that the game reads it. */
    static void press(int keyCode) {
        Midlet.game.keyPressed(keyCode);
        frames(2);
        Midlet.game.keyReleased(keyCode);
        frames(2);
    }

    /** Presses each key in turn. */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Waits until the game has painted n more frames. */
    static void frames(int n) {
        int target = Game.frameTick + n;
        await(() -> Game.frameTick >= target || Game.askingSound || Game.animating, 10000);
        if (Game.askingSound || Game.animating) {
            sleep(100L * n);
        }
    }

    /** Waits for a condition, failing the test after the timeout. */
    static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in scene " + Game.screenState);
            }
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
