/*
 * Plays the story through Host key presses and direct writes to the hero's position. It checks
 * script variables read with getVar and set with putValue, the activation and purchase offers as
 * SmsBilling answers them, a match at the table and the return from it, and save and continue.
 * Each test begins from its own newGame or from the title. Any test that sets billing to paid puts
 * it back to unpaid in a finally block. The record store "rmsRPGSMS" is what a paid activation
 * leaves behind; the unpaid test deletes it first and checks that it is not written again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/** The story world: new game, walking, talking, tasks, a match, save and continue. */
public class StoryTest {

    /** Steps on the town's exit: the inn's page loads. */
    private static void toInn(GameScreen screen) {
        // (150, 300) is the town's exit; stepping there loads map 14, the inn, and returns to the
        // map state (3).
        BaseScreen.player.centerX = 150;
        BaseScreen.player.centerY = 300;
        Host.waitFor("the inn", () -> BaseScreen.state == 3 && screen.getVar("地图ID") == 14);
    }

    /**
     * Places the hero at (x, y), with centerZ set to y as well. The first FIRE opens a dialog with
     * whatever stands there and the second closes it; anything the talk leads to next is a state
     * the caller waits for.
     */
    private static void talkTo(GameScreen screen, int x, int y) {
        BaseScreen.player.centerX = x;
        BaseScreen.player.centerY = BaseScreen.player.centerZ = y;
        Host.press(Host.FIRE);
        Host.waitFor("the dialog", () -> screen.activeDialog != null);
        Host.press(Host.FIRE);
        assertNull(screen.activeDialog);
    }

    @Test
    public void unpaidActivationOfferFailsBackToTheTitleAndKeepsNothing() throws Exception {
        Host.title();
        try {
            // A missing store throws, which is ignored; either way no kept activation remains.
            RecordStore.deleteRecordStore("rmsRPGSMS");
        } catch (RecordStoreException e) {
        }
        // With nothing pending and billing unpaid, FIRE on the first title entry opens the
        // activation offer (100).
        BaseScreen.pendingCount = 0;
        SmsBilling.setPaid(false);
        Host.press(Host.FIRE);
        Host.waitForState(100);
        // The unpaid send fails to 46; backing out returns to the title (2) with no player
        // created.
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(46);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(2);
        assertNull(BaseScreen.player);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        assertFalse(stores != null && Arrays.asList(stores).contains("rmsRPGSMS"));
    }

    @Test
    public void aPaidActivationOfferIsKeptForTheNextStart() {
        GameScreen screen = Host.newGame();     // paid by the test
        int paid = BaseScreen.pendingCount;
        // Clears the in-memory values a new start begins with, so readPending has to restore them
        // from the kept record.
        BaseScreen.pendingCount = 0;            // what a new start holds ...
        BaseScreen.resultReady = false;
        screen.readPending();                   // ... until it reads what was kept
        assertEquals(paid, BaseScreen.pendingCount);
        assertTrue(BaseScreen.resultReady);
        Host.title();
        Host.press(Host.FIRE);
        // With the offer already paid, the title goes to 45 instead of 100.
        Host.waitForState(45);                  // the offer is passed
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(3);
    }

    @Test
    public void newGameReachesTheMapAndWalksToTheInn() {
        GameScreen screen = Host.newGame();
        assertEquals(0, screen.getVar("地图ID"));
        assertEquals(10000, BaseScreen.player.money);
        // The chest stands at (250, 130). The extra FIRE gets nothing more, and slot 0 still holds
        // one item 8.
        talkTo(screen, 250, 130);           // the chest gives a skill book once
        Host.press(Host.FIRE);
        assertNull(screen.activeDialog);
        assertEquals(8, BaseScreen.slotItems[0]);
        assertEquals(1, BaseScreen.itemCounts[0]);
        BaseScreen.player.centerX = 150;
        // keyPressed is held, not tapped, so the hero keeps walking until map 14 loads; releasing
        // the key leaves action at 0.
        screen.keyPressed(Host.DOWN);
        Host.waitFor("the walk to the exit", () -> screen.getVar("地图ID") == 14);
        screen.keyReleased(Host.DOWN);
        Host.waitForState(3);
        assertEquals(0, BaseScreen.player.action);
        assertEquals(10000, BaseScreen.player.money);
        // actorCount includes the hero, so the inn has three other actors.
        assertEquals(3, screen.actorCount() - 1);
    }

