import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point holding the round state. It routes human and computer actions to the board
 * and screen, and keeps four running score totals persisted in record stores. Seat n always maps
 * to array index n - 1.
 */
public class Mi extends MIDlet
{
	public GameScreen canvas;
	public static Mi instance;
	public static Display display;
	private Thread thread;
	// the dealer keeps the deal for the next hand
	public boolean dealerKeeps = false;
	// the table's voice and dice clips
	public static SoundPlayer sounds = null;
	public int[] pendingScores = new int[4];
	// the seat that won the hand
	public static int winnerSeat;
	public GameThread engine;
	// how often the deal has passed; dealPasses / 4 % 4 + 1 is the round's wind
	public static int dealPasses;
	public static int dealerRepeats;
	// the dealer's seat
	public static int dealerSeat = 1;
	/**
	 * Every seat starts at 1000. These values only change in endHand, which adds pendingScores
	 * to them.
	 */
	private int[] totals = new int[] { 1000, 1000, 1000, 1000 };
	public static Config screen;
	public Mahjong board;
	private boolean canWin;
	// 1: GameThread plays the voice clips
	public static int voiceMode = 1;

	final TileList[] getHands()
	{
		return engine.hands;
	}

	public final void onPeng(int seat, Tile tile, TileList group) {
		this.countPlay(seat);
		this.board.addPeng(seat, tile, group);
		screen.showAction(seat, 2);
		GameThread.pauseFor(300L);
	}

	/**
	 * Seat 1 counts on the board and seats 2 to 4 on their engine player. Any other seat number is
	 * ignored. statIndex selects which counter is bumped.
	 */
	private void countPlay(int seat) {
		if(seat == 1) {
			this.board.playCounts[screen.statIndex]++;
		} else if(seat == 2 || seat == 3 || seat == 4) {
			this.engine.players[seat - 1].playCounts[screen.statIndex]++;
		}

	}

	public final void onGang(int seat, Tile tile, TileList group) {
		this.countPlay(seat);
		this.board.addGang(seat, tile, group);
		screen.showAction(seat, 1);
		GameThread.pauseFor(300L);
	}

	public final void onExtraGang(int seat, TileList group) {
		this.board.addExtraGang(seat, group);
		screen.showAction(seat, 1);
		GameThread.pauseFor(300L);
	}

	/**
	 * The human meld goes through the board. Other seats get a copy with every tile marked hidden,
	 * appended to the shared static meld list.
	 */
	public final void onConcealedGang(int seat, TileList group) {
		if(seat == 1) {
			this.board.addConcealedGang(seat, group);
		} else {
			Vector tiles = group.copy();

			for(int index = 0; index < tiles.size(); ++index) {
				((Tile)tiles.elementAt(index)).hidden = true;
			}

			Mahjong.meldGroups[seat - 1].addElement(tiles);
		}

		screen.showAction(seat, 1);
		GameThread.pauseFor(300L);
	}

	public final void onChi(int seat, Tile tile, TileList group) {
		this.countPlay(seat);
		this.board.addChi(seat, tile, group);
		screen.showAction(seat, 3);
		GameThread.pauseFor(300L);
	}

	public final void setPlayerHand(TileList hand) {
		this.board.hand = hand.copy();
		screen.showHand(this.board);
	}

	/**
	 * winnerSeat must be 1 before calcScoreDeltas runs, because that method reads it to pick the
	 * winner.
	 */
	public final void declareWin() {
		winnerSeat = 1;
		// Only indices 0 (discardWin) and 1 (selfDrawnWin) can be true here, so last ends as -1, 0 or 1.
		boolean[] outcomes = new boolean[] { this.board.discardWin, this.board.selfDrawnWin, false, false, false };
		int last = -1;

		for(int index = 0; index < 5; ++index) {
			if(outcomes[index]) {
				last = index;
			}
		}

		// last 0 (waiting only) leaves bonusCode unchanged; last 1 gives 1 + 3 = 4.
		if(last >= 1 && last <= 4) {
			GameThread.bonusCode = last + 3;
		}

		if(last == 1 && this.board.afterKong) {
			GameThread.bonusCode = 8;
		}

		TileList result;
		this.pendingScores = this.calcScoreDeltas(((Integer)((Hashtable)(result = this.board.buildScore(this.board.selfDrawnWin, this.board.discardWin)).elementAt(0)).get("score")).intValue());
		Object[] message = new Object[] { new Integer(1), result };
		this.sendMessage(816, message);
	}

	/**
	 * Steps seats downward with wraparound: 1 to 4, 4 to 3, 3 to 2, 2 to 1.
	 */
	private static int nextSeat(int seat) {
		return seat == 1?4:seat - 1;
	}

