import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheTitleMenuAndItsCursorMoves() {
        GameScreen screen = Host.start();
        Host.waitForState(1);            // after the splash: the sound question
        Host.press(Host.SOFT_RIGHT);     // back = sound off
        Host.waitForState(11);           // press any key
        assertEquals(0, BaseScreen.soundOn);
        Host.press(Host.FIRE);
        Host.waitForState(2);            // the title menu
        assertEquals(0, screen.menuIndex);
        Host.press(Host.DOWN);
        assertEquals(1, screen.menuIndex);
        // From 1, the first UP gives 0 and the second wraps to the last entry, 6.
        Host.press(Host.UP);
        Host.press(Host.UP);
        assertEquals(6, screen.menuIndex);
        Host.press(Host.UP);             // the sixth entry is skipped
        assertEquals(4, screen.menuIndex);
    }
}
