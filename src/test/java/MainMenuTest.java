/*
 * Walks the main menu's items through the harness and checks the mode SaveStorage reports after
 * each step, the list labels and subtitles, and the stored sound setting. Most tests wait for mode
 * 4, the main menu, before choosing, since the running game is shared by all tests in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's items, the music that follows the screens, and the message screen. */
public class MainMenuTest
{
	@Test
	public void playOpensTheGameMenuAndBackReturns()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.choose(0);
		GameHarness.waitForScreen(5);
		assertEquals(1, SaveStorage.getMode());
		assertEquals(StringTable.get(40), ItemList.getSubtitles()[0]);
		GameHarness.rightSoftKey();
		GameHarness.waitForMode(4);
	}

	@Test
	public void highScoresOpenTheTableChooserAndBackReturnsToTheMenu()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.waitForMode(4);
		GameHarness.choose(1);
		GameHarness.waitForMode(2);
		// The chooser is up when ItemList is in mode 1 with three labels; fire then opens the
		// first table in mode 2, and each right soft key goes back one level.
		GameHarness.waitFor("chooser", () -> ItemList.getLabels().length == 3 && ItemList.mode == 1);
		assertEquals(StringTable.get(46), ItemList.getLabels()[0][0]);
		GameHarness.fire();
		GameHarness.waitFor("top five", () -> ItemList.mode == 2);
		GameHarness.rightSoftKey();
		GameHarness.waitFor("chooser", () -> ItemList.mode == 1);
		GameHarness.rightSoftKey();
		GameHarness.waitForMode(4);
	}

	@Test
	public void soundSettingTakesEffectAndIsStored() throws Exception
	{
		GameHarness.start("minigolf.jad");
		GameHarness.waitForMode(4);
		assertTrue(Settings.enabled);
		assertEquals("menu music", 33, DCMiniGolfLasVegas.gameVars[4]);
		GameHarness.choose(2);
		// Item 2 toggles sound: off sets setting 3 to 1, renames the item to string 4 and writes
		// the record at once; firing again on the same item turns sound back on and stores 0, so
		// later tests find it on.
		GameHarness.waitFor("sound off", () -> !Settings.enabled);
		assertEquals(1, SaveStorage.getSetting(3));
		assertEquals(StringTable.get(4), ItemList.getLabels()[2][0]);
		assertEquals(1, readSetting3());
		GameHarness.fire();
		GameHarness.waitFor("sound on", () -> Settings.enabled);
		assertEquals(0, readSetting3());
	}

	private static int readSetting3() throws Exception
	{
		java.io.DataInputStream in = SaveStorage.openReadEx("s");
		in.readInt();
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	@Test
	public void moreGamesShowsTheMessageScreenAndBackReturnsToTheGameMenu()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.waitForMode(4);
		GameHarness.choose(0);
		GameHarness.waitForScreen(5);
		GameHarness.choose(2);
		GameHarness.waitForMode(6);
		assertEquals(StringTable.get(162), ItemList.getSubtitles()[0]);
		GameHarness.rightSoftKey();
		GameHarness.waitForScreen(5);
		assertEquals(1, SaveStorage.getMode());
		GameHarness.rightSoftKey();
		GameHarness.waitForMode(4);
		assertFalse(SaveStorage.getMode() == 6);
	}
}
