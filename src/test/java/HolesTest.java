import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every hole of every course, play-offs included, loads and can be played to the cup. */
public class HolesTest
{
	static boolean holed;

	/** Aims at the cup with a power for the distance, shoots, and lets the ball come to rest. */
	static int shoot(GameAssets game)
	{
		int[] v = GameAssets.values;
		byte[] cup = null;
		for (int i = 0; i < GameAssets.objects.length; i++)
		{
			if (GameAssets.objects[i][0] == 1)
			{
				cup = GameAssets.objects[i];
			}
		}
		// Positions are in 1/1024 of a tile, and +512 is a tile's centre; a cup in tile (3, 5) is
		// at (3584, 5632).
		double dx = (cup[1] << 10) + 512 - v[15], dy = (cup[2] << 10) + 512 - v[16];
		// 1024 angle steps make a full turn; & 1023 wraps negative angles, so -π/2 gives -256,
		// then 768.
		v[7] = (int)Math.round(Math.atan2(dy, dx) * 512 / Math.PI) & 1023;
		// Power grows with the square root of distance, kept in 60..1023; a distance of 2048 gives
		// sqrt(65536) * 0.6, so 153.
		v[6] = (int)Math.max(60, Math.min(1023, Math.sqrt(32 * Math.hypot(dx, dy)) * 0.6));
		GameAssets.state = 3;
		int state = 3;
		// States 0 and 11 end a shot; state 9 at any step means the ball was holed.
		for (int step = 0; step < 5000 && state != 0 && state != 11; step++)
		{
			state = game.advance(0, 40);
			if (state == 9)
			{
				holed = true;
			}
		}
		return state;
	}

	@Test
	public void everyHoleLoadsAndCanBeHoled()
	{
		GameHarness.start("minigolf.jad");
		GameAssets game = new GameAssets(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		for (int course = 0; course < 3; course++)
		{
			for (int hole = 0; hole < 10; hole++)
			{
				// Hole ids are 10 * course + hole, ten per course, play-off included.
				assertTrue(game.enterHole(10 * course + hole, 0));
				int state = 13;
				// State 13 lasts while the hole settles; the ball must come to rest, state 0,
				// before a shot.
				for (int step = 0; step < 2000 && state == 13; step++)
				{
					state = game.advance(0, 40);
				}
				assertEquals("hole " + course + "/" + hole + " rests at the start", 0, state);
				for (int shot = 0; shot < 9 && state == 0; shot++)
				{
					state = shoot(game);
				}
				assertTrue("hole " + course + "/" + hole + " holed", holed);
				// holed is static, so it is cleared before the next hole.
				holed = false;
			}
		}
		// every mesh, texture and sprite that the course asks for is in the model files
		for (int id = 101; id <= 126; id++)
		{
			assertTrue("object mesh " + id, Renderer.getMesh(id, -2147483579, false) != null);
		}
		int[][] meshes = { { 90, 69 }, { 201, 70 }, { 206, 70 }, { 70, 71 }, { 71, 72 }, { 73, 73 }, { 72, 74 }, { 320, 75 } };
		for (int i = 0; i < meshes.length; i++)
		{
			assertTrue("mesh " + meshes[i][0], Renderer.getMesh(meshes[i][0], meshes[i][1], true) != null);
		}
		assertTrue(Renderer.getSprite(900, 68, 60, 0, 0, 0, 0) != null && Renderer.getSprite(901, 68, 60, 0, 0, 0, 0) != null);
	}
}
