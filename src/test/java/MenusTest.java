/*
 * Drives the shared GameScreen with Host key presses and waits on BaseScreen.state to check the
 * in-game menu pages, the card shop, the dice and snail games, the SMS shop, pause, posters, the
 * sound settings and exit. The methods run in name order because they share one game: start()
 * creates it once per class, and map() puts the hero back on the map with a known purse, empty
 * slots and unlearned skills. Game data lives in BaseScreen statics and in fields of that one
 * screen, so each test sets what it asserts on. z_ ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu and its pages, the card shop, the mini-games, the SMS shop, pause, posters and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Static so that it survives the separate instance JUnit makes for each test; once it is true,
     * later calls skip Host.newGame and reuse the running game.
     */
    private static boolean started;

    /** Once: a new game, its activation offer paid by this test, no cut-scene. */
    private static GameScreen start() {
        if (!started) {
            Host.newGame();
            started = true;
        }
        // Host.start is called every time; only newGame is limited to one run.
        return Host.start();
    }

    /** The map, the hero holding this money and nothing else, as a new game leaves it. */
    private static GameScreen map(int money) {
        GameScreen s = start();
        BaseScreen.player.money = money;
        // 999 is the empty value: a_ finds a used-up slot back at 999, and g_ treats a skill at
        // 999 as not yet learned, while 0 marks it learned.
        for (int i = 0; i < 16; i++) {
            BaseScreen.slotItems[i] = 999;
            BaseScreen.itemCounts[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            BaseScreen.skillLevels[i] = 999;
            // Each skill count starts at 1, so c_ sees a bought card as 1 going to 2.
            BaseScreen.skillCounts[i] = 1;
        }
        // itemCount has to match the slots, all empty here. subCursor is the system menu's cursor;
        // resetting it means two DOWN presses there always land on sound.
        s.itemCount = 0;
        s.subCursor = 0;
        // Marks a game as loaded; StoryTest clears this flag to act as a fresh start.
        s.loaded = true;
        s.goTo(3);
        return s;
    }

    /**
     * Opens the in-game menu (state 10), presses DOWN entry times, confirms and waits for the
     * given state. It then waits until pageTicks is 5 before any further key is sent to the page.
     */
    private static void openMenuPage(GameScreen s, int entry, int state) {
        s.goTo(10);
        for (int i = 0; i < entry; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.waitForState(state);
        Host.waitFor("the page to open", () -> s.pageTicks == 5);
    }

    @Test
    public void a_itemsViewAndUseASkillBook() {
        GameScreen s = map(0);
        // itemCount is set by hand to stay in step with the one filled slot.
        BaseScreen.slotItems[0] = 9;        // a skill book, as the town's chest gives it
        BaseScreen.itemCounts[0] = 1;
        s.itemCount = 1;
        openMenuPage(s, 1, 23);
        // FIRE on the book opens its option list (27); one DOWN from the first option is view
        // (28).
        Host.press(Host.FIRE);
        Host.waitForState(27);
        Host.press(Host.DOWN);              // view
        Host.press(Host.FIRE);
        Host.waitForState(28);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(23);
        // The first FIRE reopens the options on the book and the second confirms use; state 29
        // shows, then the list (23) returns.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);              // use
        Host.waitForState(29);
        Host.waitForState(23);
        // Using item 9 sets skillLevels[1] to 9, empties the slot back to 999 and drops itemCount
        // from 1 to 0.
        assertEquals(9, BaseScreen.skillLevels[1]);
        assertEquals(0, s.itemCount);
        assertEquals(999, BaseScreen.slotItems[0]);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(10);
    }

    @Test
    public void b_menuPagesAndSystemMenuBackToTheMap() {
        GameScreen s = map(0);
        openMenuPage(s, 2, 24);             // skills
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(10);
        // goTo does not move the menu cursor, so it still rests on entry 2 for the next DOWN.
        s.goTo(22);                         // the character sheet, which no entry opens
        Host.waitFor("the sheet to open", () -> s.pageTicks == 5);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(10);
        // From entry 2, one DOWN reaches entry 3 (task hint, 25) and the next reaches entry 4
        // (system, 26).
        Host.press(Host.DOWN);              // task hint
        Host.press(Host.FIRE);
        Host.waitForState(25);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(10);
        Host.press(Host.DOWN);              // system
        Host.press(Host.FIRE);
        Host.waitForState(26);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);              // sound
        Host.press(Host.FIRE);
        Host.waitForState(5);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(26);
        // The back key in the system menu goes straight to the map (3), not to the menu (10).
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(3);
    }

    @Test
    public void c_cardShopSellsOnlyForEnoughMoney() {
        GameScreen s = map(2000);
        s.goTo(35);
        // Two FIREs choose the first card and confirm. With 2000 money the shop passes through 37
        // and comes back to 35 without charging or adding a card.
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForState(37);
        Host.waitForState(35);
        assertEquals(2000, BaseScreen.player.money);
        assertEquals(1, BaseScreen.skillCounts[0]);
        BaseScreen.player.money = 5000;
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForState(35);
        // Prices are held in thousands: 5000 money minus 1000 × prices[0], and skillCounts[0] goes
        // from 1 to 2.
        assertEquals(5000 - 1000 * s.prices[0], BaseScreen.player.money);
        assertEquals(2, BaseScreen.skillCounts[0]);
    }

    /** Bets one gold in the dice game of this chooser row and settles it. */
    private static void dice(GameScreen s, int row) {
        // FIRE on the menu's first entry opens the game chooser (42); row 0 is big/small and row 1
        // is the duel.
        s.goTo(10);
        Host.press(Host.FIRE);
        Host.waitForState(42);
        for (int i = 0; i < row; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.waitForState(43);
        // Only big/small asks for a side before the bet.
        if (row == 0) {
            Host.press(Host.FIRE);          // big
        }
        // One RIGHT sets a stake of one gold, which is 1000 money, as d_ and e_ assert ±1000.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        // stage is 2 straight after the confirm, while the result is still being settled.
        assertEquals(2, BaseScreen.stage);
        Host.waitFor("the result", () -> BaseScreen.betWarning);
    }

    @Test
    public void d_diceBigSmallPaysOrTakesTheBet() {
        GameScreen s = map(5000);
        dice(s, 0);
        // resultBig is read before the settling FIRE. The bet was on big, so 5000 becomes 6000 on
        // a win and 4000 on a loss.
        boolean won = s.resultBig;
        Host.press(Host.FIRE);
        assertEquals(won ? 6000 : 4000, BaseScreen.player.money);
        assertEquals(0, BaseScreen.stage);
    }

    @Test
    public void e_diceDuelAgainstTheComputer() {
        GameScreen s = map(5000);
        dice(s, 1);
        // Recomputes the duel from all six dice: the player wins only with a strictly higher
        // total, so a tie counts as a loss, and duelWon must agree.
        boolean won = s.duelDieA + s.duelDieB + s.duelDieC > s.cupDieA + s.cupDieB + s.cupDieC;
        assertEquals(won, s.duelWon);
        Host.press(Host.FIRE);
        assertEquals(won ? 6000 : 4000, BaseScreen.player.money);
    }

    @Test
    public void f_snailRacePaysItsOdds() {
        GameScreen s = map(5000);
        s.goTo(10);
        Host.press(Host.FIRE);
        // UP from the first row wraps round to the race row.
        Host.press(Host.UP);                // round to the race
        Host.press(Host.FIRE);
        Host.waitForState(44);
        Host.waitFor("the odds", () -> !s.calculating);
        // The same FIRE, RIGHT, FIRE as the dice bet places one gold.
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor("the start", () -> s.raceState == 3);
        // Moves all four snails to x 160; the test relies on this to bring the race to its result
        // (raceState 5) without waiting.
        s.snailX0 = s.snailX1 = s.snailX2 = s.snailX3 = 160;
        Host.waitFor("the result", () -> s.raceState == 5);
        // A win pays the stake times the odds on top of the purse: with odds 3, 5000 becomes 8000.
        // A loss costs the 1000.
        int odds = s.oddsValues[s.oddsA];
        boolean won = s.raceWinner == 0;
        assertEquals(won, s.raceWon);
        Host.press(Host.FIRE);
        assertEquals(won ? 5000 + 1000 * odds : 4000, BaseScreen.player.money);
    }

    /** From the map's right soft key: the shop entry, its list row if any, and the send. */
    private static void offer(int entry, int row, int prompt) {
        // The map's right soft key opens the SMS shop (111). row is -1 when the entry goes
        // straight to its prompt.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(111);
        for (int i = 0; i < entry; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        if (row >= 0) {
            for (int i = 0; i < row; i++) {
                Host.press(Host.DOWN);
            }
            Host.press(Host.FIRE);
        }
        Host.waitForState(prompt);
        // SOFT_LEFT sends. Every send passes state -120 before the outcome the caller waits for.
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(-120);
    }

    @Test
    public void g_smsShopUnpaidGrantsNothing() {
        GameScreen s = map(1000);
        // The cursors are zeroed so the DOWN counts start from the top of each list.
        BaseScreen.shopCursor = BaseScreen.skillCursor = BaseScreen.cheatCursor = 0;
        offer(0, -1, 102);
        Host.waitForState(113);
        offer(1, 2, 114);                   // the failure screen goes back to the shop
        Host.waitForState(113);
        offer(1, 3, 115);
        Host.waitForState(113);
        offer(1, -1, 108);
        Host.waitForState(113);
        offer(1, -1, 109);
        Host.waitForState(113);
        // None of the five unpaid sends changed money, skills, counts, multiplier or tableSize.
        assertEquals(1000, BaseScreen.player.money);
        assertEquals(999, BaseScreen.skillLevels[2]);
        assertEquals(1, BaseScreen.skillCounts[3]);
        assertEquals(1, BaseScreen.multiplier);
        assertEquals(1, BaseScreen.tableSize);
        // A multiplier of 2 counts as already bought: UP from the top wraps to that entry, which
        // now shows 116 instead of a prompt.
        BaseScreen.multiplier = 2;          // bought: no more to buy
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(111);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForState(116);
        BaseScreen.multiplier = 1;
        // With skill 0 learned, its row shows 97 and then 120 instead of a purchase prompt.
        BaseScreen.skillLevels[0] = 0;      // learned: the skill list says so
        BaseScreen.skillCursor = 0;
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(111);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForState(97);
        Host.press(Host.FIRE);
        Host.waitForState(120);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(111);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(3);
    }

    @Test
    public void h_smsMoneyPaidByTheTest() {
        GameScreen s = map(1000);
        BaseScreen.shopCursor = 0;
        // The finally block puts billing back to unpaid, even if a wait fails, so later tests
        // still see failed sends.
        SmsBilling.setPaid(true);
        try {
            offer(0, -1, 102);
            Host.waitForState(112);
        } finally {
            SmsBilling.setPaid(false);
        }
        // Entry 0 adds 10000: 1000 becomes 11000.
        assertEquals(11000, BaseScreen.player.money);
        Host.press(Host.FIRE);
        Host.waitForState(111);
    }

    @Test
    public void i_pauseWhenHiddenAndResume() {
        GameScreen s = map(0);
        s.goTo(10);
        // hideNotify switches to the pause state (98) at once. Resuming leads back to the menu
        // (10) it left.
        s.hideNotify();
        assertEquals(98, BaseScreen.state);
        s.showNotify();
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(10);
    }

    @Test
    public void j_postersTurnAndGoBack() {
        // Uses start() instead of map(), since the posters need no hero set up.
        GameScreen s = start();
        s.goTo(33);
        int first = BaseScreen.haibaoIndex;
        Host.press(Host.RIGHT);
        // Four posters, and the index wraps: from 3, RIGHT gives 0.
        assertEquals((first + 1) % 4, BaseScreen.haibaoIndex);
        Host.press(Host.SOFT_LEFT);         // view: the phone opens the link
        Host.press(Host.SOFT_RIGHT);
        // Going back from the posters leads to the title (2).
        Host.waitForState(2);
    }

    @Test
    public void k_theTitlesSoundSettingsGoBackToTheTitleAfterTheGamesOnes() {
        // A fresh newGame, with subCursor zeroed so two DOWN presses reach sound.
        GameScreen s = Host.newGame();
        s.subCursor = 0;
        s.goTo(26);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);              // sound, from the game
        Host.press(Host.FIRE);
        Host.waitForState(5);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(26);
        Host.press(Host.DOWN);
        // Two more DOWN presses move from sound to the back-to-title entry.
        Host.press(Host.DOWN);              // back to the title
        Host.press(Host.FIRE);
        Host.waitForState(2);
        s.menuIndex = 2;                    // sound, from the title
        Host.press(Host.FIRE);
        Host.waitForState(5);
        Host.press(Host.SOFT_RIGHT);
        // Sound opened from the title returns to the title (2), not to the system menu (26) it
        // returned to earlier.
        Host.waitForState(2);
    }

    @Test
    public void z_exitScreenOpensTheLinkAndEnds() {
        Host.title();
        // confirmExit makes the exit entry open its screen (119).
        BaseScreen.confirmExit = true;
        // UP from the first title entry wraps to the last one, exit.
        Host.press(Host.UP);                // the last entry
        Host.press(Host.FIRE);
        Host.waitForState(119);
        assertTrue(BaseScreen.promptLines.length > 0);
        Host.press(Host.FIRE);
        // The canvas reference is cleared once the MIDlet has ended, which is why this test is
        // named to run last.
        Host.waitFor("the MIDlet to end", () -> Mi.instance.canvas == null);
    }
}