	public final void endHand(int winner, boolean selfDrawn, TileList result) {
		if(winnerSeat != 1) {
			if(winnerSeat == 2 || winnerSeat == 3 || winnerSeat == 4) {
				// A hand whose size is 2 mod 3 still holds a drawn tile. That tile is moved to the
				// end of the hand.
				if(this.engine.players[winnerSeat - 1].hand.size() % 3 == 2 && this.engine.players[winnerSeat - 1].lastTile != null) {
					Tile drawn = this.engine.players[winnerSeat - 1].lastTile;
					this.engine.players[winnerSeat - 1].hand.removeElement(drawn);
					this.engine.players[winnerSeat - 1].hand.addElement(drawn);
				}
			}
		}

		int index = 0;

		do {
			this.totals[index] += this.pendingScores[index];
		} while(++index < 4);

		// One store per seat, "score0" to "score3", each holding the total as decimal text.
		saveRecord("score0", "" + totals[0], false);
		saveRecord("score1", "" + totals[1], false);
		saveRecord("score2", "" + totals[2], false);
		saveRecord("score3", "" + totals[3], false);
		screen.showRoundEnd(winner, selfDrawn, result);
		// A winner of 0 or dealerSeat keeps the turn and increments dealerRepeats. Any other winner
		// resets it.
		if(winner != 0 && winner != dealerSeat) {
			this.dealerKeeps = false;
			dealerRepeats = 0;
		} else {
			this.dealerKeeps = true;
			++dealerRepeats;
		}
	}

	/**
	 * Each store keeps a single record. Record id 1 is overwritten once it exists. Any exception
	 * is swallowed, leaving the previous value in place.
	 */
	private static void saveRecord(String name, String value, boolean flag) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = value.getBytes();
			if(store.getNumRecords() != 0) {
				store.setRecord(1, bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			;
		}

	}

	/**
	 * Returns per-seat deltas indexed seat - 1. Seats other than the winner are visited in
	 * nextSeat order.
	 */
	public final int[] calcScoreDeltas(int points) {
		int second = nextSeat(winnerSeat);
		int third = nextSeat(second);
		int fourth = nextSeat(third);
		int[] scores = new int[4];
		// Self-drawn win: the winner takes 3 x points and each other seat pays points, so the
		// deltas sum to zero. Example: points 2 with only fanScoring gives 4, so the result is
		// +12, -4, -4, -4.
		if((winnerSeat == 1 && this.board.selfDrawnWin) || (winnerSeat != 1 && this.engine.players[winnerSeat - 1].selfDrawnWin)) {
			// The limit value 64 skips the cap of 8 below, so a limit win pays +192 and -64 each.
			if(Config.limitHandWin) {
				points = 64;
			} else if(Config.fanScoring) {
				points <<= 1;
				if(Config.extraDouble) {
					points <<= 1;
				}

				if(Config.multiplierActive) {
					// Multiplication binds tighter than the shift, so this is points x multiplier
					// x 2. Example: 1 x 3 x 2 = 6.
					points = points * Config.multiplier << 1;
				}

				if(Config.bonusDouble) {
					points <<= 1;
				}

				if(points > 8) {
					points = 8;
				}
			}

			scores[winnerSeat - 1] = points * 3;
			scores[second - 1] = -points;
			scores[third - 1] = -points;
			scores[fourth - 1] = -points;
		} else {
			// Win on a claimed discard: only the discarder, GameThread.currentSeat, pays, once (eventSeat
			// is the human when a claim of theirs lost to this win). If it is not
			// one of the other three seats, nobody pays. If neither win condition holds, all
			// deltas stay zero.
			if(winnerSeat == 1 && this.board.discardWin || winnerSeat != 1 && this.engine.players[winnerSeat - 1].discardWin) {
				if(Config.limitHandClaim) {
					// limitHandApplied is set only on this claimed-discard path, never on a
					// self-drawn limit win.
					Config.limitHandApplied = true;
					points = 64;
				} else if(Config.fanScoring) {
					if(Config.extraDouble) {
						points <<= 1;
					}

					if(Config.multiplierActive) {
						points = points * Config.multiplier << 1;
					}

					if(Config.bonusDouble) {
						points <<= 1;
					}

					if(points > 8) {
						points = 8;
					}
				}

				scores[winnerSeat - 1] = points;
				scores[second - 1] = second == GameThread.currentSeat?-points:0;
				scores[third - 1] = third == GameThread.currentSeat?-points:0;
				scores[fourth - 1] = fourth == GameThread.currentSeat?-points:0;
			}
		}

		return scores;
	}

