import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet framework that the game extends: it creates the canvas, the menu controller and the
 * high-score screens, runs the game loop on its own thread, and hands paint, keys, soft commands,
 * pause and resume to the part whose mode is current (SaveStorage.getMode(): 1 the game's own
 * screens, 2 the high scores, 4 the main menu, 6 the message screen).
 */
public abstract class GameMIDlet extends MIDlet implements GameCallbacks, Runnable
{
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Set by the first startApp; getInstance is null before that.
	 */
	private static GameMIDlet instance;

	protected MainCanvas commandSet;
	protected GameCanvas menuController;
	protected GameEventListener dialogBox;

	private Thread loop;
	private volatile boolean running;
	private boolean starting = true;
	private int lastMode;

	public static final GameMIDlet getInstance()
	{
		return instance;
	}

	protected final void startApp()
	{
		// The host calls startApp again after a pause; only the first call builds the MIDlet and
		// starts the loop.
		if (loop != null)
		{
			return;
		}
		instance = this;
		SaveStorage.init(this);
		commandSet = new MainCanvas();
		commandSet.midlet = this;
		// The screen size is read before anything lays itself out from it.
		screenWidth = commandSet.getWidth();
		screenHeight = commandSet.getHeight();
		Display.getDisplay(this).setCurrent(commandSet);
		menuController = new GameCanvas(this);
		GameServiceController service = new GameServiceController();
		dialogBox = service;
		service.init(this, menuController, commandSet);
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	/** Start-up screens until update() returns false, then the main menu and the modes in turn. */
	public final void run()
	{
		loadFonts();
		// The start-up screens run at a fixed 40 ms per frame.
		while (running && update(0, 0))
		{
			refresh();
			sleep(40);
		}
		// From here paintScreen draws the current mode instead of drawFrame.
		starting = false;
		menuController.navigateTo(2);
		long last = System.currentTimeMillis();
		while (running)
		{
			final long now = System.currentTimeMillis();
			final int elapsed = (int)(now - last);
			last = now;
			final int mode = SaveStorage.getMode();
			// A mode change gets a pass of its own: enter runs, and there is no update, paint or
			// sleep until the next pass reads the mode again.
			if (mode != lastMode)
			{
				lastMode = mode;
				menuController.enter(mode);
				continue;
			}
			switch (mode)
			{
				case 1:
					updateScreen(0, 0);
					break;
				case 2:
					dialogBox.handleInput(0, 0);
					dialogBox.applyPendingTransition();
					advanceTime(elapsed, 0);
					break;
				default:
					menuController.handleInput(0, 0);
					advanceTime(elapsed, 0);
					break;
			}
			refresh();
			if (mode == 1)
			{
				// The game's pending action runs only after its frame has been painted.
				runPendingAction();
			}
			// Each frame aims at 40 ms, and at least 5 ms of sleep lets other threads run even
			// when a frame overruns: a 30 ms frame sleeps 10 ms.
			sleep(Math.max(5, 40 - (int)(System.currentTimeMillis() - now)));
		}
	}

	private static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Paints a frame now. */
	public final void refresh()
	{
		commandSet.repaint();
		commandSet.serviceRepaints();
	}

	/** Called by the canvas to draw the current mode. */
	final void paintScreen(Graphics g)
	{
		final int mode = SaveStorage.getMode();
		// While the start-up screens run, drawFrame paints whatever the mode.
		if (starting)
		{
			drawFrame(g);
		}
		else if (mode == 1)
		{
			render(g, false);
		}
		else if (mode == 2 || mode == 4 || mode == 6)
		{
			drawMenuBackground(g);
			// The background is drawn every frame, but the menu content only when
			// SaveStorage.changed is set.
			if (mode == 2 && SaveStorage.changed)
			{
				dialogBox.paintScreen(g, false);
			}
			else if (SaveStorage.changed)
			{
				ItemList.paint(g);
			}
		}
	}

	/** A soft command, for the part whose mode is current. */
	final void handleCommand(Command command)
	{
		switch (SaveStorage.getMode())
		{
			case 2:
				dialogBox.onCommand(command);
				break;
			case 4:
			case 6:
				menuController.onCommand(command);
				break;
			default:
				// Mode 1 and any mode not listed go to the game.
				commandAction(command);
				break;
		}
	}

	final void keyPressed(int key)
	{
		final int action = gameAction(key);
		switch (SaveStorage.getMode())
		{
			case 2:
				dialogBox.handleNavKey(key, action);
				break;
			case 4:
			case 6:
				menuController.handleNavKey(key, action);
				break;
			default:
				keyPressed(key, action);
				break;
		}
	}

	final void keyRepeated(int key)
	{
		final int action = gameAction(key);
		switch (SaveStorage.getMode())
		{
			case 2:
				dialogBox.onKeyHeld(key, action);
				break;
			case 4:
			case 6:
				// A held key keeps moving the menu selection; in the game's own mode it goes
				// nowhere.
				menuController.handleNavKey(key, action);
				break;
		}
	}

	final void keyReleased(int key)
	{
		// Key releases reach the game only in modes 0 and 1.
		if (SaveStorage.getMode() <= 1)
		{
			keyReleased(key, gameAction(key));
		}
	}

	private int gameAction(int key)
	{
		try
		{
			// getGameAction throws IllegalArgumentException for a code that is not a key; such a
			// code counts as no action, 0.
			return commandSet.getGameAction(key);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	/** The canvas was hidden or the host paused the MIDlet: save, and open the pause menu. */
	public final void pauseApp()
	{
		// The game is saved before the pause menu opens.
		autoSave();
		requestPause();
	}

	/** The canvas is shown again. */
	public final void resumeApp()
	{
		SaveStorage.changed = true;
	}

	protected final void destroyApp(boolean unconditional)
	{
		// The loop ends after its current frame; the music is stopped and released.
		running = false;
		Settings.close();
	}

	/** Ends the MIDlet. */
	final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	protected abstract void loadFonts();

	/** One frame of the start-up screens; false once they are over. */
	protected abstract boolean update(int keyCode, int gameKeyCode);

	protected abstract void drawFrame(Graphics g);

	protected abstract void syncSettings();

	protected abstract void navigateAfterTitle();

	protected abstract void runPendingAction();

	protected abstract void updateScreen(int keyCode, int gameKeyCode);

	protected abstract void render(Graphics g, boolean secondBuf);

	protected abstract void keyPressed(int key, int gameAction);

	protected abstract void keyReleased(int key, int gameAction);

	protected abstract void commandAction(Command command);

	protected abstract void advanceTime(int elapsed, int keyMask);

	protected abstract void drawMenuBackground(Graphics g);

	protected abstract void requestPause();

	protected abstract void autoSave();
}
