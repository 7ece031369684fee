/*
 * Checks the hand rules, melds, the computer seat's claim choices and the scoring on hands built
 * tile by tile, then score deltas, the end of a hand and whole hands played on the headless host.
 * Rule tests build Mahjong and Player2 objects directly. The later tests share the one Mi the host
 * started, set Config's static flags and a GameThread themselves, and reset them before ending
 * because every test in the JVM sees them. start, deal and leave run a table thread from the
 * talisman question to its stop, the test setting the table's key flags instead of sending key
 * events.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** The hand rules and the scoring, through Mahjong, Player2 and Mi as the table joins them. */
public class MahjongRulesTest {

    // Faces: 0..8 suit 1, 9..17 suit 2, 18..26 suit 3, 27..30 winds, 31..33 dragons.
    private static final int[] copies = new int[34];

    /** A new copy of each face (numbers as GameThread.shuffleWall gives them), sorted. */
    private static TileList tiles(int... faces) {
        TileList list = new TileList();
        for (int face : faces) {
            // copies counts the copies handed out per face across every test, so face 2 gives
            // numbers 9, 10, 11, 12 and then 9 again; the modulo keeps numbers in 1..136, and each
            // divides back to its face, (9 - 1) / 4 = 2.
            list.addElement(new Tile(face * 4 + copies[face]++ % 4 + 1));
        }
        // The element indexes the tests pick rely on this sorted order.
        GameBase.sortTiles(list);
        return list;
    }

    private static Tile tile(int face) {
        return (Tile) tiles(face).firstElement();
    }

    // --- winning hands ---

    @Test
    public void aWinIsFourSetsAndAPairWithOneSetFewerPerMeld() {
        Mahjong board = new Mahjong();
        board.hand = tiles(0, 1, 2, 4, 4, 4, 10, 11, 12, 27, 27, 27, 33);
        // Run 0-1-2, triplet 4, run 10-11-12 and triplet 27 leave a lone 33, so only another 33
        // completes the pair.
        assertTrue(board.canHu(tile(33)));           // the pair on a discard
        assertFalse(board.canHu(tile(32)));
        board.hand = tiles(0, 1, 2, 4, 4, 4, 10, 11, 12, 27, 28, 29, 33, 33);
        // With 27, 28, 29 in place of a triplet the fourteen tiles hold one set too few, and
        // canHu(null) judges the hand alone.
        assertFalse("winds make no run", board.canHu(null));

        // A computer seat pengs (GameThread's claim state 2): 11 tiles then win with three sets.
        Player2 seat = new Player2(null, 2, tiles(0, 1, 2, 10, 11, 12, 20, 20, 30, 30, 30, 5, 5));
        TileList two = seat.hand.copy();
        two.removeAllElements();
        // Sorted, the hand reads 0, 1, 2, 5, 5, 10, ..., so elements 3 and 4 are the two 5s.
        two.addElement(seat.hand.elementAt(3));
        two.addElement(seat.hand.elementAt(4));
        seat.peng(tile(5), two);
        assertEquals(11, seat.hand.size());
        assertTrue("a claimed peng is no self-drawn win", seat.holdWin);
        // After the peng the hand is 0, 1, 2, 10, 11, 12, 20, 20, 30, 30, 30; element 8 is a 30,
        // and removing it leaves two runs and pairs of 20 and 30, so another 20 makes three sets,
        // four with the peng meld.
        Tile three = (Tile) seat.hand.elementAt(8);
        seat.removeTile(three);
        assertTrue(seat.winsWith(tile(20)));
        assertFalse("one set short", seat.winsWith(tile(19)));
        seat.melds.removeAllElements();
        // With the meld list emptied only three sets remain, one short of a win.
        assertFalse("a meld laid down counts as a set", seat.winsWith(tile(20)));
    }

    // --- chow options ---