    @Test
    public void talkingTakesATaskShownOnTheScroll() {
        GameScreen screen = Host.newGame();
        toInn(screen);
        // The innkeeper at (160, 145) hands out task 1 and shows the scroll (30) with its text.
        talkTo(screen, 160, 145);
        Host.waitForState(30);
        assertEquals(1, screen.getVar("当前执行任务"));
        assertEquals("和店小二打一局麻将^打完回来领赏", screen.taskText);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(3);
    }

    @Test
    public void matchStartedByTheScriptReturnsWithItsMoneyAndAPlayedOneIsRewarded() {
        GameScreen screen = Host.newGame();
        toInn(screen);
        talkTo(screen, 160, 145);
        Host.waitForState(30);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(3);
        // A second talk with task 1 taken opens the table, seen once the display shows Mi.screen.
        talkTo(screen, 160, 145);
        Host.waitFor("the table", () -> Mi.display.getCurrent() == Mi.screen);
        assertEquals("the inn's hall plays for a silver a point", 1, BaseScreen.stake);
        // The hero's score at the table becomes the purse on leaving: 23000.
        Mi.screen.scores[0] = 23000;
        Mi.screen.leaveTable();
        Host.waitForState(3);
        assertEquals(23000, BaseScreen.player.money);
        // Without this mark no hands count as played. With it, the third talk pays 1000 (23000
        // becomes 24000) and sets the task to 5.
        screen.putValue("牌局ID", "1");   // as the table says when hands were played
        talkTo(screen, 160, 145);
        Host.waitForState(31);
        assertEquals("the reward screen shows what the script gave", 1000, BaseScreen.reward);
        assertEquals(24000, BaseScreen.player.money);
        assertEquals(5, screen.getVar("当前执行任务"));
        Host.press(Host.FIRE);
        Host.waitForState(3);
    }

    @Test
    public void theRoomBeforeTheEndingAsksItsPurchaseAndUnpaidFails() {
        GameScreen screen = Host.newGame();
        toInn(screen);
        screen.putValue("当前执行任务", "5");   // as the reward leaves it
        BaseScreen.endingSeen = false;          // not paid in this game
        // With task 5 and the ending unpaid, (60, 145) leads to map 21 and its purchase prompt
        // (118); the unpaid send fails to 46, then the title.
        talkTo(screen, 60, 145);
        Host.waitForState(118);
        assertEquals(21, screen.getVar("地图ID"));
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(46);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(2);
    }

    @Test
    public void theRoomBeforeTheEndingOpensTheChallengeThenTheEnding() {
        GameScreen screen = Host.newGame();
        toInn(screen);
        screen.putValue("当前执行任务", "5");
        SmsBilling.setPaid(true);
        try {
            talkTo(screen, 60, 145);
            Host.waitForState(118);
            // Paid, the send reaches the success screen (47), and FIRE goes back to the map.
            Host.press(Host.SOFT_LEFT);
            Host.waitForState(47);
        } finally {
            SmsBilling.setPaid(false);
        }
        Host.press(Host.FIRE);
        Host.waitForState(3);
        // (120, 145) opens the challenge table in computer mode. Once it is marked played, talking
        // there again leads to 41.
        talkTo(screen, 120, 145);
        Host.waitFor("the challenge", () -> Mi.display.getCurrent() == Mi.screen);
        assertTrue(Config.computerMode);
        assertEquals(10000, BaseScreen.stake);                  // a point of 800000
        Mi.screen.leaveTable();
        Host.waitForState(3);
        screen.putValue("牌局ID", "1");   // as the table says when hands were played
        talkTo(screen, 120, 145);
        Host.waitForState(41);
    }

