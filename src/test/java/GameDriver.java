import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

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
            launch();
            await(() -> Midlet.game != null && !Game.splashShowing, 20000);
            press(LEFT_SOFT);
            await(() -> Game.screenState == 2, 30000);
        }
        return Midlet.game;
    }

    /** Starts the MIDlet in the headless device and waits until it has made its Game. */
    static void launch() {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(() -> Headless.main(new String[] {
            "--rms", "memory", // a store in memory, so no test sees slots saved by an earlier run
            "--resizableDevice", "240", "320", "--appclassloader", "system", "Midlet"}));
        emulator.setDaemon(true);
        emulator.start();
        await(() -> Midlet.game != null, 20000);
    }

    /**
     * Loads stage 1 through the game's loading scene 12 and waits until play (scene 15) has run
     * the hero once (its stats loaded and its body sprites made, which the other scenes draw).
     */
    static Game enterPlay() {
        Game game = start();
        Game.progress = 1;
        Game.setScene(12);
        awaitPlay();
        return game;
    }

    /**
     * Starts a new game's stage as a new save does: the title (scene 5 resets the game), then
     * progress and the loading scene 12, until play has run the hero once, like enterPlay.
     */
    static Game enterLevel(int level) {
        start();
        toTitle();
        betweenFrames(() -> {
            Game.progress = level;
            Game.setScene(12);
        });
        awaitPlay();
        return Midlet.game;
    }

    /** Waits until play (scene 15) has run the hero once: its stats loaded, its body sprites made. */
    private static void awaitPlay() {
        await(() -> Game.screenState == 15 && Actor.bodiesCreated && Actor.player.attackPower > 0, 30000);
    }

    /**
     * Puts the hero at x between frames and waits until the camera has caught up with him, so that
     * the actors around x have woken (an actor wakes when its zone meets the view).
     */
    static void bringHeroTo(int x) {
        betweenFrames(() -> Actor.player.posX = x << 8);
        await(() -> Math.abs(Game.cameraX + 120 - x) < 100, 5000);
    }

    /** The first live actor of a type, or null. */
    static Actor actorOfType(int type) {
        for (Actor actor : Game.actorPool) {
            if (actor.type == type) {
                return actor;
            }
        }
        return null;
    }

    /** Presses a key again and again until the condition holds. */
    static void pressUntil(int keyCode, BooleanSupplier condition) {
        await(() -> {
            press(keyCode);
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void holdUntil(int keyCode, BooleanSupplier condition) {
        Midlet.game.keyPressed(keyCode);
        await(condition, 10000);
        Midlet.game.keyReleased(keyCode);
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

    /** Back to the title the game's own way: scene 5 resets the game and loads the title again. */
    static void toTitle() {
        betweenFrames(() -> Game.setScene(5));
        await(() -> Game.screenState == 2, 10000);
    }

    /** From any scene: the title, a key, "start game" and the cursor on save slot 0, 1 or 2. */
    static void toSaveSlot(int slot) {
        toTitle();
        press(FIRE, FIRE);
        await(() -> Game.screenState == 4 && Game.menuSubState == 0, 5000);
        for (int i = 0; i < slot; i++) {
            press(DOWN);
        }
    }

    /** Runs code on the event thread, where the game paints, so that no frame runs meanwhile. */
    static void betweenFrames(Runnable code) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure.set(t);
            }
            done.countDown();
        });
        await(() -> done.getCount() == 0, 10000);
        if (failure.get() instanceof Error) {
            throw (Error) failure.get();
        } else if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    /** Waits until the game has painted n more frames; counts changes, as scene 2 resets frameTick. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int tick = Game.frameTick;
            await(() -> Game.frameTick != tick || Game.askingSound || Game.animating, 10000);
        }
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
