/*
 * Calls ItemList's text helpers directly: wrap splits a string into lines no wider than a pixel
 * width, and setTextArea with setMessage lays out a message that scroll moves through until
 * isFinished.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Wrapping and scrolling of texts, as dialogs and message screens show them. */
public class ItemListTest
{
	@Test
	public void wrapsAtSpacesAndLineBreaksAndCutsLongWords()
	{
		GameHarness.start("minigolf.jad");
		Font font = Font.getDefaultFont();
		// The Java literal is a backslash followed by n, which wrap takes as a line break; width
		// 1000 keeps the words before it on one line.
		assertArrayEquals(new String[] { "one two", "three" }, ItemList.wrap("one two\\nthree", 1000, font));
		String[] lines = ItemList.wrap("aaa bbb ccc", font.stringWidth("aaa bbb"), font);
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, lines);
		lines = ItemList.wrap("abcdefgh", font.stringWidth("abc"), font);
		assertEquals("abc", lines[0]);
		// A word wider than the limit is cut, and the three pieces must rejoin to the whole word
		// with nothing lost.
		assertEquals("abcdefgh", lines[0] + lines[1] + lines[2]);
	}

	@Test
	public void aLongTextScrollsAndIsFinishedOnlyAtItsEnd()
	{
		GameHarness.start("minigolf.jad");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 30; i++)
		{
			text.append("line ").append(i).append("\\n");
		}
		ItemList.setTextArea(0, 0, 150, 60, 0, 1, new int[3]);
		ItemList.setMessage(text.toString());
		assertFalse(ItemList.isFinished());
		int steps = 0;
		while (!ItemList.isFinished())
		{
			ItemList.scroll(1);
			steps++;
		}
		assertTrue(steps > 20);
		ItemList.scroll(5);
		assertTrue("not past the last page", ItemList.isFinished());
		ItemList.scroll(-1);
		assertFalse(ItemList.isFinished());
	}
}
