final class PageLoader implements Runnable {
	private final BaseScreen game;
	private int command;
	public Thread worker;

	/**
	 * Switches to screen 21 and draws it at once, so the loading screen is visible before the
	 * worker starts.
	 */
	public PageLoader(BaseScreen game, int command, int nextScreen, boolean flag) {
		this.game = game;
		game.goTo(21);
		game.drawNow();
		this.command = command;
		game.loading = true;
		game.pendingScreen = nextScreen;
		game.loadFlag = flag;
		game.loadTimer = 0;
	}

	/**
	 * Page mode: nextScreen is ignored and pendingScreen is forced to 3. A command of -1 tells run to take
	 * this branch.
	 */
	public PageLoader(BaseScreen game, String pageName, int nextScreen, boolean flag) {
		this.game = game;
		game.goTo(21);
		game.drawNow();
		game.pageName = pageName;
		this.command = -1;
		game.loading = true;
		game.pendingScreen = 3;
		game.loadFlag = flag;
		game.loadTimer = 0;
	}

	public final void start() {
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run() {
		try {
			Thread.sleep(20L);
		} catch (Exception e) {
			;
		}

		if(this.command != -1) {
			this.game.handleCommand(this.command);
			// a command that switched the screen itself (continue: 3) keeps it
			if(BaseScreen.state != 21) this.game.pendingScreen = BaseScreen.state;
		} else {
			// sceneState is set to 5 before prepareScene, and ticking continues until it is back at 5.
			BaseScreen.sceneState = 5;
			this.game.runScript(this.game.readScript(this.game.pageName));
			this.game.prepareScene();

			while(BaseScreen.sceneState != 5) {
				this.game.updateScene();
				this.game.drawNow();
			}
		}

		this.game.loading = false;
		// Loading is over; loadTimer restarts at 120.
		this.game.loadTimer = 120;
	}
}