    @Test
    public void chowOptionsPutTheDiscardLowMiddleOrHigh() {
        Mahjong board = new Mahjong();
        board.hand = tiles(0, 1, 3, 4, 27, 28);
        Tile three = tile(2);
        // The three slots put the discard (rank 3) lowest, middle or highest: 3-4-5 uses hand
        // elements 2 and 3, 2-3-4 elements 1 and 2, 1-2-3 elements 0 and 1; a slot is null when
        // the hand lacks the other two.
        Tile[][] chows = board.findChows(three);
        assertArrayEquals(new Tile[] {three, (Tile) board.hand.elementAt(2), (Tile) board.hand.elementAt(3)}, chows[0]);
        assertArrayEquals(new Tile[] {three, (Tile) board.hand.elementAt(1), (Tile) board.hand.elementAt(2)}, chows[1]);
        assertArrayEquals(new Tile[] {three, (Tile) board.hand.elementAt(0), (Tile) board.hand.elementAt(1)}, chows[2]);
        // Face 5 is rank 6: rank 7 is missing, so neither the low nor the middle slot can fill,
        // only 4-5-6.
        chows = board.findChows(tile(5));                // 6: only 4,5 below it
        assertNull(chows[0]);
        assertNull(chows[1]);
        assertNotNull(chows[2]);
        chows = board.findChows(tile(29));               // honours never run
        assertTrue(chows[0] == null && chows[1] == null && chows[2] == null);
        // Face 11 is rank 3 of the second suit, which the hand lacks; ranks 1, 2, 4, 5 of suit 1
        // do not count.
        chows = board.findChows(tile(11));               // another suit
        assertTrue(chows[0] == null && chows[1] == null && chows[2] == null);
    }

    // --- melds ---

    @Test
    public void theHumansMeldsLeaveTheHandAndOfferTheAddedGang() {
        Mahjong board = new Mahjong();
        board.hand = tiles(4, 4, 4, 6, 7, 27, 27, 27, 27, 31, 31, 31, 33);
        Tile discard = tile(4);
        assertTrue(board.canPeng(discard));
        // Two of the three 5s join the discard, so 13 - 2 = 11 tiles remain, one 5 among them, and
        // seat 1's meld in meldGroups[0] holds three.
        board.addPeng(1, discard, board.getPengTiles());   // Mi.onPeng, claim state 2
        assertEquals(11, board.hand.size());
        assertEquals(3, ((TileList) Mahjong.meldGroups[0].elementAt(0)).size());

        // own turn: the fourth 5 onto the peng (type 3) and the four winds (type 2)
        assertTrue(board.hasGangOptions());
        // hasGangOptions fills claimOptions in the order checked here, added gang first, then
        // concealed; each option is a Hashtable with a type entry.
        assertEquals(2, board.claimOptions.size());
        assertEquals(new Integer(3), ((Hashtable) board.claimOptions.elementAt(0)).get("type"));
        assertEquals(new Integer(2), ((Hashtable) board.claimOptions.elementAt(1)).get("type"));
        board.addExtraGang(1, board.getOptionTiles(0));    // Mi.onExtraGang, meld type 3
        assertEquals(4, ((TileList) Mahjong.meldGroups[0].elementAt(0)).size());
        // The last 5 on the peng makes that meld four tiles and the hand 10; afterKong stays set
        // until the next discard.
        assertEquals(10, board.hand.size());
        assertTrue(board.afterKong);
        board.addConcealedGang(1, board.getOptionTiles(1)); // Mi.onConcealedGang, meld type 2
        // The four winds leave the hand, 10 - 4 = 6, and the new meld's tiles lie face down.
        assertEquals(6, board.hand.size());
        assertTrue(((Tile) ((TileList) Mahjong.meldGroups[0].elementAt(1)).elementAt(0)).hidden);

        // exposed gang on a discard (claim state 1): the meld holds the claimed tile
        Tile dragon = tile(31);
        // After canGang, option 0 yields the three 31s in hand: the hand drops from 6 to 3 and the
        // third meld holds the claimed tile.
        assertTrue(board.canGang(dragon));
        board.addGang(1, dragon, board.getOptionTiles(0)); // Mi.onGang
        assertEquals(3, board.hand.size());
        assertTrue(((TileList) board.melds.elementAt(2)).contains(dragon));
        board.addDiscard(1, (Tile) board.hand.lastElement()); // the discard after it
        // The discard after a gang clears afterKong.
        assertFalse(board.afterKong);
        assertEquals(2, board.hand.size());
    }

