/*
 * Runs a mini-golf game as a screen state machine keyed by the static screenId. update drives the
 * splash screens 0 to 2, updateScreen advances every later screen once per frame, drawFrame and
 * render paint them, and setScreen does each screen's entry work: dialog text, saving, soft
 * commands and music. Key and command callbacks OR bits into the shared static inputFlags, which
 * screen handlers test and then clear. Game progress lives in gameVars, the four-slot player and
 * score arrays and GameAssets static state; saveGame and loadGame serialize them to record "z" in
 * one fixed field order, and course unlock flags go to record "x". Hole play runs gameView.advance
 * in fixed 40 ms steps.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main class of the "Mini Golf Las Vegas" game.
 */
public class DCMiniGolfLasVegas extends GameMIDlet implements GameCallbacks
{
	/** Pairs of numbers returned by <code>{@link #getLabelKeys()}</code> */
    private static final int[][] holeTable = new int[][] {
        new int[] {
		46, 9
    }, new int[] {
		47, 9
    }, new int[] {
		48, 9
    }
    };

    /**
	 * Creates the game and records the start time.
	 */
	public DCMiniGolfLasVegas() {
		// frameTime is measured from this value; update resets it when leaving screen 0 and again
		// when leaving screen 1, so each splash delay counts from the start of its own screen.
		startTime = System.currentTimeMillis();
	}

	/* ========== Variables ========== */

	/** Action to run once the transition screen has been shown */
    private int pendingAction = 0;

	/** Array of command objects */
    private static Command[] commands;

	/** Image shown with the pause command during play */
    private Image pauseImage;

	/** Image with an up or down arrow (for scrollable dialog boxes) */
    private Image scrollArrow;

	/** Buffer storing game variables. */
    public static int[] gameVars;

	/** Flag set when the game is interrupted or closed */
    private static boolean pauseRequested;

	/** Indicates the current screen or menu */
    private static int screenId;

	/**
	 * Seed for generating pseudo-random numbers.
	 */
 	private static int randomSeed = 1231312;

	/** Object drawing and controlling the game field */
    private static GameAssets gameView;

	/** Reference time for measuring elapsed time (in milliseconds) */
    private long startTime;

    /** Time elapsed since the reference time (in milliseconds) */
	private int frameTime;

	/** Error string displayed when an exception occurs on the error screen */
    private String errorText = "";

	/**
	 * Set of user input events from keys and direction pad
	 * @see #advanceTime(int,int)
	 * @see #updateScreen(int,int)
	 * @see #keyPressed(int,int)
	 * @see #keyReleased(int,int)
	 */
 	private static int inputFlags;

	/** Menu state drawn in the previous frame */
    private static int lastMenuState;

    /** Character chosen by each player */
    private int[] playerOrder = new int[] {
			0, 1, 2, 3, };

	/** Array of scores in the current round for all players (indexes consistent with <code>{@link #playerOrder}</code>) */
    private int[] roundScores = new int[4];

	/** Array of scores in all previous rounds for all players (indexes consistent with <code>{@link #playerOrder}</code>) */
    private int[] totalScores = new int[4];

	/** Players recorded according to total scores (in decreasing order) */
    private int[] ranking = new int[] {
			0, 1, 2, 3, };

	/** Flags marking characters already chosen in the current game */
    private boolean[] chosenFlags = new boolean[4];

	/** Index of the current player */
    private int turn;

	/** Colors of stripes forming the background on menu screens */
    private int[] stripeColors;

	/** Font used in headers and menu lines */
    private static Font titleFont;

	/** Font used in menu lines */
    private static Font font;

	/** Font used in texts on menu screens */
    private static Font textFont;

	/** Text displayed on the current screen, divided into lines */
    private String[] wrappedText;

	/** Width of the body area in the current dialog box (available for dialog text) */
    private int textWidth;

    /** Index of the first visible position in the current list */
	int listTop = 0;

	/** Array of flags marking menu items available in the game, in the same order (<code>true</code> => available) */
    private boolean[] unlocked = new boolean[] {
			true, false, false, false, false, false, false, false, };

	/** Number representing the cursor movement over the current menu item */
    private int animTime;

	/** Index of the previously selected menu item (used to determine if the cursor is in the same position in two consecutive frames) */
    private int lastSelected;

	/** Images shown below the selected item on the course selection screen */
    private Image[] highlightImages;

	/** Images used as tiles forming the list background on menu screens (frames of an animation) */
    private Image[] tileImages;

	/** Array of lines with menu item descriptions, shown in the right and left column on the character selection screen */
    private String[] helpLines;

	/** Number of tiles displayed in a row on menu screens */
    private int tilesAcross;

	/** Number of tiles displayed in a column on menu screens */
    private int tilesDown;

    /**
	 * Current time (in milliseconds) of the background animation, used to determine which tile image in the background animation should be drawn
	 * @see #advanceTime(int,int)
	 * @see #drawTiledBackground(javax.microedition.lcdui.Graphics)
	 */
	private int patternTime;

	/**
	 * Number of the current tile placement algorithm in the background animation on menu screens
	 * @see #advanceTime(int,int)
	 * @see #drawTiledBackground(javax.microedition.lcdui.Graphics)
	 */
	private int patternIndex;

    /**
	 * Checks the status of the flag <code>{@link #pauseRequested}</code> and opens the "Pause" menu on the screen where the game is interrupted.
	 */
	private final void handlePause() {
        // Runs at the start of every updateScreen call. During hole play (screens 14, 21, 24) the
        // game is marked resumable, saved, and replaced by a pause menu; 14 and 21 get the
        // two-item menu 27, and 24 gets menu 28, which adds a restart item.
        if (DCMiniGolfLasVegas.pauseRequested) {
            Settings.refresh();
            switch (DCMiniGolfLasVegas.screenId) {
                case 14:
				case 21:
                    // gameVars[22] = 1 marks a resumable game: saveGame writes the full snapshot
                    // only in that case, and buildMenu adds the resume item at the top of the main
                    // menu.
                    DCMiniGolfLasVegas.gameVars[22] = 1;
                    this.saveGame();
                    this.setScreen(27);
                    break;

                case 24:
                    DCMiniGolfLasVegas.gameVars[22] = 1;
                    this.saveGame();
                    this.setScreen(28);
                    break;
				default:
					// pauseRequested is still true at this point, so selectMusic picks track -1
					// and stops the music; the setScreen calls above stop it for the same reason.
					this.selectMusic();
            }
            // Cleared only after the screen change so that every selectMusic call made above sees
            // the pause; the next setScreen or syncSettings picks a track again.
            DCMiniGolfLasVegas.pauseRequested = false;
        }
	}

    /**
	 * Sets the flag <code>{@link #pauseRequested}</code>, so that the "Pause" menu is opened on the next update.
	 */
	protected final void requestPause() {
		// Only the flag is set here; the work happens in handlePause on the next updateScreen, and
		// setProgress also reads the flag to abort a load in progress.
		DCMiniGolfLasVegas.pauseRequested = true;
	}

	/* ========== File serialization ========== */

    /**
	 * Saves the current game in the storage.
     */
	private final void saveGame() {
		// Once gameVars[26] is 1, which the main-menu key sequence sets, nothing is written to
		// record "z" at all.
		if (DCMiniGolfLasVegas.gameVars[26] == 1) {
			return;
		}
		try {
			// Record "z" starts with the resumable flag; the rest of the snapshot follows only
			// when that flag is 1. Every field below must stay in the same order as the reads in
			// loadGame, or all later values are read into the wrong fields.
			final DataOutputStream o = SaveStorage.openWriteEx("z");
			o.writeInt(DCMiniGolfLasVegas.gameVars[22]);
			if (DCMiniGolfLasVegas.gameVars[22] == 1) {
				o.writeInt(DCMiniGolfLasVegas.gameVars[12]);
				// The current screenId is stored here; loadGame reads it back into gameVars[23],
				// not into screenId, and the resume screen 32 decides whether to enter it.
				o.writeInt(DCMiniGolfLasVegas.screenId);
				o.writeInt(DCMiniGolfLasVegas.gameVars[6]);
				o.writeInt(DCMiniGolfLasVegas.gameVars[7]);
				o.writeInt(DCMiniGolfLasVegas.gameVars[8]);
				o.writeInt(DCMiniGolfLasVegas.gameVars[9]);
				// Four ints per player, interleaved: character, round score, total score, ranking
				// entry.
				for (int i = 0; i < 4; i++) {
					o.writeInt(this.playerOrder[i]);
					o.writeInt(this.roundScores[i]);
					o.writeInt(this.totalScores[i]);
					o.writeInt(this.ranking[i]);
				}
				o.writeInt(this.turn);
				o.writeInt(GameAssets.state);
				// Exactly 40 ints of GameAssets.values, matching the 40 read back by loadGame.
				for (int i = 0; i < 40; i++) {
					o.writeInt(GameAssets.values[i]);
				}
				o.writeInt(GameAssets.stateStart);
				o.writeInt(GameAssets.tick);
				if (GameAssets.objects != null) {
					for (int i = 0; i < GameAssets.objects.length; i++) {
						// write(int) stores only the low 8 bits, so columns 0 and 5 of each
						// objects row are saved as single bytes.
						o.write(GameAssets.objects[i][0]);
						o.write(GameAssets.objects[i][5]);
					}
				}
				// The view appends its own state after everything else; loadState must consume it
				// in the same order.
				DCMiniGolfLasVegas.gameView.view.saveState(o);
			}
			// Any exception while opening or writing is caught and ignored, so saving never
			// interrupts the game; in that case close is not reached.
			SaveStorage.close();
		} catch (Exception e) {
		}
	}

