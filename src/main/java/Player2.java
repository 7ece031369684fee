/**
 * Plays a computer seat. decideMove chooses a concealed kong, a self-drawn win, a meld extension
 * or a discard, and posts it to the owning GameThread as an event (820, 816 or 828), while
 * chooseAction and wantsChow answer another seat's discard. Hands are scored by evaluate, which
 * uses the recursive searchGroups to find the smallest set of tiles left after removing triplets
 * and sequences, then charges 100 per leftover minus a bonus for connected leftovers, so lower is
 * better. pickDiscard caches each suit's best removal, and the meld overrides and onPlayed mark a
 * suit dirty so only changed suits are scored again.
 */
public final class Player2 extends GameBase {
	public boolean discardWin;
	public boolean selfDrawnWin;
	private GameThread owner;
	private Tile chosenCard;
	private Tile[] bestCards = new Tile[3];
	private Tile kongTile;
	/**
	 * Per-suit weighted scores, created on the first pickDiscard; slots 0..2 stand for suits 1..3
	 * (dirty[tile.suit - 1]), as in bestCards, bestGain and dirty.
	 */
	private int[] cachedValues;
	private int[] bestGain = new int[3];
	/**
	 * A true slot makes pickDiscard score that suit again and search its best discard; it is set
	 * after that suit's tiles change and after its cached card is used.
	 */
	private boolean[] dirty = new boolean[3];
	/**
	 * Search state for searchGroups: scratch holds the tiles set aside on the current path, and
	 * bestGroup holds the smallest such set found.
	 */
	private TileList bestGroup;
	private TileList scratch;
	private TileList kongTiles;
	private int targetSize;

	public Player2(GameThread owner, int seat, TileList hand) {
		this.owner = owner;
		super.seat = seat;
		// The given list itself is kept, not a copy, so the caller sees every change made here.
		this.hand = hand;
		this.kongTiles = new TileList();
		this.selfDrawnWin = false;
		this.discardWin = false;
	}

	/**
	 * Tests a copy, so the hand is untouched; a null tile tests the sorted hand as it stands.
	 */
	public final boolean winsWith(Tile tile) {
		TileList tiles = this.hand.copy();
		if(tile != null) {
			GameBase.insertTile(tiles, tile);
			return this.isWinningHand(tiles);
		} else {
			GameBase.sortTiles(tiles);
			return this.isWinningHand(tiles);
		}
	}

	/**
	 * At each step the first tile is either set aside, or a triplet or sequence is removed when
	 * removeTriplet or removeSequence took exactly three tiles; a list shorter than 3 ends the
	 * path with all its tiles set aside. Only a strictly smaller leftover replaces bestGroup, so
	 * among equal sizes the first one found is kept.
	 */
	private void searchGroups(TileList group) {
		int index;
		if(group.size() < 3) {
			for(index = 0; index < group.size(); ++index) {
				this.scratch.addElement(group.elementAt(index));
			}

			if(this.bestGroup == null) {
				this.bestGroup = this.scratch.copy();
			} else if(this.scratch.size() < this.bestGroup.size()) {
				this.bestGroup = this.scratch.copy();
			}

			// Undo this path's additions so scratch is back to what the caller left.
			for(index = 0; index < group.size(); ++index) {
				this.scratch.removeElement(this.scratch.lastElement());
			}

		} else {
			TileList rest = group.copy();
			this.scratch.addElement(rest.firstElement());
			rest.removeElementAt(0);
			this.searchGroups(rest);
			// Take the set-aside first tile back before trying the triplet and sequence branches.
			this.scratch.removeElementAt(this.scratch.size() - 1);
			TileList remaining;
			if((remaining = GameBase.removeTriplet(group)).size() == group.size() - 3) {
				this.searchGroups(remaining);
			}

			if((remaining = GameBase.removeSequence(group)).size() == group.size() - 3) {
				this.searchGroups(remaining);
			}

		}
	}

