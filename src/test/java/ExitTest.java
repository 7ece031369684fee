import org.junit.Test;

public class ExitTest {

    @Test
    public void lastTitleEntryEndsTheMidlet() {
        Host.title();
        Host.press(Host.UP);            // from the first entry round to the last
        Host.press(Host.FIRE);
        // The MIDlet's end leaves Mi.instance.canvas null; Host.waitFor allows 20 s.
        Host.waitFor("the MIDlet to end", () -> Mi.instance.canvas == null);
    }
}
