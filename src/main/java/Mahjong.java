/*
 * Tracks one seat's side of a mahjong round on top of GameBase: the tile being claimed, the claims
 * the local hand can make, and the melds each of the four seats has shown. canPeng, canGang, canHu
 * and hasGangOptions record claimTile or fill claimOptions with maps of a type and a card, which
 * getOptionCards and getOptionTiles read back. The add methods are called for any seat. Each
 * records the meld in that seat's meldGroups slot and changes the hand through GameBase only when
 * the seat is this.seat. A claimed tile that nobody took moves to the discard list when the next
 * tile is drawn.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Mahjong extends GameBase {
	public boolean ready;
	public boolean discardWin = false;
	public boolean selfDrawnWin = false;
	// Each entry holds a "type" and the "card" it applies to.
	public Vector claimOptions = new Vector();
	/**
	 * Indexed by seat minus one; each entry collects the melds shown by that seat as separate tile
	 * vectors.
	 */
	public static TileList[] meldGroups;
	public TileList discard;

	public Mahjong() {
		this.discard = new TileList();
		// meldGroups is static and is replaced by each new instance. Seats are numbered 1 to 4
		// and map to slots 0 to 3.
		meldGroups = new TileList[4];
		this.seat = 1;
		int slot = 0;
		for (; slot < 4; ++slot) {
			meldGroups[slot] = new TileList();
		}
	}

	public final void addChi(int seat, Tile tile, TileList meldTiles) {
		final Vector meld = meldTiles.copy();
		if (seat == this.seat) {
			this.chow(tile, meldTiles);
		}
		// The claimed tile is placed at position 1, between the first two meld tiles, before the
		// meld is stored for that seat.
		meld.insertElementAt(tile, 1);
		meldGroups[seat - 1].addElement(meld);
	}

	public final boolean hasGangOptions() {
		this.claimOptions.removeAllElements();
		for (int i = 0; i < this.hand.size(); ++i) {
			final Tile tile = (Tile) this.hand.elementAt(i);
			if (this.findMeld(tile.kind, tile.rank) != null) {
				// Type 3 marks adding a hand tile to its own peng. Type 2 below marks a
				// concealed set of four.
				this.claimOptions.addElement(createTileResult(3, tile));
			}
		}
		final TileList sorted;
		GameBase.sortTiles(sorted = this.hand.copy());
		// Sorting puts equal tiles side by side, so the run found after position i holds the
		// remaining copies. With four copies at positions 2 to 5, i = 2 finds three and adds one
		// option, while i = 3 finds only two.
		for (int i = 0; i < sorted.size(); ++i) {
			final Tile tile = (Tile) sorted.elementAt(i);
			if (collectMatches(sorted, tile, i + 1).size() >= 3) {
				this.claimOptions.addElement(createTileResult(2, tile));
			}
		}
		if (this.claimOptions.size() > 0) {
			return true;
		}
		return false;
	}

	public final void addPeng(int seat, Tile tile, TileList meldTiles) {
		final Vector meld = meldTiles.copy();
		if (seat == this.seat) {
			this.peng(tile, meldTiles);
		}
		meld.insertElementAt(tile, 1);
		meldGroups[seat - 1].addElement(meld);
	}

	public final void addConcealedGang(int seat, TileList meldTiles) {
		final Vector meld = meldTiles.copy();
		if (seat == this.seat) {
			this.concealedKong(meldTiles);
		}
		for (int i = 0; i < meld.size(); ++i) {
			((Tile) meld.elementAt(i)).hidden = true;
		}
		meldGroups[seat - 1].addElement(meld);
	}

	public final TileList getOptionCards() {
		final TileList cards = new TileList();
		for (int i = 0; i < this.claimOptions.size(); ++i) {
			cards.addElement(((Hashtable) this.claimOptions.elementAt(i))
					.get("card"));
		}
		return cards;
	}

	public final void addExtraGang(int seat, TileList gangTiles) {
		if (seat == this.seat) {
			this.addedKong((Tile) gangTiles.firstElement());
		}
		for (int i = 0; i < meldGroups[seat - 1].size(); ++i) {
			final Vector meld = (TileList) meldGroups[seat - 1].elementAt(i);
			// The gang tile is appended to the stored peng of its face (first and last tile match).
			if (((Tile) meld.firstElement()).matches(gangTiles.firstElement()) && ((Tile) meld.lastElement()).matches(gangTiles.firstElement())) {
				meld.addElement(gangTiles.firstElement());
			}
		}
	}

	public final void addDrawnTile(int seat, Tile tile) {
		this.discardWin = false;
		// A claimed tile that nobody took goes to the discard list before the draw; the suit loop
		// only prints a message.
		if (this.claimTile != null) {
			final int suit = this.claimTile.suit;
			for (int cardIndex = 0; cardIndex < this.discard.size(); ++cardIndex) {
				if (((Tile) this.discard.elementAt(cardIndex)).suit == suit) {
					System.out.println("find five cards!!!!!!!!!!!!!!!!!!!!");
				}
			}
			this.discard.addElement(this.claimTile);
			this.claimTile = null;
		}

		if (seat == this.seat) {
			this.addToHand(tile);
		}
	}

	// Collects the run of tiles matching the given one, starting at the given index.
	public static TileList collectMatches(TileList tiles, Tile tile, int start) {
		// Stops at the first mismatch after a match, so only one contiguous run counts: in [A, B,
		// B, C, B], matching B from 0 returns two tiles. Any exception ends the scan and returns
		// what was gathered.
		final TileList matches = new TileList();
		try {
			for (int i = start; i < tiles.size(); ++i) {
				if (tile.matches(tiles.elementAt(i))) {
					matches.addElement(tiles.elementAt(i));
				} else if (matches.size() > 0) {
					return matches;
				}
			}
		} catch (final Exception exception) {
		}
		return matches;
	}

	private static Hashtable createTileResult(int type, Tile card) {
		Hashtable option = new Hashtable();
		option.put("type", new Integer(type));
		option.put("card", card);
		return option;
	}

	/**
	 * Seats count down and wrap: 3 gives 2, and 1 gives 4.
	 */
	public static int getNextTurn(int seat) {
		if (seat == 1) {
			return 4;
		}
		return seat - 1;

	}

	public final boolean canPeng(Tile tile) {
		// Refused before claimTile is set, so claimTile keeps its earlier value.
		if (tile.kind == 10) {
			return false;
		}
		this.claimTile = tile;
		if (collectMatches(this.hand, tile, 0).size() >= 2) {
			return true;
		}
		return false;
	}

	public final boolean canGang(Tile tile) {
		this.claimTile = tile;
		this.claimOptions.removeAllElements();
		if (collectMatches(this.hand, tile, 0).size() >= 3) {
			this.claimOptions.addElement(createTileResult(1, this.claimTile));
			return true;
		}
		return false;
	}

	public final void addDiscard(int seat, Tile tile) {
		this.claimTile = tile;
		if (seat == this.seat) {
			this.afterKong = false;
			this.hand.removeElement(tile);
			GameBase.sortTiles(this.hand);
		}
	}

	public final TileList getPengTiles() {
		final TileList tiles = new TileList();
		int found = 0;
		for (int i = 0; i < this.hand.size(); ++i) {
			Tile tile;
			if ((tile = (Tile) this.hand.elementAt(i)).matches(this.claimTile)) {
				tiles.addElement(tile);
				// Stops at two, the number of hand tiles a peng needs beside the claimed tile.
				if (++found >= 2) {
					return tiles;
				}
			}
		}
		return tiles;
	}

	public final TileList getOptionTiles(int optionIndex) {
		final Tile card = (Tile) ((Hashtable) this.claimOptions
				.elementAt(optionIndex)).get("card");
		final TileList tiles = new TileList();
		for (int i = 0; i < this.hand.size(); ++i) {
			Tile tile;
			if ((tile = (Tile) this.hand.elementAt(i)).matches(card)) {
				tiles.addElement(tile);
			}
		}
		return tiles;
	}

	public final void addGang(int seat, Tile tile, TileList meldTiles) {
		final Vector meld = meldTiles.copy();
		if (seat == this.seat) {
			this.exposedKong(tile, meldTiles);
		}
		meld.insertElementAt(tile, 1);
		meldGroups[seat - 1].addElement(meld);
		// Cleared so the next addDrawnTile does not move this claimed tile to the discard list.
		this.claimTile = null;
	}

	public final boolean canHu(Tile tile) {
		this.claimTile = tile;
		final TileList tiles = this.hand.copy();
		// A claimed tile is inserted into a copy; with null the copy is only sorted, so the hand
		// itself never changes.
		if (tile != null) {
			GameBase.insertTile(tiles, tile);
			return this.isWinningHand(tiles);
		}
		GameBase.sortTiles(tiles);
		return this.isWinningHand(tiles);
	}
}
