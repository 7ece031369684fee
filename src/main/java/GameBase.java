import java.util.Hashtable;

/**
 * The hand rules Mahjong (the human's board) and Player2 (a computer seat) share: the concealed
 * hand kept in tile order, the melds laid down, the winning-hand test and the score of a win.
 */
public abstract class GameBase {
	public int seat;
	public TileList hand = new TileList();
	// The melds laid down, each a TileList.
	public TileList melds = new TileList();
	// The sets and the pair (last) that the last successful isWinningHand found.
	private TileList winSets = new TileList();
	public TileList pendingGroup = new TileList();
	public Tile claimTile;
	public Tile lastTile;
	// Set by a claimed chow or peng: the turn began without a draw, so it is no self-drawn win.
	public boolean holdWin;
	// Set by a kong until the next discard: a win now is on the replacement tile.
	public boolean afterKong;
	public int[] playCounts = new int[8];

	/**
	 * Insertion sort by number; tiles with equal numbers keep their order.
	 */
	public static void sortTiles(TileList tiles) {
		for (int i = 1; i < tiles.size(); ++i) {
			Tile tile = (Tile) tiles.elementAt(i);
			int j = i;
			for (; j > 0 && ((Tile) tiles.elementAt(j - 1)).number > tile.number; --j) {
				tiles.setElementAt(tiles.elementAt(j - 1), j);
			}
			tiles.setElementAt(tile, j);
		}
	}

	public static void insertTile(TileList tiles, Tile tile) {
		int i = 0;
		// Goes before the first tile whose number is not lower, so a sorted list stays sorted.
		while (i < tiles.size() && ((Tile) tiles.elementAt(i)).number < tile.number) {
			++i;
		}
		tiles.insertElementAt(tile, i);
	}

	// Index suit - 1 holds the tiles of that suit, in the order given.
	public static TileList[] groupBySuit(TileList tiles) {
		// A suit outside 1 to 10 throws ArrayIndexOutOfBoundsException.
		TileList[] groups = new TileList[10];
		for (int i = 0; i < 10; ++i) {
			groups[i] = new TileList();
		}
		for (int i = 0; i < tiles.size(); ++i) {
			groups[((Tile) tiles.elementAt(i)).suit - 1].addElement(tiles.elementAt(i));
		}
		return groups;
	}

	public static TileList removeTriplet(TileList group) {
		return removeSet(group, 0);
	}

	public static TileList removeSequence(TileList group) {
		return removeSet(group, 1);
	}

	// A copy without the first tile and the tiles of its suit at rank +step and +2*step; an
	// unchanged copy when one is missing. An honour suit has one rank, so it has no run.
	private static TileList removeSet(TileList group, int step) {
		// The group must not be empty; firstElement throws on an empty list.
		TileList rest = group.copy();
		Tile first = (Tile) rest.firstElement();
		rest.removeElementAt(0);
		for (int k = 1; k <= 2; ++k) {
			Tile found = findTile(rest, first.suit, first.rank + k * step);
			if (found == null) {
				return group.copy();
			}
			rest.removeElement(found);
		}
		return rest;
	}

	private static Tile findTile(TileList tiles, int suit, int rank) {
		for (int i = 0; i < tiles.size(); ++i) {
			Tile tile = (Tile) tiles.elementAt(i);
			if (tile.suit == suit && tile.rank == rank) {
				return tile;
			}
		}
		return null;
	}

	public static TileList handWith(TileList hand, Tile tile) {
		TileList tiles = hand.copy();
		insertTile(tiles, tile);
		return tiles;
	}

	/**
	 * Sorted tiles win when they are one pair and four sets less one per meld laid down.
	 */
	public boolean isWinningHand(TileList tiles) {
		// Each meld counts as three tiles, even a kong of four. For example, two melds leave 8
		// tiles.
		if (tiles.size() != 14 - 3 * this.melds.size()) {
			return false;
		}
		for (int i = 0; i + 1 < tiles.size(); ++i) {
			Tile tile = (Tile) tiles.elementAt(i);
			TileList sets = new TileList();
			TileList rest = tiles.copy();
			rest.removeElementAt(i);
			// After the removal, rest[i] is the tile after tiles[i]. A face that matches the one
			// before it has already been tried as the pair.
			if (tile.matches(rest.elementAt(i)) && (i == 0 || !tile.matches(tiles.elementAt(i - 1)))) {
				TileList pair = new TileList();
				pair.addElement(tile);
				pair.addElement(rest.elementAt(i));
				rest.removeElementAt(i);
				if (splitSets(rest, sets)) {
					sets.addElement(pair);
					// Kept only on success, so buildScore reads the last winning split.
					this.winSets = sets;
					return true;
				}
			}
		}
		return false;
	}

