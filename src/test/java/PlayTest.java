import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The game menu, playing a hole with the keys, the pause menu, and continuing a saved game. */
public class PlayTest
{
	/** Charges a shot for the distance to the cup, strikes, and waits for the ball to rest. */
	static void shoot()
	{
		GameHarness.waitFor("aiming", () -> GameAssets.state == 0);
		int[] v = GameAssets.values;
		double distance = 0;
		for (int i = 0; i < GameAssets.objects.length; i++)
		{
			if (GameAssets.objects[i][0] == 1)
			{
				distance = Math.hypot((GameAssets.objects[i][1] << 10) + 512 - v[15], (GameAssets.objects[i][2] << 10) + 512 - v[16]);
			}
		}
		// Hold time is 150 ms plus the power HolesTest uses at 8/3 ms per unit; a distance of 2048
		// gives 150 + 409, so 559 ms.
		GameHarness.holdFire(150 + (int)(Math.sqrt(32 * distance) * 0.6 * 8 / 3));
		// States 1 and 2 still come before the strike, so the wait runs until they are passed.
		GameHarness.waitFor("shot", () -> GameAssets.state != 0 && GameAssets.state != 1 && GameAssets.state != 2);
		// A holed ball can leave the play screens instead of coming back to aiming.
		GameHarness.waitFor("rest", () -> GameAssets.state == 0 || !playing());
	}

	static boolean playing()
	{
		// Screens 14, 21 and 24 are the ones shown during play.
		return GameHarness.screen() == 14 || GameHarness.screen() == 21 || GameHarness.screen() == 24;
	}

	@Test
	public void playPauseAndContinueAHole()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		String[] labels = new String[ItemList.getLabels().length];
		for (int i = 0; i < labels.length; i++)
		{
			labels[i] = ItemList.getLabels()[i][0];
		}
		assertArrayEquals("no saved game yet", new String[] { StringTable.get(42), StringTable.get(43), StringTable.get(44) }, labels);
		GameHarness.newGame(0, 1);
		GameHarness.waitForScreen(13);
		assertEquals("the course's music", 34, DCMiniGolfLasVegas.gameVars[4]);
		GameHarness.confirm();
		GameHarness.waitForScreen(14);

		// aiming turns the shot; a shot counts a stroke and moves the ball
		GameHarness.waitFor("aiming", () -> GameAssets.state == 0);
		int aim = GameAssets.values[7];
		GameHarness.hold(Canvas.KEY_NUM4, 400);
		// Holding 4 turns the aim, values[7], upwards.
		assertTrue(GameAssets.values[7] > aim);
		GameHarness.hold(Canvas.KEY_NUM6, 400);
		GameHarness.waitFor("aiming", () -> GameAssets.state == 0);
		// The aim is put back so that the shot goes the starting way, where y grows.
		GameAssets.values[7] = aim;
		int startY = GameAssets.values[16];
		GameHarness.holdFire(800);
		GameHarness.waitFor("rest", () -> GameAssets.state == 0);
		assertEquals(1, GameAssets.values[23]);
		// Forward by more than one tile, 1024 units.
		assertTrue("the ball went forward", GameAssets.values[16] > startY + 1024);

		// the right soft key pauses: the game is saved and the pause menu opens; Resume goes back
		GameHarness.rightSoftKey();
		GameHarness.waitForScreen(27);
		assertEquals("music stops in the pause menu", -1, DCMiniGolfLasVegas.gameVars[4]);
		// Pausing writes the saved game to record "z".
		assertNotNull(SaveStorage.openReadEx("z"));
		GameHarness.choose(0);
		GameHarness.waitForScreen(14);

		// hiding the canvas pauses too; quitting leaves the game to continue later
		GameHarness.midlet.commandSet.hideNotify();
		GameHarness.waitForScreen(27);
		GameHarness.choose(1);
		GameHarness.waitForMode(4);
		// The ball's position after quitting, compared once the game is continued.
		final int ballX = GameAssets.values[15], ballY = GameAssets.values[16];

		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		// With a saved game, Continue (string 41) is the first item.
		assertEquals(StringTable.get(41), ItemList.getLabels()[0][0]);
		GameHarness.choose(0);
		GameHarness.waitForScreen(14);
		assertEquals("same hole", 0, DCMiniGolfLasVegas.gameVars[8]);
		assertEquals("same stroke", 1, GameAssets.values[23]);
		assertEquals(ballX, GameAssets.values[15]);
		assertEquals(ballY, GameAssets.values[16]);

		// play on to the cup: the hole's result follows
		for (int shot = 0; shot < 8 && playing(); shot++)
		{
			shoot();
		}
		GameHarness.waitForScreen(15);
		// values[30] holds the hole's points.
		assertTrue("holed with points", GameAssets.values[30] >= 600);
	}
}
