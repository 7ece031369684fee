/*
 * Opens three entries of the title menu by pressing DOWN until the cursor reaches each one, then
 * checks the page's state and that its back key returns to the title (2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title menu's entries: sound settings, help, about. */
public class TitleTest {

    private static void enter(int entry) {
        GameScreen screen = Host.title();
        // At most 7 presses, so an entry that is never reached fails the assert instead of looping
        // forever.
        for (int i = 0; i < 7 && screen.menuIndex != entry; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(entry, screen.menuIndex);
        Host.press(Host.FIRE);
    }

    @Test
    public void soundSettingsToggleAndReturn() {
        enter(2);
        Host.waitForState(5);
        int before = BaseScreen.soundOn;
        Host.press(Host.FIRE);
        // FIRE toggles soundOn between 0 and 1.
        assertEquals(1 - before, BaseScreen.soundOn);
        Host.press(Host.FIRE);
        assertEquals(before, BaseScreen.soundOn);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(2);
    }

    @Test
    public void helpHasTwoPagesThatScrollAndTurn() {
        enter(3);
        GameScreen screen = Mi.instance.canvas;
        Host.waitForState(7);
        int page = BaseScreen.pageIndex;
        Host.press(Host.SOFT_LEFT);
        // SOFT_LEFT turns between the two pages, 0 and 1.
        assertEquals(1 - page, BaseScreen.pageIndex);
        // A held DOWN keeps scrollDown true; releasing the key clears it.
        screen.keyPressed(Host.DOWN);
        Host.waitFor("the text to scroll", () -> screen.scrollDown && screen.lines.length > 1);
        screen.keyReleased(Host.DOWN);
        assertTrue(!screen.scrollDown);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(2);
    }

    @Test
    public void aboutReturnsToTheTitle() {
        enter(4);
        Host.waitForState(8);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(2);
    }
}
