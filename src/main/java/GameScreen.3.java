import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
	public static String sceneTitle;

	private static String sceneText;

	private static String sceneHint;

	private static String sceneCaption;

	public static String endDesc;

	private static Image endImg;

	private static int cgFrame;

	private static int cgTimer;

	private static boolean cgFadeIn;

	private static boolean cgFadeOut;

	private static boolean cgSkipped;

	private static int cgPage;

	private static int cgLine;

	private static Image[] frameImages;

	private ResourceTable introText;

	private String[] storyLines;

	private String[] extraLines;

	private int blinkTicks;

	protected final void hideNotify() {
		if (!BaseScreen.paused && BaseScreen.mode != 98) {
			if (BaseScreen.musicPlayer != null) BaseScreen.stopSound(BaseScreen.pendingCode);
			BaseScreen.prevMode = BaseScreen.mode;
			BaseScreen.mode = 98;
		}
	}

	protected final void showNotify() {
		BaseScreen.paused = false;
	}

	public final void keyReleased(int key) {
		this.keyCode = 0;
		if (this.pressTicks != 0) ((BaseScreen) this).releaseKeys();
		switch (BaseScreen.mode) {
		case 3:
			if (BaseScreen.currentActor != null && (BaseScreen.currentActor.flags == 1 || BaseScreen.currentActor.flags == 2)) {
				((BaseScreen) this).applyActor(BaseScreen.currentActor, (short)0);
			}
			break;
		}
		try {
			switch (((Canvas)this).getGameAction(key)) {
			case 6:
				this.okHeld = false;
				break;
			case 1:
				this.fireHeld = false;
				break;
			}
		} catch (Exception ex) {}
	}

	private void drawMenu(Graphics g) {
		blinkTicks++;
		g.drawImage(BaseScreen.getImage(22), 0, 0, 0);
		((BaseScreen) this).drawCursor(g, this.menu, 120, 255, false, false, false);
		((BaseScreen) this).drawMenuItems(this.menu, 0, this.menu.size(), true);
		if (blinkTicks % 20 < 10) BaseScreen.drawText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 320 - BaseScreen.lineHeight - 4, 17, 0, 16777215);
		if (this.keyCode != 0) ((BaseScreen) this).showChoice(2, false);
	}

	private void drawTitleMenu(Graphics g) {
		g.drawImage(BaseScreen.getImage(22), 0, 0, 0);
		((BaseScreen) this).drawCursor(g, this.menu, 120, 255, false, false, false);
		((BaseScreen) this).drawMenuItems(this.menu, this.menuIndex + 1, this.menu.size(), true);
		// entry 5 is skipped when moving through the menu
		if (BaseScreen.isUp(this.actionCode)) {
			this.menuIndex--;
			if (this.menuIndex < 0) this.menuIndex = 6;
			if (this.menuIndex == 5) this.menuIndex = 4;
		} else if (BaseScreen.isDown(this.actionCode)) {
			this.menuIndex++;
			if (this.menuIndex > 6) this.menuIndex = 0;
			if (this.menuIndex == 5) this.menuIndex = 6;
		} else if (BaseScreen.isLeft(this.actionCode)) {
			this.menuIndex--;
			if (this.menuIndex < 0) this.menuIndex = 6;
			if (this.menuIndex == 5) this.menuIndex = 4;
		} else if (BaseScreen.isRight(this.actionCode)) {
			this.menuIndex++;
			if (this.menuIndex > 6) this.menuIndex = 0;
			if (this.menuIndex == 5) this.menuIndex = 6;
		}
		if (BaseScreen.isSelect(this.actionCode)) {
			switch (this.menuIndex) {
			case 0:
				if (BaseScreen.tipImages == null) {
					BaseScreen.tipImages = new Image[3];
					for (int index = 0; index < BaseScreen.tipImages.length; index++) {
						BaseScreen.tipImages[index] = BaseScreen.loadImage(new StringBuffer().append("CG/ts").append(index).append(".png").toString());
					}
				}
				if (endImg == null) endImg = BaseScreen.loadImage("CG/cg_back0.png");
				cgFrame = 0;
				cgTimer = 0;
				cgFadeIn = false;
				cgFadeOut = false;
				cgSkipped = false;
				cgPage = 0;
				cgLine = 0;
				if (BaseScreen.introEnabled) {
					if (BaseScreen.introPending) {
						if (BaseScreen.introPage < introText.totalSize() / introText.entrySize()) {
							BaseScreen.wrappedLines = BaseScreen.wrapText(introText.getEntry(0), 210, Font.getFont(64, 0, 8), 'n');
							((BaseScreen) this).resetDialog();
							((BaseScreen) this).showChoice(100, false);
							break;
						}
						((BaseScreen) this).switchScene(45);
						break;
					}
					((BaseScreen) this).switchScene(45);
					break;
				}
				if (BaseScreen.introPage < introText.totalSize() / introText.entrySize()) {
					BaseScreen.wrappedLines = BaseScreen.wrapText(introText.getEntry(0), 210, Font.getFont(64, 0, 8), 'n');
					((BaseScreen) this).resetDialog();
					((BaseScreen) this).showChoice(100, false);
					break;
				}
				((BaseScreen) this).switchScene(45);
				break;
			case 1:
				if (this.saveCount != 0) ((BaseScreen) this).showChoice(4, false);
				break;
			case 2:
				((BaseScreen) this).showChoice(5, true);
				break;
			case 3:
				((BaseScreen) this).showChoice(7, true);
				break;
			case 4:
				((BaseScreen) this).showChoice(8, true);
				break;
			case 5:
				BaseScreen.wrappedLines = BaseScreen.wrapText(BaseScreen.helpText, 210, Font.getFont(64, 0, 8), '\n');
				((BaseScreen) this).switchScene(119);
				break;
			case 6:
				if (BaseScreen.confirmExit) {
					BaseScreen.wrappedLines = BaseScreen.wrapText(BaseScreen.helpText, 210, Font.getFont(64, 0, 8), '\n');
					((BaseScreen) this).switchScene(119);
					break;
				}
				((BaseScreen) this).shutdown();
				Mi.instance.quit();
				break;
			default:
				break;
			}
			this.menuIndex = 0;
		}
	}

	public final void keyPressed(int key) {
		this.keyCode = Math.abs(key);
		int rawKey = this.keyCode;
		try {
			switch (((Canvas)this).getGameAction(key)) {
			case 6:
				this.keyCode = 2;
				this.okHeld = true;
				break;
			case 1:
				this.keyCode = 1;
				this.fireHeld = true;
				break;
			case 5:
				this.keyCode = 4;
				break;
			case 2:
				this.keyCode = 3;
				break;
			}
		} catch (Exception ex) {}
		switch (this.keyCode) {
		case 20:
		case 5:
			this.keyCode = 5;
			break;
		case 21:
		case 6:
			this.keyCode = 6;
			break;
		case 7:
		case 22:
			this.keyCode = 7;
			break;
		}
		if (this.lockedInput || this.busy) {
			this.keyCode = 0;
			return;
		}
		switch(rawKey){
			// the number keys 2, 4, 6 and 8 keep their raw key codes
			case 50:
				this.keyCode = 50;
				break;
			case 54:
				this.keyCode = 54;
				break;
			case 56:
				this.keyCode = 56;
				break;
			case 52:
				this.keyCode = 52;
				break;
		}
		this.actionCode = this.keyCode;
		if (BaseScreen.mode == 3) {
			((BaseScreen) this).handleKeyDown(this.keyCode);
			this.actionCode = this.keyCode;
			if (this.hasSelection) {
				this.selectionHit = ((BaseScreen) this).matchKey(this.actionCode);
				if (this.selectionHit && this.selectedCard != 0) {
					Actor item = ((BaseScreen) this).getItem(this.selectedCard);
					item.health = 0;
					item.setMode((byte)item.mask);
					this.selectedCard = 0;
					return;
				}
			} else {
				if (this.activeDialog != null) {
					((BaseScreen) this).handleKey(this.actionCode);
					return;
				}
				if (BaseScreen.currentActor != null) {
					if (BaseScreen.isOk(this.actionCode)) {
						((BaseScreen) this).switchScene(10);
					} else if (BaseScreen.isCancel(this.actionCode)) {
						((BaseScreen) this).switchScene(111);
						BaseScreen.nextScene = 999;
						BaseScreen.prevMode = 3;
					}
					if (!this.ignoreInput) ((BaseScreen) this).handleKeyHit(this.actionCode);
				}
			}
		}
	}

	public static void restoreState(int armor, int[] values, int count0, int count1, int count2, int count3, int limit0, int limit1, int limit2) {
		BaseScreen.currentActor.armor = armor;
		BaseScreen.slotValues = values;
		BaseScreen.handCounts[0] = count0;
		BaseScreen.handCounts[1] = count1;
		BaseScreen.handCounts[2] = count2;
		BaseScreen.handCounts[3] = count3;
		BaseScreen.handLimits[0] = limit0;
		BaseScreen.handLimits[1] = limit1;
		BaseScreen.handLimits[2] = limit2;
	}

	public final void handleCommand(int command) {
		switch (command) {
		case 14:
		case 15:
		case 16:
		case 5:
			break;
		case 32:
			BaseScreen.resetState();
			if (Mi.screen == null) Mi.screen = new Config(Mi.instance, Mi.display);
			this.pendingMusic = null;
			BaseScreen.cachedSound = null;
			System.gc();
			if (((BaseScreen) this).getRecordInt("\u5730\u56feID") == 14) {
				BaseScreen.stageIndex = 0;
				BaseScreen.stageTier = 0;
				BaseScreen.timeLimit = 1 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (((BaseScreen) this).getRecordInt("\u5730\u56feID") == 16) {
				BaseScreen.stageIndex = 1;
				BaseScreen.stageTier = 1;
				BaseScreen.timeLimit = 10 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (((BaseScreen) this).getRecordInt("\u5730\u56feID") == 18) {
				BaseScreen.stageIndex = 2;
				BaseScreen.stageTier = 2;
				BaseScreen.timeLimit = 100 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (((BaseScreen) this).getRecordInt("\u5730\u56feID") == 19) {
				BaseScreen.stageIndex = 3;
				BaseScreen.stageTier = 3;
				BaseScreen.timeLimit = 1000 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (((BaseScreen) this).getRecordInt("\u5730\u56feID") == 21) {
				BaseScreen.stageIndex = 4;
				BaseScreen.hardMode = true;
				BaseScreen.timeLimit = 10000 * BaseScreen.unitValue;
			}
			if (BaseScreen.difficulty == 1) {
				Config.fullScreen = true;
			} else {
				Config.fullScreen = false;
			}
			Mi.screen.setup(BaseScreen.stageIndex, BaseScreen.params, BaseScreen.stageTier, BaseScreen.timeLimit, BaseScreen.maxCards, BaseScreen.currentActor.armor, BaseScreen.slotValues, BaseScreen.pileValues, BaseScreen.hardMode, BaseScreen.handCounts, BaseScreen.reversed, BaseScreen.handLimits);
			if (Mi.options == null) Mi.options = new SoundPlayer();
			if (Mi.instance.engine != null) {
				Mi.instance.engine.dispose();
				for (int index = 0; index < 4; index++) Mi.instance.pendingScores[index] = 0;
			}
			Mi.screen.speed = 10;
			Config.needsSave = true;
			Mi.instance.engine = new GameThread(Mi.instance, Mi.screen);
			Config.needsSave = true;
			Mi.instance.board = new Mahjong();
			Mi.instance.engine.start();
			Mi.display.setCurrent(Mi.screen);
			Config.needsSave = true;
			return;
		case 4:
			((BaseScreen) this).clearScene();
			((BaseScreen) this).runScript(((BaseScreen) this).readScript("s/kezhan.s"));
			((BaseScreen) this).prepareScene();
			while (BaseScreen.sceneState != 5) ((BaseScreen) this).updateScene();
			BaseScreen.currentActor.armor = this.savedArmor;
			for (int index = 0; index < this.savedSlots.length; index++) BaseScreen.pileValues[index] = this.savedSlots[index];
			for (int index = 0; index < this.savedValues.length; index++) BaseScreen.slotValues[index] = this.savedValues[index];
			((BaseScreen) this).setRecord("\u5f53\u524d\u6267\u884c\u4efb\u52a1", "" + this.recordTask);
			((BaseScreen) this).setRecord("\u724c\u5c40ID", "" + this.recordRound);
			((BaseScreen) this).setRecord("\u4efb\u52a1\u724c\u5c40", "" + this.recordMap);
			for (int index = 0; index < this.savedPileCounts.length; index++) BaseScreen.pileCounts[index] = this.savedPileCounts[index];
			BaseScreen.hardMode = this.savedHardMode;
			BaseScreen.reversed = this.savedReversed;
			for (int index = 0; index < this.savedHandCounts.length; index++) BaseScreen.handCounts[index] = this.savedHandCounts[index];
			for (int index = 0; index < this.savedScores.length; index++) BaseScreen.scores[index] = this.savedScores[index];
			for (int index = 0; index < this.savedHandLimits.length; index++) BaseScreen.handLimits[index] = this.savedHandLimits[index];
			this.roundNo = this.savedRoundNo;
			this.tickSpeed = this.savedTickSpeed;
			this.cursorPos = this.savedCursorPos;
			for (int index = 0; index < this.savedFlags.length; index++) BaseScreen.pileFlags[index] = this.savedFlags[index];
			((BaseScreen) this).switchScene(3);
			return;
		case 3:
			BaseScreen.resetState();
			for (int index = 0; index < BaseScreen.pileCounts.length; index++) {
				BaseScreen.pileCounts[index] = 999;
				BaseScreen.pileFlags[index] = 0;
			}
			for (int index = 0; index < BaseScreen.pileValues.length; index++) {
				BaseScreen.pileValues[index] = 999;
				BaseScreen.slotValues[index] = 1;
			}
			for (int index = 0; index < BaseScreen.scores.length; index++) BaseScreen.scores[index] = 0;
			this.loaded = true;
			this.cursorPos = 0;
			BaseScreen.stageIndex = 0;
			BaseScreen.stageTier = 0;
			BaseScreen.timeLimit = 5;
			((BaseScreen) Mi.instance.mainScreen).setRecord("\u5730\u56feID", "0");
			((BaseScreen) Mi.instance.mainScreen).setRecord("\u724c\u5c40ID", "0");
			((BaseScreen) Mi.instance.mainScreen).setRecord("\u4efb\u52a1\u724c\u5c40", "0");
			((BaseScreen) Mi.instance.mainScreen).setRecord("\u5f53\u524d\u6267\u884c\u4efb\u52a1", "0");
			((BaseScreen) this).setSlot("\u624b\u8868", 1);
			this.redraw = true;
			this.sceneBg = 0;
			((BaseScreen) this).runScript(((BaseScreen) this).readScript("s/xinan.s"));
			((BaseScreen) this).prepareScene();
			while (BaseScreen.sceneState != 5) ((BaseScreen) this).updateScene();
			return;
		case 2:
		case 11:
			((BaseScreen) this).initialize();
			this.redraw = true;
			BaseScreen.currentActor = null;
			this.levelData = null;
			BaseScreen.resetState();
			BaseScreen.clearBoard();
			BaseScreen.addEntry(22);
			BaseScreen.addEntry(20);
			BaseScreen.addEntry(21);
			this.menu = new Actor();
			this.menu.keys = new int[] {20, 21};
			this.initialize();
			this.menuIndex = 0;
			return;
		case 10:
			BaseScreen.resetState();
			BaseScreen.addEntry(44);
			BaseScreen.addEntry(45);
			BaseScreen.addEntry(46);
			BaseScreen.addEntry(47);
			BaseScreen.addEntry(48);
			BaseScreen.addEntry(49);
			BaseScreen.addEntry(43);
			BaseScreen.addEntry(42);
			BaseScreen.addEntry(40);
			BaseScreen.addEntry(26);
			BaseScreen.addEntry(27);
			BaseScreen.addEntry(28);
			BaseScreen.addEntry(29);
			BaseScreen.addEntry(4);
			return;
		case 8: {
			LZWDecoder decoder = BaseScreen.loadList(BaseScreen.stringIds[26], BaseScreen.dataBuffer, 235, '^');
			this.extraLines = new String[decoder.size()];
			decoder.copyTo(this.extraLines);
			return;
		}
		case 7: {
			LZWDecoder decoder = BaseScreen.loadList(BaseScreen.stringIds[25], BaseScreen.dataBuffer, 235, '^');
			this.storyLines = new String[decoder.size()];
			decoder.copyTo(this.storyLines);
			return;
		}
		case 6:
			((BaseScreen) this).initialize();
			((BaseScreen) this).rebuild();
			((BaseScreen) this).initialize();
			return;
		case 12:
		case 13:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		default:
			break;
		case 19:
			BaseScreen.resetState();
			break;
		case 1:
			BaseScreen.resetState();
			break;
		}
	}

}