	private Tile pickDiscard() {
		if(Config.itemActive[5] || Config.itemActive[6]) {
			this.targetSize = 2;
		} else {
			this.targetSize = 1;
		}

		TileList[] suits = GameBase.groupBySuit(this.hand);
		Tile chosen = null;
		int index = 3;
		int position;

		// Indices 3..9 of groupBySuit are checked in order, and the first group holding exactly
		// targetSize tiles gives up its first tile at once, before any suit is scored.
		do {
			if(suits[index].size() == this.targetSize) {
				return (Tile)suits[index].firstElement();
			}
		} while(++index < 10);

		if(this.cachedValues == null) {
			this.cachedValues = new int[3];

			int suit = 0;
			do {
				this.cachedValues[suit] = this.evaluate(suits[suit], true);
				this.dirty[suit] = true;
			} while(++suit < 3);
		}

		index = 0;

		do {
			if(this.dirty[index]) {
				this.dirty[index] = false;
				this.cachedValues[index] = this.evaluate(suits[index], true);
				this.bestGain[index] = -10000;

				// Gain is the score before minus the score with this one tile removed; a suit
				// scoring 180 that scores 80 without a tile gives a gain of 100.
				for(position = 0; position < suits[index].size(); ++position) {
					TileList without = suits[index].copy();
					without.removeElementAt(position);
					int gain;
					if((gain = this.cachedValues[index] - this.evaluate(without, true)) > this.bestGain[index]) {
						this.bestGain[index] = gain;
						this.bestCards[index] = (Tile)suits[index].elementAt(position);
					}
				}
			}
		} while(++index < 3);

		int bestValue = -10000;
		int bestSuit = -1;
		int suit = 0;

		// Suits that are not dirty keep their earlier bestGain. An empty suit has -10000, which
		// never beats the starting value, so with no suited tiles bestSuit stays -1.
		do {
			if(this.bestGain[suit] > bestValue) {
				bestValue = this.bestGain[suit];
				bestSuit = suit;
			}
		} while(++suit < 3);

		if(bestSuit != -1) {
			chosen = this.bestCards[bestSuit];
			// The chosen card is used up: its slot is cleared and marked dirty, so the next call
			// searches that suit again.
			this.bestCards[bestSuit] = null;
			this.dirty[bestSuit] = true;
		}

		if(chosen == null) {
			chosen = (Tile)this.hand.lastElement();
		}

		return chosen;
	}

	public final void onPlayed(Tile tile) {
		if(tile.suit <= 3) {
			this.dirty[tile.suit - 1] = true;
		}

		this.removeTile(tile);
		GameBase.sortTiles(this.hand);
	}

	/**
	 * Shares the monitor with decideMove, so clearing the owner waits for any decision in progress
	 * to finish.
	 */
	protected final synchronized void releaseEngine() {
		this.owner = null;
	}

