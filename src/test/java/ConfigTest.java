/*
 * Drives the story game's mahjong table end to end with key presses, checking the screen number
 * the table reports after each step and the static state it shares with the story game. match
 * resets money, talisman counts and skill levels and opens the table from the map. Each test then
 * presses and waits on table.screen. All tests share the one game the host started in this JVM,
 * which is why match first leaves any table still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mahjong table (Config) as the story game starts it, played through its own keys. */
public class ConfigTest {

    /**
     * MIDP's key code for the # key, which opens the talisman screen 51 during play.
     */
    private static final int POUND = 35;

    /** A match started from the map with 5000 gold, one of each talisman, skill 7 not learned. */
    private static Config match() {
        GameScreen story = Host.start();
        GameThread last = Mi.instance.engine;
        // A table left running by an earlier test is closed first and its engine thread given up
        // to five seconds to end, so the new match does not start while the old one still plays.
        if (last != null && Config.running) {
            Mi.screen.leaveTable();
            try {
                last.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (BaseScreen.player == null) {
            Host.newGame();
        }
        BaseScreen.player.money = 5000;
        for (int i = 0; i < 8; i++) {
            BaseScreen.skillCounts[i] = 1;
            // Level 999 at index 7 is what talismansBeforeTheDealAndInPlay later reads as
            // Config.notLearned[7].
            BaseScreen.skillLevels[i] = i == 7 ? 999 : 1;
        }
        // With a stake of 10 the first test expects the money gained to be ten times seat 1's
        // pending score.
        BaseScreen.stake = 10;
        // Screen 32 of the story game opens the table; it is ready once the display shows
        // Mi.screen.
        story.changeScreen(32, false);
        Host.waitFor("the table", () -> Mi.screen != null && Mi.display.getCurrent() == Mi.screen);
        return Mi.screen;
    }

    private static void waitScreen(Config table, int screen) {
        Host.waitFor("table screen " + screen + " (now " + table.screen + ")", () -> table.screen == screen);
    }

    /** Holds a key for a few frames, as a player's tap does. */
    private static void press(Config table, int key) {
        table.keyPressed(key);
        pause(300);
        table.keyReleased(key);
        pause(150);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean humanToDiscard(Config table) {
        // Seat 1's turn on screen 1 with no claim menu, a tile selected and no discard yet, the
        // moment FIRE discards.
        return table.screen == 1 && table.claimMode == 0 && GameThread.currentSeat == 1 && table.selectedTile != null && !table.hasDiscarded;
    }

    /** Passes every claim and discards the drawn tile until the hand ends. */
    private static void playOut(Config table) {
        // Two minutes at most; if the hand is still on screen 1 then, the caller's next waitScreen
        // fails rather than this loop hanging.
        long end = System.currentTimeMillis() + 120000;
        while (table.screen == 1 && System.currentTimeMillis() < end) {
            if (table.claimMode == 1 || humanToDiscard(table)) {
                press(table, Host.FIRE);
            } else {
                pause(50);
            }
        }
    }

    @Test
    public void oneHandFromSetupToTheResultThenLeaveWithTheMoney() {
        Config table = match();
        waitScreen(table, 54);
        press(table, Host.SOFT_RIGHT);
        waitScreen(table, 1);
        // Up to 20 seconds for seat 1's first discard, passing claims on the way; if the hand ends
        // first the discard checks are skipped.
        long end = System.currentTimeMillis() + 20000;
        while (!humanToDiscard(table) && table.screen == 1 && System.currentTimeMillis() < end) {
            if (table.claimMode == 1) {
                press(table, Host.FIRE);
            }
            pause(50);
        }
        if (humanToDiscard(table)) {
            Tile drawn = table.selectedTile;
            // LEFT moves the selection off the drawn tile to another, which must come highlighted,
            // and FIRE discards that one.
            press(table, Host.LEFT);
            Tile chosen = table.selectedTile;
            assertNotSame(drawn, chosen);
            assertTrue(chosen.highlighted);
            press(table, Host.FIRE);
            Host.waitFor("the discard", () -> !Mi.instance.board.hand.contains(chosen));
        }
        playOut(table);
        waitScreen(table, 2);
        int expected = 5000 + Config.ownGain;
        assertEquals(Config.ownGain, Mi.instance.pendingScores[0] * BaseScreen.stake);
        press(table, Host.SOFT_LEFT);
        waitScreen(table, 56);
        assertEquals(expected, table.scores[0]);

        // FIRE on the hand's end (56) brings the next talisman question; in play SOFT_LEFT opens
        // the pause menu (60), where one UP must reach entry 2, the one that leaves the table.
        press(table, Host.FIRE);
        waitScreen(table, 54);
        press(table, Host.SOFT_RIGHT);
        waitScreen(table, 1);
        press(table, Host.SOFT_LEFT);
        waitScreen(table, 60);
        press(table, Host.UP);
        assertEquals(2, Config.pauseMenuIndex);
        press(table, Host.FIRE);
        Host.waitFor("the story game's screen", () -> Mi.display.getCurrent() == Mi.instance.canvas);
        assertFalse(Config.running);
        assertEquals(expected, BaseScreen.player.money);
        // The talisman counts the table used are the very array of the story game's skill counts.
        assertSame(Config.itemCounts, BaseScreen.skillCounts);
        assertEquals(3, BaseScreen.state);
        assertEquals(1, Mi.instance.canvas.getVar("牌局ID"));
    }

    @Test
    public void talismansBeforeTheDealAndInPlay() {
        Config table = match();
        waitScreen(table, 54);
        press(table, Host.FIRE);
        waitScreen(table, 55);
        // FIRE at screen 55 uses talisman 0, spending its only copy.
        press(table, Host.FIRE);
        // The one-suit talisman: seat 1 deals, and the deal goes on once its showing ends.
        waitScreen(table, 1);
        assertEquals(0, Config.itemCounts[0]);
        assertEquals(1, Mi.dealerSeat);

        press(table, POUND);
        waitScreen(table, 51);
        // RIGHT moves the cursor to 1, and using it sets talisman 5 and spends its only copy.
        press(table, Host.RIGHT);
        assertEquals(1, Config.itemCursor);
        press(table, Host.FIRE);
        waitScreen(table, 1);
        assertTrue(Config.itemActive[5]);
        assertEquals(0, Config.itemCounts[5]);

        press(table, POUND);
        waitScreen(table, 51);
        press(table, Host.LEFT);
        // This FIRE is refused: the screen stays 51 and talisman 7, whose skill is not learned,
        // keeps its count of 1.
        press(table, Host.FIRE);
        assertEquals(51, table.screen);
        assertTrue(Config.notLearned[7]);
        assertEquals(1, Config.itemCounts[7]);
        // One more step left reaches a talisman that asks for a target on screen 52; DOWN picks
        // the second target, and confirming shows 53 with cursor 1 and talisman 6 spent.
        press(table, Host.LEFT);
        press(table, Host.FIRE);
        waitScreen(table, 52);
        press(table, Host.DOWN);
        press(table, Host.FIRE);
        waitScreen(table, 53);
        assertEquals(1, Config.targetCursor);
        assertEquals(0, Config.itemCounts[6]);
        press(table, Host.SOFT_RIGHT);
        waitScreen(table, 51);
    }

    @Test
    public void claimMenuOpensOnADiscardTheHumanCanUse() {
        Config table = match();
        // Plays hands for up to 150 seconds, declining talismans, passing, discarding and clearing
        // result screens, until a claim menu offers an unblocked peng.
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end) {
            if (table.screen == 54) {
                press(table, Host.SOFT_RIGHT);
            } else if (table.screen == 1 && table.claimMode == 1 && table.enabled[2] && !table.blocked) {
                break;
            } else if (table.screen == 1 && (table.claimMode == 1 || humanToDiscard(table))) {
                press(table, Host.FIRE);
            } else if (table.screen == 2 || table.screen == 56) {
                press(table, Host.SOFT_LEFT);
            } else {
                pause(50);
            }
        }
        assertTrue("no peng offered", table.claimMode == 1 && table.enabled[2]);
        int melds = Mahjong.meldGroups[0].size();
        press(table, Host.RIGHT);
        Host.waitFor("the peng", () -> Mahjong.meldGroups[0].size() == melds + 1);
        Host.waitFor("the human's turn", () -> humanToDiscard(table) || table.claimMode == 1);
        assertEquals(1, GameThread.currentSeat);
        assertTrue(Mi.instance.board.hand.contains(table.selectedTile) || table.claimMode == 1);
    }

    @Test
    public void unpaidPurchaseSaysSoAndGrantsNothing() {
        Config table = match();
        waitScreen(table, 54);
        press(table, Host.SOFT_RIGHT);
        waitScreen(table, 1);
        press(table, Host.SOFT_RIGHT);
        waitScreen(table, 61);
        press(table, Host.FIRE);
        waitScreen(table, 62);
        int[] counts = Config.itemCounts.clone();
        // SmsBilling is not set paid here, as Host.newGame sets it back after its own purchase, so
        // SOFT_LEFT must end in pay state 2 with score and counts unchanged.
        press(table, Host.SOFT_LEFT);
        assertEquals(2, Config.payState);
        assertEquals(5000, table.scores[0]);
        assertTrue(java.util.Arrays.equals(counts, Config.itemCounts));
    }
}
