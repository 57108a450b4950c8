/*
 * Plays a full round of nine holes and then a tenth hole (index 9), driving the game only through
 * GameHarness and reading its state between screens. Each hole starts on screen 13 and must carry
 * the loop's hole index in gameVars[8]. After each hole the test reads the totals and requires the
 * three other players to keep up. After the round, the player's total must be highest and the x
 * record must mark the next course. The tenth hole must then raise the total and set gameVars[12].
 * Finally the ml record must begin with that total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** A whole round with its play-off, the course it opens, and the local high scores it sets. */
public class RoundTest
{
	/**
	 * Reads the private totalScores array by reflection; index 0 is the player and 1 to 3 the
	 * other players, as the assertions use them.
	 */
	private static int[] totals() throws Exception
	{
		java.lang.reflect.Field field = DCMiniGolfLasVegas.class.getDeclaredField("totalScores");
		field.setAccessible(true);
		return (int[])field.get(GameHarness.midlet);
	}

	/**
	 * Shoots at most nine times and stops as soon as PlayTest reports play has ended, so a short
	 * hole takes no extra shots.
	 */
	private static void playHole()
	{
		GameHarness.confirm();
		GameHarness.waitFor("play", () -> PlayTest.playing());
		for (int shot = 0; shot < 9 && PlayTest.playing(); shot++)
		{
			PlayTest.shoot();
		}
	}

	@Test
	public void roundPlayOffUnlockAndHighScore() throws Exception
	{
		GameHarness.start("minigolf.jad");
		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		GameHarness.newGame(0, 0);
		for (int hole = 0; hole < 9; hole++)
		{
			GameHarness.waitForScreen(13);
			assertEquals(hole, DCMiniGolfLasVegas.gameVars[8]);
			playHole();
			GameHarness.waitForScreen(15);
			GameHarness.confirm();
			GameHarness.waitForScreen(16);
			int[] totals = totals();
			for (int player = 1; player < 4; player++)
			{
				// The bound grows by 200 per hole: after hole index 2 each total must be at least
				// 600.
				assertTrue("computer players score too", totals[player] >= 200 * (hole + 1));
			}
			GameHarness.confirm();
		}
		GameHarness.waitForScreen(17);
		final int total = totals()[0];
		assertTrue("the player leads", total > totals()[1] && total > totals()[2] && total > totals()[3]);
		assertEquals("winning opens the next course", 1, GameHarness.stored("x")[1]);
		GameHarness.confirm();
		GameHarness.waitForScreen(18);
		GameHarness.confirm();
		GameHarness.waitForScreen(20);
		assertEquals(9, DCMiniGolfLasVegas.gameVars[8]);
		playHole();
		GameHarness.waitForScreen(22);
		assertTrue(totals()[0] > total);
		assertEquals("a new best", 1, DCMiniGolfLasVegas.gameVars[12]);
		GameHarness.confirm();
		GameHarness.waitForScreen(23);
		GameHarness.confirm();
		GameHarness.waitForScreen(41);
		GameHarness.leftSoftKey();
		GameHarness.waitForMode(2);
		GameHarness.waitFor("rank", () -> ItemList.mode == 2 && ItemList.getSubtitles()[0].equals(StringTable.get(46)));
		DataInputStream stored = SaveStorage.openReadEx("ml");
		// Skips the two UTF strings ahead of the first int, so that int is the top score.
		stored.readUTF();
		stored.readUTF();
		assertEquals("first place on the course's table", totals()[0], stored.readInt());
		GameHarness.rightSoftKey();
		GameHarness.waitForMode(4);
	}
}