    @Test
    public void saveThenContinueRestoresTheSnapshot() {
        GameScreen screen = Host.newGame();
        toInn(screen);
        // Distinct values are saved at (260, 200) through state 38, then overwritten, so only a
        // restore can bring them back.
        BaseScreen.player.money = 7777;
        BaseScreen.skillCounts[2] = 4;
        BaseScreen.slotItems[0] = 9;
        BaseScreen.itemCounts[0] = 2;
        screen.itemCount = 1;
        screen.taskText = "任务";
        screen.putValue("当前执行任务", "1");
        talkTo(screen, 260, 200);
        Host.waitForState(38);
        Host.press(Host.FIRE);
        Host.waitForState(3);
        BaseScreen.player.money = 1;
        BaseScreen.skillCounts[2] = 1;
        BaseScreen.slotItems[0] = 999;
        screen.taskText = null;
        Host.title();
        screen.loaded = false;              // as in a fresh start, where no new game came first
        // DOWN and FIRE pick the title's second entry, which leads to the map. After the system
        // menu's first entry, every overwritten value reads as it was saved.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForState(3);
        screen.goTo(26);                    // the system menu takes its keys
        Host.press(Host.FIRE);
        Host.waitForState(3);
        assertNotNull(BaseScreen.player);
        assertEquals(14, screen.getVar("地图ID"));
        assertEquals(7777, BaseScreen.player.money);
        assertEquals(4, BaseScreen.skillCounts[2]);
        assertEquals(9, BaseScreen.slotItems[0]);
        assertEquals(2, BaseScreen.itemCounts[0]);
        assertEquals(1, screen.itemCount);
        assertEquals("任务", screen.taskText);
        assertEquals(1, screen.getVar("当前执行任务"));
    }

    @Test
    public void paidTaskPurchaseAfterAnActivationOfferGoesBackToTheMap() {
        GameScreen screen = Host.newGame();     // it opened the activation offer (100)
        toInn(screen);
        // Task 1 and the match mark make the innkeeper give the reward. Its task purchase prompt
        // (117), paid, shows 47 and then 31. The 1000 reward takes 10000 to 11000 and the task to
        // 5.
        BaseScreen.pendingCount = 0;            // as a continued save has it: the task purchase not yet paid
        BaseScreen.resultReady = false;
        screen.putValue("当前执行任务", "1");
        screen.putValue("牌局ID", "1");
        talkTo(screen, 160, 145);
        Host.waitForState(117);                 // the reward's task opens it
        SmsBilling.setPaid(true);
        try {
            Host.press(Host.SOFT_LEFT);
            Host.waitForState(47);
        } finally {
            SmsBilling.setPaid(false);
        }
        Host.press(Host.FIRE);
        Host.waitForState(31);                  // the map again, where the reward's script goes on
        Host.press(Host.FIRE);
        Host.waitForState(3);
        assertEquals(5, screen.getVar("当前执行任务"));
        assertEquals(11000, BaseScreen.player.money);
    }

    @Test
    public void aPageLoadEndsWhenItsRepaintRequestsFail() throws Exception {
        GameScreen screen = Host.newGame();
        // Display's private eventDispatcher is read by reflection so it can be set to null, which
        // makes every repaint request throw.
        Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        dispatcher.setAccessible(true);
        Object events = dispatcher.get(Mi.display);
        Field running = BaseScreen.class.getDeclaredField("running");
        running.setAccessible(true);
        // Clearing running stops the frame loop; the 200 ms sleep gives it time to exit before the
        // dispatcher is removed.
        running.setBoolean(screen, false);      // the frame loop stops for the while
        Thread.sleep(200);
        dispatcher.set(Mi.display, null);       // every repaint request now throws, as in the host's race
        try {
            // The loader runs on this thread. The finally block restores the dispatcher and starts
            // a new frame thread, because the old loop has ended.
            new PageLoader(screen, "s/kezhan.s", 3, false).run();
        } finally {
            dispatcher.set(Mi.display, events);
            new Thread(screen).start();
        }
        // loading must be false and map 14 loaded, even though every repaint failed.
        assertFalse(screen.loading);
        Host.waitForState(3);
        assertEquals(14, screen.getVar("地图ID"));
    }
}
