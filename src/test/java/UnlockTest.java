/*
 * Types a key sequence on the game menu and checks that it sets gameVars[26] and shows screen 30.
 * After that, the course list shows all flags zero and a game started from it runs with
 * gameVars[7] at 2. Meanwhile the z record stays byte for byte as before and no x record exists.
 * Then it holes every hole with the star key and checks each tip against strings 151 to 158. It
 * ends in mode 6, with z still unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key sequence on the game menu opens every course, and from then on nothing is saved. */
public class UnlockTest
{
	@Test
	public void keySequenceOpensEveryCourseAndStopsSaving()
	{
		GameHarness.start("minigolf.jad");
		GameHarness.choose(StringTable.get(1));
		GameHarness.waitForScreen(5);
		// Copy of z before the sequence; both later checks compare against it.
		final byte[] saved = GameHarness.stored("z");
		int[] keys = { Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM6,
				Canvas.KEY_NUM4, Canvas.KEY_NUM6 };
		for (int i = 0; i < keys.length; i++)
		{
			GameHarness.press(keys[i]);
		}
		GameHarness.waitForScreen(30);
		assertEquals(1, DCMiniGolfLasVegas.gameVars[26]);
		GameHarness.confirm();
		GameHarness.waitForScreen(5);
		GameHarness.choose(StringTable.get(42));
		GameHarness.waitForScreen(6);
		assertArrayEquals(new int[] { 0, 0, 0 }, ItemList.getFlags());
		GameHarness.choose(2);
		GameHarness.waitForScreen(8);
		GameHarness.choose(0);
		GameHarness.waitForScreen(9);
		GameHarness.choose(0);
		GameHarness.waitForScreen(13);
		assertEquals(2, DCMiniGolfLasVegas.gameVars[7]);
		assertArrayEquals("nothing saved", saved, GameHarness.stored("z"));
		assertNull("unlocks not stored", SaveStorage.openReadEx("x"));

		// * now puts the ball in the cup: a round on the last course ends on the message screen
		for (int hole = 0; hole < 10; hole++)
		{
			// Each pass starts on screen 13 or 20, and only screen 13 has a tip to check.
			GameHarness.waitFor("hole " + hole, () -> GameHarness.screen() == 13 || GameHarness.screen() == 20);
			if (GameHarness.screen() == 13)
			{
				// Tries strings 151 to 158 in turn; if none matches, tip reaches 159 and the
				// assert fails.
				int tip = 151;
				while (tip < 159 && !StringTable.get(tip).equals(GameHarness.text()))
				{
					tip++;
				}
				assertTrue("a tip of this course's set", tip < 159);
			}
			GameHarness.confirm();
			GameHarness.waitFor("play", () -> PlayTest.playing());
			GameHarness.waitFor("aiming", () -> GameAssets.state == 0);
			GameHarness.press(Canvas.KEY_STAR);
			GameHarness.waitFor("holed", () -> GameHarness.screen() == 15 || GameHarness.screen() == 22);
			assertEquals(1, GameAssets.values[23]);
			// Fires until the next hole starts or mode 6 is reached, stepping through any screens
			// in between.
			while (GameHarness.screen() != 13 && GameHarness.screen() != 20 && SaveStorage.getMode() != 6)
			{
				GameHarness.fire();
			}
		}
		GameHarness.waitForMode(6);
		GameHarness.rightSoftKey();
		GameHarness.waitForMode(4);
		assertArrayEquals("still nothing saved", saved, GameHarness.stored("z"));
	}
}