    @Test
    public void anAddedGangGoesOntoThePengNotOntoARunStartingWithTheSameFace() {
        Mahjong board = new Mahjong();
        board.hand = tiles(0, 0, 1, 2);
        // The Player2 only supplies tiles; addChi and addPeng with seat 2 store the melds in
        // meldGroups[1], seat 2's group.
        Player2 left = new Player2(null, 2, tiles(0, 0, 1, 2));
        TileList run = new TileList();
        run.addElement(left.hand.elementAt(2));
        run.addElement(left.hand.elementAt(3));
        Tile one = tile(0);
        board.addChi(2, one, run);                          // seat 2 chows 1,2,3
        TileList pair = new TileList();
        pair.addElement(left.hand.elementAt(0));
        pair.addElement(left.hand.elementAt(1));
        board.addPeng(2, tile(0), pair);                    // and pengs the 1s
        TileList added = new TileList();
        added.addElement(tile(0));
        // The added face-0 tile must go to the peng (element 1), which grows to 4, while the chow
        // 1-2-3 (element 0), also starting with face 0, keeps 3.
        board.addExtraGang(2, added);
        assertEquals(3, ((TileList) Mahjong.meldGroups[1].elementAt(0)).size());
        assertEquals(4, ((TileList) Mahjong.meldGroups[1].elementAt(1)).size());
    }

    @Test
    public void aComputerPengTakesTwoTilesEvenWhenItHoldsThree() {
        Player2 seat = new Player2(null, 2, tiles(1, 1, 1, 2, 2, 3, 3, 11, 14, 17, 18, 24, 26));
        Tile two = tile(1);
        // Holding three 2s the seat still pengs: getPendingGroup gives two tiles, so the hand goes
        // from 13 to 11 and one 2 stays.
        assertEquals(2, seat.chooseAction(two));                // GameThread's claim state 2
        seat.peng(two, seat.getPendingGroup());
        assertEquals(11, seat.hand.size());
        assertEquals(3, ((TileList) seat.melds.firstElement()).size());

        // a peng that leaves more loose tiles is passed, however well they link
        seat = new Player2(null, 2, tiles(1, 3, 4, 4, 7, 8, 10, 11, 12, 13, 14, 20, 22));
        assertEquals(0, seat.chooseAction(tile(4)));
    }

    // --- score ---

    @Test
    public void theScoreCountsTheFansOfTheWinningHand() {
        Player2 seat = new Player2(null, 3, tiles(0, 0, 0, 2, 2, 2, 4, 4, 4, 6, 6, 6, 8));
        // Four triplets of suit 1 and a lone 9: another 9 makes the pair, chooseAction answers 6
        // and discardWin is set.
        assertEquals(6, seat.chooseAction(tile(8)));
        assertTrue(seat.discardWin);
        // buildWinScore stores the winner in Mi.winnerSeat and returns a summary Hashtable, then
        // one entry per set and the pair, 1 + 4 + 1 = 6.
        TileList result = seat.buildWinScore(2);
        assertEquals(3, Mi.winnerSeat);
        Hashtable summary = (Hashtable) result.elementAt(0);
        assertEquals(new Integer(4 + 2), summary.get("score"));
        assertEquals("清一色 碰碰胡 点炮", summary.get("fans"));
        assertEquals(6, result.size());                      // four sets and the pair

        // Three dragon triplets, the run 1-2-3 and a wind pair already win as fourteen tiles;
        // selfDrawnWin is set by the test.
        seat = new Player2(null, 2, tiles(31, 31, 31, 32, 32, 32, 33, 33, 33, 0, 1, 2, 27, 27));
        assertTrue(seat.winsWith(null));
        seat.selfDrawnWin = true;
        summary = (Hashtable) seat.buildWinScore(2).elementAt(0);
        assertEquals(new Integer(8 + 2), summary.get("score"));
        assertEquals("大三元 混一色 自摸", summary.get("fans"));

        // Three runs in three suits, a dragon triplet and a wind pair are expected to score 1,
        // against 6 and 10 for the hands above.
        seat = new Player2(null, 2, tiles(0, 1, 2, 12, 13, 14, 24, 25, 26, 31, 31, 31, 27, 27));
        assertTrue(seat.winsWith(null));
        assertEquals(new Integer(1), ((Hashtable) seat.buildWinScore(2).elementAt(0)).get("score"));
    }

    // --- Mi on the headless host: score deltas, the end of a hand, one hand played ---

    private static Mi table() {
        Host.start();
        if (Mi.screen == null) {
            // Tests not started through the story game have no table yet, so one is made for the
            // shared Mi.
            Mi.screen = new Config(Mi.instance, Mi.display);
        }
        return Mi.instance;
    }

