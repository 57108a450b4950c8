/*
 * Tests write small holes as byte records into the test classpath, load them into one shared
 * GameAssets, then set the ball's slots in GameAssets.values directly and step the game to check
 * tile contents, speeds, scores and camera numbers. Each test calls load first, since every load
 * replaces the hole and its objects that the previous test left. Reflection reads and resets
 * private WallRenderer and CourseRenderer fields that have no accessor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level reader, the ball physics, the scoring and the course view, on small holes written here. */
public class CourseRulesTest
{
	/**
	 * One instance for the whole class, built once; per-test state comes only from load and roll.
	 */
	private static GameAssets game;

	/**
	 * GameAssets is sized from GameMIDlet's static screen fields, so the harness is started before
	 * it is built.
	 */
	@BeforeClass
	public static void startGame()
	{
		GameHarness.start("minigolf.jad");
		game = new GameAssets(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * Writes a hole as resource 126 (course 5, hole 0: past the game's own) and loads it; each row is
	 * one record, camera zones as box, camera point and height.
	 */
	private static void load(int[][] walls, int[][] bumpers, int[][] objects, int startX, int startY, int par) throws Exception
	{
		// Two identical zones covering tiles 1 to 40, each with camera point (20, 20) and height
		// 64.
		load(walls, bumpers, objects, startX, startY, par, new int[][] { { 1, 1, 40, 40, 20, 20, 64 }, { 1, 1, 40, 40, 20, 20, 64 } });
	}

	private static void load(int[][] walls, int[][] bumpers, int[][] objects, int startX, int startY, int par, int[][] zones)
			throws Exception
	{
		// Four sections, each a count byte then its rows' bytes; the fourth is always empty here.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[][][] sections = { walls, bumpers, objects, {} };
		for (int s = 0; s < sections.length; s++)
		{
			// write(int) keeps only the low eight bits, so every count and field must lie in 0 to
			// 255.
			out.write(sections[s].length);
			for (int[] row : sections[s])
			{
				for (int b : row)
				{
					out.write(b);
				}
			}
		}
		// Start tile, three zero bytes, par, then the number of camera zones that follow.
		out.write(new byte[] { (byte)startX, (byte)startY, 0, 0, 0, (byte)par, (byte)zones.length });
		for (int[] zone : zones)
		{
			for (int b : zone)
			{
				out.write(b);
			}
		}
		// StringTable reads resource id n from "/n" on the classpath, which is where this file
		// lands.
		FileOutputStream file = new FileOutputStream(new File("target/test-classes/126"));
		file.write(out.toByteArray());
		file.close();
		assertTrue(game.enterHole(50, 0));
	}

	/**
	 * A type 1 floor at height 0 over the whole 40 by 40 course, listed first so later walls
	 * overwrite it.
	 */
	private static final int[] FLOOR = { 1, 1, 1, 40, 40, 0 };

	/** Rolls the ball from (x, y) in fixed point with velocity (vx, vy) for steps updates. */
	private static void roll(int x, int y, int vx, int vy, int steps)
	{
		// The assertions read slots 15 and 16 as the ball's position, 17 as its height and 18 and
		// 19 as its velocity, all in units of 1024 per tile.
		int[] v = GameAssets.values;
		v[15] = x;
		v[16] = y;
		v[17] = GameAssets.getTileHeight(x, y);
		v[18] = vx;
		v[19] = vy;
		v[20] = 0;
		GameAssets.state = 4;
		for (int i = 0; i < steps; i++)
		{
			game.advance(0, 40);
		}
	}

	@Test
	public void readerRasterisesWallsRampsAndDiagonals() throws Exception
	{
		// The last wall row overwrites the floor at tile (1,1) with height 7, which the assertion
		// further down checks.
		load(new int[][] { FLOOR, { 2, 3, 3, 6, 4, 2 }, { 8, 10, 10, 13, 13, 10 }, { 1, 0, 0, 2, 2, 7 } },
				new int[][] { { 1, 20, 9, 20 } }, new int[][] { { 5, 6, 0, 0, 18 }, { 7, 6, 0, 0, 9 } }, 5, 7, 3);
		// Ramp {2,3,3,6,4,2} starts at height 2; two tiles on, 2 + 2 × 4 = 10 in the low byte,
		// with its type 2 in the high byte.
		assertEquals("ramp tiles rise by 4 from their height", 2, GameAssets.tiles[3][3] & 255);
		assertEquals(10, GameAssets.tiles[3][5] & 255);
		assertEquals(2, GameAssets.tiles[3][5] >> 8);
		assertEquals("the diagonal", 8 << 8 | 10, GameAssets.tiles[11][11]);
		assertEquals("below the diagonal", 1 << 8 | 10, GameAssets.tiles[12][10]);
		assertEquals("above the diagonal is kept", 1 << 8, GameAssets.tiles[10][12]);
		assertEquals("row 0 is never written", 0, GameAssets.tiles[0][1]);
		assertEquals(7, GameAssets.tiles[1][1] & 255);
		assertEquals("start at the tile's corner", 5 << 10, GameAssets.values[28]);
		assertEquals(7 << 10, GameAssets.values[29]);
		assertEquals("par", 3, GameAssets.values[22]);
		assertEquals(18, GameAssets.objects[0][0]);
		assertEquals(6, GameAssets.objects[0][2]);
		// 10 is the two objects' sum: the coin's 1 and the wheel's 9.
		assertEquals("first coin 1, a wheel 9", 10, GameAssets.values[39]);
	}

	@Test
	public void frictionRampsBoostersWallsBumpersAndHoles() throws Exception
	{
		load(new int[][] { FLOOR, { 21, 20, 1, 30, 40, 0 }, { 2, 5, 20, 8, 22, 0 }, { 17, 10, 20, 12, 21, 0 },
				{ 1, 35, 10, 36, 20, 10 }, { 20, 2, 30, 4, 32, 0 } },
				new int[][] { { 10, 30, 18, 30 } }, new int[][] {}, 3, 3, 3);
		// Tile 10 is outside the rough strip, which spans x 20 to 30; tile 25 below is inside it.
		roll(10 << 10, 5 << 10, 0, 400, 1);
		assertEquals("plain ground slows by 4", 396, GameAssets.values[19]);
		roll(25 << 10, 5 << 10, 0, 400, 1);
		assertEquals("rough slows by 10", 390, GameAssets.values[19]);
		roll((6 << 10) + 512, (21 << 10) + 512, 0, 0, 3);
		assertTrue("a ramp pushes down its slope", GameAssets.values[18] < 0);
		roll((11 << 10) + 512, (20 << 10) + 100, 0, 100, 1);
		// The speed of 100 is raised to 400, then plain friction takes 4, giving 396.
		assertEquals("a booster lifts the speed to 400, less friction", 396, GameAssets.values[19]);
		roll((34 << 10) + 900, 15 << 10, 800, 0, 1);
		assertTrue("a high wall turns the ball back", GameAssets.values[18] < 0 && GameAssets.values[15] < 35 << 10);
		roll(14 << 10, (30 << 10) - 500, 0, 800, 1);
		// 800 reversed at three quarters is -600, and friction of up to 10 leaves it between -600
		// and -590.
		assertTrue("a bumper sends it back at 3/4", GameAssets.values[19] <= -590 && GameAssets.values[19] >= -600);
		GameAssets.values[12] = 3 << 10;
		GameAssets.values[13] = 3 << 10;
		// The ball lands on the type 20 strip at tiles 2 to 4 by 30 to 32, and should return to
		// the point set in slots 12 and 13.
		roll((3 << 10) + 512, (31 << 10) + 512, 0, 40, 1);
		assertEquals("a hole in the ground resets the ball", 3 << 10, GameAssets.values[15]);
		assertEquals(3 << 10, GameAssets.values[16]);
	}

	@Test
	public void cupCoinsSlotWheelGateButtonAndTeleport() throws Exception
	{
		load(new int[][] { FLOOR }, new int[][] { { 1, 40, 40, 40 } },
				new int[][] { { 10, 10, 0, 0, 1 }, { 20, 10, 0, 0, 18 }, { 30, 10, 0, 0, 16 }, { 30, 30, 0, 0, 3 }, { 5, 30, 0, 0, 9 },
						{ 15, 30, 0, 0, 15 }, { 3, 20, 0, 0, 22 }, { 8, 25, 0, 0, 9 }, { 25, 20, 0, 0, 2 }, { 35, 35, 0, 0, 3 } }, 3, 3, 3);
		GameAssets.values[23] = 3;
		// Three strokes pick bonusTable[2], the stroke count less one.
		assertEquals("the cup pays by strokes", GameAssets.bonusTable[2], GameAssets.getScore(0));
		int score = GameAssets.values[30];
		roll((20 << 10) + 512, 9 << 10, 0, 600, 8);
		assertEquals("a coin pays 50", score + 50, GameAssets.values[30]);
		assertEquals("once", 20, GameAssets.objects[1][0]);
		byte[] slot = GameAssets.objects[2];
		slot[5] = 13;
		// Byte 5's low bits hold the symbols here; the values are taken as the test sets them.
		assertEquals("three equal symbols", 500, GameAssets.getScore(2));
		slot[5] = 21;
		assertEquals("three different symbols", 50, GameAssets.getScore(2));
		slot[5] = 22;
		assertEquals("two equal symbols", 200, GameAssets.getScore(2));
		GameAssets.getObjects()[4][5] = 2;
		GameAssets.getObjectTimes()[4] = 1024;
		// Angles run 1024 to a turn, so 512 is the half turn to the opposite sector.
		assertEquals("the wheel's top sector", 500, GameAssets.getScore(4));
		GameAssets.getObjectTimes()[4] = 1024 - 512;
		assertEquals("the opposite sector", 300, GameAssets.getScore(4));
		GameAssets.objects[5][5] = 60;
		assertEquals("the gate pays its catch, at most 500", 500, GameAssets.getScore(5));

		// a button wakes the next wheel; a teleport takes a slow ball to the next exit
		roll((3 << 10) + 512, (20 << 10) + 300, 0, 40, 1);
		assertEquals(1, GameAssets.objects[7][5]);
		assertEquals("a wheel before it stays as it was", 2, GameAssets.objects[4][5]);
		roll((25 << 10) + 512, (20 << 10) + 512, 0, 40, 1);
		// The exit at (30,30) comes earlier in the object list than the teleport, so the one at
		// (35,35) is taken.
		assertEquals((35 << 10) + 512, GameAssets.values[15]);
		assertEquals((35 << 10) + 512, GameAssets.values[16]);

		// the ball meets the gate's side from -y: only its speed along y turns
		roll((14 << 10) + 300, (28 << 10) - 20, 50, 200, 1);
		assertTrue(GameAssets.values[19] < 0 && GameAssets.values[18] > 0);

		// the ball runs into the slot: it plays for 4000 ticks, pays, then leaves at the next type 3
		slot[5] = 0;
		score = GameAssets.values[30];
		roll((30 << 10) + 512, (10 << 10) + 100, 0, 200, 1);
		assertEquals(128, slot[5] & 192);
		// 110 updates of 40 each add up to 4400, past the 4000 ticks the slot plays.
		roll((30 << 10) + 512, (10 << 10) + 512, 0, 0, 110);
		assertEquals(score + GameAssets.getScore(2), GameAssets.values[30]);
		roll((30 << 10) + 512, (10 << 10) + 512, 0, 0, 30);
		assertEquals((30 << 10) + 512, GameAssets.values[16]);
	}

	@Test
	public void theCameraWatchesFromTheZoneTheBallIsIn() throws Exception
	{
		load(new int[][] { FLOOR }, new int[][] { { 1, 40, 40, 40 } }, new int[][] { { 10, 35, 0, 0, 1 } }, 5, 5, 3,
				new int[][] { { 1, 1, 40, 40, 20, 20, 128 }, { 1, 1, 40, 20, 20, 0, 64 }, { 1, 20, 40, 40, 30, 15, 128 } });
		game.view.setViewMode(5);
		float[] camera = new float[16];
		roll(10 << 10, 10 << 10, 0, 200, 1);
		Renderer.getCameraTransform().get(camera);
		// At (10,10) both the first and second zone hold the ball; the numbers are the second's:
		// 20 × 120, 0 × 120 and 64 × 15.
		assertEquals(2400f, camera[3], 0.01f);
		assertEquals(0f, camera[7], 0.01f);
		assertEquals(960f, camera[11], 0.01f);
		roll(10 << 10, 30 << 10, 0, 200, 1);
		Renderer.getCameraTransform().get(camera);
		assertEquals("the second zone's camera", 3600f, camera[3], 0.01f);
		assertEquals(1800f, camera[7], 0.01f);
		assertEquals(1920f, camera[11], 0.01f);

		// two points on one ray from the eye fall on the same screen point
		float[] near = new float[4], far = new float[4];
		// The third column is taken as the view axis, so a point 100 along minus it, shifted 20
		// and 10 across, and the same point ten times farther lie on one ray.
		for (int i = 0; i < 3; i++)
		{
			float ray = -100f * camera[i * 4 + 2] + 20f * camera[i * 4] + 10f * camera[i * 4 + 1];
			near[i] = camera[i * 4 + 3] + ray;
			far[i] = camera[i * 4 + 3] + 10 * ray;
		}
		near[3] = far[3] = 1;
		Renderer.projectPoint(near);
		Renderer.projectPoint(far);
		assertEquals(near[0], far[0], 0.5f);
		assertEquals(near[1], far[1], 0.5f);
	}

	@Test
	public void aLongSlantedBumperIsFortyWide() throws Exception
	{
		load(new int[][] { FLOOR }, new int[][] { { 1, 40, 40, 40 } }, new int[][] { { 10, 35, 0, 0, 1 } }, 5, 5, 3);
		WallRenderer walls = new WallRenderer();
		// quadCount is static, so it is cleared before building, or quads left by earlier builds
		// would shift this band's index.
		Field count = WallRenderer.class.getDeclaredField("quadCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		walls.buildQuads(new byte[][] { { 0, 1, 1, 30, 10 } });
		Field quads = WallRenderer.class.getDeclaredField("quads");
		quads.setAccessible(true);
		float[] band = ((float[][])quads.get(walls))[0];
		// Compares the band's first corner with the corner stored nine floats on, allowing one
		// unit either way.
		assertEquals(40f, (float)Math.hypot(band[0] - band[9], band[1] - band[10]), 1f);
	}

	@Test
	public void theNextHoleShowsItsGolferAfterAPreviewOfAnother() throws Exception
	{
		load(new int[][] { FLOOR }, new int[][] { { 1, 40, 40, 40 } }, new int[][] { { 10, 35, 0, 0, 1 } }, 5, 5, 3);
		game.view.renderGolferPreview(0, 1, Image.createImage(8, 8).getGraphics());
		load(new int[][] { FLOOR }, new int[][] { { 1, 40, 40, 40 } }, new int[][] { { 10, 35, 0, 0, 1 } }, 5, 5, 3);
		Field golfer = CourseRenderer.class.getDeclaredField("golferModel");
		golfer.setAccessible(true);
		// assertSame needs the identical object, so this passes only when getMesh returns the
		// instance it holds for mesh 70 with these arguments.
		assertSame(Renderer.getMesh(70, -2147483577, false), golfer.get(game.view));
	}
}
