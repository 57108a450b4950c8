import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, once per test JVM, and plays the phone: keys and
 * soft keys go to the game's own canvas.
 */
final class GameHarness
{
	/**
	 * The one running game, shared by every test class in this JVM; start sets it once and never
	 * clears it.
	 */
	static DCMiniGolfLasVegas midlet;

	private GameHarness()
	{
	}

	/** Starts the game with the given JAD if it is not running, and waits for the main menu. */
	static synchronized DCMiniGolfLasVegas start(String jad)
	{
		if (midlet == null)
		{
			// a clean phone: no record stores left from an earlier test class
			File stores = new File(System.getProperty("user.home"), ".microemulator");
			// Stores are wiped only when the home directory ends with "test-home", so a run under
			// any other home keeps its .microemulator folder.
			if (System.getProperty("user.home").endsWith("test-home"))
			{
				delete(stores);
			}
			// The game runs on the system class loader, so the static fields the tests read are
			// the game's own.
			Headless.main(new String[] { "--usesystemclassloader", "DCMiniGolfLasVegas", "--propertiesjad", jad });
			// The main menu counts as ready in mode 4 with four labels and the fourth set; an
			// earlier check can catch the menu half built.
			waitFor("main menu", () -> GameMIDlet.getInstance() != null && SaveStorage.getMode() == 4 && ItemList.getLabels().length == 4
					&& ItemList.getLabels()[3] != null);
			midlet = (DCMiniGolfLasVegas)GameMIDlet.getInstance();
		}
		return midlet;
	}

	private static void delete(File file)
	{
		File[] inside = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; inside != null && i < inside.length; i++)
		{
			delete(inside[i]);
		}
		file.delete();
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check)
	{
		// Polls every 20 ms for up to 20 s, and fails with a message naming what was awaited.
		long end = System.currentTimeMillis() + 20000;
		try
		{
			while (!check.ok())
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		}
		catch (AssertionError e)
		{
			// Assertion errors from the check pass through unwrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press(int key)
	{
		midlet.commandSet.keyPressed(key);
		// The key stays down long enough for the game loop to see it before the release.
		pause(60);
		midlet.commandSet.keyReleased(key);
		pause(200);
	}

	static void fire()
	{
		press(midlet.commandSet.getKeyCode(Canvas.FIRE));
	}

	/** Fire on a dialog or list, again until the game leaves the screen (a key pressed while a screen is set up is dropped). */
	static void confirm()
	{
		int screen = screen();
		int mode = SaveStorage.getMode();
		// At most ten presses; stops as soon as the screen or the mode changes.
		for (int i = 0; i < 10 && screen() == screen && SaveStorage.getMode() == mode; i++)
		{
			fire();
		}
	}

	static void down()
	{
		press(midlet.commandSet.getKeyCode(Canvas.DOWN));
	}

	/** Holds a key down for ms. */
	static void hold(int key, int ms)
	{
		midlet.commandSet.keyPressed(key);
		pause(ms);
		midlet.commandSet.keyReleased(key);
	}

	/** Holds fire for ms, as a shot is charged. */
	static void holdFire(int ms)
	{
		hold(midlet.commandSet.getKeyCode(Canvas.FIRE), ms);
	}

	/** The bytes stored in a record-store slot, or null. */
	static byte[] stored(String slot)
	{
		try
		{
			DataInputStream in = SaveStorage.openReadEx(slot);
			if (in == null)
			{
				return null;
			}
			byte[] data = new byte[in.available()];
			in.readFully(data);
			return data;
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Types into the text entry that is showing, and confirms it with OK. */
	static void type(String text)
	{
		waitFor("text entry", () -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
		TextBox box = (TextBox)Display.getDisplay(midlet).getCurrent();
		box.setString(text);
		// Sends OK straight to the menu controller, as if the soft key were pressed on the text
		// box.
		midlet.menuController.commandAction(new Command("", Command.OK, 1), box);
		pause(200);
	}

	/** The text that the message or dialog shows. */
	static String text()
	{
		try
		{
			Field field = ItemList.class.getDeclaredField("text");
			field.setAccessible(true);
			return (String)field.get(null);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** The game's current screen. */
	static int screen()
	{
		try
		{
			Field field = DCMiniGolfLasVegas.class.getDeclaredField("screenId");
			field.setAccessible(true);
			return field.getInt(null);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	static void waitForScreen(final int screen)
	{
		waitFor("screen " + screen, new Check() { public boolean ok() { return screen() == screen; } });
	}

	static void waitForMode(final int mode)
	{
		waitFor("mode " + mode, new Check() { public boolean ok() { return SaveStorage.getMode() == mode; } });
	}

	/** On a list screen: moves down from the first item to item index and selects it. */
	static void choose(int index)
	{
		pause(300);
		// selectedIndex is read again after each press, so a dropped key press is simply repeated.
		for (int i = ItemList.selectedIndex; i != index; i = ItemList.selectedIndex)
		{
			down();
		}
		fire();
	}

	/** From the game menu: a new game on course for one player with golfer. */
	static void newGame(int course, int golfer)
	{
		// Chosen by label, because a saved game puts Continue first and moves the other items
		// down.
		choose(StringTable.get(42));
		waitForScreen(6);
		choose(course);
		waitForScreen(8);
		choose(0);
		waitForScreen(9);
		choose(golfer);
	}

	/** On a list screen: selects the item whose label is string key. */
	static void choose(String label)
	{
		pause(300);
		for (int i = 0; i < ItemList.getLabels().length; i++)
		{
			// Only the first string of each label entry is compared.
			if (ItemList.getLabels()[i][0].equals(label))
			{
				choose(i);
				return;
			}
		}
		throw new AssertionError("no item " + label);
	}

	static void leftSoftKey()
	{
		press(-6);
	}

	static void rightSoftKey()
	{
		press(-7);
	}

	static void pause(int ms)
	{
		try
		{
			// An interrupt only ends the sleep early.
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