	public final boolean onDiscard(int seat, Tile tile, boolean skipChow) {
		boolean prompted = false;
		if(seat != 1) {
			this.canWin = this.board.canHu(tile);
			// The human's win prompt is suppressed when eventSeat is 3 and seatStates[1] is 6, or
			// when eventSeat is 4 and seatStates[1] or seatStates[2] is 6.
			if(this.canWin && (GameThread.eventSeat != 3 || this.engine.seatStates[1] != 6) && (GameThread.eventSeat != 4 || this.engine.seatStates[1] != 6 && this.engine.seatStates[2] != 6)) {
				this.board.discardWin = true;
				this.board.selfDrawnWin = false;
				screen.showPrompt(0);
				prompted = true;
			}

			if(this.board.canPeng(tile)) {
				screen.showPrompt(2);
				prompted = true;
			}

			if(this.board.canGang(tile)) {
				System.out.println("card" + tile.number);
				screen.claimValue = tile.value;
				screen.showOptions(this.board.getOptionCards());
				prompted = true;
			}

			Tile[][] chows;
			// Chow is offered only when the seat after the discarder is seat 1 and skipChow is
			// false. The array is only read when skipChow is false, because of short-circuit
			// evaluation.
			if(!skipChow && Mahjong.getNextTurn(seat) == 1 && ((chows = this.board.findChows(tile))[0] != null || chows[1] != null || chows[2] != null)) {
				screen.showChows(chows);
				prompted = true;
			}
		}

		// The discard is recorded after all checks, whether or not a prompt was shown. Several
		// prompts can be shown for one tile.
		this.board.addDiscard(seat, tile);
		screen.showDiscard(seat, tile);
		return prompted;
	}

	public static void showPrompt(int value) {
		screen.showPrompt(value);
	}

	public final void sendPeng() {
		// In every outgoing message, the leading Integer is the acting seat, here 1 for the human.
		Object[] message = new Object[] { new Integer(1), this.board.getPengTiles() };
		this.sendMessage(818, message);
	}

	public final void endTurn() {
		if(this.board.hasGangOptions()) {
			screen.showOptions(this.board.getOptionCards());
		}

		screen.refresh();
	}

	public final void sendGang(int choice) {
		GameThread.bonusCode = 8;
		// choice is 1-based, so choice 1 reads claimOptions element 0.
		Object[] message = new Object[] { new Integer(1), new Integer(((Integer)((Hashtable)this.board.claimOptions.elementAt(choice - 1)).get("type")).intValue()), this.board.getOptionTiles(choice - 1) };
		this.sendMessage(820, message);
	}

	public final void sendChi(Tile[] tiles) {
		// Only elements 1 and 2 are sent, so tiles needs at least three entries.
		TileList pair = new TileList();
		pair.addElement(tiles[1]);
		pair.addElement(tiles[2]);
		Object[] message = new Object[] { new Integer(1), pair };
		this.sendMessage(822, message);
	}

	public final void sendDiscard(Tile tile) {
		Object[] message = new Object[] { new Integer(1), tile };
		this.sendMessage(828, message);
	}

	private void sendMessage(int code, Object[] args) {
		this.engine.postEvent(code, args);
	}

	public static int getRoundWind() {
		// The round's wind, 1..4 (the dealer's seat is dealerSeat): every four passes of the deal
		// move it on, and 16 wrap it back to 1.
		return dealPasses / 4 % 4 + 1;
	}

	public void pauseApp() {
		this.canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		this.canvas = null;
		this.notifyDestroyed();
	}

	public Mi() {
		// The statics are assigned before the canvas is built and its thread started.
		instance = this;
		display = Display.getDisplay(this);
		this.canvas = new GameScreen();
		this.thread = new Thread(this.canvas);
		display.setCurrent(this.canvas);
		this.thread.start();
	}

	public void startApp() {
		this.canvas.showNotify();
	}

	public final void passClaim() {
		if(!screen.blocked) {
			this.sendMessage(508, null);
		}

	}

	public final void shutdown() {
		// Any open sound player is closed before the MIDlet is destroyed.
		if(BaseScreen.musicPlayer != null) {
			BaseScreen.stopSound(BaseScreen.currentTrack);
		}
		this.destroyApp(true);
	}

	public final void onDraw(int seat, Tile tile) {
		this.board.addDrawnTile(seat, tile);
		// Flower tiles skip the seat update and the self-drawn win check.
		if(!tile.isFlower()) {
			screen.showDraw(seat);
		}

		if(seat == 1 && !tile.isFlower()) {
			this.canWin = this.board.canHu(null);
			if(this.canWin) {
				// selfDrawnWin marks a self-drawn win, which calcScoreDeltas pays from all three other
				// seats.
				this.board.selfDrawnWin = true;
				screen.showPrompt(0);
			}
		}

	}

}
