/*
 * Drives the game menu through the harness's key presses and checks screens, list flags and game
 * variables. One test sets up a two-player game and leaves from the first hole through the pause
 * menu; the other picks a single hole and quits from its own menu. Both start with gameMenu, since
 * the running game is shared by every test in the JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Setting up a new game, and a single hole. */
public class GameMenuTest
{
	/**
	 * Precondition for each test: the main menu (mode 4) must be showing before item 0 is chosen,
	 * or choose would pick from another list.
	 */
	private static void gameMenu()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.waitForMode(4);
		GameHarness.choose(0);
		GameHarness.waitForScreen(5);
	}

	@Test
	public void newGameLocksLaterCoursesAndLetsEachPlayerPickAnotherGolfer()
	{
		gameMenu();
		GameHarness.choose(StringTable.get(42));
		GameHarness.waitForScreen(6);
		// Course 0 is open and courses 1 and 2 carry flag 2, which is why choosing item 1 below
		// leaves the course list on screen.
		assertArrayEquals(new int[] { 0, 2, 2 }, ItemList.getFlags());
		GameHarness.choose(1);
		GameHarness.pause(300);
		assertEquals("a locked course is not taken", 6, GameHarness.screen());
		GameHarness.press(Canvas.KEY_NUM2);
		// confirm fires again until the screen changes, because a key pressed while the list is
		// being set up is dropped.
		GameHarness.confirm();
		GameHarness.waitForScreen(8);
		GameHarness.choose(1);
		GameHarness.waitForScreen(9);
		assertEquals(2, DCMiniGolfLasVegas.gameVars[9]);
		assertEquals(StringTable.format(90, new String[] { " 1" }), ItemList.getSubtitles()[0]);
		GameHarness.choose(2);
		GameHarness.waitFor("second player", () -> ItemList.getSubtitles()[0].equals(StringTable.format(90, new String[] { " 2" })));
		assertEquals(2, ItemList.getFlags()[2]);
		// Item 2 is the golfer the first player took, so its flag is 2 and choosing it again keeps
		// screen 9.
		GameHarness.choose(2);
		GameHarness.pause(300);
		assertEquals("a golfer is taken once", 9, GameHarness.screen());
		GameHarness.press(Canvas.KEY_NUM8);
		GameHarness.confirm();
		GameHarness.waitForScreen(12);
		assertEquals(0, DCMiniGolfLasVegas.gameVars[8]);
		GameHarness.confirm();
		GameHarness.waitForScreen(13);
		backToMainMenuFromPlay();
	}

	/** From a hole's first dialog, through the pause menu, back to the main menu. */
	private static void backToMainMenuFromPlay()
	{
		GameHarness.confirm();
		GameHarness.waitForScreen(14);
		GameHarness.rightSoftKey();
		GameHarness.waitForScreen(27);
		GameHarness.choose(1);
		GameHarness.waitForMode(4);
	}

	@Test
	public void singleHoleTakesACourseThenAHole()
	{
		gameMenu();
		GameHarness.choose(StringTable.get(43));
		GameHarness.waitForScreen(10);
		GameHarness.choose(0);
		GameHarness.waitForScreen(11);
		assertEquals(9, ItemList.getLabels().length);
		GameHarness.choose(3);
		GameHarness.waitForScreen(25);
		assertEquals(1, DCMiniGolfLasVegas.gameVars[6]);
		assertEquals(3, DCMiniGolfLasVegas.gameVars[8]);
		GameHarness.confirm();
		GameHarness.waitForScreen(24);
		GameHarness.rightSoftKey();
		GameHarness.waitForScreen(28);
		assertEquals(3, ItemList.getLabels().length);
		GameHarness.choose(2);
		GameHarness.waitForMode(4);
	}
}
