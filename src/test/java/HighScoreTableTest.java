/*
 * Submits scores for course 1 and traces the top-five order: 500, 900, 700, 100 and 50 fill the
 * table as 900, 700, 500, 100, 50, so 40 ranks sixth and is not kept, and 300 takes fourth place
 * and pushes 50 out.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** The local high-score tables: where a score goes, the place it gets, and what is stored. */
public class HighScoreTableTest
{
	@Test
	public void scoresTakeTheirPlaceInTheTopFive() throws Exception
	{
		GameHarness.start("minigolf.jad");
		GameEventListener scores = GameHarness.midlet.dialogBox;
		assertEquals("a finished hole is only counted", 1, scores.submitScore(-1, new int[] { 25 }, null));
		assertEquals(1, scores.submitScore(1, new int[] { 500 }, null));
		assertEquals(1, scores.submitScore(1, new int[] { 900 }, null));
		assertEquals(2, scores.submitScore(1, new int[] { 700 }, null));
		assertEquals(4, scores.submitScore(1, new int[] { 100 }, null));
		assertEquals(5, scores.submitScore(1, new int[] { 50 }, null));
		assertEquals("below the fifth place", 6, scores.submitScore(1, new int[] { 40 }, null));
		assertEquals(4, scores.submitScore(1, new int[] { 300 }, null));

		// The record "ml" holds a leading string, then five name and score pairs per course,
		// course 0 first; the zeros hold only while nothing in this JVM has submitted a course-0
		// score.
		DataInputStream stored = SaveStorage.openReadEx("ml");
		stored.readUTF();
		for (int rank = 0; rank < 5; rank++)
		{
			stored.readUTF();
			assertEquals("the first course's table is untouched", 0, stored.readInt());
		}
		int[] expected = { 900, 700, 500, 300, 100 };
		for (int rank = 0; rank < 5; rank++)
		{
			stored.readUTF();
			assertEquals(expected[rank], stored.readInt());
		}
	}
}
