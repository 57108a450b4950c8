/*
 * Starts the game and checks it reaches mode 4 with four menu labels, the first being string 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startsThroughLogoAndTitleToTheMainMenu()
	{
		GameHarness.start("minigolf.jad");
		assertEquals(4, SaveStorage.getMode());
		assertEquals(4, ItemList.getLabels().length);
		assertEquals(StringTable.get(1), ItemList.getLabels()[0][0]);
		assertTrue(GameMIDlet.screenWidth > 0);
	}
}