	// Splits sorted tiles into triplets and runs, putting each in sets in order.
	private static boolean splitSets(TileList tiles, TileList sets) {
		if (tiles.size() == 0) {
			return true;
		}
		// The sort puts the first tile lowest, so it must start a triplet or a run. The triplet is
		// tried first.
		for (int step = 0; step <= 1; ++step) {
			TileList rest = removeSet(tiles, step);
			// A size drop of exactly 3 tells a removed set from the unchanged copy.
			if (rest.size() == tiles.size() - 3 && splitSets(rest, sets)) {
				// Inserted at 0 because the deeper calls have already put the later sets in.
				sets.insertElementAt(tiles.copy().subtract(rest), 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * The win the last winning test found. Element 0 is a Hashtable: "score", the points
	 * Mi.calcScoreDeltas pays, and "fans", their names. Then the melds and the concealed sets,
	 * each a TileList, the pair last.
	 */
	public TileList buildScore(boolean selfDrawn, boolean discardWin) {
		TileList result = new TileList();
		Hashtable summary = new Hashtable();
		result.addElement(summary);
		int suits = 0;
		boolean honours = false;
		boolean allPungs = true;
		int windPungs = 0;
		int dragonPungs = 0;
		// Melds come first, then the concealed sets, so the pair is last. The pair's two tiles
		// fail every size >= 3 test and change no count.
		for (int i = 0; i < this.melds.size() + this.winSets.size(); ++i) {
			TileList set = (TileList) (i < this.melds.size() ? this.melds.elementAt(i) : this.winSets.elementAt(i - this.melds.size()));
			result.addElement(set);
			Tile first = (Tile) set.firstElement();
			if (set.size() >= 3 && !first.matches(set.elementAt(1))) {
				allPungs = false;
			} else if (set.size() >= 3 && first.kind == 4) {
				++windPungs;
			} else if (set.size() >= 3 && first.kind == 5) {
				++dragonPungs;
			}
			// Numbered suits become bits. For example, suits 1 and 3 give 2 | 8 = 10.
			if (first.suit <= 3) {
				suits |= 1 << first.suit;
			} else {
				honours = true;
			}
		}
		int score = 0;
		String fans = "";
		if (windPungs == 4) {
			score += 8;
			fans += "大四喜 ";
		}
		if (dragonPungs == 3) {
			score += 8;
			fans += "大三元 ";
		}
		if (suits == 0) {
			score += 8;
			fans += "字一色 ";
		} else if ((suits & (suits - 1)) == 0) {
			score += honours ? 2 : 4;
			fans += honours ? "混一色 " : "清一色 ";
		}
		if (allPungs) {
			score += 2;
			fans += "碰碰胡 ";
		}
		// Every win scores at least 1.
		if (score == 0) {
			score = 1;
			fans += "平胡 ";
		}
		summary.put("score", new Integer(score));
		// selfDrawn takes precedence over discardWin.
		summary.put("fans", fans + (selfDrawn ? "自摸" : discardWin ? "点炮" : ""));
		return result;
	}

	// Option i puts the tile at place i of a run; [1] and [2] are the hand tiles, [0] the tile.
	public Tile[][] findChows(Tile tile) {
		// For a tile of rank 5, option 0 uses 6 and 7, option 1 uses 4 and 6, and option 2 uses 3
		// and 4. Missing options stay null.
		Tile[][] chows = new Tile[3][];
		for (int i = 0; i < 3; ++i) {
			int low = tile.rank - i;
			Tile first = findTile(this.hand, tile.suit, i == 0 ? low + 1 : low);
			Tile second = findTile(this.hand, tile.suit, i == 2 ? low + 1 : low + 2);
			if (first != null && second != null) {
				chows[i] = new Tile[] { tile, first, second };
			}
		}
		return chows;
	}

	public boolean canExtendMeld(Tile tile) {
		return this.findMeld(tile.kind, tile.rank) != null;
	}

	// The peng of that face laid down, or null.
	public TileList findMeld(int kind, int rank) {
		for (int i = 0; i < this.melds.size(); ++i) {
			TileList meld = (TileList) this.melds.elementAt(i);
			Tile first = (Tile) meld.firstElement();
			// Only a three-tile meld whose first two tiles match qualifies, so runs and kongs are
			// never returned.
			if (meld.size() == 3 && first.kind == kind && first.rank == rank && first.matches(meld.elementAt(1))) {
				return meld;
			}
		}
		return null;
	}

	public void removeTile(Tile tile) {
		this.hand.removeElement(tile);
	}

	public void addToHand(Tile tile) {
		insertTile(this.hand, tile);
		this.lastTile = tile;
	}

	// The hand tiles and the claimed tile (none for a concealed kong) become a meld.
	private void layDown(Tile tile, TileList tiles) {
		TileList meld = tiles.copy();
		if (tile != null) {
			insertTile(meld, tile);
		}
		// The claimed tile was never in the hand, so only the given tiles leave it.
		this.hand.subtract(tiles);
		this.melds.addElement(meld);
	}

	protected void chow(Tile tile, TileList tiles) {
		this.layDown(tile, tiles);
		this.holdWin = true;
	}

	protected void peng(Tile tile, TileList tiles) {
		this.layDown(tile, tiles);
		this.holdWin = true;
	}

	protected void exposedKong(Tile tile, TileList tiles) {
		this.layDown(tile, tiles);
		this.afterKong = true;
	}

	protected void concealedKong(TileList tiles) {
		this.layDown(null, tiles);
		this.afterKong = true;
	}

	protected void addedKong(Tile tile) {
		this.hand.removeElement(tile);
		// Throws NullPointerException unless canExtendMeld held for this tile.
		this.findMeld(tile.kind, tile.rank).addElement(tile);
		this.afterKong = true;
	}
}