    /**
	 * Loads a game from the storage.
     */
	private final void loadGame() {
		// Reads record "z" field by field in saveGame's order. When the stored flag is 0 only
		// gameVars[22] changes and all other state stays as it was.
		try {
			final DataInputStream i = SaveStorage.openReadEx("z");
			DCMiniGolfLasVegas.gameVars[22] = i.readInt();
			if (DCMiniGolfLasVegas.gameVars[22] == 1) {
				DCMiniGolfLasVegas.gameVars[12] = i.readInt();
				// The saved screen goes to gameVars[23] so loading never switches screens by
				// itself; screen 32 re-enters it only when it lies between 12 and 26.
				DCMiniGolfLasVegas.gameVars[23] = i.readInt();
				DCMiniGolfLasVegas.gameVars[6] = i.readInt();
				DCMiniGolfLasVegas.gameVars[7] = i.readInt();
				DCMiniGolfLasVegas.gameVars[8] = i.readInt();
				DCMiniGolfLasVegas.gameVars[9] = i.readInt();
				for (int j = 0; j < 4; j++) {
					this.playerOrder[j] = i.readInt();
					this.roundScores[j] = i.readInt();
					this.totalScores[j] = i.readInt();
					this.ranking[j] = i.readInt();
				}
				this.turn = i.readInt();
				GameAssets.state = i.readInt();
				for (int j = 0; j < 40; j++) {
					// All 40 slots are filled through getValues(), matching the 40 ints saveGame
					// wrote from GameAssets.values.
					GameAssets.getValues()[j] = i.readInt();
				}
				GameAssets.stateStart = i.readInt();
				GameAssets.tick = i.readInt();
				// The byte pairs are only consumed when objects exists. The row count must
				// therefore match the one in place when the slot was written, or every read after
				// this point is shifted.
				if (GameAssets.objects != null) {
					for (int j = 0; j < GameAssets.objects.length; j++) {
						GameAssets.objects[j][0] = (byte) i.read();
						GameAssets.objects[j][5] = (byte) i.read();
					}
				}
				// View state is read last, mirroring saveGame.
				DCMiniGolfLasVegas.gameView.view.loadState(i);
			}
			// Any read exception ends loading with the fields read so far already assigned.
			SaveStorage.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves only during hole play (screens 14, 21, 24) and marks the game resumable first; on
	 * every other screen it does nothing.
	 */
	protected final void autoSave() {
		switch (DCMiniGolfLasVegas.screenId) {
			case 14:
			case 21:
			case 24:
				DCMiniGolfLasVegas.gameVars[22] = 1;
				this.saveGame();
				break;
		}
	}

	/* ========== GameMIDlet ========== */

	protected final void loadFonts() {
		// Image 37 is the picture drawFrame centers on screens 0 and 1.
		GameAssets.getImage(37);
		// Headers and menu lines share a single font object.
		DCMiniGolfLasVegas.titleFont = DCMiniGolfLasVegas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// textFont is the font setScreen passes to ItemList.wrap for most header subtitles.
		DCMiniGolfLasVegas.textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	}

	/**
	 * Handles the splash sequence 0, 1, 2 and returns false only on the call that enters screen
	 * 39; every other call returns true.
	 */
	protected final boolean update(final int keyCode, final int gameKeyCode) {
		// Milliseconds since the current reference time; the splash delays below are compared
		// against it.
		this.frameTime = (int) (System.currentTimeMillis() - this.startTime);
		switch (DCMiniGolfLasVegas.screenId) {
			case 0:
				// Screen 0 lasts a single call; resetting the clock makes screen 1's 2000 ms wait
				// start here.
				DCMiniGolfLasVegas.screenId = 1;
				this.startTime = System.currentTimeMillis();
				break;
			case 1:
                // The first pass through screen 1 does all one-time setup: the game view, tables,
                // the 27-slot gameVars, the saved game, menu images, music and the unlock flags
                // from record "x".
                if (DCMiniGolfLasVegas.gameView == null) {
					DCMiniGolfLasVegas.gameView = new GameAssets(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					GameAssets.initTables();
					// gameVars must exist before loadGame and selectMusic, since both index it.
					DCMiniGolfLasVegas.gameVars = new int[27];
                    this.loadGame();
                    this.pauseImage = GameAssets.getImage(38);
                    this.loadImages();
                    // With screenId 1 this picks track 33, the menu theme.
                    this.selectMusic();
					try {
						// Record "x" holds eight bytes, one per menu item; a byte of 1 marks that
						// item as unlocked. If reading fails the defaults remain, with only item 0
						// unlocked.
						final DataInputStream i = SaveStorage.openReadEx("x");
						for (int j = 0; j < 8; j++) {
							this.unlocked[j] = i.readByte() == 1;
						}
						SaveStorage.close();
					} catch (Exception e) {
					}
					GameAssets.initTables();
					// Clears keys pressed during the setup above, otherwise the check below would
					// skip screen 1 on its first frame.
					DCMiniGolfLasVegas.inputFlags = 0;
				}
				// Screen 1 ends after 2 seconds or on any input at all.
				if (this.frameTime > 2000 || DCMiniGolfLasVegas.inputFlags != 0) {
					this.setScreen(2);
					this.startTime = System.currentTimeMillis();
				}
				break;
			case 2:
				// Screen 2 ends after 5 seconds or on the confirm bit 0x1000000, which
				// commandAction sets for command 7, the only command setupCommands shows on this
				// screen.
				if (this.frameTime > 5000 || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
					this.setScreen(39);
					// Inputs are cleared so the confirm that ended screen 2 does not also act on
					// screen 39.
					DCMiniGolfLasVegas.inputFlags = 0;
					return false;
				}
				break;
		}
		return true;
	}

	protected final void drawFrame(final Graphics g) {
		switch (DCMiniGolfLasVegas.screenId) {
			case 0:
			case 1:
				// Screens 0 and 1 share one layout: a near-white fill, image 37 centered, and
				// string 110 near the bottom edge.
				g.setColor(0xFEFEFE);
				g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.drawImage(GameAssets.getImage(37), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0x010101);
				g.setFont(DCMiniGolfLasVegas.font);
				g.drawString(StringTable.get(110), GameMIDlet.screenWidth >> 1,
						GameMIDlet.screenHeight - (DCMiniGolfLasVegas.font.getHeight() * 3) / 2,
						Graphics.TOP | Graphics.HCENTER);
				break;
			default:
				this.drawTitleScreen(g);
		}
	}

	/* ========== GameCallbacks ========== */

    public final int[][] getLabelKeys() {
        // The shared static table is returned without copying.
        return DCMiniGolfLasVegas.holeTable;
	}

    public final String formatValue(final int i, final int minWidth, final int n) {
        // Only n is used; i and minWidth have no effect, so the result is the plain decimal form
        // of n, e.g. "7".
        return n + "";
	}

	protected final void syncSettings() {
        // Setting 3 equal to 0 means enabled. When the enabled state actually changes, gameVars[4]
        // is reset to -1 so selectMusic sees a difference and opens the current track again, or
        // stays silent if the track is -1.
        final boolean oldEnabled = Settings.enabled;
        Settings.setEnabled(SaveStorage.getSetting(3) == 0);
        if (Settings.enabled != oldEnabled) {
            DCMiniGolfLasVegas.gameVars[4] = -1;
			this.selectMusic();
		}
	}

	/* ========== GameMIDlet ========== */

	public final void navigateAfterTitle() {
        // From screen 38 the game always goes to transition screen 39; pending action 4 is chosen
        // only when SaveStorage.resultReady is set and the course gameVars[7] is 2, otherwise
        // action 1. From any other screen it returns to main menu 5 with no pending action.
        if (DCMiniGolfLasVegas.screenId == 38) {
			if (SaveStorage.resultReady) {
                if (DCMiniGolfLasVegas.gameVars[7] == 2) {
					this.setScreen(39);
                    this.pendingAction = 4;
				} else {
					this.setScreen(39);
                    this.pendingAction = 1;
				}
			} else {
				this.setScreen(39);
                this.pendingAction = 1;
			}
		} else {
			this.setScreen(5);
            this.pendingAction = 0;
		}
	}

	/**
	 * Runs the action stored before entering screen 39 and then clears it, so each action runs at
	 * most once. Action 0 returns at once.
	 */
	public final void runPendingAction() {
        switch (this.pendingAction) {
			case 0:
				return;

			case 1:
				// Action 1 sends the menu controller to state 2; most quit and back paths in
				// updateScreen use it.
				this.menuController.navigateTo(2);
				break;
			case 2:
				// Action 2 comes from main menu item 3 and acts only when SaveStorage.hasNext is
				// set; Settings.refresh and gameVars[4] = -1 force the music to be reopened by the
				// next selectMusic.
				if (SaveStorage.hasNext) {
					Messages.text = SaveStorage.getMode();
					Messages.title = StringTable.get(162);
					SaveStorage.setMode(6);
					Settings.refresh();
                    DCMiniGolfLasVegas.gameVars[4] = -1;
				}
				break;
			case 3:
				if (SaveStorage.choiceMade) {
					// Action 3 is queued by confirming screen 41; it applies only when
					// SaveStorage.choiceMade is set.
					this.dialogBox.setSelectedIndex(SaveStorage.getMode());
					SaveStorage.setMode(2);
					Settings.refresh();
                    DCMiniGolfLasVegas.gameVars[4] = -1;
				}
				break;
			case 4:
				if (SaveStorage.resultReady) {
					// Action 4 is queued for course 2 when a result is ready.
					this.menuController.showState(1, 6);
					this.menuController.navigateTo(1);
					Settings.refresh();
                    DCMiniGolfLasVegas.gameVars[4] = -1;
				}
				break;
		}
        this.pendingAction = 0;
	}

	/**
	 * Moves to the next human player; after the last human (gameVars[9] humans) it invents round
	 * scores for the computer slots, adds every round score to the totals, re-sorts the ranking
	 * and shows scoreboard 16. Otherwise the next human starts the hole on screen 31.
	 */
	private final void rollRound() {
        ++this.turn;
        if (this.turn >= DCMiniGolfLasVegas.gameVars[9]) {
            this.turn = 0;
            // Computer players occupy slots gameVars[9] to 3; with 2 humans that is slots 2 and 3,
            // and with 4 humans none.
            for (int player = DCMiniGolfLasVegas.gameVars[9]; player < 4; ++player) {
				// Advances the shared seed: add one, then multiply with int wrap-around. The >>> 3
				// below yields a non-negative value, so the remainders stay non-negative.
				DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275;
                // The level index is values[22] plus 0, 1 or 2, clamped to 1..9 so that
                // bonusTable[k - 1] stays in range. For example, values[22] = 8 plus 2 gives 10,
                // which is clamped to 9, so entry 8 is used.
                final int k = Math.max(1, Math.min(9, GameAssets.values[22] + (DCMiniGolfLasVegas.randomSeed >>> 3) % 3));
                // Human round scores were already stored from values[30] when screen 15 was
                // entered; only computer slots are filled here.
                this.roundScores[player] = GameAssets.bonusTable[k - 1];
				DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275;
                // Adds 50 times a random value in 0..values[39]. For example, with values[39] = 2,
                // the addition is 0, 50 or 100.
                this.roundScores[player] += 50 * ((DCMiniGolfLasVegas.randomSeed >>> 3) % (GameAssets.values[39] + 1));
			}
            // All four totals grow, human and computer alike.
            this.totalScores[0] += this.roundScores[0];
            this.totalScores[1] += this.roundScores[1];
            this.totalScores[2] += this.roundScores[2];
            this.totalScores[3] += this.roundScores[3];
            // Each outer pass leaves at position k the lowest total among positions 0..k, so
            // ranking ends in descending total order and equal totals never swap. Example: totals
            // {10, 30, 20, 0} with ranking {0,1,2,3} becomes {2,1,0,3} at k = 2 and {1,2,0,3} at k
            // = 1, i.e. 30, 20, 10, 0.
            for (int k = 3; k >= 0; --k) {
                for (int l = k - 1; l >= 0; --l) {
                    if (this.totalScores[this.ranking[k]] > this.totalScores[this.ranking[l]]) {
                        final int swap = this.ranking[k];
                        this.ranking[k] = this.ranking[l];
                        this.ranking[l] = swap;
					}
				}
			}
			this.setScreen(16);
		} else {
			this.setScreen(31);
		}
	}

	/**
	 * Loads the current hole and picks its intro dialog. On failure prepareHole has already
	 * switched to screen 39, so only the input is cleared.
	 */
	private final void startHole() {
		this.setProgress(0);
		if (!this.prepareHole()) {
			DCMiniGolfLasVegas.inputFlags = 0;
			return;
		}
        if (DCMiniGolfLasVegas.gameVars[8] == 9) {
			// Hole index 9 is the extra hole that screen 18 selects after the nine regular holes.
			GameAssets.values[9] = 3;
		}
        // gameVars[6] == 1 is the single-hole mode chosen in the main menu; it goes straight to
        // intro 25 and later to play screen 24.
        if (DCMiniGolfLasVegas.gameVars[6] == 1) {
			this.setScreen(25);
        } else if (DCMiniGolfLasVegas.gameVars[8] == 9) {
            // With one human the turn announcement (19 or 12) is skipped and the hole text (20 or
            // 13) comes first.
            if (DCMiniGolfLasVegas.gameVars[9] <= 1) {
				this.setScreen(20);
			} else {
				this.setScreen(19);
			}
		} else {
            if (DCMiniGolfLasVegas.gameVars[9] <= 1) {
				this.setScreen(13);
			} else {
				this.setScreen(12);
            }
		}
		DCMiniGolfLasVegas.inputFlags = 0;
		// One 40 ms step with empty input runs before the intro dialog, which render draws on top
		// of gameView.
		DCMiniGolfLasVegas.gameView.advance(DCMiniGolfLasVegas.inputFlags, 40);
	}

	/**
	 * Screen 23 handler. On confirm it goes to screen 41 when SaveStorage.choiceMade is set and
	 * gameVars[12] is 1; otherwise to screen 39 with pending action 4 for course 2 with a ready
	 * result, or action 1.
	 */
	private final void handleTimedInput(final int delta) {
		this.advanceTime(delta, 0);
		// Mask 0x1000000 | 0x400 tests the confirm command and the 5/FIRE key at once.
		if ((DCMiniGolfLasVegas.inputFlags & 0x1000400) != 0) {
			if (SaveStorage.choiceMade) {
				if (DCMiniGolfLasVegas.gameVars[12] == 1) {
					this.setScreen(41);
				} else if (SaveStorage.resultReady) {
                    if (DCMiniGolfLasVegas.gameVars[7] == 2) {
						this.setScreen(39);
                        this.pendingAction = 4;
					} else {
						this.setScreen(39);
                        this.pendingAction = 1;
					}
				} else {
					this.setScreen(39);
                    this.pendingAction = 1;
				}
			} else if (SaveStorage.resultReady) {
                if (DCMiniGolfLasVegas.gameVars[7] == 2) {
					this.setScreen(39);
                    this.pendingAction = 4;
				} else {
					this.setScreen(39);
                    this.pendingAction = 1;
				}
			} else {
				this.setScreen(39);
                this.pendingAction = 1;
			}
		}
		DCMiniGolfLasVegas.inputFlags = 0;
	}

	/**
	 * Scoreboard handler. Confirm moves to the next hole with fresh round scores; once the hole
	 * index passes 8, all nine holes 0..8 are done and final results 17 follow. Up and down scroll
	 * the first visible row.
	 */
	private final void advanceHole(final int delta) {
		this.advanceTime(delta, 0);
		if ((DCMiniGolfLasVegas.inputFlags & 0x1000400) != 0) {
			// inputFlags is cleared at once, so a confirm frame never also scrolls the list below.
			DCMiniGolfLasVegas.inputFlags = 0;
            ++DCMiniGolfLasVegas.gameVars[8];
            this.turn = 0;
            this.roundScores = new int[4];
            if (DCMiniGolfLasVegas.gameVars[8] > 8) {
				this.setScreen(17);
			} else {
				this.setScreen(31);
			}
		}
        // Bit 0x10 comes from key 2 or UP and 0x20 from key 8 or DOWN.
        if ((DCMiniGolfLasVegas.inputFlags & 0x10) != 0 && DCMiniGolfLasVegas.gameVars[19] > 0) {
            --DCMiniGolfLasVegas.gameVars[19];
		}
        // The first visible row stays between 0 and 4 minus the visible row count; with 2 visible
        // rows it ranges 0..2.
        if ((DCMiniGolfLasVegas.inputFlags & 0x20) != 0 && DCMiniGolfLasVegas.gameVars[19] < 4 - DCMiniGolfLasVegas.gameVars[20]) {
            ++DCMiniGolfLasVegas.gameVars[19];
		}
		DCMiniGolfLasVegas.inputFlags = 0;
	}

	/**
	 * Per-frame handler for every screen after the splash. Any exception switches to error screen
	 * 666 with its text, which render prints.
	 */
	public final void updateScreen(final int keyCode, final int gameKeyCode) {
		try {
			final int now = (int) (System.currentTimeMillis() - this.startTime);
			// The step is capped at 100 ms, so after a 350 ms stall animations advance only 100
			// ms.
			final int delta = Math.min(100, now - this.frameTime);
			this.frameTime = now;
			// A pending pause replaces the current screen before its handler runs, so the switch
			// below sees the pause menu.
			this.handlePause();
			switch (DCMiniGolfLasVegas.screenId) {
			case 5:
					this.advanceTime(delta, 0);
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
						// Without a resumable game buildMenu omits the resume item, so adding 1
						// maps the first visible item to case 1, new game, and keeps the cases
						// aligned with the full menu.
						switch (ItemList.selectedIndex + ((DCMiniGolfLasVegas.gameVars[22] == 0) ? 1 : 0)) {
							case 0:
								// Resume goes through loading screen 32.
								this.setScreen(32);
								break;
							case 1:
                            // Full game: course choice 6, then player count 8, then characters 9.
                            DCMiniGolfLasVegas.gameVars[6] = 0;
								this.setScreen(6);
								break;
							case 2:
                            // Single-hole mode: course choice 10, then hole choice 11.
                            DCMiniGolfLasVegas.gameVars[6] = 1;
								this.setScreen(10);
								break;
							case 3:
								this.setScreen(39);
                            this.pendingAction = 2;
								break;
						}
					}
					// The back command 0x2000000 leaves through screen 39 with action 1.
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(39);
                        this.pendingAction = 1;
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			// Character selection: each human in turn takes a character not yet taken; taken ones
			// are ignored.
			case 9:
					this.advanceTime(delta, 0);
					if (((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0)
							&& !this.chosenFlags[ItemList.selectedIndex]) {
						this.chosenFlags[ItemList.selectedIndex] = true;
                        this.playerOrder[this.turn] = ItemList.selectedIndex;
                        ++this.turn;
                        if (this.turn >= DCMiniGolfLasVegas.gameVars[9]) {
							// remaining players get the characters nobody chose
							int k = 0;
                            for (int l = this.turn; l < 4; ++l) {
                                if (!this.chosenFlags[k]) {
                                    this.playerOrder[l] = k;
								} else {
									--l;
								}
								k = (k + 1) % 4;
							}
                            // Starting a new game writes record "z" with the resumable flag 0, so
                            // the resume item no longer appears.
                            DCMiniGolfLasVegas.gameVars[22] = 0;
							this.saveGame();
							this.resetHole();
							this.setScreen(31);
						} else {
							// Rebuilt so the header names the next player and the chosen character
							// shows as locked.
							this.buildMenu();
						}
					}
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(8);
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 6:
			case 10:
					this.advanceTime(delta, 0);
					// Locked courses ignore confirm.
					if (((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) && this.unlocked[ItemList.selectedIndex]) {
                    // gameVars[7] is the course index; it also picks the music track 34 + course
                    // and, in prepareHole, the hole id 10 * course + hole.
                    DCMiniGolfLasVegas.gameVars[7] = ItemList.selectedIndex;
                    if (DCMiniGolfLasVegas.gameVars[6] == 0) {
							this.setScreen(8);
						} else {
							this.setScreen(11);
						}
					}
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(5);
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 8:
					this.advanceTime(delta, 0);
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
                    // gameVars[9] is the number of human players, 1 to 4.
                    DCMiniGolfLasVegas.gameVars[9] = ItemList.selectedIndex + 1;
                    this.turn = 0;
                    this.chosenFlags = new boolean[4];
						// Screen 49 preloads models and then opens character selection 9.
						this.setScreen(49);
					}
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(6);
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 11:
					this.advanceTime(delta, 0);
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
                    // gameVars[8] is the chosen hole index 0..8; the single player gets a random
                    // character.
                    DCMiniGolfLasVegas.gameVars[8] = ItemList.selectedIndex;
                    this.turn = 0;
						DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275;
                    // The >> 1 keeps the value above Integer.MIN_VALUE, so Math.abs is
                    // non-negative and the result is 0..3.
                    this.playerOrder[0] = Math.abs(DCMiniGolfLasVegas.randomSeed >> 1) % 4;
                    DCMiniGolfLasVegas.gameVars[22] = 0;
						this.saveGame();
						this.setScreen(31);
					}
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(10);
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 12:
					this.advanceTime(delta, 0);
					// Dialog screens share one rule: 5/FIRE advances only once scrollDialog
					// reports the text fully shown, while the confirm command advances at any
					// time. scrollDialog runs first on every frame, so up and down scrolling works
					// either way.
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// Intro chain for the regular holes: turn announcement 12, hole text 13,
						// then play 14.
						this.setScreen(13);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 13:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						this.setScreen(14);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 15:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// Hole result 15 hands over to rollRound, which picks the next player or
						// the scoreboard.
						this.rollRound();
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 19:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// Extra-hole chain: 19, then 20, then play 21.
						this.setScreen(20);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 20:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						this.setScreen(21);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 22:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
                    // Result of the extra hole: the game is saved as no longer resumable before
                    // the animation screen 23.
                    DCMiniGolfLasVegas.gameVars[22] = 0;
						this.saveGame();
						this.setScreen(23);
					}
					break;
			case 23:
					this.handleTimedInput(delta);
					break;
			case 25:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// Single-hole intro 25 leads to play screen 24.
						this.setScreen(24);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 26:
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// After a finished single hole the player returns to hole choice 11.
						this.setScreen(11);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 27:
				this.advanceTime(delta, 0);
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
						switch (ItemList.selectedIndex) {
							case 0:
								// Resume returns to play screen 21 for the extra hole (index 9)
								// and to 14 otherwise.
								if (DCMiniGolfLasVegas.gameVars[8] == 9) {
									this.setScreen(21);
								} else {
									this.setScreen(14);
								}
								break;
							case 1:
								this.setScreen(39);
                            this.pendingAction = 1;
								break;
						}
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 28:
					this.advanceTime(delta, 0);
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
						switch (ItemList.selectedIndex) {
							case 0:
								// Menu 28 belongs to single-hole play: resume, restart the hole
								// through 31, or quit.
								this.setScreen(24);
								break;
							case 1:
								this.setScreen(31);
								break;
							case 2:
								this.setScreen(39);
                            this.pendingAction = 1;
								break;
						}
					}
                this.menuController.handleInput(0, 0);
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 30:
				this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
						// Screen 30 follows the main-menu key sequence and returns to the main
						// menu.
						this.setScreen(5);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 32:
				// The first load supplies course, hole, players and turn for prepareHole; the
				// second, after the hole has been built, reads record "z" again so the saved
				// GameAssets values, object bytes and view state are applied to it.
				this.setProgress(0);
					this.loadGame();
					// false means a pause was requested; the handler returns and screen 32 runs
					// again next frame.
					if (!this.setProgress(2)) {
						return;
					}
					if (!this.prepareHole()) {
						return;
					}
					this.loadGame();
					// Only a saved screen from 12 to 26 is re-entered.
					if (DCMiniGolfLasVegas.gameVars[23] >= 12 && DCMiniGolfLasVegas.gameVars[23] <= 26) {
						this.setScreen(DCMiniGolfLasVegas.gameVars[23]);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					DCMiniGolfLasVegas.gameView.advance(DCMiniGolfLasVegas.inputFlags, 40);
					break;
			case 14:
			case 21:
			case 24:
					// Fixed-step loop: gameVars[5] is the simulation clock, clamped to at most 400
					// ms behind and 40 ms ahead of frameTime, then stepped 40 ms at a time.
					// Example: clock 1000 and frameTime 1130 give four steps, ending at 1160; a
					// clock of 500 is first raised to 730, which caps the catch-up at ten steps.
					if (DCMiniGolfLasVegas.gameVars[5] < this.frameTime - 400) {
                    DCMiniGolfLasVegas.gameVars[5] = this.frameTime - 400;
					}
                if (DCMiniGolfLasVegas.gameVars[5] > this.frameTime + 40) {
                    DCMiniGolfLasVegas.gameVars[5] = this.frameTime + 40;
					}
                    while (DCMiniGolfLasVegas.gameVars[5] < this.frameTime) {
                        DCMiniGolfLasVegas.gameVars[5] += 40;
					if (DCMiniGolfLasVegas.gameView.advance(DCMiniGolfLasVegas.inputFlags, 40) != 11) {
						// Bit 0x800 (key 0) is removed after the first step so it acts once, while
						// held direction and action bits stay set for later steps.
						DCMiniGolfLasVegas.inputFlags &= ~0x800;
						continue;
					}
					// advance returning 11 ends the hole.
					DCMiniGolfLasVegas.inputFlags = 0;
                    if (SaveStorage.choiceMade && DCMiniGolfLasVegas.gameVars[26] == 0) {
                        // The submitted value is 25 - (values[23] & 0xF) + 5 * values[22]; with
                        // values[23] = 3 and values[22] = 3 it is 37.
                        this.dialogBox.submitScore(-1,
                                new int[] {
								25 - (GameAssets.values[23] & 0xF) + GameAssets.values[22] * 5
                                            }, null);
					}
                    if (DCMiniGolfLasVegas.screenId == 14) {
						this.setScreen(15);
                    } else if (DCMiniGolfLasVegas.screenId == 21) {
                        // On the extra hole the winner's round score is added to their total;
                        // gameVars[12] becomes 1 only when submitScore for this course returns 1,
                        // which later adds string 130 on screen 22 and routes screen 23 to 41.
                        this.roundScores[this.turn] = GameAssets.values[30];
                        this.totalScores[this.turn] += this.roundScores[this.turn];
                        DCMiniGolfLasVegas.gameVars[12] = 0;
                        if (DCMiniGolfLasVegas.gameVars[26] == 0 && this.dialogBox.submitScore(DCMiniGolfLasVegas.gameVars[7],
                                new int[] {
							this.totalScores[this.turn]
                                                }, null) == 1) {
                            DCMiniGolfLasVegas.gameVars[12] = 1;
						}
						this.setScreen(22);
					} else {
						// The remaining play screen, 24, ends on screen 26.
						this.setScreen(26);
					}
					// Leaves the step loop at once, so no further step runs after the screen
					// change.
					break;
				}
				if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
                    // The back command during play requests a pause, which handlePause carries out
                    // on the next frame.
                    DCMiniGolfLasVegas.pauseRequested = true;
				}
					break;
			case 16:
					this.advanceHole(delta);
					break;
			case 17:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
                    // A human with a strictly higher total than the second place plays the extra
                    // hole through screen 18; a tie at the top or a computer winner ends the game
                    // unresumable through screen 39.
                    if (this.totalScores[this.ranking[0]] != this.totalScores[this.ranking[1]] && this.ranking[0] < DCMiniGolfLasVegas.gameVars[9]) {
                        this.turn = this.ranking[0];
						this.setScreen(18);
					} else {
                        DCMiniGolfLasVegas.gameVars[22] = 0;
						this.saveGame();
						this.setScreen(39);
                        this.pendingAction = 1;
                    }
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 18:
					this.advanceTime(delta, 0);
					if ((this.scrollDialog() && (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) || (DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0) {
                    // Hole index 9 selects the extra hole; startHole and the pause menu check this
                    // value.
                    DCMiniGolfLasVegas.gameVars[8] = 9;
						this.setScreen(31);
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 31:
					this.startHole();
					break;
			case 41:
					this.advanceTime(delta, 0);
					this.scrollDialog();
					if ((DCMiniGolfLasVegas.inputFlags & 0x1000000) != 0 || (DCMiniGolfLasVegas.inputFlags & 0x400) != 0) {
						this.setScreen(38);
                        this.pendingAction = 3;
					}
					if ((DCMiniGolfLasVegas.inputFlags & 0x2000000) != 0) {
						this.setScreen(39);
                        this.pendingAction = 1;
					}
					DCMiniGolfLasVegas.inputFlags = 0;
					break;
			case 49:
					this.setProgress(0);
					DCMiniGolfLasVegas.gameView.view.preloadModels();
					this.setScreen(9);
					break;
			default:
					this.advanceTime(delta, 0);
					break;
		}
		} catch (Exception e) {
            // From here on only render's error screen 666 is drawn.
            DCMiniGolfLasVegas.screenId = 666;
            this.errorText = e.toString();
		}
	}

	/**
	 * Draws the animated background of the title screen.
	 * @param g graphic context of the display area
	 */
	final void drawTitleScreen(final Graphics g) {
		// Draws three orange beams, two spinning star patterns, the blinking backdrop, logo 47 and
		// the sparkles, all driven by frameTime.
		g.setColor(0x7A1010);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		g.setColor(0xFF8900);
		for (int i = 0; i < 3; i++) {
			// sinTable has 1024 entries, and & 1023 wraps the angle. Each of the three beams sweeps at
			// a different speed, (i + 1) times frameTime / 8.
			final int a = (((i + 1) * this.frameTime) >>> 3) + (i << 4);
			// Half the beam width at the top is width / 16 plus 4 pixels per beam.
			final int x0 = (GameMIDlet.screenWidth >> 4) + (i << 2);
			// The top of each beam swings around the screen center; its third corner is fixed
			// below the bottom edge at (i + 2) sixths of the width.
			final int x1 = (((GameMIDlet.screenWidth * GameAssets.sinTable[a & 1023]) >> 11)) + (GameMIDlet.screenWidth >> 1);
			g.fillTriangle(x1 - x0, 0,
					x1 + x0, 0,
					((i + 2) * GameMIDlet.screenWidth) / 6, (GameMIDlet.screenHeight * 5) / 4);
		}

		// The two star centers use angles 512 steps apart, half of the 1024-step circle, so they
		// orbit on opposite sides.
		int a = this.frameTime >>> 2;
		g.setColor(0xBD2F00);
		for (int p = 0; p < 2; p++) {
			final int x = (GameMIDlet.screenWidth >> 1) + (((GameMIDlet.screenWidth * GameAssets.sinTable[a & 1023]) >> 14));
			// Index 256 - a reads the table a quarter turn away, giving the cosine partner of
			// sinTable[a] for the y offset.
			final int y = (GameMIDlet.screenHeight >> 1) + (((GameMIDlet.screenWidth * GameAssets.sinTable[(256 - a) & 1023]) >> 14));
			a -= 512;
			for (int i = 0; i < 32; i++) {
				// The 32 lines are 16 steps apart and span 512 steps; since each line passes
				// through the center in both directions, they form a full star that turns one step
				// every 128 ms.
				final int b = (i << 4) + (this.frameTime >> 7);
				final int x0 = ((GameMIDlet.screenWidth * GameAssets.sinTable[b & 1023]) >> 10);
				final int y0 = ((GameMIDlet.screenWidth * GameAssets.sinTable[(256 - b) & 1023]) >> 10);
				g.drawLine(x - x0, y - y0, x + x0, y + y0);
			}
		}

		this.drawBlinker(g, GameMIDlet.screenHeight >> 1);

		g.drawImage(GameAssets.getImage(47), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

		this.drawSparkles(g);
	}

	/**
	 * Two sparkles, each changing every 128 ms: b cycles images 50..52, and every three changes c
	 * gives a new position inside the bounds of image 48, centered on the screen.
	 */
	private void drawSparkles(final Graphics g) {
		final Image blinker = GameAssets.getImage(48);
		for (int i = 0; i < 2; i++) {
			// Adding 8 ticks to the second sparkle keeps it out of step with the first.
			final int a = ((this.frameTime >>> 7) + (i << 3));
			final int b = a % 3;
			final int c = a / 3;
			// >>> 2 and >>> 4 make the values non-negative, so each offset lies from minus half to
			// plus half the image size.
			final int x = (((c * -1644122275) >>> 2) % blinker.getWidth()) - (blinker.getWidth() >> 1);
			final int y = (((c * -1644122275) >>> 4) % blinker.getHeight()) - (blinker.getHeight() >> 1);
			g.drawImage(GameAssets.getImage(50 + b), (GameMIDlet.screenWidth >> 1) + x, (GameMIDlet.screenHeight >> 1) + y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawBlinker(final Graphics g, final int y) {
        Image blinker = GameAssets.getImage(48);
		// Bit 8 of frameTime alternates images 48 and 49 every 256 ms.
		if ((this.frameTime & 256) == 0) {
            blinker = GameAssets.getImage(49);
		}
		g.drawImage(blinker, GameMIDlet.screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Paints each screen group; any exception switches to error screen 666, which prints "ERROR"
	 * and the exception text.
	 */
	public final void render(final Graphics g, final boolean secondBuf) {
		try {
			switch (DCMiniGolfLasVegas.screenId) {
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 27:
				case 28:
					this.drawMenuBackground(g);
					this.drawHeader(g);
					break;
				case 12:
				case 13:
				case 15:
				case 19:
				case 20:
				case 25:
				case 26:
					DCMiniGolfLasVegas.gameView.draw(g);
                    this.drawDialogFrame(g);
					break;
				case 22:
				case 30:
				case 41:
					this.drawMenuBackground(g);
                    this.drawDialogFrame(g);
					this.drawHeader(g);
					break;
				case 14:
				case 21:
				case 24:
					DCMiniGolfLasVegas.gameView.draw(g);
					break;
				case 16:
					this.drawScoreboard(g);
					break;
				case 17:
				case 18:
					this.drawMenuBackground(g);
                    this.drawDialogFrame(g);
					this.drawHeader(g);
					break;
				case 23:
					this.drawMenuBackground(g);
					// The blinker is drawn half a header height below the screen center.
					final int y = (GameMIDlet.screenHeight >> 1) + (GameAssets.getImage(55).getHeight() >> 1);
					this.drawBlinker(g, y);
					// Animates the current player's character, timed from phaseStartTime set when
					// screen 23 was entered.
					DCMiniGolfLasVegas.gameView.view.renderGolferTurn(this.frameTime,
                            this.playerOrder[this.turn],
							g);
					this.drawSparkles(g);
					this.drawHeader(g);
					break;
				case 31:
				case 32:
				case 49:
					this.drawMenuBackground(g);
					this.drawProgressBar(g);
					break;
				case 666:
					g.setColor(0);
					g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					g.setColor(0xFFFFFF);
					g.drawString("ERROR", 0, 0, 0);
                    g.drawString(this.errorText, 0, DCMiniGolfLasVegas.font.getHeight(), 0);
					break;
			}
		} catch (Exception e) {
            DCMiniGolfLasVegas.screenId = 666;
            this.errorText = e.toString();
		}
	}

	/**
	 * Computes the height available for list rows on menu screens.
	 * @return height of the list area
	 */
	private final int getListBottom() {
		// scrollArrow is used a third at a time, so the space kept for two arrows is two thirds of
		// its height. Example: 208-pixel screen, 30-pixel header and 30-pixel arrow give 208 - 30
		// - 2 - 20 - 11 = 145.
		return GameMIDlet.screenHeight - GameAssets.getImage(55).getHeight() - 2 - 2 * this.scrollArrow.getHeight() / 3
				- (20 - this.scrollArrow.getHeight() / 3 + 1);
	}

	/**
	 * Draws the table of scores of all players.
	 * @param g graphic context of the display area
	 */
	private final void drawScoreboard(final Graphics g) {
		// Each visible ranked player gets a two-band row: round score "+ n" in the top band, name
		// and total in the bottom band, orange for humans and blue for computer players, with the
		// character picture clipped into the top band.
		this.drawMenuBackground(g);
		this.drawHeader(g);
		g.setFont(DCMiniGolfLasVegas.font);
		final int rowH = DCMiniGolfLasVegas.font.getHeight() * 2 + 4;
		final int rowW = GameMIDlet.screenWidth - 10;
		final int top = GameAssets.getImage(55).getHeight() + 2;
		// The up arrow shows only when rows are scrolled off the top; the clip exposes the first
		// third of the arrow image.
		if (DCMiniGolfLasVegas.gameVars[19] > 0) {
			g.setClip(0, top, GameMIDlet.screenWidth, this.scrollArrow.getHeight() / 3);
			g.drawImage(this.scrollArrow, GameMIDlet.screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
		int y = top + (3 + this.scrollArrow.getHeight() / 3);
		// Positions gameVars[19] to gameVars[19] + gameVars[20] - 1 of the ranking are shown.
		for (int i = DCMiniGolfLasVegas.gameVars[19]; i < DCMiniGolfLasVegas.gameVars[20] + DCMiniGolfLasVegas.gameVars[19]; i++) {
			final int player = this.ranking[i];
			String name;
			// Humans are named by string 117, with their number only when there are several
			// humans; computer players use their character's name, string 91 + character.
			if (player < DCMiniGolfLasVegas.gameVars[9]) {
				if (DCMiniGolfLasVegas.gameVars[9] <= 1) {
					name = (i + 1) + ". " + StringTable.format(117, new String[] {
						""
					});
				} else {
					name = (i + 1) + ". " + StringTable.format(117, new String[] {
						"" + (player + 1)
					});
				}
			} else {
				name = (i + 1) + ". " + StringTable.get(91 + this.playerOrder[player]);
			}
			final String roundText = "+ " + this.roundScores[player];
			final String totalText = "" + this.totalScores[player];
			g.setColor(0x110003);
			g.drawRect(3, y - 2, rowW + 4, rowH + 4);
			if (player < DCMiniGolfLasVegas.gameVars[9]) {
				g.setColor(0x5E5353);
				g.drawRect(2, y - 3, rowW + 4, rowH + 4);
				g.setColor(0xFFE753);
				g.drawRect(3, y - 2, rowW + 2, rowH + 2);
				g.setColor(0xFF6910);
				g.drawRect(4, y - 1, rowW, rowH);
				g.setColor(0xFF6910);
				g.fillRect(5, y, rowW - 1, DCMiniGolfLasVegas.font.getHeight() + 2);
				g.setColor(0xFFE753);
				g.fillRect(5, y + DCMiniGolfLasVegas.font.getHeight() + 2, rowW - 1, DCMiniGolfLasVegas.font.getHeight() + 1);
				this.drawOutlinedText(roundText, 5 + rowW - 2, y + 1, Graphics.TOP | Graphics.RIGHT, 0xFEFEFE, 0x680112, g);
				this.drawOutlinedText(totalText, 5 + rowW - 2, y + 1 + DCMiniGolfLasVegas.font.getHeight() + 2, Graphics.TOP | Graphics.RIGHT, 0xFEFEFE, 0x680112, g);
				this.drawOutlinedText(name, 7, y + 1 + DCMiniGolfLasVegas.font.getHeight() + 2, Graphics.TOP | Graphics.LEFT, 0xFEFEFE, 0x680112, g);
			} else {
				g.setColor(0x5E5353);
				g.drawRect(2, y - 3, rowW + 4, rowH + 4);
				g.setColor(0x9DC9E7);
				g.drawRect(3, y - 2, rowW + 2, rowH + 2);
				g.setColor(0x407B94);
				g.drawRect(4, y - 1, rowW, rowH);
				g.setColor(0x407B94);
				g.fillRect(5, y, rowW - 1, DCMiniGolfLasVegas.font.getHeight() + 2);
				g.setColor(0x9DC9E7);
				g.fillRect(5, y + DCMiniGolfLasVegas.font.getHeight() + 2, rowW - 1, DCMiniGolfLasVegas.font.getHeight() + 1);
				this.drawOutlinedText(roundText, 5 + rowW - 2, y + 1, Graphics.TOP | Graphics.RIGHT, 0xFEFEFE, 0x001A25, g);
				this.drawOutlinedText(totalText, 5 + rowW - 2, y + 1 + DCMiniGolfLasVegas.font.getHeight() + 2, Graphics.TOP | Graphics.RIGHT, 0xFEFEFE, 0x001A25, g);
				this.drawOutlinedText(name, 7, y + 1 + DCMiniGolfLasVegas.font.getHeight() + 2, Graphics.TOP | Graphics.LEFT, 0xFEFEFE, 0x001A25, g);
			}
			// Image 39 + character is the same picture drawDialogFrame shows; ofs shifts it up by
			// a per-image fraction of its height, e.g. 16/59 for image 40, so a chosen part falls
			// into the clipped band.
			final int imageIndex = 39 + this.playerOrder[player];
			final Image im = GameAssets.getImage(imageIndex);
			int ofs = 0;
			if (imageIndex == 39) {
				ofs = im.getHeight() * 23 / 59;
			}
			if (imageIndex == 41) {
				ofs = im.getHeight() * 23 / 59;
			}
			if (imageIndex == 40) {
				ofs = im.getHeight() * 16 / 59;
			}
			if (imageIndex == 42) {
				ofs = im.getHeight() * 20 / 59;
			}
			// The clip keeps 80% of the picture width and one band height, and the picture starts
			// a tenth of its width left of the clip.
			g.setClip(5, y, im.getWidth() * 8 / 10, DCMiniGolfLasVegas.font.getHeight() + 2);
			g.drawImage(im, 5 - im.getWidth() / 10, y - ofs, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			// The row pitch adds gameVars[21], the spacing setScreen(16) spreads between rows.
			y += rowH + 6 + DCMiniGolfLasVegas.gameVars[21];
		}
		// The last row's spacing is taken back so the down arrow sits right under the last row.
		final int bottom = y - DCMiniGolfLasVegas.gameVars[21];
		// The down arrow shows only while lower rows are hidden.
		if (DCMiniGolfLasVegas.gameVars[19] + DCMiniGolfLasVegas.gameVars[20] < 4) {
			g.setClip(0, bottom, GameMIDlet.screenWidth, this.scrollArrow.getHeight() / 3);
			g.drawImage(this.scrollArrow, GameMIDlet.screenWidth >> 1, bottom - this.scrollArrow.getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
	}

	/**
	 * Sets up the dialog box area and its text.
	 * @param s text of the dialog box
	 */
	public final void setDialogText(final String s) {
		// The dialog box rectangle lives in gameVars: 15 width, 16 height, 17 x, 18 y;
		// drawDialogFrame reads the same slots.
		DCMiniGolfLasVegas.gameVars[15] = GameMIDlet.screenWidth - 10;
		DCMiniGolfLasVegas.gameVars[16] = GameMIDlet.screenHeight - 20 - 8;
		DCMiniGolfLasVegas.gameVars[17] = 5;
		DCMiniGolfLasVegas.gameVars[18] = GameAssets.getImage(55).getHeight() + 4;
		// The top leaves room under the header for the player picture, which drawDialogFrame
		// anchors at its bottom to y + 8. Example: 208-pixel screen, 30-pixel header and 59-pixel
		// picture give y = 34 + 49 = 83 and height 180 - 83 = 97.
		DCMiniGolfLasVegas.gameVars[18] += GameAssets.getImage(39).getHeight() - 10;
		DCMiniGolfLasVegas.gameVars[16] -= DCMiniGolfLasVegas.gameVars[18];
		ItemList.clear();
		// ItemList receives the same rectangle as its text area before the message is set.
		ItemList.setTextArea(DCMiniGolfLasVegas.gameVars[17], DCMiniGolfLasVegas.gameVars[18],
				DCMiniGolfLasVegas.gameVars[15], DCMiniGolfLasVegas.gameVars[16], 0, 1, new int[3]);
		ItemList.setMessage(s);
	}

	/**
	 * Draws the dialog box with its text and the picture of the current player.
	 * @param g graphic context of the display area
	 */
	public final void drawDialogFrame(final Graphics g) {
		final int x = DCMiniGolfLasVegas.gameVars[17];
		final int y = DCMiniGolfLasVegas.gameVars[18];
		final int w = DCMiniGolfLasVegas.gameVars[15];
		final int h = DCMiniGolfLasVegas.gameVars[16];
		// Four nested rectangles in dark, gray, yellow and orange form the border around a white
		// body.
		g.setColor(0x110003);
		g.drawRect(x - 2, y - 2, w + 4, h + 4);
		g.setColor(0x5E5353);
		g.drawRect(x - 3, y - 3, w + 4, h + 4);
		g.setColor(0xFFE753);
		g.drawRect(x - 2, y - 2, w + 2, h + 2);
		g.setColor(0xFF6910);
		g.drawRect(x - 1, y - 1, w, h);
		g.setColor(0xFEFEFE);
		g.fillRect(x, y, w - 1, h - 1);
		ItemList.scroll(0);
		SaveStorage.changed = true;
		ItemList.paint(g);
		// The current player's character picture overlaps the top right of the box, bottom-right
		// anchored.
		g.drawImage(GameAssets.getImage(39 + this.playerOrder[this.turn]), GameMIDlet.screenWidth - 5 - 3, y + 5 + 3,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Scrolls the dialog text on up and down keys.
	 * @return <code>true</code> if the dialog text has been shown to its end
	 */
	final boolean scrollDialog() {
		// Each call scrolls at most one step per direction; clearing inputFlags also drops a
		// 5/FIRE press from the same frame, so the caller's confirm test fails on a scrolling
		// frame.
		if ((DCMiniGolfLasVegas.inputFlags & 0x10) != 0) {
			ItemList.scroll(-1);
			DCMiniGolfLasVegas.inputFlags = 0;
		}
		if ((DCMiniGolfLasVegas.inputFlags & 0x20) != 0) {
			ItemList.scroll(1);
			DCMiniGolfLasVegas.inputFlags = 0;
		}
		return ItemList.isFinished();
	}

	/* ========== Progress bar ========== */

	/**
	 * Updates the progress bar state.
	 * @param percent progress bar filling (percent)
	 * @return <code>true</code> for successful update or <code>false</code> if the game is interrupted or closed
	 */
	public static final boolean setProgress(final int percent) {
		// Thread.yield lets other threads, such as painting, run during long loads.
		try {
			Thread.yield();
		} catch (Exception e) {
		}
		// While a pause is pending the percentage is not stored and false tells the loader to
		// stop.
		if (DCMiniGolfLasVegas.pauseRequested) {
			return false;
		}
        DCMiniGolfLasVegas.gameVars[24] = percent;
		// The stored percentage is read by drawProgressBar on the repaint requested here.
		GameMIDlet.getInstance().refresh();
		return true;
	}

	/**
	 * Draws a progress bar corresponding to current loading state.
	 * @param g graphic context of the display area
	 */
	private void drawProgressBar(final Graphics g) {
		// The bar is four fifths of the width, starting at one tenth, and one twentieth of the
		// width tall.
		final int width = 4 * GameMIDlet.screenWidth / 5;
		final int height = GameMIDlet.screenWidth / 20;
		final int y0 = (GameMIDlet.screenHeight >> 1) + (height << 1);
		final int y1 = y0 + (height << 1);
        // Blinker image 48 and logo 47 are centered above the bar.
        g.drawImage(GameAssets.getImage(48),
                GameMIDlet.screenWidth >> 1,
                y0 - (GameAssets.getImage(48).getHeight() >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(GameAssets.getImage(47),
                GameMIDlet.screenWidth >> 1,
                y0 - (GameAssets.getImage(48).getHeight() >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
		final int x0 = GameMIDlet.screenWidth / 10;
		g.setColor(0x5E5353);
		g.drawRect(x0 - 3, y1 - 3, width + 6, height + 6);
		g.setColor(0xFFE81D);
		g.drawRect(x0 - 2, y1 - 2, width + 4, height + 4);
		g.setColor(0x34030B);
		g.drawRect(x0 - 1, y1 - 1, width + 2, height + 2);
		g.setColor(0x800404);
		g.drawRect(x0 - 0, y1 - 0, width + 0, height + 0);
		g.setColor(0x110003);
		g.fillRect(x0 + 1, y1 + 1, width - 1, height - 1);
		g.setColor(0xEB1F00);
        // The fill is percent * (width - 1) / 100; on a 176-pixel screen the bar is 140 wide and
        // 99% fills 137 pixels.
        g.fillRect(x0 + 1, y1 + 1, (DCMiniGolfLasVegas.gameVars[24] * (width - 1)) / 100, height - 1);
	}

	/* ========== Input events ========== */

	public final void keyPressed(final int key, final int gameAction) {
        // Keys are ignored while loading screen 31.
        if (DCMiniGolfLasVegas.screenId == 31) {
			return;
		}
		// Keys 2 and 8 and UP and DOWN set a one-shot bit (0x10, 0x20) that handlers clear and a
		// held bit (0x100, 0x200) that keyReleased clears. For 4, 6, LEFT and RIGHT, release
		// clears 0x40 and 0x80 while 0x400000 and 0x800000 stay until a handler clears inputFlags.
		// Star sets 0x1000, which no release clears.
		switch (key) {
			case Canvas.KEY_STAR:
				DCMiniGolfLasVegas.inputFlags |= 0x1000;
				break;
			case Canvas.KEY_NUM0:
				DCMiniGolfLasVegas.inputFlags |= 0x800;
				break;
			case Canvas.KEY_NUM1:
				DCMiniGolfLasVegas.inputFlags |= 0x0001;
				break;
			case Canvas.KEY_NUM2:
				DCMiniGolfLasVegas.inputFlags |= 0x0010;
				DCMiniGolfLasVegas.inputFlags |= 0x0100;
				break;
			case Canvas.KEY_NUM3:
				DCMiniGolfLasVegas.inputFlags |= 0x0002;
				break;
			case Canvas.KEY_NUM4:
				DCMiniGolfLasVegas.inputFlags |= 0x0040;
				DCMiniGolfLasVegas.inputFlags |= 0x400000;
				break;
			case Canvas.KEY_NUM5:
				DCMiniGolfLasVegas.inputFlags |= 0x0400;
				break;
			case Canvas.KEY_NUM6:
				DCMiniGolfLasVegas.inputFlags |= 0x0080;
				DCMiniGolfLasVegas.inputFlags |= 0x800000;
				break;
			case Canvas.KEY_NUM7:
				DCMiniGolfLasVegas.inputFlags |= 0x0004;
				break;
			case Canvas.KEY_NUM8:
				DCMiniGolfLasVegas.inputFlags |= 0x0020;
				DCMiniGolfLasVegas.inputFlags |= 0x0200;
				break;
			case Canvas.KEY_NUM9:
				DCMiniGolfLasVegas.inputFlags |= 0x0008;
				break;

			default:
				switch (gameAction) {
					case Canvas.UP:
						DCMiniGolfLasVegas.inputFlags |= 0x0010;
						DCMiniGolfLasVegas.inputFlags |= 0x0100;
						break;
					case Canvas.LEFT:
						DCMiniGolfLasVegas.inputFlags |= 0x0040;
						DCMiniGolfLasVegas.inputFlags |= 0x400000;
						break;
					case Canvas.RIGHT:
						DCMiniGolfLasVegas.inputFlags |= 0x0080;
						DCMiniGolfLasVegas.inputFlags |= 0x800000;
						break;
					case Canvas.DOWN:
						DCMiniGolfLasVegas.inputFlags |= 0x0020;
						DCMiniGolfLasVegas.inputFlags |= 0x0200;
						break;
					case Canvas.FIRE:
						DCMiniGolfLasVegas.inputFlags |= 0x0400;
						break;
				}
				break;
		}
		// On list screens up and down also go to the menu controller, which moves the selection.
		if ((DCMiniGolfLasVegas.screenId == 5 || DCMiniGolfLasVegas.screenId == 6
				|| DCMiniGolfLasVegas.screenId == 10 || DCMiniGolfLasVegas.screenId == 11
				|| DCMiniGolfLasVegas.screenId == 8 || DCMiniGolfLasVegas.screenId == 9
				|| DCMiniGolfLasVegas.screenId == 27 || DCMiniGolfLasVegas.screenId == 28)
				&& (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            this.menuController.handleNavKey(key, gameAction);
		}
		// key sequence typed in the main menu unlocks all items
        if (DCMiniGolfLasVegas.screenId == 5 && DCMiniGolfLasVegas.gameVars[26] == 0) {
            // Each press shifts the low four bits of key - KEY_NUM0 into gameVars[25], so the int
            // holds the last eight presses and only they are compared.
            DCMiniGolfLasVegas.gameVars[25] <<= 4;
            DCMiniGolfLasVegas.gameVars[25] |= key - Canvas.KEY_NUM0 & 0xF;
            if (DCMiniGolfLasVegas.gameVars[25] == 2019763782) {
                // gameVars[26] = 1 also stops saveGame, score submission and the unlock write to
                // record "x", so unlocking this way is never stored.
                DCMiniGolfLasVegas.gameVars[26] = 1;
				this.setScreen(30);
				for (int i = 0; i < 8; i++) {
					this.unlocked[i] = true;
				}
				return;
			}
		}
	}

	public final void keyReleased(final int key, final int gameAction) {
		switch (key) {
			case Canvas.KEY_NUM0:
				DCMiniGolfLasVegas.inputFlags &= ~0x0800;
				break;
			case Canvas.KEY_NUM1:
				DCMiniGolfLasVegas.inputFlags &= ~0x0001;
				break;
			case Canvas.KEY_NUM2:
				DCMiniGolfLasVegas.inputFlags &= ~0x0100;
				break;
			case Canvas.KEY_NUM3:
				DCMiniGolfLasVegas.inputFlags &= ~0x0002;
				break;
			case Canvas.KEY_NUM4:
				DCMiniGolfLasVegas.inputFlags &= ~0x0040;
				break;
			case Canvas.KEY_NUM5:
				DCMiniGolfLasVegas.inputFlags &= ~0x0400;
				break;
			case Canvas.KEY_NUM6:
				DCMiniGolfLasVegas.inputFlags &= ~0x0080;
				break;
			case Canvas.KEY_NUM7:
				DCMiniGolfLasVegas.inputFlags &= ~0x0004;
				break;
			case Canvas.KEY_NUM8:
				DCMiniGolfLasVegas.inputFlags &= ~0x0200;
				break;
			case Canvas.KEY_NUM9:
				DCMiniGolfLasVegas.inputFlags &= ~0x0008;
				break;

			default:
				switch (gameAction) {
					case Canvas.UP:
						DCMiniGolfLasVegas.inputFlags &= ~0x0100;
						break;
					case Canvas.LEFT:
						DCMiniGolfLasVegas.inputFlags &= ~0x0040;
						break;
					case Canvas.RIGHT:
						DCMiniGolfLasVegas.inputFlags &= ~0x0080;
						break;
					case Canvas.DOWN:
						DCMiniGolfLasVegas.inputFlags &= ~0x0200;
						break;
					case Canvas.FIRE:
						DCMiniGolfLasVegas.inputFlags &= ~0x0400;
						break;
				}
		}
	}

	public final void commandAction(final Command command) {
        if (DCMiniGolfLasVegas.screenId == 31) {
			return;
		}
        // Commands 1, 2, 4 and 7 confirm (0x1000000); commands 0, 3 and 5 go back (0x2000000).
        if (command == DCMiniGolfLasVegas.commands[1] || command == DCMiniGolfLasVegas.commands[4]
                || command == DCMiniGolfLasVegas.commands[2] || command == DCMiniGolfLasVegas.commands[7]) {
            DCMiniGolfLasVegas.inputFlags |= 0x1000000;
		}
        if (command == DCMiniGolfLasVegas.commands[0] || command == DCMiniGolfLasVegas.commands[3] || command == DCMiniGolfLasVegas.commands[5]) {
            DCMiniGolfLasVegas.inputFlags |= 0x2000000;
		}
	}

	protected final void advanceTime(final int delta, final int keyMask) {
		// Called by most screen handlers each frame: refreshes frameTime, advances the
		// course-picture timer, and cycles the tile background through 12 patterns of 35 s each.
		this.frameTime = (int) (System.currentTimeMillis() - this.startTime);
        this.animTime += delta;
		SaveStorage.changed = true;
        // Example: patternTime 34950 plus a 100 ms step gives 35050, which wraps to 50 and moves
        // to the next pattern; after pattern 11 comes pattern 0.
        this.patternTime += Math.min(delta, 35000);
        if (this.patternTime > 35000) {
            this.patternTime -= 35000;
            this.patternIndex++;
            this.patternIndex %= 12;
		}
	}

	/**
	 * Draws the menu background (plain color or animated tiles) and the current menu.
	 * @param g graphic context of the display area
	 */
	protected final void drawMenuBackground(final Graphics g) {
        // On screen 39, a changed menu state skips drawing for one frame and records the new
        // state, packed as SaveStorage.getMode() << 16 | ItemList.mode.
        if (DCMiniGolfLasVegas.screenId == 39 && DCMiniGolfLasVegas.lastMenuState != (SaveStorage.getMode() << 16 | ItemList.mode)) {
            DCMiniGolfLasVegas.lastMenuState = SaveStorage.getMode() << 16 | ItemList.mode;
			SaveStorage.changed = false;
			return;
		}

        DCMiniGolfLasVegas.lastMenuState = SaveStorage.getMode() << 16 | ItemList.mode;
		// Background
		if (ItemList.mode == 2) {
			g.setColor(0x180808);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		} else {
			this.drawTiledBackground(g);
		}

		if (ItemList.mode == 1) {
			this.drawHeader(g);
			this.drawList(g);
		}
		if (ItemList.mode == 2) {
			this.drawHeader(g);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
	}

	/**
	 * Draws the background for menu items using the <code>{@link #tileImages tileImages}</code> array.
	 * Images drawn in the background change in different ways, according to the value of the <code>{@link #patternIndex}</code> variable (0 - 11).
	 * @param g graphic context of the display area
	 */
	private void drawTiledBackground(final Graphics g) {
		// Centers a grid of tilesAcross by tilesDown tiles, which loadImages makes four tiles
		// larger than the screen; patterns 1, 7, 3 and 11 slide it by one pixel per 100 ms modulo
		// the tile size, and pattern 5 slides diagonally at double speed.
		g.setColor(0x02020D);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int x = (GameMIDlet.screenWidth - this.tilesAcross * this.tileImages[0].getWidth()) / 2;
        int y = (GameMIDlet.screenHeight - this.tilesDown * this.tileImages[0].getHeight()) / 2;
        if (this.patternIndex == 1) {
            x -= this.patternTime / 100 % this.tileImages[0].getWidth();
        } else if (this.patternIndex == 7) {
            x += this.patternTime / 100 % this.tileImages[0].getWidth();
        } else if (this.patternIndex == 3) {
            y += this.patternTime / 100 % this.tileImages[0].getHeight();
        } else if (this.patternIndex == 11) {
            y -= this.patternTime / 100 % this.tileImages[0].getHeight();
        } else if (this.patternIndex == 5) {
            x -= this.patternTime / 100 * 2 % this.tileImages[0].getWidth();
            y -= this.patternTime / 100 * 2 % this.tileImages[0].getHeight();
		}

        for (int col = 0; col < this.tilesAcross; col++) {
			int k = y;
            for (int row = 0; row < this.tilesDown; row++) {
                int t = 0;
                if (this.patternIndex == 10) {
					// Each pattern delays each tile by its own offset: 10 waves outward by square
					// rings from the center, 4 inward, 0 outward by diamond distance, 8 inward; 1,
					// 7, 3 and 11 sweep by column or row, 5 diagonally. Each step of the offset is
					// 500 ms.
					final int p = Math.max(Math.abs(this.tilesAcross / 2 - col), Math.abs(this.tilesDown / 2 - row));
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 4) {
					final int p = Math.max(this.tilesAcross / 2 - Math.abs(this.tilesAcross / 2 - col), this.tilesDown / 2 - Math.abs(this.tilesDown / 2 - row));
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 0) {
					final int p = Math.abs(this.tilesAcross / 2 - col) + Math.abs(this.tilesDown / 2 - row);
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 8) {
					final int p = this.tilesAcross / 2 + this.tilesDown / 2 - Math.abs(this.tilesAcross / 2 - col) - Math.abs(this.tilesDown / 2 - row);
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 1) {
                    t = (this.patternTime - col * 500);
                } else if (this.patternIndex == 7) {
					final int p = (this.tilesAcross - col);
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 3) {
					final int p = (this.tilesDown - row);
                    t = (this.patternTime - p * 500);
                } else if (this.patternIndex == 11) {
                    t = (this.patternTime - row * 500);
                } else if (this.patternIndex == 5) {
                    t = (this.patternTime - (row + col) * 500);
                } else if (this.patternIndex == 9) {
                    int p = 0;
					// Pattern 9 orders tiles where the column offset is at least the row offset,
					// 100 ms apart; all other tiles keep t = 0 and stay on the blank tile.
					final int a = -this.tilesAcross / 2 + col;
					final int b = -this.tilesDown / 2 + row;
					if (Math.abs(a) >= Math.abs(b)) {
						if (a < 0) {
							p = -a * 2 * (-a * 2 - 1) - a + b - 1;
						} else if (a > 0) {
							p = (a * 2 + 1) * (a * 2) + a - b;
						}
						t = (this.patternTime - ((p + 1) * 500) / 5);
					}
                } else if (this.patternIndex == 6) {
					// Pattern 6 draws a fresh random delay of 0 to 11 times 2500 ms for every tile
					// on every frame.
					DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275;
                    t = (this.patternTime - ((DCMiniGolfLasVegas.randomSeed >>> 10) % 12) * 500 * 5);
                } else if (this.patternIndex == 2) {
					// Pattern 2 numbers tiles row by row in alternating directions, 100 ms apart.
					int p = row * this.tilesAcross;
					if (row % 2 == 0) {
						p += col;
					} else {
						p += (this.tilesAcross - col);
					}
                    t = (this.patternTime - (p * 500) / 5);
                }
                int frame = 0;
                int phase;
                // Within 0 < t < 30000, t / 2500 % 4 picks one of four tile sets and t % 1250 the
                // phase: below 300 phase 1, below 400 phase 2, below 500 phase 3, below 700 phase
                // 2 again for patterns 2 and 9, else the blank tile 0. Example: t = 5300 gives set
                // 2 and phase 2, so tile 2 * 3 + 2 = 8.
                if (t > 0 && t < 30000) {
                    frame = (t / 2500) % 4;
                    final int h = t % 1250;
					if (h < 300) {
                        phase = 1;
					} else if (h < 400) {
                        phase = 2;
					} else if (h < 500) {
                        phase = 3;
                    } else if (h < 700 && (this.patternIndex == 2 || this.patternIndex == 9)) {
                        phase = 2;
					} else {
						phase = 0;
						frame = 0;
					}
				} else {
					phase = 0;
				}
                // Indexes 0..12 cover the 13 tiles cut by loadImages.
                g.drawImage(this.tileImages[frame * 3 + phase], x, k, Graphics.TOP | Graphics.LEFT);
                k += this.tileImages[0].getHeight();
			}
            x += this.tileImages[0].getWidth();
		}
	}

	/**
	 * Resets the hole number and the scores for a new game.
	 */
	private final void resetHole() {
        // Hole index 0 and empty scores start a new game; the first player plays first.
        DCMiniGolfLasVegas.gameVars[8] = 0;
        this.roundScores = new int[4];
        this.totalScores = new int[4];
        this.turn = 0;
	}

	public final boolean prepareHole() {
		// Loading reports 5%, reloads the string table and builds hole 10 * course + hole for the
		// current player's character, e.g. course 1, hole 4 gives 14. A pending pause or a failed
		// build leaves through screen 39 with action 1 and returns false.
		if (!this.setProgress(5)) {
			this.setScreen(39);
            this.pendingAction = 1;
			return false;
		}

		StringTable.reload();
        if (!DCMiniGolfLasVegas.gameView.enterHole(
                10 * DCMiniGolfLasVegas.gameVars[7] + DCMiniGolfLasVegas.gameVars[8],
                this.playerOrder[this.turn])) {
			this.setScreen(39);
            this.pendingAction = 1;
			return false;
		}
		if (!this.setProgress(99)) {
			this.setScreen(39);
            this.pendingAction = 1;
			return false;
		}
		return true;
	}

	/**
	 * Sets the current screen.
	 * @param screen number of the screen
	 */
	private final void setScreen(final int screen) {
        // Input is cleared and music reselected before the per-screen setup; the commands are
        // rebuilt after it.
        DCMiniGolfLasVegas.screenId = screen;
        DCMiniGolfLasVegas.inputFlags = 0;
		this.selectMusic();
		switch (screen) {
			case 12:
			case 19:
                // Announcing a player's turn marks the game resumable and saves it; string 119
                // gets the player number turn + 1.
                DCMiniGolfLasVegas.gameVars[22] = 1;
				this.saveGame();
				String str = StringTable.format(119, new String[] {
                    "" + (this.turn + 1)
                                        });
				// wrappedText holds the header subtitle lines that drawHeader shows in turn, one
				// per 1024 ms.
				this.wrappedText = ItemList.wrap(str, this.textWidth, DCMiniGolfLasVegas.textFont);
				this.setDialogText(str);
				break;
			case 13:
			case 25:
				// Course 0 shows the text of the hole, string 132 + hole; other courses show a
				// random string from 151 to 158.
				if (DCMiniGolfLasVegas.gameVars[7] == 0) {
                    str = StringTable.get(132 + DCMiniGolfLasVegas.gameVars[8]);
                } else {
                    // >>> 1 makes the seed non-negative, so % 8 gives 0..7.
                    DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275 >>> 1;
                    str = StringTable.get(151 + DCMiniGolfLasVegas.randomSeed % 8);
				}
				this.setDialogText(str);
				break;
			case 14:
			case 21:
			case 24:
				// Play screens show no dialog text.
				ItemList.clear();
				break;
			case 20:
				if (DCMiniGolfLasVegas.gameVars[7] == 0) {
                    str = StringTable.get(141);
                } else {
                    DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275 >> 1;
                    // Any int % 1 is 0, so this is always string 160.
                    str = StringTable.get(160 + DCMiniGolfLasVegas.randomSeed % 1);
				}
				this.setDialogText(str);
				break;
			case 15:
			case 26:
				// Screen 26 ends single-hole play and clears the resumable flag; screen 15 keeps
				// the game resumable between players.
				if (screen == 26) {
                    DCMiniGolfLasVegas.gameVars[22] = 0;
                } else {
                    DCMiniGolfLasVegas.gameVars[22] = 1;
                }
				this.saveGame();

                // The human's round score is values[30]; rollRound later adds it to the total.
                this.roundScores[this.turn] = GameAssets.values[30];
				DCMiniGolfLasVegas.randomSeed = (DCMiniGolfLasVegas.randomSeed + 1) * -1644122275;
				str = "";
				// When values[23] is below values[22], one of strings 111 to 113 is chosen at
				// random as a prefix.
				if (GameAssets.values[23] < GameAssets.values[22]) {
					str = StringTable.get(111 + (DCMiniGolfLasVegas.randomSeed >>> 10) % 3) + " ";
				}
				// A values[23] of 1 uses format 114 with the score only; any other value uses
				// format 115 with values[23] and the score.
				if (GameAssets.values[23] == 1) {
					str += StringTable.format(114, new String[] {
                        GameAssets.values[30] + ""
						                                    });
				} else {
					str += StringTable.format(115, new String[] {
					GameAssets.values[23] + "",
					GameAssets.values[30] + ""
					                                    });
				}
				this.setDialogText(str);
				break;
			case 16:
				this.saveGame();
				this.wrappedText = ItemList.wrap(StringTable.get(116), this.textWidth, DCMiniGolfLasVegas.textFont);
				// Lays out the scoreboard: totalH is the row pitch, clipH the rows that fit, and
				// gameVars[20] the visible rows clamped to 1..4. Example: a 12-pixel font gives
				// totalH 34; a list bottom of 145 with a 30-pixel arrow fits (145 - 20) / 34 = 3
				// rows, and the extra spacing is (34 - 9) / 3 = 8.
				final int totalH = (DCMiniGolfLasVegas.font.getHeight() * 2) + 6 + 4;
                final int clipH = (this.getListBottom() - 2 * this.scrollArrow.getHeight() / 3) / totalH;
                DCMiniGolfLasVegas.gameVars[20] = Math.max(Math.min(4, clipH), 1);
                DCMiniGolfLasVegas.gameVars[19] = 0;
				if (clipH < 2) {
                    DCMiniGolfLasVegas.gameVars[21] = 0;
                } else {
                    DCMiniGolfLasVegas.gameVars[21] = (totalH - clipH * DCMiniGolfLasVegas.gameVars[20]) / clipH;
				}
				break;
			case 17:
				this.saveGame();
				this.wrappedText = ItemList.wrap(StringTable.get(120), this.textWidth, DCMiniGolfLasVegas.textFont);
                // A tie at the top shows string 121; otherwise the leader becomes the current
                // player for the messages.
                if (this.totalScores[this.ranking[0]] == this.totalScores[this.ranking[1]]) {
					str = StringTable.get(121);
				} else {
                    this.turn = this.ranking[0];
                    if (this.turn < DCMiniGolfLasVegas.gameVars[9]) {
						str = StringTable.get(122) + "\\n";
                        str += StringTable.format(123, new String[] {
						StringTable.get(91 + this.playerOrder[this.turn])
						                                    + ' ' + (DCMiniGolfLasVegas.gameVars[9] <= 1 ? StringTable.get(124)
						                                            : StringTable.format(125, new String[] {
						"" + (this.turn + 1)
						                                                            }))
						                                    });
                        // Only a human winner on course 0 or 1 unlocks the next course, once; the
                        // eight flags are rewritten to record "x" in the byte layout update reads
                        // back, and string 131 is appended.
                        if (DCMiniGolfLasVegas.gameVars[7] < 2 && !this.unlocked[DCMiniGolfLasVegas.gameVars[7] + 1]) {
                            this.unlocked[DCMiniGolfLasVegas.gameVars[7] + 1] = true;
							try {
                                if (DCMiniGolfLasVegas.gameVars[26] == 0) {
									final DataOutputStream o = SaveStorage.openWriteEx("x");
									for (int i = 0; i < 8; i++) {
                                        o.writeByte(this.unlocked[i] ? 1 : 0);
									}
									SaveStorage.close();
								}
                            } catch (Exception e) {
							}
							str += "\\n\\n" + StringTable.get(131);
						}
                    } else {
                        str = StringTable.get(91 + this.playerOrder[this.ranking[0]]); // a computer player won
						str = StringTable.format(123, new String[] {
								str
								                                    });
					}
				}
				this.setDialogText(str);
				break;
			case 18:
				this.wrappedText = ItemList.wrap(StringTable.get(126), this.textWidth, DCMiniGolfLasVegas.textFont);
				this.setDialogText(StringTable.get(127));
				break;
			case 22:
				this.saveGame();
				this.wrappedText = ItemList.wrap(StringTable.get(128), this.textWidth, DCMiniGolfLasVegas.textFont);
				str = StringTable.format(129, new String[] {
                this.roundScores[this.turn] + "",
                this.totalScores[this.turn] + ""
				                                    });
                // The extra line appears only when the extra-hole score was accepted by
                // submitScore.
                if (DCMiniGolfLasVegas.gameVars[26] == 0 && DCMiniGolfLasVegas.gameVars[12] == 1) {
					str += "\\n" + StringTable.get(130);
				}
				this.setDialogText(str);
				break;
			case 23:
				// The golfer animation on screen 23 is timed from this moment.
				DCMiniGolfLasVegas.gameView.view.phaseStartTime = this.frameTime;
				this.wrappedText = ItemList.wrap(StringTable.get(122), this.textWidth, DCMiniGolfLasVegas.font);
				break;
			case 30:
				this.wrappedText = ItemList.wrap(StringTable.get(165), this.textWidth, DCMiniGolfLasVegas.textFont);
				this.setDialogText(StringTable.get(166));
				break;
			case 32:
			case 31:
				// Loading screens reset the progress bar, clear the list and set gameVars[4] to -1
				// so the track is opened again even if unchanged.
				DCMiniGolfLasVegas.gameVars[24] = 0;
                ItemList.clear();
                DCMiniGolfLasVegas.gameVars[4] = -1;
				this.selectMusic();
				break;

			case 41:
				this.wrappedText = ItemList.wrap(StringTable.get(163), this.textWidth, DCMiniGolfLasVegas.textFont);
				this.setDialogText(StringTable.get(164));
				break;
			default:
				// Every other screen is a menu or a screen buildMenu ignores.
				this.buildMenu();
				break;
		}
		this.setupCommands();
		DCMiniGolfLasVegas.inputFlags = 0;
		switch (screen) {
			case 14:
			case 21:
			case 24:
                // Starting the simulation clock at frameTime makes the fixed-step loop begin
                // without catch-up steps.
                DCMiniGolfLasVegas.gameVars[5] = this.frameTime;
				break;
		}
	}

	/**
	 * Sets the command menu for the next screen.
	 */
	final void setupCommands() {
		// The commands are created once with labels from the string table; every call removes all
		// eight and adds the ones for the current screen.
		if (DCMiniGolfLasVegas.commands == null) {
			DCMiniGolfLasVegas.commands = new Command[8];
            DCMiniGolfLasVegas.commands[7] = new Command(StringTable.get(38), Command.SCREEN, 1);
            DCMiniGolfLasVegas.commands[0] = new Command(StringTable.get(16), Command.BACK, 1);
            DCMiniGolfLasVegas.commands[1] = new Command(StringTable.get(13), Command.SCREEN, 1);
            DCMiniGolfLasVegas.commands[2] = new Command(StringTable.get(18), Command.SCREEN, 1);
            DCMiniGolfLasVegas.commands[3] = new Command(StringTable.get(19), Command.BACK, 1);
            DCMiniGolfLasVegas.commands[4] = new Command(StringTable.get(14), Command.SCREEN, 1);
            DCMiniGolfLasVegas.commands[6] = new Command(StringTable.get(29), Command.BACK, 1);
            DCMiniGolfLasVegas.commands[5] = new Command("", Command.BACK, 1);
		}
		for (int i = 0; i < 8; i++) {
            this.commandSet.removeSoftCommand(DCMiniGolfLasVegas.commands[i]);
		}
        switch (DCMiniGolfLasVegas.screenId) {
			case 2:
                this.commandSet.add(DCMiniGolfLasVegas.commands[7], null);
				break;
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
                this.commandSet.add(DCMiniGolfLasVegas.commands[1], null);
                this.commandSet.add(DCMiniGolfLasVegas.commands[0], null);
				break;
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 25:
			case 26:
			case 30:
				this.commandSet.add(DCMiniGolfLasVegas.commands[4], null);
				break;
			case 14:
			case 21:
			case 24:
                // During play only command 5, with an empty label and the pause image, is offered;
                // commandAction maps it to back, which requests the pause.
                this.commandSet.add(DCMiniGolfLasVegas.commands[5], this.pauseImage);
				break;
			case 27:
			case 28:
                this.commandSet.add(DCMiniGolfLasVegas.commands[1], null);
				break;
			case 41:
				this.commandSet.add(DCMiniGolfLasVegas.commands[2], null);
				this.commandSet.add(DCMiniGolfLasVegas.commands[3], null);
				break;
        }
	}

	/**
	 * Sets items for a menu screen.
	 */
	final void buildMenu() {
		int menuX1 = 0;
		int menuX2 = GameMIDlet.screenWidth;
		// When the list has item images, the rows start half the width of image 4 from the left
		// and end 14 pixels before the right edge.
		if (ItemList.getImages() != null && ItemList.getImages()[0] != null) {
			menuX1 = GameAssets.getImage(4).getWidth() >> 1;
			menuX2 = GameMIDlet.screenWidth - 14;
		}
		final int menuW = menuX2 - menuX1;
		ItemList.clear();
		if (DCMiniGolfLasVegas.screenId == 5) {
			// Main menu items: new game and single-hole always, the extra item when
			// SaveStorage.hasNext is set, and resume first when gameVars[22] is 1; updateScreen's
			// index shift relies on this order.
			int n = SaveStorage.hasNext ? 3 : 2;
            if (DCMiniGolfLasVegas.gameVars[22] == 1) {
				n++;
			}
			ItemList.setHeader(n, null, StringTable.get(40), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
            if (DCMiniGolfLasVegas.gameVars[22] == 1) {
				ItemList.addItem(0, GameAssets.getImage(19), StringTable.get(41), 0);
				ItemList.addItem(1, GameAssets.getImage(20), StringTable.get(42), 0);
				ItemList.addItem(2, GameAssets.getImage(21), StringTable.get(43), 0);
				if (SaveStorage.hasNext) {
					ItemList.addItem(3, GameAssets.getImage(17), StringTable.get(44), 0);
				}
            } else {
                ItemList.addItem(0, GameAssets.getImage(20), StringTable.get(42), 0);
                ItemList.addItem(1, GameAssets.getImage(21), StringTable.get(43), 0);
				if (SaveStorage.hasNext) {
                    ItemList.addItem(2, GameAssets.getImage(17), StringTable.get(44), 0);
                }
            }

            this.menuController.showList(0, n, null);

		}

		if (DCMiniGolfLasVegas.screenId == 6 || DCMiniGolfLasVegas.screenId == 10) {
			ItemList.setHeader(3, null, StringTable.get(45), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
			for (int kk = 0; kk < 3; kk++) {
				// Locked courses show image 32 and flag 2, which drawList and drawSelectionBar
				// paint gray and blue.
				ItemList.addItem(kk, !this.unlocked[kk] ? GameAssets.getImage(32) : GameAssets.getImage(4 + kk), StringTable.get(46 + kk),
						!this.unlocked[kk] ? 2 : 0);
			}
            this.menuController.showList(0, 3, null);

		}
		if (DCMiniGolfLasVegas.screenId == 11) {
			ItemList.setHeader(9, null, StringTable.get(49), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
				for (int kk = 0; kk < 9; kk++) {
                    // Hole names are strings 50 + 10 * course + hole.
                    ItemList.addItem(kk, GameAssets.getImage(4 + kk), StringTable.get(50 + DCMiniGolfLasVegas.gameVars[7] * 10 + kk), 0);
				}
            this.menuController.showList(0, 9, null);

		}

		if (DCMiniGolfLasVegas.screenId == 8) {
			ItemList.setHeader(4, null, StringTable.get(85), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
				for (int kk = 0; kk < 4; kk++) {
                ItemList.addItem(kk, GameAssets.getImage(4 + kk), StringTable.get(86 + kk), 0);
			}
            this.menuController.showList(0, 4, null);

		}
		if (DCMiniGolfLasVegas.screenId == 9) {
            // The header includes the player number only when there are several humans.
            final String str = DCMiniGolfLasVegas.gameVars[9] <= 1 ? StringTable.format(90, new String[] {
			""
                                }) : StringTable.format(90, new String[] {
            " " + (this.turn + 1)
                                });
			ItemList.setHeader(4, null, str, 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
				for (int kk = 0; kk < 4; kk++) {
                ItemList.addItem(kk, this.chosenFlags[kk] ? GameAssets.getImage(32) : GameAssets.getImage(24 + kk), StringTable.get(91 + kk),
						this.chosenFlags[kk] ? 2 : 0);
			}
            this.menuController.showList(0, 4, null);

		}
		if (DCMiniGolfLasVegas.screenId == 28) {
			ItemList.setHeader(3, null, StringTable.get(80), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
			ItemList.addItem(0, GameAssets.getImage(19), StringTable.get(81), 0);
			ItemList.addItem(1, GameAssets.getImage(22), StringTable.get(82), 0);
			ItemList.addItem(2, GameAssets.getImage(23), StringTable.get(83), 0);
            this.menuController.showList(0, 3, null);
		}
		if (DCMiniGolfLasVegas.screenId == 27) {
			ItemList.setHeader(2, null, StringTable.get(80), 0, 0, 0, menuW, GameMIDlet.screenHeight, null);
			ItemList.addItem(0, GameAssets.getImage(19), StringTable.get(81), 0);
			ItemList.addItem(1, GameAssets.getImage(23), StringTable.get(83), 0);
            this.menuController.showList(0, 2, null);
		}
	}

    /**
	 * Draws the header strip with the current title.
	 * @param g graphic context of the display area
	 */
	private void drawHeader(final Graphics g) {
		// In SaveStorage mode 4 only the blinker and logo are drawn at the top; otherwise a
		// striped band, edge images and the current subtitle line.
		int h;
		if (SaveStorage.getMode() == 4) {
			h = GameAssets.getImage(48).getHeight() >> 1;
			this.drawBlinker(g, h);
			g.drawImage(GameAssets.getImage(47), GameMIDlet.screenWidth >> 1, h, Graphics.HCENTER | Graphics.VCENTER);
			return;
		} else if (ItemList.mode == 1 || ItemList.mode == 2) {
			this.wrappedText = ItemList.getSubtitles();
		}
		h = GameAssets.getImage(55).getHeight();
		final int step = this.frameTime >> 7;
		for (int j = 7; j > -1; j--) {
			// (step + j) & 15 runs 0..15 and is folded to 0..7, so the colors go up and back down;
			// e.g. 10 becomes 5. The pattern moves every 128 ms.
			int k = (step + j) & 15;
			if (k > 7) {
				k = 15 - k;
			}
			g.setColor(this.stripeColors[k]);
			// Stripe j and stripe 15 - j share a color, mirroring the band about its middle; each
			// height is computed as a difference of rounded edges so the 16 stripes leave no gaps.
			g.fillRect(0, (j * h) / 16, GameMIDlet.screenWidth, ((j + 1) * h) / 16 - (j * h) / 16);
			g.fillRect(0, ((15 - j) * h) / 16, GameMIDlet.screenWidth, ((16 - j) * h) / 16 - ((15 - j) * h) / 16);
		}
		for (int m = 0; m < GameMIDlet.screenWidth; m += GameAssets.getImage(53).getWidth()) {
			g.drawImage(GameAssets.getImage(54), m, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameAssets.getImage(53), m, h, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.drawImage(GameAssets.getImage(55), 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameAssets.getImage(56), GameMIDlet.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

		g.setFont(DCMiniGolfLasVegas.font);
		// A new subtitle line every 1024 ms; wrappedText must hold at least one line or the modulo
		// fails.
		final int t = (this.frameTime >> 10) % this.wrappedText.length;
		this.drawOutlinedText(this.wrappedText[t],
				GameMIDlet.screenWidth >> 1, (h - DCMiniGolfLasVegas.font.getHeight()) >> 1,
				Graphics.TOP | Graphics.HCENTER,
				0x93001C,
				0xFEFEFE,
                g);
	}

    /**
	 * Draws the description box on the character selection screen.
	 * @param g graphic context of the display area
	 */
	private final void drawHelp(final Graphics g) {
		// Draws only on screen 9 and only when loadImages kept helpLines: each text line joins
		// left-column entry i with entry (selected + 1) * 3 + i of the selected character.
		final int y0 = GameMIDlet.screenHeight - 20 - DCMiniGolfLasVegas.font.getHeight() * 3 - 6;
        if (DCMiniGolfLasVegas.screenId == 9) {
				final int w = GameMIDlet.screenWidth - 10;
				final int h = DCMiniGolfLasVegas.font.getHeight() * 3 + 4;
				if (this.helpLines != null) {
					g.setColor(0x400C18);
					g.fillRect(6, y0 + 1, w - 2, h - 2);
					g.setFont(DCMiniGolfLasVegas.font);
					for (int i = 0; i < 3; i++) {
						this.drawOutlinedText(this.helpLines[i] + " " + this.helpLines[(ItemList.selectedIndex + 1) * 3 + i], 9,
								GameMIDlet.screenHeight - 20 - DCMiniGolfLasVegas.font.getHeight() * (3 - i) - 3,
								Graphics.TOP | Graphics.LEFT,
								0x83D5FE,
								0x4B1520,
                                g);
					}
				}
		}
	}

	/**
	 * Draws the picture of the selected item with an animated frame on the course selection screens.
	 * @param g graphic context of the display area
	 * @param top offset of the menu
	 * @param rows number of items
	 * @param visibleRows number of visible items
	 * @param rowHeight height of an item stripe
	 */
    private final void drawCoursePicture(final Graphics g, final int top, final int rows, final int visibleRows, final int rowHeight) {
        // Outside the course screens the timer and the remembered selection are reset, so the
        // frame animation restarts on entry.
        if (DCMiniGolfLasVegas.screenId != 6 && DCMiniGolfLasVegas.screenId != 10) {
            this.animTime = 0;
            this.lastSelected = -1;
			return;
		}
        // The picture is centered between the bottom of the visible list rows and 20 pixels above
        // the screen bottom.
        final int y = (GameMIDlet.screenHeight - 20 + (top + Math.min(visibleRows, rows) * rowHeight)) >> 1;
        if (this.lastSelected != ItemList.selectedIndex) {
            this.lastSelected = ItemList.selectedIndex;
            this.animTime = 0;
		}
        this.animTime = Math.min(1024, this.animTime);
        final Image im = this.highlightImages[ItemList.selectedIndex];
        // The frame height grows from 0 to the picture height plus 2 over 1024 ms; after 512 ms
        // with a 60-pixel picture it is (62 * 512) >> 10 = 31.
        final int newH = (im.getHeight() + 2) * this.animTime >> 10;
        if (ItemList.getFlags()[ItemList.selectedIndex] != 2) {
			g.setColor(0xFFE753);
		} else {
			g.setColor(0x407B94);
		}
		g.drawRect((GameMIDlet.screenWidth - im.getWidth() >> 1) - 1,
                y - (im.getHeight() >> 1) - 1,
				im.getWidth() + 1,
                newH - 1);

		if (GameMIDlet.screenWidth > 128) {
			g.drawRect((GameMIDlet.screenWidth - im.getWidth() >> 1) - 1,
                    y - (im.getHeight() >> 1) - 1,
					im.getWidth() + 1,
                    newH - 1);
		}
        g.drawImage(im, GameMIDlet.screenWidth >> 1, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Draws a horizontal stripe behind each item.
	 * @param g graphic context of the display area
	 * @param i index of the item
	 * @param stripeH height of the item stripe
	 * @param yOfs offset of the menu
	 */
	private final void drawSelectionBar(final Graphics g, final int i, final int stripeH, final int yOfs) {
		// The selected row is drawn as 2-pixel lines every 3 pixels, with a brighter wave running
		// down every 4 s; other rows get a dark fill and a blue bottom line.
		int w = 0;
		final int x1 = GameMIDlet.screenWidth - 14;

		if (ItemList.getImages() != null && ItemList.getImages()[0] != null) {
			w = GameAssets.getImage(4).getWidth() >> 1;
		}
		if (i == ItemList.selectedIndex) {
            for (int j = 0; j < (stripeH + 1) / 3; j++) {
				int wave = 16 - j - ((this.frameTime >> 7) & 31);
				if (wave > 3 || wave < 0) {
					wave = 0;
				}
				if (ItemList.getFlags()[i] == 2) {
					g.setColor(5 + wave * 5, 80 + wave * 30, 100 + wave * 35);
				} else {
					g.setColor(222 + wave * 10, 30 + wave * 70, 12 - wave * 3);
				}
				g.fillRect(7 + w, yOfs + (i - this.listTop) * stripeH + j * 3, x1 - w, 2);

				// row separator
				if (j + 1 < (stripeH + 1) / 3) {
					g.setColor(0x2F030C);
					g.fillRect(7 + w, yOfs + (i - this.listTop) * stripeH + j * 3 + 2, x1 - w, 1);
				}
			}
        } else {
			if (ItemList.getFlags()[i] == 2) {
				g.setColor(0x022320);
			} else {
				g.setColor(0x022320);
			}
            g.fillRect(7 + w, yOfs + (i - this.listTop) * stripeH + 1, x1 - w, stripeH - 2);
			g.setColor(0x0982A9);
            g.drawLine(7 + w - 1, yOfs + (i - this.listTop + 1) * stripeH - 3, x1, yOfs + (i - this.listTop + 1) * stripeH - 3);
		}
	}

	/**
	 * Draws the current menu and help message.
	 * @param g graphic context of the display area
	 */
	private void drawList(final Graphics g) {
		// The row height is 1.5 font heights, and the visible row count is the list area divided
		// by it; course screens lose the height of the selected course picture.
		int totalHeight = this.getListBottom();
		int menuHeight = GameAssets.getImage(55).getHeight() + 2 + this.scrollArrow.getHeight() / 3;
		if (SaveStorage.getMode() == 4) {
			menuHeight = GameAssets.getImage(48).getHeight() + 2 + this.scrollArrow.getHeight() / 3;
			totalHeight = GameMIDlet.screenHeight - GameAssets.getImage(48).getHeight() - 2 - 2 * this.scrollArrow.getHeight() / 3 - 20;
		}
		if (DCMiniGolfLasVegas.screenId == 6 || DCMiniGolfLasVegas.screenId == 10) {
			totalHeight -= this.highlightImages[ItemList.selectedIndex].getHeight();
		}
		final int h = 3 * DCMiniGolfLasVegas.font.getHeight() >> 1;
		final int visibleRows = totalHeight / h;
		final String[][] labels = ItemList.getLabels();
		int rows = 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				rows++;
			}
		}
		// Keeps the selection visible with one row of context. Example: 9 rows, 4 visible,
		// selection 5, listTop 0: listTop rises to 3 so rows 3..6 show, with the selection one row
		// above the last; on the last row it may sit at the bottom.
		this.listTop = Math.max(0, Math.min(ItemList.selectedIndex - 1, this.listTop));
		int i2 = Math.min(rows - 1, this.listTop + visibleRows - 1);
		while (ItemList.selectedIndex > i2 - 1 && ItemList.selectedIndex != rows - 1) {
			this.listTop++;
			i2 = Math.min(rows - 1, this.listTop + visibleRows - 1);
		}
		for (int j = this.listTop; j <= i2; j++) {
			// item stripe
            this.drawSelectionBar(g, j, h, menuHeight);
			if (j == ItemList.selectedIndex) {
				if (ItemList.getFlags()[j] == 2) {
					g.setColor(0xB3B3B3);
				} else {
					g.setColor(0xFEFEFE);
				}
			} else {
				if (ItemList.getFlags()[j] == 2) {
					g.setColor(0xB3B3B3);
				} else {
					g.setColor(0x83D5FE);
				}
			}
			g.setFont(DCMiniGolfLasVegas.font);
			final int c = g.getColor();
			// Items with several labels show them in turn, one per 1024 ms.
			final int k = (this.frameTime >> 10) % labels[j].length;
			final int y = menuHeight + (j - this.listTop) * h + (DCMiniGolfLasVegas.font.getHeight() / 6);
			if (ItemList.getImages() != null && ItemList.getImages()[0] != null) {
				this.drawOutlinedText(labels[j][k], 13 + GameAssets.getImage(4).getWidth(), y, Graphics.LEFT | Graphics.TOP, c,
						0x4B1520,
                        g);
				final Image im = ItemList.getImages()[j];
				if (im != null) {
					g.drawImage(im, 8, menuHeight + (j - this.listTop) * h + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
				} else {
					// Items without an image get image 28.
					g.drawImage(GameAssets.getImage(28), 8, menuHeight + (j - this.listTop) * h + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
				}
			} else {
				this.drawOutlinedText(labels[j][k], 8, y, Graphics.LEFT | Graphics.TOP, c,
						0x4B1520,
                        g);
			}
		}
		this.drawHelp(g);
        if (DCMiniGolfLasVegas.screenId == 9) {
            DCMiniGolfLasVegas.gameView.view.renderGolferPreview(this.frameTime, ItemList.selectedIndex, g);
		}
        this.drawCoursePicture(g, menuHeight, rows, visibleRows, h);
		// The up arrow shows when rows are hidden above and the down arrow when the last row is
		// not visible.
		if (this.listTop != 0) {
			final int y = menuHeight - this.scrollArrow.getHeight() / 3;
			g.setClip(0, y, GameMIDlet.screenWidth, this.scrollArrow.getHeight() / 3);
			g.drawImage(this.scrollArrow, GameMIDlet.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
		if (i2 != rows - 1) {
			final int y = menuHeight + visibleRows * h;
			g.setClip(0, y, GameMIDlet.screenWidth, this.scrollArrow.getHeight() / 3);
			g.drawImage(this.scrollArrow, GameMIDlet.screenWidth / 2, y - this.scrollArrow.getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		}
	}

	/**
	 * Draws an outlined string at specified coordinates and with a specified color.
	 * @param s the string
	 * @param x coordinate of the anchor point of the string, along the x axis
	 * @param y coordinate of the anchor point of the string, along the y axis
	 * @param baseline anchor point for text positioning
	 * @param fillColor line color
	 * @param outlineColor outline color
	 * @param g graphic context of the display area
	 */
	private void drawOutlinedText(final String s,
			final int x,
			final int y,
			final int baseline,
			final int fillColor,
			final int outlineColor,
			final Graphics g) {
		// Four copies offset diagonally by one pixel form the outline, then the fill color is
		// drawn on top.
		g.setColor(outlineColor); // outline
		g.drawString(s, x + 1, y + 1, baseline);
		g.drawString(s, x - 1, y - 1, baseline);
		g.drawString(s, x + 1, y - 1, baseline);
		g.drawString(s, x - 1, y + 1, baseline);
		g.setColor(fillColor); // fill
		g.drawString(s, x, y, baseline);
	}

	/**
	 * Prepares images and texts used by the menus.
	 */
	public final void loadImages() {
		this.stripeColors = new int[] { 16711422, 16711422, 16711422, 16711422, 16704909, 16698395, 16294423, 15825171, };
		// Most images are requested here ahead of use, in the order shown.
		this.scrollArrow = GameAssets.getImage(3);
		for (int i = 4; i <= 32; i++) {
			GameAssets.getImage(i);
		}

		GameAssets.getImage(39);
		GameAssets.getImage(40);
		GameAssets.getImage(42);
		GameAssets.getImage(41);
		this.highlightImages = new Image[3];
		this.highlightImages[0] = GameAssets.getImage(43);
		this.highlightImages[1] = GameAssets.getImage(44);
		this.highlightImages[2] = GameAssets.getImage(45);

		// cut the strip of 13 animation frames into separate tiles
		final Image im = GameAssets.getImage(46);
		// Image 46 is a strip of 13 equal tiles; the grid is four tiles larger than the screen
		// each way so scrolling never shows its edge. Example: a 260x20 strip on 176x208 gives
		// 20-pixel tiles, 12 across and 14 down.
		this.tilesAcross = GameMIDlet.screenWidth / (im.getWidth() / 13) + 4;
		this.tilesDown = GameMIDlet.screenHeight / im.getHeight() + 4;
		this.tileImages = new Image[13];
		for (int i = 0; i < 13; i++) {
			this.tileImages[i] = Image.createImage(im.getWidth() / 13, im.getHeight());
			final Graphics g = this.tileImages[i].getGraphics();
			g.setColor(0x02020D);
			g.fillRect(0, 0, this.tileImages[i].getWidth(), this.tileImages[i].getHeight());
			// Tile i shows the strip shifted left by i tile widths over a fill of the background
			// color.
			g.drawImage(im, -i * this.tileImages[i].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}
		this.patternIndex = 0;
		this.patternTime = 0;

		GameAssets.getImage(47);
		GameAssets.getImage(48);
		GameAssets.getImage(49);
		GameAssets.getImage(50);
		GameAssets.getImage(51);
		GameAssets.getImage(52);

		GameAssets.getImage(54);
		GameAssets.getImage(55);
		GameAssets.getImage(56);
		GameAssets.getImage(53);

		GameAssets.getImage(57);
		GameAssets.getImage(58);
		GameAssets.getImage(59);
		GameAssets.getImage(60);
		GameAssets.getImage(61);

		GameAssets.getImage(62);
		GameAssets.getImage(63);
		GameAssets.getImage(64);
		GameAssets.getImage(65);
		GameAssets.getImage(66);

		GameAssets.getImage(67);

		// Instruction box
		this.helpLines = new String[] {
                        StringTable.get(95), StringTable.get(96), StringTable.get(97),
                        StringTable.get(98), StringTable.get(99), StringTable.get(100),
                        StringTable.get(101), StringTable.get(102), StringTable.get(103),
                        StringTable.get(104), StringTable.get(105), StringTable.get(106),
                        StringTable.get(107), StringTable.get(108), StringTable.get(109), };
		// If any joined help line for the four characters is wider than the screen minus 18
		// pixels, helpLines is dropped and drawHelp draws nothing.
		outer: for (int i = 0; i < 4 && this.helpLines != null; i++) {
			for (int j = 0; j < 3; j++) {
				final String s = this.helpLines[j] + " " + this.helpLines[(i + 1) * 3 + j];
				if (DCMiniGolfLasVegas.font.stringWidth(s) > GameMIDlet.screenWidth - 16 - 2) {
					this.helpLines = null;
					break outer;
				}
			}
		}

		this.textWidth = GameMIDlet.screenWidth - 8 - 2 * GameAssets.getImage(55).getWidth();
	}

	/**
	 * Selects a musical theme for the current screen or stops playing a musical theme.
	 */
	private void selectMusic() {
        // Picks track 33 for menus, 34 + course during a game and -1 elsewhere or while a pause is
        // pending. gameVars[4] holds the track in use, so repeated calls with the same track do
        // not restart it, and -1 closes playback.
        int track = -1;
        if (!DCMiniGolfLasVegas.pauseRequested) {
            switch (DCMiniGolfLasVegas.screenId) {
				case 1:
				case 2:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 30:
				case 39:
				case 49:
					track = 33;
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 31:
				case 32:
                    track = 34 + DCMiniGolfLasVegas.gameVars[7];
					break;
			}
		}
        if (track != DCMiniGolfLasVegas.gameVars[4]) {
			if (track == -1) {
				Settings.close();
                DCMiniGolfLasVegas.gameVars[4] = -1;
				return;
			}
			Settings.open(track, -1);
            DCMiniGolfLasVegas.gameVars[4] = track;
		}
	}
}
