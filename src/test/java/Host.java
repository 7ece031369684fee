import java.util.function.BooleanSupplier;

import org.junit.Assert;

/** Starts the game once per test JVM in MicroEmulator's headless host, and drives its keys. */
final class Host {

    /** MicroEmulator's default key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Host() {
    }

    /**
     * Synchronized, so callers at once start one host; Headless.main runs on a daemon thread so
     * the caller goes on and the JVM can still exit.
     */
    static synchronized GameScreen start() {
        if (Mi.instance == null) {
            Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Mi"}));
            host.setDaemon(true);
            host.start();
        }
        // The MIDlet sets Mi.instance and its canvas itself; up to 20 s for both.
        waitFor("the MIDlet's screen", () -> Mi.instance != null && Mi.instance.canvas != null);
        return Mi.instance.canvas;
    }

    /** Starts the game if needed and goes on to the title menu (sound off), or back to it from a game. */
    static GameScreen title() {
        GameScreen screen = start();
        // Once loaded, the title is reached directly, leaving any table first; only a fresh start
        // goes through the sound question (state 1) and state 11.
        if (screen.loaded) {
            if (Mi.display.getCurrent() != screen) {
                Mi.screen.leaveTable();
            }
            screen.changeScreen(2, false);
        } else {
            waitFor("the sound question or the title", () -> BaseScreen.state == 1 || BaseScreen.state == 2);
            if (BaseScreen.state == 1) {
                press(SOFT_RIGHT);
                waitForState(11);
                press(FIRE);
            }
        }
        waitForState(2);
        return screen;
    }

    /** Title entry 1 with the stand-in paid by the test for the activation offer alone, no cut-scene, the map. */
    static GameScreen newGame() {
        GameScreen screen = title();
        // The activation offer is paid only while these presses run; finally puts billing back to
        // unpaid even when a wait fails.
        BaseScreen.pendingCount = 0;
        SmsBilling.setPaid(true);
        try {
            press(FIRE);
            waitForState(100);
            press(SOFT_LEFT);
            waitForState(47);
        } finally {
            SmsBilling.setPaid(false);
        }
        // Then through state 45 to the map, state 3.
        press(FIRE);
        waitForState(45);
        press(SOFT_RIGHT);
        waitForState(3);
        return screen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s; a condition already true returns at once, and a
        // timeout fails naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state + " (now " + BaseScreen.state + ")", () -> BaseScreen.state == state);
    }

    /** Presses a key between two frames, as the host's own key events come, and releases it once a frame has taken it. */
    static void press(int key) {
        // keyPressed runs on the display's serial queue, between frames, like a host key event.
        GameScreen screen = Mi.instance.canvas;
        boolean[] pressed = new boolean[1];
        Mi.display.callSerially(() -> {
            screen.keyPressed(key);
            pressed[0] = true;
        });
        // Released only after a frame has taken the key and actionCode is back to 0.
        waitFor("a frame to take key " + key, () -> pressed[0] && screen.actionCode == 0);
        screen.keyReleased(key);
    }
}