	/**
	 * Posts exactly one event per call: 820 type 2 with the four matching tiles, 820 type 3 with
	 * one tile, 816 for a self-drawn win, or 828 with the discard, which is then removed from the
	 * hand.
	 */
	public final synchronized void decideMove() {
		int action = 0;
		TileList tiles = this.hand.copy();
		int index = 0;
		boolean found;

		// look for a tile that appears at least three more times in the hand
		while(true) {
			if(index >= tiles.size()) {
				found = false;
				break;
			}

			Tile tile = (Tile)tiles.elementAt(index);
			if(Mahjong.collectMatches(tiles, tile, index + 1).size() >= 3) {
				this.kongTile = null;
				this.kongTile = tile;
				found = true;
				break;
			}

			index++;
		}

		int result;
		decision: {
			if(found) {
				this.kongTiles.removeAllElements();

				// The matching tiles are taken from the real hand rather than the copy, so the
				// event carries the hand's own Tile objects.
				for(int position = 0; position < this.hand.size(); ++position) {
					Tile tile;
					if((tile = (Tile)this.hand.elementAt(position)).matches(this.kongTile)) {
						this.kongTiles.addElement(tile);
					}
				}

				result = 4;
			} else {
				if(this.winsWith(null) && this.seat != 1) {
					TileList[] suits;
					if((suits = GameBase.groupBySuit(this.hand))[9].size() != 0 && suits[9].size() > 0 && this.seat != 1) {
						for(int position = 0; position < this.hand.size(); ++position) {
							TileList rest = this.hand.copy();
							rest.removeElement(this.hand.elementAt(position));
							GameBase.groupBySuit(rest);
						}
					}

					// A winning hand is declared only when holdWin is off; selfDrawnWin then marks it
					// as self-drawn for scoring.
					if(!this.holdWin) {
						this.selfDrawnWin = true;
						result = 6;
						break decision;
					}

					// With holdWin set, the win is passed over once and a discard is chosen
					// instead; holdWin is cleared below.
					this.chosenCard = this.pickDiscard();
				} else {
					this.chosenCard = this.pickDiscard();
					// When canExtendMeld accepts the chosen tile, it is posted as a one-tile
					// pendingGroup with type 3 instead of as a discard.
					if(this.canExtendMeld(this.chosenCard)) {
						this.pendingGroup.removeAllElements();
						this.pendingGroup.addElement(this.chosenCard);
						action = 5;
					}
				}

				// These flags are reset only on the meld and discard paths; the kong and win paths
				// leave them unchanged.
				this.afterKong = false;
				this.holdWin = false;
				this.lastTile = null;
				result = action;
			}
		}

		switch(result) {
		case 4:
			Object[] groupMessage = new Object[] { new Integer(this.seat), new Integer(2), this.kongTiles };
			this.owner.postEvent(820, groupMessage);
			return;
		case 5:
			Object[] meldMessage = new Object[] { new Integer(this.seat), new Integer(3), this.pendingGroup };
			this.owner.postEvent(820, meldMessage);
			return;
		case 6:
			// Only the seat is filled in; the second slot stays null.
			Object[] winMessage = new Object[2];
			winMessage[0] = new Integer(this.seat);
			this.owner.postEvent(816, winMessage);
			return;
		default:
			Object[] discardMessage = new Object[] { new Integer(this.seat), this.chosenCard };
			this.owner.postEvent(828, discardMessage);
			this.hand.removeElement(this.chosenCard);
		}

	}

	/**
	 * Unweighted, it returns how many tiles stay ungrouped; weighted, it returns 100 per such tile
	 * minus their linkScore. For suits 1..3 the leftover comes from searchGroups; for other suits
	 * a list of fewer than 3 tiles counts in full and a longer one counts 0. Example: a leftover
	 * of ranks 3 and 4 gives 200 - 120 = 80. The suit is read from the first tile only.
	 */
	private int evaluate(TileList tiles, boolean weighted) {
		if(tiles.size() == 0) {
			return 0;
		} else {
			TileList work = tiles.copy();
			int count = 0;
			Tile first;
			if((first = (Tile)work.firstElement()).suit <= 3) {
				this.bestGroup = null;
				this.scratch = new TileList();
				this.searchGroups(work);
				if(this.bestGroup != null) {
					count = this.bestGroup.size();
					work = this.bestGroup.copy();
				}
			} else if(work.size() < 3) {
				count = work.size();
			}

			if(!weighted) {
				return count;
			} else {
				int score = count * 100;
				if(first.suit <= 3) {
					score -= this.linkScore(work);
				}

				return score;
			}
		}
	}

	/**
	 * Each meld override marks the tile's suit dirty so that pickDiscard scores it again.
	 */
	protected final void peng(Tile tile, TileList group) {
		super.peng(tile, group);
		if(tile.suit <= 3) {
			this.dirty[tile.suit - 1] = true;
		}

	}

	protected final void chow(Tile tile, TileList group) {
		super.chow(tile, group);
		if(tile.suit <= 3) {
			this.dirty[tile.suit - 1] = true;
		}

	}

	protected final void concealedKong(TileList group) {
		super.concealedKong(group);
		int suit;
		if((suit = ((Tile)group.firstElement()).suit) <= 3) {
			this.dirty[suit - 1] = true;
		}

	}

