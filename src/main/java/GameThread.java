/*
 * Drives one table of a four-seat tile game on its own thread. run loops once per frame until
 * Config.running is false. While state.loading is set it steps a deal stage counter that allocates
 * the per-hand tables, shuffles the 136-tile wall, deals, creates a Player2 per seat and starts
 * the dealer's turn; otherwise it drains the events queued by postEvent. Each discard event polls
 * seats for claims into seatStates, and resolveDiscard settles them by priority: it ends the hand,
 * hands the turn to a claimant, or moves play on with a draw. Seats run 1..4 and arrays are
 * indexed by seat - 1, with currentSeat, eventSeat and the other statics shared by all these
 * methods. After each tick, handleInput turns key flags on state into screen changes, item use,
 * score settlement and menu actions.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class GameThread extends Thread {
   private Mi controller;
   /**
    * Seat whose turn it is. endTurn and drawFromWall act for this seat, and the claim searches
    * start from the seat after it.
    */
   public static int currentSeat;
   /**
    * Seat read from payload[0] of the event being handled. An event posted without data leaves the
    * previous value in place. When nobody claims, resolveDiscard advances play from this seat.
    */
   public static int eventSeat;
   /**
    * Seat picked by the latest resolution: the winner handed to finishHand, or the seat that
    * claimed the discard. It is 0 when nobody claimed.
    */
   private static int actingSeat;
   /**
    * Each tick sleeps 1000 / framesPerSecond milliseconds, which is 100 ms at 10.
    */
   private static int framesPerSecond = 10;
   /**
    * Tile from the latest event 828. Every claim carried out in resolveDiscard is made on this
    * tile.
    */
   private Tile lastDiscard;
   /**
    * FIFO of Hashtables built by postEvent, each with an Integer under "code" and, when given, an
    * Object[] under "data". It is created at stage 9 and set to null by resetGame.
    */
   private Vector pendingEvents;
   private TileList wall;
   /**
    * Count of tiles at the end of the wall that drawTile never hands out. It is 8 after stage 9
    * and grows by 2 with every event 820.
    */
   private int wallReserve;
   public TileList[] hands;
   /**
    * Per-seat tiles for which isFlower() was true during the deal, kept out of the hand counts.
    */
   private TileList[] bonusPiles;
   public Player2[] players;
   /**
    * Per-seat claim state on the current discard: 0 for none, otherwise 1, 2, 3 or 6 as set by
    * events or by Player2 choices. resolveDiscard honours 6 first, then 2, then 1, then 3, and
    * clears all four afterwards.
    */
   public int[] seatStates;
   private int[] seatCounters;
   /**
    * Tiles each seat offers with its claim, stored beside seatStates. They are passed to the
    * Player2 and controller calls that carry the claim out, and for seat 1 to endHand as the
    * winning tiles.
    */
   private TileList[] claimedSets;
   private Config state;
   /**
    * Counts loading ticks. It wraps to 0 after 99999, and no stage work is done on the tick that
    * wraps.
    */
   private int idleTicks;
   /**
    * Set by the state 2 search in resolveDiscard and by findGangSeat and findChowSeat. The voice
    * switches read it to choose whose sound to play.
    */
   private static int claimSeat;
   /**
    * Set by finishHand from the winning computer seat's flags. It is left unchanged when no flag
    * selects a code.
    */
   public static int bonusCode;
   /**
    * Raised in screen 56 handling once levelIndex has reached 11. The same pass reads it and
    * resets it to false.
    */
   private static boolean levelCapReached;

   /**
    * Picks a random starting dealer and keeps the shared state. Wall, hands and the event queue
    * stay null until stage 9 of the loading stages creates them.
    */
   public GameThread(Mi ctrl, Config stateRef) {
      this.controller = ctrl;
      Mi.dealerSeat = Math.abs((new Random()).nextInt()) % 4 + 1;
      this.state = stateRef;
   }

   /**
    * Appends tiles numbered 1..136 to wall, then rebuilds the wall in shuffled order. It relies on
    * stage 9 having just replaced wall with an empty TileList, because the appends would otherwise
    * add to the old contents.
    */
   private void shuffleWall() {
      int idx = 0;

      do {
         Tile t = new Tile(idx + 1);
         this.wall.addElement(t);
      } while(++idx < 136);

      // random permutation of the 136 tile indices
      Random rng = new Random();
      // perm starts as the identity 0..135 and is permuted in place; it holds wall positions, not
      // tile numbers.
      int[] perm = new int[136];
      idx = 0;

      do {
         perm[idx] = idx;
      } while(++idx < 136);

      idx = 0;

      // Each pass swaps the slot at 135 - idx with a slot j picked in 0..135 - idx. The 135
      // passes cover slots 135 down to 1.
      do {
         // Worked bounds: on the first pass idx is 0, so j is taken mod 136 and slot 135 may swap
         // with any slot. On the last pass idx is 134, so j is 0 or 1 and slot 1 swaps with slot 0
         // or stays.
         int j = Math.abs(rng.nextInt()) % (136 - idx);
         int tmp = perm[136 - idx - 1];
         perm[136 - idx - 1] = perm[j];
         perm[j] = tmp;
      } while(++idx < 135);

      TileList shuffled = new TileList();
      idx = 0;

      do {
         // Position idx of the old wall holds tile idx + 1, so shuffled takes the tiles in the
         // permuted position order.
         shuffled.addElement(this.wall.elementAt(perm[idx]));
      } while(++idx < 136);

      this.wall = shuffled;
   }

   /**
    * Sleeps on the calling thread and swallows any exception, interruption included. An interrupt
    * therefore only cuts the pause short; the caller carries on.
    */
   protected static void pauseFor(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception ignored) {
      }
   }

   /**
    * Loops until Config.running turns false, which cancel on screen 57 does. Screen 100 skips all
    * work for the tick. Otherwise the loading branch steps the deal stages, and the other branch
    * drains queued events. Both branches then sleep one frame, call handleInput and repaint. Any
    * exception ends the loop after its stack trace is printed.
    */
   public final void run() {
      try {
         while(Config.running) {
            if (this.state.screen != 100) {
               if (!this.state.loading) {
                  // Events are handled one at a time in arrival order. The head is removed only
                  // after its handler returns, so anything posted during a handler waits behind
                  // it.
                  while(this.pendingEvents.size() > 0) {
                     Hashtable eventData = (Hashtable)this.pendingEvents.firstElement();
                     int eventType = (Integer)eventData.get("code");
                     Object[] payload = (Object[])eventData.get("data");
                     if (payload != null) {
                        // payload[0] is always read as the acting seat. The later payload slots
                        // depend on the code.
                        eventSeat = (Integer)payload[0];
                     }

                     switch(eventType) {
                     // 508 settles the current discard with whatever claim states are set.
                     case 508:
                        this.resolveDiscard();
                        break;
                     // 816 gives the seat state 6. If that seat is the one whose turn it is, the
                     // hand ends at once through finishHand; otherwise the claim is weighed
                     // against the others in resolveDiscard.
                     case 816:
                        this.seatStates[eventSeat - 1] = 6;
                        this.claimedSets[eventSeat - 1] = (TileList)payload[1];
                        if (currentSeat == eventSeat) {
                           actingSeat = eventSeat;
                           this.finishHand();
                        } else {
                           this.resolveDiscard();
                        }
                        break;
                     case 818:
                        this.seatStates[eventSeat - 1] = 2;
                        this.claimedSets[eventSeat - 1] = (TileList)payload[1];
                        this.resolveDiscard();
                        break;
                     // 820 carries a meld type in payload[1] and its tiles in payload[2]. The wall
                     // reserve grows by 2 whatever the type.
                     case 820:
                        int meldType = (Integer)payload[1];
                        TileList meldTiles = (TileList)payload[2];
                        this.wallReserve += 2;
                        // Type 1 is a claim on the discard and competes as state 1. Type 2 and any
                        // other type are made from the seat's own tiles: they are reported to the
                        // controller and the Player2 and followed by a replacement draw for
                        // currentSeat.
                        if (meldType == 1) {
                           this.seatStates[eventSeat - 1] = 1;
                           this.claimedSets[eventSeat - 1] = meldTiles;
                           this.resolveDiscard();
                        } else {
                           if (meldType == 2) {
                              this.controller.onConcealedGang(eventSeat, meldTiles);
                              this.players[eventSeat - 1].concealedKong(meldTiles);
                           } else {
                              this.controller.onExtraGang(eventSeat, meldTiles);
                              this.players[eventSeat - 1].addedKong((Tile)meldTiles.elementAt(0));
                           }

                           this.drawFromWall();
                        }
                        break;
                     case 822:
                        this.seatStates[eventSeat - 1] = 3;
                        this.claimedSets[eventSeat - 1] = (TileList)payload[1];
                        this.resolveDiscard();
                        break;
                     // 828 is a discard by eventSeat. The computer seats other than the discarder
                     // are asked whether they claim it.
                     case 828:
                        this.lastDiscard = (Tile)payload[1];
                        boolean anyClaim = false;
                        // idx starts at 1, so seat 1 (index 0) is never asked here. The discarder
                        // is skipped too; for example, with eventSeat 3 only indices 1 and 3,
                        // seats 2 and 4, are polled.
                        int idx = 1;

                        do {
                           if (idx + 1 != eventSeat) {
                              this.seatStates[idx] = this.players[idx].chooseAction(this.lastDiscard);
                              this.claimedSets[idx] = this.players[idx].getPendingGroup();
                              if (this.seatStates[idx] != 0) {
                                 anyClaim = true;
                              }
                           }

                           ++idx;
                        } while(idx < 4);

                        // Only when no seat claimed is the next seat in turn order asked for a
                        // chow, and never when that seat is 1. For example, a discard by seat 2
                        // has next seat 1, so nobody is asked; a discard by seat 1 asks seat 4.
                        if (!anyClaim) {
                           int nextSeat = nextSeat(eventSeat);
                           if (nextSeat != 1) {
                              this.seatStates[nextSeat - 1] = this.players[nextSeat - 1].wantsChow(this.lastDiscard) ? 3 : 0;
                              this.claimedSets[nextSeat - 1] = this.players[nextSeat - 1].getPendingGroup();
                           }
                        }

                        // Seat 1's own discard is also passed to its Player2.
                        if (eventSeat == 1) {
                           this.players[0].onPlayed(this.lastDiscard);
                        }

                        // When onDiscard returns false, the claims are resolved here after a
                        // pause. At speed 0 the pause is 1200 ms; at speed 3 it is 600 ms.
                        if (!this.controller.onDiscard(eventSeat, this.lastDiscard, anyClaim)) {
                           pauseFor(1200 - 200 * this.state.speed);
                           this.resolveDiscard();
                        }
                        break;
                     default:
                        break;
                     }

                     // The head is dropped only now, after its handler ran. Each handled event
                     // flags a repaint.
                     this.pendingEvents.removeElementAt(0);
                     Config.repaintPending = true;
                  }

                  Config.repaintPending = false;
                  // One frame pause between ticks, then input handling and a repaint.
                  pauseFor(1000 / framesPerSecond);
                  this.handleInput();
                  this.state.repaint();
                  this.state.serviceRepaints();
               } else {
                  // Deal stages run here while state.loading is set. The stage counter only
                  // changes while the screen is 44.
                  ++this.idleTicks;
                  if (this.idleTicks > 99999) {
                     this.idleTicks = 0;
                  } else if (this.state.screen == 44) {
                     // Stage 0 picks the opening screen: 119 in computer mode unless
                     // BaseScreen.active is set, otherwise 120. handleInput moves 119 on to 120,
                     // and 120 to screen 44 at stage 1 once transitionDone is 1.
                     if (this.state.stage == 0) {
                        if (Config.computerMode && !BaseScreen.active) {
                           this.state.screen = 119;
                        } else {
                           this.state.screen = 120;
                        }
                     } else if (this.state.stage == 1) {
                        this.state.stage = 2;
                     } else if (this.state.stage == 2) {
                        this.state.stage = 3;
                     } else if (this.state.stage == 3) {
                        this.state.screen = 54;
                     } else if (this.state.stage != 4) {
                        if (this.state.stage == 5) {
                           if (Mi.voiceMode == 1) {
                              Mi.sounds.playSezi0();
                           }
                        } else if (this.state.stage == 8) {
                           if (Mi.voiceMode == 1) {
                              Mi.sounds.playSezi1();
                           }
                        } else if (this.state.stage == 9) {
                           // Stage 9 allocates the per-hand tables. It must come before stage 10,
                           // since shuffleWall appends to wall, and before stage 11, since
                           // dealHands writes hands and bonusPiles.
                           this.players = new Player2[4];
                           currentSeat = 1;
                           this.wall = new TileList();
                           this.wallReserve = 8;
                           this.hands = new TileList[4];
                           this.bonusPiles = new TileList[4];
                           this.seatStates = new int[4];
                           this.claimedSets = new TileList[4];
                           this.pendingEvents = new Vector();

                           // Any active item in slots 0..3 makes seat 1 the dealer, so dealHands
                           // later builds that item's hand for seat 1.
                           for(int idx = 0; idx < 4; ++idx) {
                              if (Config.itemActive[idx]) {
                                 Mi.dealerSeat = 1;
                              }
                           }
                        } else if (this.state.stage == 10) {
                           this.shuffleWall();
                        } else if (this.state.stage == 11) {
                           this.dealHands();
                        }
                     }

                     // Stage 14 follows one tick after stage 13. It creates the Player2 objects
                     // from the dealt hands, resets ranges and display flags, sets currentSeat to
                     // the dealer, checks the dealer's 14 tiles for an immediate win and starts
                     // the first turn. Setting stage back to 0 keeps the increment below from
                     // firing.
                     if (this.state.stage > 13) {
                        this.state.stage = 0;
                        Config.rangeStart = 0;
                        Config.rangeEnd = 13;
                        Config.altRangeStart = 0;
                        Config.altRangeEnd = 13;
                        Config.showHints = false;
                        Config.showScores = false;
                        Config.showBonus = false;
                        Config.showDiscards = false;
                        this.state.cursorPos = 0;
                        Config.turnCount = 0;
                        currentSeat = Mi.dealerSeat;
                        int idx = 0;

                        do {
                           // Each Player2 gets this thread, its seat number 1..4 and the hand
                           // dealt to that seat.
                           this.players[idx] = new Player2(this, idx + 1, this.hands[idx]);
                        } while(++idx < 4);

                        this.controller.setPlayerHand(this.hands[0]);
                        if (Mi.dealerSeat == 1) {
                           // A dealer holding 14 tiles may already have a winning hand. Seat 1
                           // records this in Config and on the mahjong object; other seats record
                           // it in selfDrawnWin.
                           if (this.controller.board.canHu(null)) {
                              Config.dealerReady = true;
                              this.controller.board.selfDrawnWin = true;
                              Mi.showPrompt(0);
                           } else {
                              this.controller.board.selfDrawnWin = false;
                              Config.dealerReady = false;
                           }
                        } else if (this.players[Mi.dealerSeat - 1].winsWith(null)) {
                           this.players[Mi.dealerSeat - 1].selfDrawnWin = true;
                        } else {
                           this.players[Mi.dealerSeat - 1].selfDrawnWin = false;
                        }

                        // A computer dealer waits 500 ms before endTurn hands it the first move.
                        if (currentSeat != 1) {
                           try {
                              Thread.sleep(500L);
                           } catch (InterruptedException ignored) {
                           }
                        }

                        this.endTurn();
                        Config.roundStarted = true;
                     }

                     // Config.busy holds the counter, which is how screen 55 keeps the deal
                     // waiting at stage 4.
                     if (this.state.stage > 3 && !Config.busy) {
                        ++this.state.stage;
                     }
                  }

                  pauseFor(1000 / framesPerSecond);
                  this.handleInput();
                  this.state.repaint();
                  this.state.serviceRepaints();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Deals the starting hands from the front of the shuffled wall, going through seats 1..4 in
    * order: the dealer takes 14 tiles and the others 13. An active item in slots 0..3 instead
    * gives the dealer a prearranged hand, pulled out of the wall by tile number before the other
    * seats are dealt. Hands of seats 2..4 are sorted; seat 1's hand is left in the order it was
    * built.
    */
   private void dealHands() {
      this.controller.board.ready = false;
      this.seatCounters = new int[4];
      this.seatCounters[0] = 0;
      this.seatCounters[1] = 0;
      this.seatCounters[2] = 0;
      this.seatCounters[3] = 0;
      int seat = 0;

      do {
         this.hands[seat] = new TileList();
         this.bonusPiles[seat] = new TileList();
         int tileCount = seat + 1 == Mi.dealerSeat ? 14 : 13;
         // The item checks run in slot order, so with several items active only the lowest slot is
         // used. Each branch sets dealerSeat to 1, which stage 9 has already done whenever one of
         // these items is active.
         if (seat + 1 == Mi.dealerSeat && Config.itemActive[0]) {
            Mi.dealerSeat = 1;
            // Chooses one of the three 14-number lists at random.
            int pick = Math.abs((new Random()).nextInt()) % 3 + 1;
            int[] tiles = new int[14];
            int[] tilesA = new int[]{4, 8, 12, 1, 2, 11, 15, 20, 19, 24, 28, 32, 120, 100};
            int[] tilesB = new int[]{37, 41, 45, 49, 53, 57, 61, 65, 69, 38, 70, 64, 133, 75};
            int[] tilesC = new int[]{73, 74, 81, 85, 86, 93, 97, 98, 105, 76, 108, 88, 121, 12};
            if (pick == 1) {
               tiles = tilesA;
            } else if (pick == 2) {
               tiles = tilesB;
            } else if (pick == 3) {
               tiles = tilesC;
            }

            // toMatch holds the wanted numbers as Integers. Each is removed once matched, so no
            // number is taken twice.
            Vector toMatch = new TileList();

            for(int idx = 0; idx < tiles.length; ++idx) {
               Integer tileNum = new Integer(tiles[idx]);
               toMatch.addElement(tileNum);
            }

            TileList special = new TileList();

            // After a removal, --wi makes the loop look again at the slot the next tile shifted
            // into. The scan stops early once all 14 numbers are found; otherwise it runs to the
            // end of the wall.
            for(int wi = 0; wi < this.wall.size(); ++wi) {
               Tile tile = (Tile)this.wall.elementAt(wi);

               for(int ti = 0; ti < toMatch.size(); ++ti) {
                  if (tile.number == (Integer)toMatch.elementAt(ti)) {
                     special.addElement(tile);
                     this.wall.removeElement(tile);
                     toMatch.removeElementAt(ti);
                     --wi;
                     break;
                  }
               }

               if (toMatch.size() == 0 && special.size() == 14) {
                  break;
               }
            }

            // The pulled tiles replace the empty hand made above; none of them go to the bonus
            // pile.
            this.hands[seat] = special;
         } else if (seat + 1 == Mi.dealerSeat && Config.itemActive[1]) {
            Mi.dealerSeat = 1;
            this.hands[seat] = this.buildDragonHand();
         } else if (seat + 1 == Mi.dealerSeat && Config.itemActive[2]) {
            Mi.dealerSeat = 1;
            this.hands[seat] = this.buildWindHand();
         } else if (seat + 1 == Mi.dealerSeat && Config.itemActive[3]) {
            Mi.dealerSeat = 1;
            this.hands[seat] = this.buildPairsHand();
         } else {
            int dealt = 0;

            // bonus tiles go aside and do not count toward the hand size
            while(dealt < tileCount) {
               // Tiles come off the front of the wall. Every flower adds one extra draw, so a
               // 13-tile seat that meets 2 flowers takes 15 tiles in all.
               Tile drawn = this.drawTile();
               if (drawn.isFlower()) {
                  this.bonusPiles[seat].addElement(drawn);
               } else {
                  this.hands[seat].addElement(drawn);
                  ++dealt;
               }
            }
         }

         if (seat != 0) {
            GameBase.sortTiles(this.hands[seat]);
         }

         ++seat;
      } while(seat < 4);

   }

   /**
    * Returns the front tile of the wall, or null once no more than wallReserve tiles remain.
    * Example: with wallReserve 10 and 11 tiles left, one more tile is drawn and the next call
    * returns null.
    */
   private Tile drawTile() {
      if (this.wall.size() <= this.wallReserve) {
         return null;
      } else {
         Tile drawn = (Tile)this.wall.elementAt(0);
         this.wall.removeElementAt(0);
         return drawn;
      }
   }

   /**
    * Hands the move to currentSeat. A computer seat decides through its Player2; for seat 1,
    * hasDiscarded is cleared before the controller's endTurn.
    */
   private void endTurn() {
      if (currentSeat != 1) {
         this.players[currentSeat - 1].decideMove();
      } else {
         this.state.hasDiscarded = false;
         this.controller.endTurn();
      }

   }

   /**
    * Checks the three seats after currentSeat in turn order for state 3 and returns the first
    * match, recording it in claimSeat; it returns 0 when none is found. Example: currentSeat 3
    * checks seats 2, 1 and 4.
    */
   private int findChowSeat() {
      int seat = nextSeat(currentSeat);
      int checks = 0;

      do {
         if (this.seatStates[seat - 1] == 3) {
            claimSeat = seat;
            System.out.println("TackID=" + claimSeat);
            return seat;
         }

         seat = nextSeat(seat);
      } while(++checks < 3);

      return 0;
   }

   /**
    * Ends the hand won by actingSeat. For seat 1, the tiles stored with its claim go to endHand as
    * they are. For a computer seat, its Player2 builds the result: element 0 is a Hashtable
    * holding "score", and the deltas computed from it are stored on the controller first. The
    * boolean given to endHand is true when the winner is the seat whose turn it is. An exception
    * is printed and stops endHand from being called.
    */
   private void finishHand() {
      try {
         boolean[] winFlags = new boolean[5];
         System.out.println("actor = " + actingSeat);
         TileList resultTiles;
         int bestIndex;
         if (actingSeat == 1) {
            resultTiles = this.claimedSets[actingSeat - 1];
         } else {
            // Only slots 0 and 1 come from the player. bestIndex ends as the highest slot set, or
            // -1 when none is.
            winFlags[0] = this.players[actingSeat - 1].discardWin;
            winFlags[1] = this.players[actingSeat - 1].selfDrawnWin;
            winFlags[2] = false;
            winFlags[3] = false;
            winFlags[4] = false;
            bestIndex = -1;

            for(int idx = 0; idx < 5; ++idx) {
               if (winFlags[idx]) {
                  bestIndex = idx;
               }
            }

            // With only selfDrawnWin set, bestIndex is 1 and bonusCode becomes 4. It becomes 8 if
            // afterKong is also true. With only discardWin set, bonusCode is left unchanged.
            if (bestIndex >= 1 && bestIndex <= 4) {
               bonusCode = bestIndex + 3;
            }

            if (bestIndex == 1 && this.players[actingSeat - 1].afterKong) {
               bonusCode = 8;
            }

            // The seat that raised the event is passed to buildWinScore along with the win.
            resultTiles = this.players[actingSeat - 1].buildWinScore(eventSeat);
            Hashtable scorePayload = (Hashtable)resultTiles.elementAt(0);
            int points = (Integer)scorePayload.get("score");
            this.controller.pendingScores = this.controller.calcScoreDeltas(points);
         }

         this.controller.endHand(actingSeat, actingSeat == currentSeat, resultTiles);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Settles claims on lastDiscard from seatStates. The searches start from the seat after
    * currentSeat in turn order, and priority is strict: state 6 ends the hand, else 2, else 1,
    * else 3 takes the tile. Within each search the first seat found wins a tie. Afterwards all
    * states are cleared. If nothing was claimed, play passes to the seat after eventSeat, which
    * draws.
    */
   private void resolveDiscard() {
      int resultCode = 0;
      int claimant = 0;
      int seat = nextSeat(currentSeat);
      int checks = 0;

      do {
         if (this.seatStates[seat - 1] == 6) {
            claimant = seat;
            break;
         }

         seat = nextSeat(seat);
      } while(++checks < 3);

      // actingSeat is written before the branch, so a later search overwrites it only when no seat
      // holds state 6.
      actingSeat = claimant;
      int pengSeat;
      if (claimant != 0) {
         if (Mi.voiceMode == 1) {
            // Seats 2..4 choose their sound by their level in Config: 6 or less plays the playNan
            // variant, above 6 the playNv variant. Seat 1 always plays playNan. The same rule
            // repeats for each kind of claim below.
            switch (actingSeat) {
               case 1:
                  Mi.sounds.playNanHu();
                  break;
               case 2:
                  if (Config.seat2Level <= 6) {
                     Mi.sounds.playNanHu();
                  } else {
                     Mi.sounds.playNvHu();
                  }
                  break;
               case 3:
                  if (Config.seat3Level <= 6) {
                     Mi.sounds.playNanHu();
                  } else {
                     Mi.sounds.playNvHu();
                  }
                  break;
               case 4:
                  if (Config.seat4Level <= 6) {
                     Mi.sounds.playNanHu();
                  } else {
                     Mi.sounds.playNvHu();
                  }
                  break;
               default:
                  break;
            }
         }

         pauseFor(300L);
         this.finishHand();
         // resultCode 6 leaves currentSeat as it was, and no draw follows.
         resultCode = 6;
      } else {
         pengSeat = nextSeat(currentSeat);
         checks = 0;

         do {
            if (this.seatStates[pengSeat - 1] == 2) {
               claimant = pengSeat;
               claimSeat = pengSeat;
               System.out.println("TackID=" + claimSeat);
               break;
            }

            pengSeat = nextSeat(pengSeat);
         } while(++checks < 3);

         actingSeat = claimant;
         if (claimant != 0) {
            if (Mi.voiceMode == 1) {
               // This switch reads claimSeat, which was set together with claimant just above.
               switch (claimSeat) {
                  case 1:
                     Mi.sounds.playNanPeng();
                     break;
                  case 2:
                     if (Config.seat2Level <= 6) {
                        Mi.sounds.playNanPeng();
                     } else {
                        Mi.sounds.playNvPeng();
                     }
                     break;
                  case 3:
                     if (Config.seat3Level <= 6) {
                        Mi.sounds.playNanPeng();
                     } else {
                        Mi.sounds.playNvPeng();
                     }
                     break;
                  case 4:
                     if (Config.seat4Level <= 6) {
                        Mi.sounds.playNanPeng();
                     } else {
                        Mi.sounds.playNvPeng();
                     }
                     break;
                  default:
                     break;
               }
            }

            pauseFor(300L);
            // The claimant takes the discard, becomes currentSeat and moves next without drawing.
            this.players[actingSeat - 1].peng(this.lastDiscard, this.claimedSets[actingSeat - 1]);
            this.controller.onPeng(actingSeat, this.lastDiscard, this.claimedSets[actingSeat - 1]);
            currentSeat = actingSeat;
            this.endTurn();
            resultCode = 2;
         } else {
            actingSeat = this.findGangSeat();
            if (actingSeat != 0) {
               if (Mi.voiceMode == 1) {
                  // claimSeat was set by findGangSeat, so it matches actingSeat here.
                  switch (claimSeat) {
                     case 1:
                        System.out.println("1111111111111111111111111");
                        Mi.sounds.playNanGang();
                        break;
                     case 2:
                        System.out.println("222222222222222222222222");
                        if (Config.seat2Level <= 6) {
                           Mi.sounds.playNanGang();
                        } else {
                           Mi.sounds.playNvGang();
                        }
                        break;
                     case 3:
                        System.out.println("333333333333333333333333");
                        if (Config.seat3Level <= 6) {
                           Mi.sounds.playNanGang();
                        } else {
                           Mi.sounds.playNvGang();
                        }
                        break;
                     case 4:
                        System.out.println("4444444444444444444444444");
                        if (Config.seat4Level <= 6) {
                           Mi.sounds.playNanGang();
                        } else {
                           Mi.sounds.playNvGang();
                        }
                        break;
                     default:
                        break;
                  }
               }

               pauseFor(300L);
               // After exposedKong, the claimant becomes currentSeat and draws a replacement
               // through drawFromWall, which also starts its turn.
               this.players[actingSeat - 1].exposedKong(this.lastDiscard, this.claimedSets[actingSeat - 1]);
               this.controller.onGang(actingSeat, this.lastDiscard, this.claimedSets[actingSeat - 1]);
               currentSeat = actingSeat;
               this.drawFromWall();
               resultCode = 1;
            } else {
               actingSeat = this.findChowSeat();
               if (actingSeat != 0) {
                  if (Mi.voiceMode == 1) {
                     switch (claimSeat) {
                        case 1:
                           Mi.sounds.playNanChi();
                           break;
                        case 2:
                           if (Config.seat2Level <= 6) {
                              Mi.sounds.playNanChi();
                           } else {
                              Mi.sounds.playNvChi();
                           }
                           break;
                        case 3:
                           if (Config.seat3Level <= 6) {
                              Mi.sounds.playNanChi();
                           } else {
                              Mi.sounds.playNvChi();
                           }
                           break;
                        case 4:
                           if (Config.seat4Level <= 6) {
                              Mi.sounds.playNanChi();
                           } else {
                              Mi.sounds.playNvChi();
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  pauseFor(300L);
                  // As with state 2, the claimant takes the tile, becomes currentSeat and moves
                  // without drawing.
                  this.players[actingSeat - 1].chow(this.lastDiscard, this.claimedSets[actingSeat - 1]);
                  this.controller.onChi(actingSeat, this.lastDiscard, this.claimedSets[actingSeat - 1]);
                  currentSeat = actingSeat;
                  this.endTurn();
                  resultCode = 3;
               }
            }
         }
      }

      // Clearing every state keeps the claims on this discard from carrying over to the next one.
      int idx = 0;

      do {
         this.seatStates[idx] = 0;
      } while(++idx < 4);

      // Example: seat 3 discarded and nobody claimed, so currentSeat becomes nextSeat(3) = 2 and
      // seat 2 draws.
      if (resultCode == 0) {
         currentSeat = eventSeat;
         currentSeat = nextSeat(currentSeat);
         this.drawFromWall();
      }

   }

   /**
    * Releases each Player2's engine and drops the wall and the controller reference. It is
    * synchronized on this object, like postEvent.
    */
   protected final synchronized void dispose() {
      int idx = 0;

      do {
         if (this.players[idx] != null) {
            this.players[idx].releaseEngine();
         }
      } while(++idx < 4);

      this.wall.removeAllElements();
      this.wall = null;
      this.controller = null;
   }

   /**
    * Queues one event for run to handle on a later tick. The code is boxed as an Integer under
    * "code". data is stored only when non-null, in which case run keeps the previous eventSeat.
    * notifyAll wakes any thread waiting on this object's monitor.
    */
   public final synchronized void postEvent(int event, Object[] data) {
      Hashtable payload = new Hashtable();
      payload.put("code", new Integer(event));
      if (data != null) {
         payload.put("data", data);
      }

      this.pendingEvents.addElement(payload);
      this.notifyAll();
   }

   // seats run 1..4; the seat after 1 is 4
   private static int nextSeat(int seat) {
      // Every other seat steps down by one, so play starting at seat 2 runs 2, 1, 4, 3.
      return seat == 1 ? 4 : seat - 1;
   }

   /**
    * Draws for currentSeat until a tile that is not a flower arrives. Every tile drawn, flower or
    * not, is reported to the controller and added to the seat's Player2. If the wall is down to
    * the reserve, the hand ends with seat 0 and an empty tile list; otherwise the seat's turn
    * begins through endTurn.
    */
   private void drawFromWall() {
      boolean drawn;

      // keep drawing while bonus tiles come up
      while(true) {
         Tile newTile = this.drawTile();
         if (newTile == null) {
            drawn = false;
            break;
         }

         this.controller.onDraw(currentSeat, newTile);
         this.players[currentSeat - 1].addToHand(newTile);
         if (!newTile.isFlower()) {
            drawn = true;
            break;
         }
      }

      if (!drawn) {
         this.controller.endHand(0, false, new TileList());
      } else {
         this.endTurn();
      }

   }

   /**
    * Same search as findChowSeat, but for state 1.
    */
   private int findGangSeat() {
      // Example: currentSeat 1 checks seats 4, 3 and 2, returning the first with state 1.
      int seat = nextSeat(currentSeat);
      int checks = 0;

      do {
         if (this.seatStates[seat - 1] == 1) {
            claimSeat = seat;
            System.out.println("TackID==================" + claimSeat);
            return seat;
         }

         seat = nextSeat(seat);
      } while(++checks < 3);

      return 0;
   }

   /**
    * Called once per tick from run. It dispatches on state.screen and reads key flags on state,
    * clearing each flag it acts on so a press is handled once. Scroll keys are not cleared here,
    * so a held key keeps moving its offset 3 pixels per tick. Branches that return early skip the
    * needsRefresh check at the end.
    */
   private void handleInput() {
      if (this.state.screen == 110) {
         if (this.state.cancelKey == 1) {
            // Cancel returns to Config.menuScreen, with menuReset copied from returnToMenu.
            this.state.screen = Config.menuScreen;
            if (Config.returnToMenu) {
               Config.menuReset = true;
            } else {
               Config.menuReset = false;
            }

            this.state.cancelKey = 0;
         }
      } else if (this.state.screen == 119) {
         if (this.state.transitionDone == 1) {
            this.state.screen = 120;
            this.state.transitionDone = 0;
         }

         // Down or num8 takes priority over up or num2 when both are set; each step moves
         // introScrollY by 3 and raises a direction flag.
         if (this.state.downKey != 1 && this.state.num8Key != 1) {
            if (this.state.upKey == 1 || this.state.num2Key == 1) {
               Config.introScrollY -= 3;
               Config.scrollDown = true;
            }
         } else {
            Config.introScrollY += 3;
            Config.scrollUp = true;
         }
      } else if (this.state.screen == 120) {
         if (this.state.transitionDone == 1) {
            this.state.screen = 44;
            this.state.stage = 1;
            this.state.transitionDone = 0;
         }
      } else if (this.state.screen == 56) {
         // Screen 56 settles a finished hand. The computer-mode session checks run only when
         // allOut is set; otherwise seat 1 at 0 or below ends the run. The next hand starts only
         // if neither roundOver nor challengeWon was set.
         if (this.state.confirmKey == 1 || this.state.selectKey == 1) {
            if (!Config.roundOver) {
               // When a computer-mode session has run out, a seat whose score reached 0 decides
               // the result. Seat 1 at 0 ends the run. The first other seat at 0 raises the level
               // index, up to index 11, after which levelCapReached is set.
               if (Config.computerMode && Config.allOut) {
                  int idx = 0;

                  do {
                     if (this.state.scores[idx] == 0) {
                        if (idx == 0 && this.state.scores[0] == 0) {
                           Config.roundOver = true;
                           Config.playerWon = true;
                        } else if (idx != 0 && this.state.scores[idx] == 0) {
                           if (Config.levelIndex < 11) {
                              if (idx == 1) {
                                 ++Config.levelIndex;
                                 Config.seat2Level = Config.levelTable[Config.levelIndex];
                                 this.state.loadPortrait(Config.seat2Level);
                                 break;
                              }

                              if (idx == 2) {
                                 ++Config.levelIndex;
                                 Config.seat3Level = Config.levelTable[Config.levelIndex];
                                 this.state.loadPortrait(Config.seat3Level);
                                 break;
                              }

                              if (idx == 3) {
                                 ++Config.levelIndex;
                                 Config.seat4Level = Config.levelTable[Config.levelIndex];
                                 this.state.loadPortrait(Config.seat4Level);
                                 break;
                              }
                           } else {
                              levelCapReached = true;
                           }
                        }
                     }

                     ++idx;
                  } while(idx < 4);

                  // At the level cap, a seat-1 score strictly above all three others sets
                  // challengeWon and screen 10; any other non-zero seat-1 score ends the run.
                  if (levelCapReached) {
                     if (this.state.scores[0] != 0) {
                        if (this.state.scores[0] > this.state.scores[1] && this.state.scores[0] > this.state.scores[2] && this.state.scores[0] > this.state.scores[3]) {
                           Config.challengeWon = true;
                           this.state.screen = 10;
                        } else {
                           Config.roundOver = true;
                        }
                     }

                     levelCapReached = false;
                  }

                  // The scores are ranked only when every seat still holds a non-zero score.
                  if (this.state.scores[0] != 0 && this.state.scores[1] != 0 && this.state.scores[2] != 0 && this.state.scores[3] != 0) {
                     int[] orderedScores = new int[]{this.state.scores[0], this.state.scores[1], this.state.scores[2], this.state.scores[3]};

                     // One bubble pass that carries the largest score up to orderedScores[3];
                     // each smaller score it leaves behind sinks into place, so the scores end
                     // sorted: {9, 7, 5, 3} becomes {3, 5, 7, 9}.
                     for(idx = 0; idx < orderedScores.length - 1; ++idx) {
                        int temp;
                        if (orderedScores[idx] > orderedScores[idx + 1]) {
                           temp = orderedScores[idx];
                           orderedScores[idx] = orderedScores[idx + 1];
                           orderedScores[idx + 1] = temp;
                        }

                        for(int low = idx; low > 0 && orderedScores[low - 1] > orderedScores[low]; --low) {
                           temp = orderedScores[low - 1];
                           orderedScores[low - 1] = orderedScores[low];
                           orderedScores[low] = temp;
                        }
                     }

                     // orderedScores[0] is the lowest score, and the first seat from 1 to 4
                     // holding it decides the result. Example: scores {5, 3, 3, 9} pick seat 2,
                     // not seat 3, which moves levelIndex on and loads the new level for seat 2.
                     // Seat 1 holding the lowest score ends the run.
                     if (Config.levelIndex < 11) {
                        if (this.state.scores[0] == orderedScores[0]) {
                           Config.roundOver = true;
                           Config.playerWon = true;
                        } else if (this.state.scores[1] == orderedScores[0]) {
                           ++Config.levelIndex;
                           Config.seat2Level = Config.levelTable[Config.levelIndex];
                           this.state.loadPortrait(Config.seat2Level);
                        } else if (this.state.scores[2] == orderedScores[0]) {
                           ++Config.levelIndex;
                           Config.seat3Level = Config.levelTable[Config.levelIndex];
                           this.state.loadPortrait(Config.seat3Level);
                        } else if (this.state.scores[3] == orderedScores[0]) {
                           ++Config.levelIndex;
                           Config.seat4Level = Config.levelTable[Config.levelIndex];
                           this.state.loadPortrait(Config.seat4Level);
                        }
                     } else {
                        levelCapReached = true;
                     }

                     if (levelCapReached) {
                        // orderedScores[3] is the highest score. When seat 1 holds it past the
                        // level cap, challengeWon is set and the screen becomes 10.
                        if (this.state.scores[0] == orderedScores[3]) {
                           Config.challengeWon = true;
                           this.state.screen = 10;
                        } else {
                           Config.roundOver = true;
                           Config.playerWon = true;
                        }

                        levelCapReached = false;
                     }
                  }

                  // Whatever the outcome, the session counters reset, all four scores restart at
                  // 800000, and portraits are reloaded for the levels seats 2..4 now hold.
                  Config.allOut = false;
                  Config.clockTicks = 0;
                  this.state.scores[0] = 800000;
                  this.state.scores[1] = 800000;
                  this.state.scores[2] = 800000;
                  this.state.scores[3] = 800000;
                  Config.playerImages[Config.seat3Level] = Config.loadImage("/images/player/r" + Config.seat3Level + ".png");
                  Config.playerImages[Config.seat2Level] = Config.loadImage("/images/player/r" + Config.seat2Level + ".png");
                  Config.playerImages[Config.seat4Level] = Config.loadImage("/images/player/r" + Config.seat4Level + ".png");
               } else if (this.state.scores[0] <= 0) {
                  this.state.scores[0] = 0;
                  Config.roundOver = true;
               }

               // Starting the next hand: items are cleared, the deal passes on unless the
               // controller's dealerKeeps is set, resetGame drops the old hand, and the loading
               // stages restart at stage 0 of screen 44.
               if (!Config.roundOver && !Config.challengeWon) {
                  if (!this.state.hasWinner) {
                     this.state.pendingSelect = -1;
                     Config.pendingItem = null;

                     for(int idx = 0; idx < 8; ++idx) {
                        Config.itemActive[idx] = false;
                     }

                     if (!this.controller.dealerKeeps) {
                        // The deal passes on to the next seat in turn order, and the count of passes rises.
                        Mi.dealerSeat = Mahjong.getNextTurn(Mi.dealerSeat);
                        ++Mi.dealPasses;
                     }

                     this.state.menuVisible = false;
                     this.resetGame();
                     this.state.screen = 44;
                     this.state.stage = 0;
                     this.state.pendingSelect = -1;
                     Config.rangeStart = 0;
                     Config.rangeEnd = 13;
                     Config.altRangeStart = 0;
                     Config.altRangeEnd = 13;
                  } else {
                     this.state.pendingSelect = -1;
                     Config.pendingItem = null;

                     for(int idx = 0; idx < 8; ++idx) {
                        Config.itemActive[idx] = false;
                     }

                     if (!this.controller.dealerKeeps) {
                        Mi.dealerSeat = Mahjong.getNextTurn(Mi.dealerSeat);
                        ++Mi.dealPasses;
                     }

                     this.state.menuVisible = false;
                     this.resetGame();
                     this.state.screen = 44;
                     this.state.stage = 0;
                     Config.rangeStart = 0;
                     Config.rangeEnd = 13;
                     Config.altRangeStart = 0;
                     Config.altRangeEnd = 13;
                  }
               }

               // The press is used up: the out-of-money message waits for one of its own.
               this.state.confirmKey = 0;
               this.state.selectKey = 0;
            } else if (this.state.popupY == this.state.screenHeight / 2 + 30) {
               Config.dialogState = 0;
               this.state.scrollY = 0;
               Config.textLines = Config.wrapText(Config.messages[1], this.state.screenWidth - 20, this.state.font, '\n');
               this.state.screen = 57;
               this.state.popupY = 0;
            }
         }
      } else if (this.state.screen == 57) {
         // Acts only while Config.verified is set. dialogState 0 runs Config.verify on accountKey
         // with idTag, state 1 returns to screen 56, and state 2 returns to state 0 with the text
         // scrolled to the top.
         if (this.state.selectKey == 1 && Config.verified) {
            if (Config.dialogState == 0) {
               Config.keyBuffer = GameScreen.idTag;
               Config.inputBuffer = GameScreen.accountKey;
               if (Config.verify(Config.inputBuffer, Config.keyBuffer)) {
                  // On success seat 1 gains 10000 and a random item slot gains one count, and
                  // clearing roundOver lets the run continue. When playerWon is set, a fresh
                  // session starts with seat 1 at 810000 and the others at 800000.
                  this.state.scores[0] += 10000;
                  int itemIndex = Math.abs((new Random()).nextInt()) % 8;
                  ++Config.itemCounts[itemIndex];
                  if (Config.playerWon) {
                     Config.roundOver = false;
                     Config.allOut = false;
                     Config.clockTicks = 0;
                     this.state.scores[0] = 810000;
                     this.state.scores[1] = 800000;
                     this.state.scores[2] = 800000;
                     this.state.scores[3] = 800000;
                     Config.playerImages[Config.seat3Level] = Config.loadImage("/images/player/r" + Config.seat3Level + ".png");
                     Config.playerImages[Config.seat2Level] = Config.loadImage("/images/player/r" + Config.seat2Level + ".png");
                     Config.playerImages[Config.seat4Level] = Config.loadImage("/images/player/r" + Config.seat4Level + ".png");
                  } else if (Config.computerMode) {
                     Config.roundOver = false;
                     Config.allOut = false;
                  } else {
                     Config.roundOver = false;
                  }

                  Config.dialogState = 1;
                  this.state.screen = 57;
               } else {
                  Config.dialogState = 2;
               }
            } else if (Config.dialogState == 1) {
               this.state.screen = 56;
               Config.dialogState = 0;
            } else if (Config.dialogState == 2) {
               Config.dialogState = 0;
               this.state.scrollY = 0;
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         } else if (this.state.cancelKey == 1) {
            // Cancel in dialogState 0 leaves the game: items are cleared, the dealer passes on,
            // levelIndex goes back to 2, the display switches to the canvas at screen 2, and
            // Config.running false ends run's loop.
            if (Config.dialogState == 0) {
               this.state.pendingSelect = -1;
               Config.pendingItem = null;

               for(int idx = 0; idx < 8; ++idx) {
                  Config.itemActive[idx] = false;
               }

               if (!this.controller.dealerKeeps) {
                  Mi.dealerSeat = Mahjong.getNextTurn(Mi.dealerSeat);
                  ++Mi.dealPasses;
               }

               Config.levelIndex = 2;
               BaseScreen.active = false;
               Config.clockTicks = 0;
               Config.roundOver = false;
               Config.allOut = false;
               this.state.menuVisible = false;
               this.state.stage = 0;
               Config.rangeStart = 0;
               Config.rangeEnd = 13;
               Config.altRangeStart = 0;
               Config.altRangeEnd = 13;
               if (BaseScreen.menuMode == 1) {
                  BaseScreen.setMenuItem(BaseScreen.menuItem, -1);
               }

               Mi.display.setCurrent(Mi.instance.canvas);
               Mi.instance.canvas.changeScreen(2, false);
               Mi.instance.engine = null;
               Config.running = false;
            }

            if (Config.dialogState == 2) {
               this.state.scrollY = 0;
               Config.dialogState = 0;
            }

            this.state.cancelKey = 0;
         } else if (this.state.downKey != 1 && this.state.num8Key != 1) {
            if (this.state.upKey == 1 || this.state.num2Key == 1) {
               this.state.scrollY -= 3;
               Config.scrollDown = true;
            }
         } else {
            this.state.scrollY += 3;
            Config.scrollUp = true;
         }
      } else if (this.state.screen == 2) {
         // Screen 2 applies the hand's payouts when there is a winner, then moves to screen 56
         // either way.
         if (this.state.selectKey == 1) {
            if (this.state.hasWinner) {
               if (!Config.computerMode) {
                  if (Config.itemActive[7]) {
                     // Outside computer mode only seat 1's score changes. cheatMode sets it
                     // straight to the 9999000 cap.
                     this.state.scores[0] += Config.winnerGain;
                     if (BaseScreen.cheatMode) {
                        this.state.scores[0] = 9999000;
                     }
                  } else {
                     this.state.scores[0] += Config.ownGain;
                     if (BaseScreen.cheatMode) {
                        this.state.scores[0] = 9999000;
                     }
                  }
               } else if (Config.itemActive[7]) {
                  // With item 7 active in computer mode, seat 1 takes winnerShare whatever
                  // Mi.winnerSeat holds.
                  this.state.scores[0] += Config.winnerShare;
                  this.state.scores[1] += Config.loserShare;
                  this.state.scores[2] += Config.loserShare;
                  this.state.scores[3] += Config.loserShare;
                  ++Config.clockTicks;
                  // clockTicks counts settled hands, so the eighth hand (7 becomes 8) sets allOut
                  // and restarts the count. Any seat reaching 0 or below is clamped to 0 and also
                  // sets allOut.
                  if (Config.clockTicks > 7) {
                     Config.allOut = true;
                     Config.clockTicks = 0;
                  }

                  for(int idx = 0; idx < 4; ++idx) {
                     if (this.state.scores[idx] <= 0) {
                        this.state.scores[idx] = 0;
                        Config.allOut = true;
                     }
                  }
               } else {
                  // Mi.winnerSeat selects which seat gets winnerShare; the others each get loserShare.
                  if (Mi.winnerSeat == 1) {
                     this.state.scores[0] += Config.winnerShare;
                     this.state.scores[1] += Config.loserShare;
                     this.state.scores[2] += Config.loserShare;
                     this.state.scores[3] += Config.loserShare;
                  }

                  if (Mi.winnerSeat == 2) {
                     this.state.scores[0] += Config.loserShare;
                     this.state.scores[1] += Config.winnerShare;
                     this.state.scores[2] += Config.loserShare;
                     this.state.scores[3] += Config.loserShare;
                  }

                  if (Mi.winnerSeat == 3) {
                     this.state.scores[0] += Config.loserShare;
                     this.state.scores[1] += Config.loserShare;
                     this.state.scores[2] += Config.winnerShare;
                     this.state.scores[3] += Config.loserShare;
                  }

                  if (Mi.winnerSeat == 4) {
                     this.state.scores[0] += Config.loserShare;
                     this.state.scores[1] += Config.loserShare;
                     this.state.scores[2] += Config.loserShare;
                     this.state.scores[3] += Config.winnerShare;
                  }

                  ++Config.clockTicks;
                  if (Config.clockTicks > 7) {
                     Config.allOut = true;
                     Config.clockTicks = 0;
                  }

                  for(int idx = 0; idx < 4; ++idx) {
                     if (this.state.scores[idx] <= 0) {
                        this.state.scores[idx] = 0;
                        Config.allOut = true;
                     }
                  }
               }

               // Seat 1 is kept within 0..9999000, and at most 3200000 in computer mode. Seats
               // 2..4 are only clamped at 0 above.
               if (this.state.scores[0] > 9999000) {
                  this.state.scores[0] = 9999000;
               }

               if (this.state.scores[0] <= 0) {
                  this.state.scores[0] = 0;
               }

               if (Config.computerMode && this.state.scores[0] > 3200000) {
                  this.state.scores[0] = 3200000;
               }
            }

            this.state.screen = 56;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 4) {
         if (this.state.menuKey == 1 || this.state.cancelKey == 1) {
            this.state.screen = 1;
            this.state.menuKey = 0;
            this.state.cancelKey = 0;
         }
      } else if (this.state.screen == 50) {
         if (this.state.helpKey == 1 || this.state.cancelKey == 1) {
            this.state.screen = 1;
            this.state.helpKey = 0;
            this.state.cancelKey = 0;
         }
      } else if (this.state.screen == 51) {
         // Screen 51 picks among item slots 4..7 with itemCursor 0..3, which wraps at both ends.
         // Each move resets tableItemTimer to 20.
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 1;
               this.state.tableItemTimer = 20;
               this.state.cancelKey = 0;
               this.state.selectedAux = null;
            } else if (this.state.leftPress != 1 && this.state.upPress != 1) {
               if (this.state.rightPress == 1 || this.state.downPress == 1) {
                  if (Config.itemCursor < 3) {
                     ++Config.itemCursor;
                  } else {
                     Config.itemCursor = 0;
                  }

                  this.state.rightPress = 0;
                  this.state.downPress = 0;
                  this.state.tableItemTimer = 20;
               }
            } else {
               if (Config.itemCursor > 0) {
                  --Config.itemCursor;
               } else {
                  Config.itemCursor = 3;
               }

               this.state.leftPress = 0;
               this.state.upPress = 0;
               this.state.tableItemTimer = 20;
            }
         } else {
            // Item slots 4..7 belong to this screen. itemCursor 0..3 maps to those slots.
            for(int idx = 4; idx < 8; ++idx) {
               // A skill level of 999 marks the slot as not learned and zeroes the timer; a press
               // on a slot that is not learned does nothing more.
               if (Config.skillLevels[idx] == 999) {
                  this.state.tableItemTimer = 0;
                  Config.notLearned[idx] = true;
               }
            }

            if (!Config.notLearned[Config.itemCursor + 4]) {
               if (Config.itemCounts[Config.itemCursor + 4] > 0) {
                  // Slots 5 and 7 take effect at once and use up one count. Slots 4 and 6 go to
                  // screen 52 to choose a target, and their count is taken there.
                  if (Config.itemCursor + 4 == 5) {
                     this.state.screen = 1;
                     Config.itemAdded = true;
                     Config.itemActive[Config.itemCursor + 4] = true;
                     this.state.noteTicks = 0;
                     Config.targetCursor = 0;
                     --Config.itemCounts[Config.itemCursor + 4];
                  } else if (Config.itemCursor + 4 == 7) {
                     this.state.screen = 1;
                     this.state.noteTicks = 0;
                     Config.itemAdded = true;
                     Config.itemActive[Config.itemCursor + 4] = true;
                     Config.targetCursor = 0;
                     --Config.itemCounts[Config.itemCursor + 4];
                  } else {
                     this.state.screen = 52;
                     Config.targetCursor = 0;
                  }
               } else {
                  Config.outOfStock[Config.itemCursor + 4] = true;
                  this.state.tableItemTimer = 0;
               }
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 52) {
         // targetCursor 0..2 wraps at both ends. Only slots 4 and 6 reach this screen: slot 6 goes
         // on to screen 53 with its count taken, and slot 4 is activated and taken here.
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 51;
               this.state.cancelKey = 0;
            } else if (this.state.prevKey != 1 && this.state.leftKey != 1) {
               if (this.state.nextKey == 1 || this.state.rightKey == 1) {
                  if (Config.targetCursor < 2) {
                     ++Config.targetCursor;
                  } else {
                     Config.targetCursor = 0;
                  }

                  this.state.nextKey = 0;
                  this.state.rightKey = 0;
               }
            } else {
               if (Config.targetCursor > 0) {
                  --Config.targetCursor;
               } else {
                  Config.targetCursor = 2;
               }

               this.state.prevKey = 0;
               this.state.leftKey = 0;
            }
         } else if (Config.itemCursor + 4 == 6) {
            this.state.screen = 53;
            --Config.itemCounts[Config.itemCursor + 4];
         } else {
            this.state.screen = 1;
            Config.itemAdded = true;
            Config.itemActive[Config.itemCursor + 4] = true;
            --Config.itemCounts[Config.itemCursor + 4];
            this.state.noteTicks = 0;
         }
      } else if (this.state.screen == 53) {
         if (this.state.cancelKey == 1) {
            this.state.screen = 51;
            this.state.cancelKey = 0;
         }
      } else if (this.state.screen == 54) {
         // Confirm opens the dealing-item menu; cancel goes straight back to the deal at stage 4.
         // Both leave the stage at 4.
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 44;
               this.state.stage = 4;
               this.state.dealItemTimer = 20;
               this.state.cancelKey = 0;
               this.state.selectedAux = null;
            }
         } else {
            Config.itemCursor = 0;
            this.state.screen = 55;
            this.state.stage = 4;
            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 55) {
         // Uses the same cursor rules as screen 51, but over slots 0..3, the items dealHands and
         // stage 9 read.
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 44;
               this.state.stage = 4;
               this.state.dealItemTimer = 20;
               this.state.cancelKey = 0;
               this.state.selectedAux = null;
            } else if (this.state.leftPress != 1 && this.state.upPress != 1) {
               if (this.state.rightPress == 1 || this.state.downPress == 1) {
                  if (Config.itemCursor < 3) {
                     ++Config.itemCursor;
                  } else {
                     Config.itemCursor = 0;
                  }

                  this.state.rightPress = 0;
                  this.state.downPress = 0;
                  this.state.dealItemTimer = 20;
               }
            } else {
               if (Config.itemCursor > 0) {
                  --Config.itemCursor;
               } else {
                  Config.itemCursor = 3;
               }

               this.state.leftPress = 0;
               this.state.upPress = 0;
               this.state.dealItemTimer = 20;
            }
         } else {
            for(int idx = 0; idx < 4; ++idx) {
               if (Config.skillLevels[idx] == 999) {
                  this.state.dealItemTimer = 0;
                  Config.notLearned[idx] = true;
               }
            }

            if (!Config.notLearned[Config.itemCursor]) {
               if (Config.itemCounts[Config.itemCursor] > 0) {
                  this.state.screen = 44;
                  this.state.stage = 4;
                  this.state.noteTicks = 0;
                  // busy holds run's stage counter at stage 4 until it is cleared.
                  Config.busy = true;
                  Config.itemActive[Config.itemCursor] = true;
                  Config.targetCursor = 0;
                  --Config.itemCounts[Config.itemCursor];
               } else {
                  Config.outOfStock[Config.itemCursor] = true;
                  this.state.dealItemTimer = 0;
               }
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 58) {
         if (this.state.cancelKey == 1) {
            this.state.screen = 60;
            this.state.cancelKey = 0;
         } else if (this.state.downKey != 1 && this.state.num8Key != 1) {
            if (this.state.upKey == 1 || this.state.num2Key == 1) {
               this.state.listY -= 3;
               if (this.state.listY + this.state.font.getHeight() * this.state.lines.length < 50) {
                  this.state.listY = this.state.screenHeight;
               }
            }
         } else {
            this.state.listY += 3;
            if (this.state.listY > this.state.screenHeight) {
               this.state.listY = -this.state.font.getHeight() * this.state.lines.length + 50;
            }
         }
      } else if (this.state.screen == 60) {
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 1;
               this.state.cancelKey = 0;
            } else {
               // pauseMenuIndex 0..2 wraps at both ends. The early returns skip the needsRefresh
               // check.
               if (this.state.leftPress == 1 || this.state.upPress == 1) {
                  if (Config.pauseMenuIndex > 0) {
                     --Config.pauseMenuIndex;
                  } else {
                     Config.pauseMenuIndex = 2;
                  }

                  this.state.leftPress = 0;
                  this.state.upPress = 0;
                  return;
               }

               if (this.state.rightPress == 1 || this.state.downPress == 1) {
                  if (Config.pauseMenuIndex < 2) {
                     ++Config.pauseMenuIndex;
                  } else {
                     Config.pauseMenuIndex = 0;
                  }

                  this.state.rightPress = 0;
                  this.state.downPress = 0;
                  return;
               }
            }
         } else {
            // Entry 0 resumes play, entry 1 shows the help text wrapped to the screen width minus
            // 100, and entry 2 leaves the table after clearing items and passing the deal.
            if (Config.pauseMenuIndex == 0) {
               this.state.screen = 1;
            } else if (Config.pauseMenuIndex == 1) {
               this.state.lines = Config.wrapText(Config.helpText, this.state.screenWidth - 100, this.state.font, '\n');
               this.state.screen = 58;
            } else {
               this.state.pendingSelect = -1;
               Config.pendingItem = null;

               for(int idx = 0; idx < 8; ++idx) {
                  Config.itemActive[idx] = false;
               }

               if (!this.controller.dealerKeeps) {
                  Mi.dealerSeat = Mahjong.getNextTurn(Mi.dealerSeat);
                  ++Mi.dealPasses;
               }

               this.state.menuVisible = false;
               this.state.stage = 0;
               Config.rangeStart = 0;
               Config.rangeEnd = 13;
               Config.altRangeStart = 0;
               Config.altRangeEnd = 13;
               this.state.leaveTable();
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 61) {
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 1;
               this.state.cancelKey = 0;
            } else {
               // subIndex 0..1 wraps at both ends.
               if (this.state.leftPress == 1 || this.state.upPress == 1) {
                  if (Config.subIndex > 0) {
                     --Config.subIndex;
                  } else {
                     Config.subIndex = 1;
                  }

                  this.state.leftPress = 0;
                  this.state.upPress = 0;
                  return;
               }

               if (this.state.rightPress == 1 || this.state.downPress == 1) {
                  if (Config.subIndex < 1) {
                     ++Config.subIndex;
                  } else {
                     Config.subIndex = 0;
                  }

                  this.state.rightPress = 0;
                  this.state.downPress = 0;
                  return;
               }
            }
         } else {
            // Entry 0 opens screen 62 with messages[0] wrapped; entry 1 opens the detail list on
            // screen 63 at its first entry.
            if (Config.subIndex == 0) {
               Config.payState = 0;
               this.state.scrollY = 0;
               Config.textLines = Config.wrapText(Config.messages[0], this.state.screenWidth - 100, this.state.font, '\n');
               this.state.screen = 62;
            } else if (Config.subIndex == 1) {
               this.state.scrollY = 0;
               this.state.screen = 63;
               Config.detailIndex = 0;
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 62) {
         if (this.state.selectKey == 1 && Config.verified) {
            if (Config.payState == 0) {
               Config.keyBuffer = GameScreen.serverKey;
               Config.inputBuffer = GameScreen.accountKey;

               // verify runs tryCount times. Every attempt that passes adds 10000 and one random
               // item count, and payState ends as 1 or 2 according to the last attempt.
               for(int attempt = 0; attempt < Config.tryCount; ++attempt) {
                  if (Config.verify(Config.inputBuffer, Config.keyBuffer)) {
                     this.state.scores[0] += 10000;
                     int idx = Math.abs((new Random()).nextInt()) % 8;
                     ++Config.itemCounts[idx];
                     Config.payState = 1;
                  } else {
                     Config.payState = 2;
                  }
               }
            } else if (Config.payState == 1) {
               Config.payState = 0;
               this.state.screen = 61;
            } else {
               Config.payState = 0;
            }

            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         } else if (this.state.cancelKey == 1) {
            this.state.screen = 61;
            Config.payState = 0;
            this.state.cancelKey = 0;
         } else if (this.state.downKey != 1 && this.state.num8Key != 1) {
            if (this.state.upKey == 1 || this.state.num2Key == 1) {
               this.state.scrollY -= 3;
               Config.scrollDown = true;
            }
         } else {
            this.state.scrollY += 3;
            Config.scrollUp = true;
         }
      } else if (this.state.screen == 63) {
         if (this.state.confirmKey != 1 && this.state.selectKey != 1) {
            if (this.state.cancelKey == 1) {
               this.state.screen = 61;
               this.state.cancelKey = 0;
            } else if (this.state.leftPress != 1 && this.state.upPress != 1) {
               if (this.state.rightPress == 1 || this.state.downPress == 1) {
                  // detailIndex 0..7 wraps at both ends.
                  if (Config.detailIndex < 7) {
                     ++Config.detailIndex;
                  } else {
                     Config.detailIndex = 0;
                  }

                  this.state.rightPress = 0;
                  this.state.downPress = 0;
               }
            } else {
               if (Config.detailIndex > 0) {
                  --Config.detailIndex;
               } else {
                  Config.detailIndex = 7;
               }

               this.state.leftPress = 0;
               this.state.upPress = 0;
            }
         } else {
            // Entry n shows messages[n + 2]; for example detailIndex 3 shows messages[5].
            if (Config.detailIndex == 0) {
               Config.textLines = Config.wrapText(Config.messages[2], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 1) {
               Config.textLines = Config.wrapText(Config.messages[3], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 2) {
               Config.textLines = Config.wrapText(Config.messages[4], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 3) {
               Config.textLines = Config.wrapText(Config.messages[5], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 4) {
               Config.textLines = Config.wrapText(Config.messages[6], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 5) {
               Config.textLines = Config.wrapText(Config.messages[7], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 6) {
               Config.textLines = Config.wrapText(Config.messages[8], this.state.screenWidth - 20, this.state.font, '\n');
            } else if (Config.detailIndex == 7) {
               Config.textLines = Config.wrapText(Config.messages[9], this.state.screenWidth - 20, this.state.font, '\n');
            }

            this.state.screen = 64;
            Config.payStateB = 0;
            this.state.scrollY = 0;
            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         }
      } else if (this.state.screen == 64) {
         if (this.state.selectKey == 1 && Config.verified) {
            if (Config.payStateB == 0) {
               Config.keyBuffer = GameScreen.cheatKey;
               Config.inputBuffer = GameScreen.accountKey;

               // Each passing attempt credits itemCounts[detailIndex]: 2 for entries 3 and 4, 5
               // for entry 6, and 1 for the rest. payStateB ends as the last attempt's outcome.
               for(int attempt = 0; attempt < Config.tryCount; ++attempt) {
                  if (Config.verify(Config.inputBuffer, Config.keyBuffer)) {
                     if (Config.detailIndex != 3 && Config.detailIndex != 4) {
                        if (Config.detailIndex == 6) {
                           Config.itemCounts[Config.detailIndex] += 5;
                        } else {
                           ++Config.itemCounts[Config.detailIndex];
                        }
                     } else {
                        Config.itemCounts[Config.detailIndex] += 2;
                     }

                     Config.payStateB = 1;
                  } else {
                     Config.payStateB = 2;
                  }
               }
            } else if (Config.payStateB == 1) {
               Config.payStateB = 0;
               this.state.screen = 63;
            } else if (Config.payStateB == 2) {
               Config.payStateB = 0;
               this.state.screen = 63;
            }

            this.state.scrollY = 0;
            this.state.confirmKey = 0;
            this.state.selectKey = 0;
         } else if (this.state.cancelKey == 1) {
            this.state.screen = 63;
            Config.payStateB = 0;
            this.state.cancelKey = 0;
         } else if (this.state.downKey != 1 && this.state.num8Key != 1) {
            if (this.state.upKey == 1 || this.state.num2Key == 1) {
               this.state.scrollY -= 3;
               Config.scrollDown = true;
            }
         } else {
            this.state.scrollY += 3;
            Config.scrollUp = true;
         }
      } else if (this.state.screen == 1) {
         // On the table screen, at most one of these keys is handled per tick, checked in this
         // order, each returning at once.
         if (this.state.selectKey == 1) {
            this.state.screen = 60;
            this.state.selectKey = 0;
            Config.pauseMenuIndex = 0;
            return;
         }

         if (this.state.cancelKey == 1) {
            this.state.screen = 61;
            Config.subIndex = 0;
            this.state.cancelKey = 0;
            Config.subIndex = 0;
            return;
         }

         if (this.state.pageKey == 1) {
            Config.itemCursor = 0;
            this.state.screen = 51;
            this.state.pageKey = 0;
            return;
         }

         if (this.state.menuKey == 1) {
            this.state.screen = 4;
            this.state.pendingSelect = -1;
            this.state.menuKey = 0;
            return;
         }

         if (this.state.helpKey == 1) {
            this.state.screen = 50;
            this.state.pendingSelect = -1;
            this.state.helpKey = 0;
            return;
         }

         // claimMode 0 moves the tile cursor; claimMode 1 maps keys to menu actions 0..4. claimMode 2
         // picks among three option slots; claimMode 3 picks a tile-menu entry.
         if (this.state.claimMode == 0) {
            this.state.pendingSelect = -1;
            if (this.state.leftKey == 1) {
               this.moveCursor(4);
            } else if (this.state.rightKey == 1) {
               this.moveCursor(6);
            } else if (this.state.upPress != 1 && this.state.downPress != 1 && this.state.confirmKey == 1) {
               Config.repaintPending = true;
               if (this.state.selectedTile == null) {
                  return;
               }

               this.state.hintShown = false;
               this.state.hintShownAlt = false;
               this.controller.sendDiscard(this.state.selectedTile);
               this.state.selectedTile = null;
               this.state.confirmKey = 0;
            }
         } else if (this.state.claimMode == 1) {
            // Each enabled direction maps to one action: up 0, down 1, right 2, left 3. Confirm,
            // action 4, needs no enable flag. Several can fire in one tick, each clearing its own
            // key.
            if (this.state.upPress == 1 && this.state.enabled[0]) {
               this.state.clearSelection();
               this.handleClaimChoice(0);
               this.state.upPress = 0;
            }

            if (this.state.downPress == 1 && this.state.enabled[1]) {
               this.state.clearSelection();
               this.handleClaimChoice(1);
               this.state.downPress = 0;
            }

            if (this.state.rightKey == 1 && this.state.enabled[2]) {
               this.state.clearSelection();
               this.handleClaimChoice(2);
               this.state.rightKey = 0;
            }

            if (this.state.leftKey == 1 && this.state.enabled[3]) {
               this.state.clearSelection();
               this.handleClaimChoice(3);
               this.state.leftKey = 0;
            }

            if (this.state.confirmKey == 1) {
               this.state.clearSelection();
               this.handleClaimChoice(4);
               this.state.confirmKey = 0;
            }
         } else if (this.state.claimMode == 2) {
            if (this.state.leftKey == 1) {
               this.moveChowCursor(-1);
            } else if (this.state.rightKey == 1) {
               this.moveChowCursor(1);
            } else if (this.state.confirmKey == 1) {
               this.state.claimMode = 0;
               this.state.optionCursor = 0;
               // The chosen option row is sent and the tile cursor state is reset to claimMode 0.
               this.controller.sendChi(this.state.options[this.state.optionIndex]);
               Config.pendingItem = null;
               this.state.optionIndex = 0;
               this.state.confirmKey = 0;
            }
         } else if (this.state.claimMode == 3) {
            if (this.state.leftKey == 1) {
               this.moveGangCursor(-1);
            } else if (this.state.rightKey == 1) {
               this.moveGangCursor(1);
            } else if (this.state.confirmKey == 1) {
               this.state.claimMode = 0;
               this.state.gangOptions.removeAllElements();
               // sendGang takes a 1-based choice, so optionIndex 0 sends 1.
               this.controller.sendGang(this.state.optionIndex + 1);
               Config.pendingItem = null;
               this.state.optionIndex = 0;
               this.state.confirmKey = 0;
            }
         }
      }

      if (this.state.needsRefresh) {
         this.state.refresh();
      }
   }

   /**
    * Moves the highlight one tile left (key 4) or right (key 6) in the controller's hand, wrapping
    * at the ends. Left from position 0 jumps to 13 minus three times the size of meldGroups[0]:
    * with no melds that is 13, with one meld 10. Does nothing without a selected tile.
    */
   private void moveCursor(int steppingKey) {
      if (this.state.selectedTile == null) {
         return;
      }
      int meldTileCount = Mahjong.meldGroups[0].size() * 3;
      Vector tiles = this.controller.board.hand;
      int size = tiles.size();
      int position = tiles.indexOf(this.state.selectedTile);
      if (steppingKey == 4) {
         position = position == 0 ? 13 - meldTileCount : position - 1;
      } else if (steppingKey == 6) {
         position = position == size - 1 ? 0 : position + 1;
      }

      this.state.selectedTile.highlighted = false;
      this.state.selectedTile = (Tile)tiles.elementAt(position);
      this.state.selectedTile.highlighted = true;
   }

   /**
    * Carries out a menu choice: 0 declares a win, 1 a gang, 2 a peng, 3 a chow, and 4 passes and
    * returns to claimMode 0. A gang or chow with several options switches to claimMode 3 or 2 so
    * the player can choose one.
    */
   private void handleClaimChoice(int actionIndex) {
      switch (actionIndex) {
         case 0:
            this.controller.declareWin();
            return;
         case 1:
            // With a single gang option it is sent at once, and the tile highlight is cleared.
            if (this.state.gangOptions.size() == 1) {
               this.state.gangOptions.removeAllElements();
               this.controller.sendGang(1);
               if (this.state.selectedTile != null) {
                  this.state.selectedTile.highlighted = false;
                  this.state.selectedTile = null;
               }

               Config.pendingItem = null;
               return;
            }

            this.state.claimMode = 3;
            this.moveGangCursor(0);
            return;
         case 2:
            this.controller.sendPeng();
            Config.pendingItem = null;
            return;
         case 3:
            // With one chow the entry at optionCursor is sent directly.
            if (this.state.chowCount == 1) {
               this.controller.sendChi(this.state.options[this.state.optionCursor]);
               Config.pendingItem = null;
               return;
            }

            this.state.claimMode = 2;
            // Starts on option 0 if it exists, else option 1, and highlights elements 1 and 2 of
            // that option.
            if (this.state.options[0] != null) {
               this.state.optionIndex = 0;
            } else {
               this.state.optionIndex = 1;
            }

            this.state.options[this.state.optionIndex][1].highlighted = true;
            this.state.options[this.state.optionIndex][2].highlighted = true;
            return;
         case 4:
            this.state.claimMode = 0;
            this.controller.passClaim();
            return;
         default:
            return;
      }
   }

   /**
    * Steps optionIndex through gangOptions with wraparound. Example: with 2 options, index 1 plus
    * 1 becomes 0, and index 0 minus 1 becomes 1. A step of 0 only clamps the index, which is how
    * claimMode 3 starts.
    */
   private void moveGangCursor(int direction) {
      this.state.optionIndex += direction;
      if (this.state.optionIndex >= this.state.gangOptions.size()) {
         this.state.optionIndex = 0;
      }

      if (this.state.optionIndex < 0) {
         this.state.optionIndex = this.state.gangOptions.size() - 1;
      }

   }

   /**
    * Moves the highlight among the three chow slots, skipping a null neighbour. Example: options
    * {A, null, C} at index 0 moving right finds slot 1 empty and lands on 2. The old entry's
    * elements 1 and 2 are unhighlighted before the new ones are highlighted.
    */
   private void moveChowCursor(int direction) {
      this.state.options[this.state.optionIndex][1].highlighted = false;
      this.state.options[this.state.optionIndex][2].highlighted = false;
      if (direction == -1) {
         if (this.state.optionIndex == 0) {
            if (this.state.options[2] != null) {
               this.state.optionIndex = 2;
            } else {
               this.state.optionIndex = 1;
            }
         } else if (this.state.optionIndex == 1) {
            if (this.state.options[0] != null) {
               this.state.optionIndex = 0;
            } else {
               this.state.optionIndex = 2;
            }
         } else if (this.state.optionIndex == 2) {
            if (this.state.options[1] == null) {
               this.state.optionIndex = 0;
            } else {
               this.state.optionIndex = 1;
            }
         }
      } else if (direction == 1) {
         if (this.state.optionIndex == 0) {
            if (this.state.options[1] == null) {
               this.state.optionIndex = 2;
            } else {
               this.state.optionIndex = 1;
            }
         } else if (this.state.optionIndex == 1) {
            if (this.state.options[2] != null) {
               this.state.optionIndex = 2;
            } else {
               this.state.optionIndex = 0;
            }
         } else if (this.state.optionIndex == 2) {
            if (this.state.options[0] != null) {
               this.state.optionIndex = 0;
            } else {
               this.state.optionIndex = 1;
            }
         }
      }

      this.state.options[this.state.optionIndex][1].highlighted = true;
      this.state.options[this.state.optionIndex][2].highlighted = true;
   }

   /**
    * Releases each Player2's engine and drops every per-hand table, replacing the controller's
    * board with a new Mahjong and zeroing pendingScores. Setting loading with screen 44 sends run
    * back through the deal stages; callers set the stage to 0.
    */
   private void resetGame() {
      int idx = 0;

      do {
         if (this.players[idx] != null) {
            this.players[idx].releaseEngine();
         }
      } while(++idx < 4);

      this.wall.removeAllElements();
      this.wall = null;
      this.hands = null;
      this.bonusPiles = null;
      this.seatStates = null;
      this.claimedSets = null;
      this.pendingEvents = null;
      this.controller.board = new Mahjong();
      idx = 0;

      do {
         this.controller.pendingScores[idx] = 0;
      } while(++idx < 4);

      this.state.loading = true;
      this.state.screen = 44;
   }

   /**
    * Picks one of three 14-number lists at random and pulls the tiles with those numbers out of
    * wall, using the same scan as the item hand in dealHands. All three lists share their first
    * nine numbers.
    */
   private TileList buildDragonHand() {
      TileList result = new TileList();
      int[] tileNums = new int[14];
      int pick = Math.abs((new Random()).nextInt()) % 3 + 1;
      int[] setOne = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135, 25, 29, 109, 110, 49};
      int[] setTwo = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135, 117, 119, 121, 122, 1};
      int[] setThree = new int[]{125, 126, 127, 129, 130, 131, 133, 134, 135, 9, 13, 25, 61, 65};
      if (pick == 1) {
         tileNums = setOne;
      } else if (pick == 2) {
         tileNums = setTwo;
      } else if (pick == 3) {
         tileNums = setThree;
      }

      Vector toMatch = new TileList();

      for(int idx = 0; idx < tileNums.length; ++idx) {
         Integer tileNum = new Integer(tileNums[idx]);
         toMatch.addElement(tileNum);
      }

      for(int wi = 0; wi < this.wall.size(); ++wi) {
         Tile tile = (Tile)this.wall.elementAt(wi);

         for(int ti = 0; ti < toMatch.size(); ++ti) {
            if (tile.number == (Integer)toMatch.elementAt(ti)) {
               result.addElement(tile);
               this.wall.removeElement(tile);
               toMatch.removeElementAt(ti);
               --wi;
               break;
            }
         }

         if (toMatch.size() == 0 && result.size() == 14) {
            break;
         }
      }

      return result;
   }

   /**
    * Same pull as buildDragonHand over three lists that share their first twelve numbers, so the
    * picks differ only in the last two tiles.
    */
   private TileList buildWindHand() {
      TileList result = new TileList();
      int[] tileNums = new int[14];
      int pick = Math.abs((new Random()).nextInt()) % 3 + 1;
      int[] setOne = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 29, 81};
      int[] setTwo = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 9, 13};
      int[] setThree = new int[]{109, 110, 111, 113, 114, 115, 117, 118, 119, 121, 122, 123, 125, 133};
      if (pick == 1) {
         tileNums = setOne;
      } else if (pick == 2) {
         tileNums = setTwo;
      } else if (pick == 3) {
         tileNums = setThree;
      }

      Vector toMatch = new TileList();

      for(int idx = 0; idx < tileNums.length; ++idx) {
         Integer tileNum = new Integer(tileNums[idx]);
         toMatch.addElement(tileNum);
      }

      for(int wi = 0; wi < this.wall.size(); ++wi) {
         Tile tile = (Tile)this.wall.elementAt(wi);

         for(int ti = 0; ti < toMatch.size(); ++ti) {
            if (tile.number == (Integer)toMatch.elementAt(ti)) {
               result.addElement(tile);
               this.wall.removeElement(tile);
               toMatch.removeElementAt(ti);
               --wi;
               break;
            }
         }

         if (toMatch.size() == 0 && result.size() == 14) {
            break;
         }
      }

      return result;
   }

   /**
    * Same pull as buildDragonHand, choosing among five 14-number lists.
    */
   private TileList buildPairsHand() {
      int pick = Math.abs((new Random()).nextInt()) % 5 + 1;
      int[] tileNums = new int[14];
      int[] setOne = new int[]{1, 2, 21, 22, 37, 38, 45, 46, 97, 98, 7, 18, 129, 133};
      int[] setTwo = new int[]{9, 10, 17, 18, 41, 42, 85, 86, 101, 102, 109, 113, 117, 133};
      int[] setThree = new int[]{13, 14, 25, 26, 33, 34, 69, 70, 89, 90, 113, 117, 121, 125};
      int[] setFour = new int[]{5, 6, 21, 22, 49, 50, 61, 62, 81, 82, 109, 117, 93, 30};
      int[] setFive = new int[]{29, 30, 109, 110, 117, 118, 129, 130, 93, 94, 133, 134, 1, 21};
      if (pick == 1) {
         tileNums = setOne;
      } else if (pick == 2) {
         tileNums = setTwo;
      } else if (pick == 3) {
         tileNums = setThree;
      } else if (pick == 4) {
         tileNums = setFour;
      } else if (pick == 5) {
         tileNums = setFive;
      }

      Vector toMatch = new TileList();

      for(int idx = 0; idx < tileNums.length; ++idx) {
         Integer tileNum = new Integer(tileNums[idx]);
         toMatch.addElement(tileNum);
      }

      TileList result = new TileList();

      // Removing a matched tile shifts the rest down, so --wi re-reads the same slot. The scan
      // ends once all 14 numbers are found or the wall is exhausted.
      for(int wi = 0; wi < this.wall.size(); ++wi) {
         Tile tile = (Tile)this.wall.elementAt(wi);

         for(int ti = 0; ti < toMatch.size(); ++ti) {
            if (tile.number == (Integer)toMatch.elementAt(ti)) {
               result.addElement(tile);
               this.wall.removeElement(tile);
               toMatch.removeElementAt(ti);
               --wi;
               break;
            }
         }

         if (toMatch.size() == 0 && result.size() == 14) {
            break;
         }
      }

      return result;
   }
}
