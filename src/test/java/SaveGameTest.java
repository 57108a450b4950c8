/*
 * Starts a game and takes one long shot, then checks that coins collected on the way are still
 * collected after leaving to the menu and continuing. The value 50 per coin ties the score in
 * values[30] to the coin count. After continuing, the count, the score and values[23] must match
 * what was seen before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A saved game keeps the objects' states: coins taken stay taken after continuing. */
public class SaveGameTest
{
	/**
	 * Counts objects whose field 0 is 20, the value this test treats as a collected coin.
	 */
	private static int coinsTaken()
	{
		int taken = 0;
		for (int i = 0; i < GameAssets.objects.length; i++)
		{
			taken += GameAssets.objects[i][0] == 20 ? 1 : 0;
		}
		return taken;
	}

	@Test
	public void continuingKeepsScoreStrokesAndTakenCoins()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		GameHarness.choose(StringTable.get(43));
		GameHarness.waitForScreen(10);
		GameHarness.choose(0);
		GameHarness.waitForScreen(11);
		GameHarness.choose(5);
		GameHarness.waitForScreen(25);
		GameHarness.confirm();
		GameHarness.waitForScreen(24);
		GameHarness.waitFor("aiming", () -> GameAssets.state == 0);
		GameHarness.holdFire(900);
		GameHarness.waitFor("rest", () -> GameAssets.state == 0);
		final int taken = coinsTaken();
		final int score = GameAssets.values[30];
		// With three coins taken, the score must be exactly 150.
		assertTrue("coins taken on the way", taken > 0 && score == 50 * taken);

		GameHarness.rightSoftKey();
		GameHarness.waitForScreen(28);
		GameHarness.choose(2);
		GameHarness.waitForMode(4);
		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		GameHarness.choose(StringTable.get(41));
		GameHarness.waitForScreen(24);
		assertEquals(taken, coinsTaken());
		assertEquals(score, GameAssets.values[30]);
		assertEquals(1, GameAssets.values[23]);
	}
}
