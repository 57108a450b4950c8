import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menu controller: moves the selection of the current list, puts a list's commands on the
 * soft keys, enters each mode (the game's screens, the high scores, the main menu and the message
 * screen), and runs the main menu, the message screen and text entry.
 */
public final class GameCanvas implements CommandListener
{
	private final GameMIDlet midlet;
	private Command[] commands;
	private int itemCount;
	/**
	 * A nextTarget of 0 means no override is waiting; navigateTo clears it after one use.
	 */
	private int nextTarget, nextMode;
	/**
	 * Keys and soft commands set these between frames; handleInput acts on them once, and enter
	 * clears them for each new mode.
	 */
	private boolean confirmed, backRequested;
	private final Command selectCommand;
	private final Command exitCommand;
	private final Command backCommand;

	public GameCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		selectCommand = new Command(StringTable.get(13), Command.OK, 1);
		exitCommand = new Command(StringTable.get(5), Command.EXIT, 1);
		backCommand = new Command(StringTable.get(16), Command.BACK, 1);
	}

	/**
	 * Shows the current ItemList contents: kind 0 a list of count items, 1 a message, 3 a text
	 * entry of SaveStorage text 0 (count 1 hides what is typed). The given commands replace those
	 * of the previous screen on the soft keys; null leaves the soft keys alone.
	 */
	public final void showList(int kind, int count, Command[] newCommands)
	{
		// Text entry always replaces the soft commands, even with null, so the commands of the
		// previous screen come off the canvas.
		if (newCommands != null || kind == 3)
		{
			setCommands(newCommands);
		}
		itemCount = count;
		switch (kind)
		{
			case 0:
				ItemList.mode = 1;
				ItemList.selectedIndex = 0;
				break;
			case 1:
				ItemList.mode = 2;
				// The text area starts 4 pixels below the header image and leaves 22 pixels at the
				// bottom: a 20-pixel image on a 320-high screen gives top 24 and height 274.
				int top = GameAssets.getImage(55).getHeight() + 4;
				ItemList.setTextArea(4, top, GameMIDlet.screenWidth - 8, GameMIDlet.screenHeight - top - 22, 0, 1,
						new int[] { 0xFEFEFE, 0, 0 });
				break;
			case 3:
				TextBox box = new TextBox(ItemList.getSubtitles()[0], SaveStorage.getText(0), 32,
						count == 1 ? TextField.PASSWORD : TextField.ANY);
				for (int i = 0; newCommands != null && i < newCommands.length; i++)
				{
					box.addCommand(newCommands[i]);
				}
				box.setCommandListener(this);
				// The canvas stops taking commands while the TextBox is current; commandAction
				// turns it back on.
				midlet.commandSet.setActive(false);
				Display.getDisplay(midlet).setCurrent(box);
				break;
		}
		SaveStorage.changed = true;
	}

	/** A command of the text entry: the typed text goes to SaveStorage text 0, then the game goes on. */
	public final void commandAction(Command command, Displayable box)
	{
		// Every command of the text entry keeps the typed text, whichever command it is.
		SaveStorage.setText(0, ((TextBox)box).getString());
		midlet.commandSet.setActive(true);
		midlet.handleCommand(command);
	}

	private void setCommands(Command[] newCommands)
	{
		// The old commands come off first, so the soft keys never hold the commands of two
		// screens.
		for (int i = 0; commands != null && i < commands.length; i++)
		{
			midlet.commandSet.removeSoftCommand(commands[i]);
		}
		commands = newCommands;
		for (int i = 0; commands != null && i < commands.length; i++)
		{
			midlet.commandSet.add(commands[i], null);
		}
	}

	/** Up and 2, down and 8 move the selection round the list; fire and 5 confirm in the menu modes. */
	public final void handleNavKey(int key, int action)
	{
		// KEY_NUM8 is left out so that a device mapping 8 to UP still moves down.
		if (key == Canvas.KEY_NUM2 || (action == Canvas.UP && key != Canvas.KEY_NUM8))
		{
			// Adding itemCount - 1 instead of subtracting 1 keeps the modulo non-negative: index 0
			// of 4 items goes to 3. An empty list pins the index at 0.
			ItemList.selectedIndex = itemCount == 0 ? 0 : (ItemList.selectedIndex + itemCount - 1) % itemCount;
		}
		else if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
		{
			ItemList.selectedIndex = itemCount == 0 ? 0 : (ItemList.selectedIndex + 1) % itemCount;
		}
		else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
		{
			confirmed = true;
		}
		// Any key repaints the list.
		SaveStorage.changed = true;
	}

	/** Soft commands of the main menu and the message screen. */
	public final void onCommand(Command command)
	{
		if (command == selectCommand)
		{
			confirmed = true;
		}
		else if (command == exitCommand || command == backCommand)
		{
			backRequested = true;
		}
	}

	/** Makes the next navigateTo(target) show mode instead, once. */
	public final void showState(int target, int mode)
	{
		nextTarget = target;
		nextMode = mode;
	}

	/** 1 gives the game control (mode 1); 2 opens the main menu (mode 4). */
	public final void navigateTo(int target)
	{
		// Any target other than 1 opens the main menu.
		int mode = target == 1 ? 1 : 4;
		// A waiting showState override wins once and is then cleared.
		if (target == nextTarget)
		{
			mode = nextMode;
			nextTarget = 0;
		}
		SaveStorage.setMode(mode);
	}

	/** Sets up the mode just entered. */
	final void enter(int mode)
	{
		// Input left over from the previous mode must not act in the new one.
		confirmed = backRequested = false;
		switch (mode)
		{
			case 1:
				setCommands(null);
				midlet.navigateAfterTitle();
				break;
			case 2:
				setCommands(null);
				midlet.dialogBox.tick();
				break;
			case 4:
				buildMainMenu();
				break;
			case 6:
				ItemList.clear();
				// Without a set title the message screen falls back to string 162.
				ItemList.setHeader(null, Messages.title != null ? Messages.title : StringTable.get(162), 0, 0, 0, -1, -1, null);
				showList(1, 1, new Command[] { backCommand });
				ItemList.setMessage(StringTable.get(7));
				break;
		}
	}

	private void buildMainMenu()
	{
		ItemList.clear();
		ItemList.setHeader(4, null, StringTable.get(6), 0, 0, 0, -1, -1, null);
		ItemList.addItem(0, null, StringTable.get(1), 0);
		// Flag 2 marks the high-score item unavailable while Scores-Enabled is not "true".
		ItemList.addItem(1, null, StringTable.get(2), SaveStorage.choiceMade ? 0 : 2);
		// The sound item shows string 3 or 4 depending on setting 3, which is 0 while sound is on.
		ItemList.addItem(2, null, StringTable.get(SaveStorage.getSetting(3) == 0 ? 3 : 4), 0);
		ItemList.addItem(3, null, StringTable.get(5), 0);
		showList(0, 4, new Command[] { selectCommand, exitCommand });
	}

	/** Each frame: keeps the selection on the list, and acts on a confirm or back of the menu modes. */
	public final void handleInput(int key, int action)
	{
		// The list may have shrunk since the selection was set.
		if (ItemList.selectedIndex >= itemCount)
		{
			ItemList.selectedIndex = 0;
		}
		final int mode = SaveStorage.getMode();
		if (backRequested && mode == 6)
		{
			// Back returns to the mode stored in Messages.text.
			SaveStorage.setMode(Messages.text);
		}
		else if (backRequested && mode == 4)
		{
			midlet.exit();
		}
		else if (confirmed && mode == 4)
		{
			switch (ItemList.selectedIndex)
			{
				case 0:
					navigateTo(1);
					break;
				case 1:
					if (SaveStorage.choiceMade)
					{
						// The high-score screens are told to come back to the main menu (mode 4)
						// when they are left.
						SaveStorage.setFlag(10, 1);
						midlet.dialogBox.setSelectedIndex(4);
						SaveStorage.setMode(2);
					}
					break;
				case 2:
					// This toggles between 0 and 1. Rebuilding the menu relabels the item and
					// showList resets the selection to 0, so the selection is put back on item 2.
					SaveStorage.setSetting(3, 1 - SaveStorage.getSetting(3));
					midlet.syncSettings();
					buildMainMenu();
					ItemList.selectedIndex = 2;
					break;
				case 3:
					midlet.exit();
					break;
			}
		}
		// Confirm and back are used up whether or not the mode acted on them.
		confirmed = backRequested = false;
	}
}