	public final int chooseAction(Tile tile) {
		// A win on this discard is checked first and sets discardWin. Otherwise only a peng is
		// considered: 2 means claim with pendingGroup set, and 0 means pass.
		if(this.winsWith(tile) && tile != null) {
			this.discardWin = true;
			return 6;
		} else {
			boolean accepted = false;
			TileList matches;
			if((matches = Mahjong.collectMatches(this.hand, tile, 0)).size() >= 2) {
				// A peng takes two of the hand's tiles, even when it holds three.
				matches.setSize(2);
				TileList withTile = GameBase.handWith(this.hand, tile);
				TileList remaining = withTile.copy().subtract(matches);
				// The peng is taken only when the hand without the two matched tiles scores better
				// than the hand with the discard added.
				if(this.isBetter(withTile, remaining)) {
					this.pendingGroup = matches;
					accepted = true;
				} else {
					accepted = false;
				}
			}

			if(!accepted) {
				return 0;
			} else {
				return 2;
			}
		}
	}

	/**
	 * True only when after is strictly better: fewer leftover tiles, or the same number with a
	 * lower weighted score. A tie on both returns false.
	 */
	private boolean isBetter(TileList before, TileList after) {
		int beforeValue = this.evaluate(before, false);
		int afterValue = this.evaluate(after, false);
		if(afterValue < beforeValue) {
			return true;
		} else if(afterValue > beforeValue) {
			return false;
		} else {
			beforeValue = this.evaluate(before, true);
			afterValue = this.evaluate(after, true);
			if(afterValue < beforeValue) {
				return true;
			} else {
				return false;
			}
		}
	}

	public final TileList getPendingGroup() {
		return this.pendingGroup;
	}

	/**
	 * Each non-null chows[i] offers the tiles at [1] and [2] to join the discard. An option that
	 * beats the current best by isBetter replaces it in pendingGroup, and the result is true only
	 * if the best is no longer the original list, compared by reference.
	 */
	public final boolean wantsChow(Tile tile) {
		Tile[][] chows;
		if((chows = this.findChows(tile))[0] == null && chows[1] == null && chows[2] == null) {
			return false;
		} else {
			TileList original;
			TileList best = original = GameBase.handWith(this.hand, tile);

			for(int index = 0; index < 3; ++index) {
				if(chows[index] != null) {
					TileList candidate = original.copy();
					candidate.removeElement(chows[index][1]);
					candidate.removeElement(chows[index][2]);
					if(this.isBetter(best, candidate)) {
						best = candidate;
						this.pendingGroup = new TileList();
						this.pendingGroup.addElement(chows[index][1]);
						this.pendingGroup.addElement(chows[index][2]);
					}
				}
			}

			if(best != original) {
				return true;
			} else {
				return false;
			}
		}
	}

	protected final void exposedKong(Tile tile, TileList group) {
		super.exposedKong(tile, group);
		if(tile.suit <= 3) {
			this.dirty[tile.suit - 1] = true;
		}

	}

	public final TileList buildWinScore(int index) {
		// Mi.calcScoreDeltas reads the static winnerSeat, so it is set to this seat first.
		Mi.winnerSeat = super.seat;
		return this.buildScore(this.selfDrawnWin, this.discardWin);
	}

	/**
	 * Each adjacent pair is scored twice, once from each side: ranks 1 and 2 give 20 twice, total
	 * 40, and ranks 4 and 5 give 120.
	 */
	private int linkScore(TileList tiles) {
		int total = 0;

		for(int index = 0; index < tiles.size(); ++index) {
			if(index != 0) {
				total += pairScore((Tile)tiles.elementAt(index - 1), (Tile)tiles.elementAt(index));
			}

			if(index != tiles.size() - 1) {
				total += pairScore((Tile)tiles.elementAt(index), (Tile)tiles.elementAt(index + 1));
			}
		}

		return total;
	}

	/**
	 * Only ascending steps score: equal ranks or a one-rank step away from ranks 1 and 9 give 60,
	 * a one-rank step touching 1 or 9 gives 20, a two-rank gap gives 10, and anything else gives
	 * 0.
	 */
	private static int pairScore(Tile first, Tile second) {
		if(second.rank == first.rank + 2) {
			return 10;
		} else if(second.rank == first.rank + 1) {
			return first.rank != 1 && second.rank != 9?60:20;
		} else {
			return second.rank != first.rank?0:60;
		}
	}
}