    private static void noModifiers() {
        // Config's scoring flags are static and shared by every test; this is the plain state the
        // deltas below assume.
        Config.fanScoring = true;
        Config.extraDouble = Config.bonusDouble = Config.multiplierActive = false;
        Config.limitHandWin = Config.limitHandClaim = Config.limitHandApplied = false;
    }

    @Test
    public void aSelfDrawnWinIsPaidByAllAndADiscardWinByTheDiscarder() {
        Mi mi = table();
        mi.board = new Mahjong();
        GameThread engine = new GameThread(mi, Mi.screen);
        // players is indexed by seat - 1; only seats 2 and 3 get a Player2.
        engine.players = new Player2[] {null, new Player2(engine, 2, tiles()), new Player2(engine, 3, tiles()), null};
        mi.engine = engine;
        noModifiers();
        Mi.winnerSeat = 1;
        mi.board.selfDrawnWin = true;
        // Deltas are indexed by seat - 1. Self-drawn, 2 doubles to 4, paid by each of the other
        // three, so seat 1 gains 12; 6 doubles to 12 but is capped at 8, giving 24; with
        // limitHandWin each pays 64.
        assertArrayEquals(new int[] {12, -4, -4, -4}, mi.calcScoreDeltas(2));  // doubled when self-drawn
        assertArrayEquals(new int[] {24, -8, -8, -8}, mi.calcScoreDeltas(6));  // capped at 8
        Config.limitHandWin = true;
        assertArrayEquals(new int[] {192, -64, -64, -64}, mi.calcScoreDeltas(1));

        // seat 3 wins on seat 2's discard, over the human's losing peng claim (eventSeat 1)
        noModifiers();
        mi.board.selfDrawnWin = false;
        Mi.winnerSeat = 3;
        engine.players[2].discardWin = true;
        GameThread.currentSeat = 2;
        GameThread.eventSeat = 1;
        // Only the discarder, seat 2 (currentSeat), pays: 3 moves from index 1 to index 2, and
        // seat 1's claim in eventSeat costs it nothing.
        assertArrayEquals(new int[] {0, -3, 3, 0}, mi.calcScoreDeltas(3));
        Config.limitHandClaim = true;
        // limitHandClaim lifts the payment to 64 and sets limitHandApplied.
        assertArrayEquals(new int[] {0, -64, 64, 0}, mi.calcScoreDeltas(3));
        assertTrue(Config.limitHandApplied);
        engine.players[2].discardWin = false;
        assertArrayEquals(new int[4], mi.calcScoreDeltas(3));                  // no win, no pay
        noModifiers();
        mi.engine = null;
    }

    @Test
    public void theEndOfAHandSavesTheTotalsAndTheDealerKeepsTheDealOnlyOnAWinOrADraw() throws Exception {
        Mi mi = table();
        mi.board = new Mahjong();
        Mi.winnerSeat = 1;
        Mi.dealerSeat = 2;
        mi.pendingScores = new int[] {0, 0, 0, 0};
        mi.endHand(0, false, new TileList());                  // a drawn hand
        assertTrue(mi.dealerKeeps);
        // Reads record 1 of the store score0 as text; totals are compared with this starting
        // value, so whatever earlier runs saved does not matter.
        int before = Integer.parseInt(record("score0"));
        mi.pendingScores = new int[] {6, -2, -2, -2};
        mi.endHand(1, true, new TileList());                   // seat 1 wins, dealer 2 loses the deal
        assertFalse(mi.dealerKeeps);
        assertEquals(before + 6, Integer.parseInt(record("score0")));
        mi.pendingScores = new int[] {-1, 1, 0, 0};
        mi.endHand(2, false, new TileList());                  // the dealer wins
        assertTrue(mi.dealerKeeps);
        // Totals add up per hand: before + 6 - 1 = before + 5.
        assertEquals(before + 5, Integer.parseInt(record("score0")));
        mi.pendingScores = new int[4];
    }

    private static String record(String name) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
        String text = new String(store.getRecord(1));
        store.closeRecordStore();
        return text;
    }

    @Test
    public void theWinnersMoneyTalismanHandsTheGainToSeatOneAndTheHandStillSumsToZero() {
        Mi mi = table();
        Config screen = Mi.screen;
        // Seat 1 starts at 1000, the sixth argument, and the fourth, 100, scales the pending
        // scores: seat 3's -1 becomes -100, while seat 2's +1 goes into winnerGain, not its own
        // score.
        screen.setup(0, 1, 0, 100, 1, 1000, new int[8], new int[8], false, new int[4], false, new int[3]);
        Config.itemActive[7] = true;
        mi.pendingScores = new int[] {0, 1, -1, 0};               // seat 2 wins on seat 3's discard
        screen.showRoundEnd(2, false, new TileList());
        assertEquals(100, Config.winnerGain);                           // what GameThread adds to seat 1
        assertArrayEquals(new int[] {1000, 0, -100, 0}, screen.scores);
        Config.itemActive[7] = false;
        mi.pendingScores = new int[4];
    }

    @Test(timeout = 60000)
    public void theOutOfMoneyMessageWaitsForItsOwnPress() throws Exception {
        Mi mi = table();
        Config screen = Mi.screen;
        start(-1);
        screen.scores[0] = 0;
        screen.screen = 56;                                          // 本局结束 after a hand that took all
        // The pause lets the table show screen 56 before the key comes.
        Thread.sleep(300);                                           // drawn, as the player sees it
        screen.keyPressed(Host.SOFT_LEFT);                           // 确定：下一局
        screen.keyReleased(Host.SOFT_LEFT);
        // The first press only brings up the message; for half a second the screen must stay 56,
        // and only a second press moves on to the offer, 57.
        Host.waitFor("the message", () -> screen.popupY == screen.screenHeight / 2 + 30);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            assertEquals(56, screen.screen);
            Thread.yield();
        }
        screen.keyPressed(Host.SOFT_LEFT);
        screen.keyReleased(Host.SOFT_LEFT);
        Host.waitFor("the revive offer", () -> screen.screen == 57);
        leave(mi);
    }

    @Test(timeout = 60000)
    public void aComputerModeSessionRaisesTheLevelOfTheSeatWithTheLowestScore() throws Exception {
        Mi mi = start(-1);
        Config screen = Mi.screen;
        Config.computerMode = true;
        Config.allOut = true;                                        // the session has run out
        // Seat 4 has the lowest score, 300; once the next session sets seat 4 to 800000, seat 4's
        // level must be levelTable[3] and seat 3's 2.
        System.arraycopy(new int[] {900, 700, 500, 300}, 0, screen.scores, 0, 4);
        screen.screen = 56;
        Thread.sleep(300);
        screen.keyPressed(Host.SOFT_LEFT);
        screen.keyReleased(Host.SOFT_LEFT);
        Host.waitFor("the next session", () -> screen.scores[3] == 800000);
        assertEquals(Config.levelTable[3], Config.seat4Level);
        assertEquals(2, Config.seat3Level);
        Config.computerMode = false;
        leave(mi);
    }

    @Test(timeout = 60000)
    public void aCursorKeyTakenAsTheSelectionGoesLeavesTheTableRunning() throws Exception {
        Mi mi = deal(-1);
        Config screen = Mi.screen;
        long end = System.currentTimeMillis() + 1000;
        // For a second the table keeps seeing a null selection with the left key set, or a claim
        // passed, and its engine thread must still be alive afterwards.
        while (System.currentTimeMillis() < end) {
            if (screen.claimMode == 0) {
                screen.selectedTile = null;                          // as a discard leaves it
                screen.leftKey = 1;
            } else {
                screen.confirmKey = 1;                               // pass a claim
            }
            Thread.sleep(10);
        }
        assertTrue(mi.engine.isAlive());
        leave(mi);
    }

    /** Sets the table up as GameScreen's match command does, with special deal i (or none), up to the talisman question. */
    private static Mi start(int special) {
        Mi mi = table();
        Config screen = Mi.screen;
        int[] skills = new int[8];
        java.util.Arrays.fill(skills, 999);
        screen.setup(0, 1, 0, 1, 1, 1000, new int[8], skills, false, new int[4], false, new int[3]);
        if (special >= 0) {
            Config.itemActive[special] = true;
        }
        // Made once, only if no earlier test made it.
        if (Mi.sounds == null) {
            Mi.sounds = new SoundPlayer();
        }
        screen.speed = 6;                                            // no pause for claims
        mi.pendingScores = new int[4];
        mi.board = new Mahjong();
        // A fresh board and engine per table; leave later clears Config.running and waits for this
        // thread to end.
        mi.engine = new GameThread(mi, screen);
        mi.engine.start();
        Mi.display.setCurrent(screen);
        Host.waitFor("the talisman question", () -> screen.screen == 54);
        return mi;
    }

    /** As start, then deals. */
    private static Mi deal(int special) {
        Mi mi = start(special);
        Config screen = Mi.screen;
        screen.cancelKey = 1;                                        // no talisman now
        Host.waitFor("the table", () -> screen.screen == 1);
        return mi;
    }

    private static void leave(Mi mi) {
        // Waiting for the thread keeps the next test from starting a table while this one still
        // runs.
        Config.running = false;
        Host.waitFor("the table to stop", () -> !mi.engine.isAlive());
    }

    @Test(timeout = 60000)
    public void theSpecialDealsGiveSeatOneTheDealAndTheirHands() {
        for (int special = 0; special < 4; ++special) {
            Mi mi = deal(special);
            assertEquals(1, Mi.dealerSeat);
            // perSuit has 11 slots though only 1..3, 8 and 9 fill; pairs adds perFace / 2, so four
            // of one face count as two pairs.
            int[] perSuit = new int[11];
            int[] perFace = new int[34];
            for (int i = 0; i < mi.board.hand.size(); ++i) {
                Tile tile = (Tile) mi.board.hand.elementAt(i);
                ++perSuit[tile.suit <= 3 ? tile.suit : tile.kind + 4];   // 8 winds, 9 dragons
                ++perFace[tile.value];
            }
            int pairs = 0;
            for (int face = 0; face < 34; ++face) {
                pairs += perFace[face] / 2;
            }
            // Seat 1 deals and holds 14; each later assert binds only its own special and holds
            // trivially for the others.
            assertEquals(14, mi.board.hand.size());
            assertTrue(special != 0 || Math.max(perSuit[1], Math.max(perSuit[2], perSuit[3])) >= 12);
            assertTrue(special != 1 || perSuit[9] >= 9);
            assertTrue(special != 2 || perSuit[8] >= 12);
            assertTrue(special != 3 || pairs >= 5);
            leave(mi);
        }
    }

    @Test(timeout = 120000)
    public void aHandPlaysThroughTheTableEventsToAWinOrAnEmptyWall() {
        Mi mi = deal(-1);
        Config screen = Mi.screen;
        // The test plays seat 1 with the flags the table's keys set, so GameThread acts between events.
        while (screen.screen != 2) {
            // Claims go by priority, hu if offered, else an unblocked peng, else pass; the loop
            // then waits for the table to clear the flag before looking again.
            if (screen.screen == 1 && screen.claimMode == 1) {
                if (screen.enabled[0]) {
                    screen.upPress = 1;                             // hu
                } else if (screen.enabled[2] && !screen.blocked) {
                    screen.rightKey = 1;                             // peng
                } else {
                    screen.confirmKey = 1;                           // pass
                }
                Host.waitFor("the claim menu", () -> screen.upPress + screen.rightKey + screen.confirmKey == 0 || screen.screen != 1);
            } else if (screen.screen == 1 && GameThread.currentSeat == 1 && !screen.hasDiscarded
                    && screen.selectedTile != null && mi.board.hand.size() % 3 == 2) {
                // A hand size of 2 mod 3 (14, 11, 8, ...) means seat 1 holds a tile to discard; a
                // change in turnCount marks the discard done.
                int discards = Config.turnCount;
                screen.confirmKey = 1;                               // discard the selected tile
                Host.waitFor("the key taken", () -> screen.confirmKey == 0 || screen.screen != 1);
                if (screen.selectedTile == null) {                   // taken by GameThread, not cleared by the table
                    Host.waitFor("the discard", () -> Config.turnCount != discards || screen.screen != 1);
                }
            }
            Thread.yield();
        }
        leave(mi);
        int[] paid = mi.pendingScores;
        boolean won = !java.util.Arrays.equals(new int[4], paid);     // else the wall ran out
        // Payments must sum to zero with the winner's entry positive, and the dealer keeps the
        // deal on an empty wall or its own win.
        assertEquals(0, paid[0] + paid[1] + paid[2] + paid[3]);
        assertTrue(!won || paid[Mi.winnerSeat - 1] > 0);
        assertEquals(!won || Mi.winnerSeat == Mi.dealerSeat, mi.dealerKeeps);
        // Each meld counts as three tiles, a gang too, so hand plus melds is 13, or 14 while a
        // drawn tile is held.
        int tiles = mi.board.hand.size() + 3 * mi.board.melds.size();
        assertTrue(tiles == 13 || tiles == 14);
    }
}
