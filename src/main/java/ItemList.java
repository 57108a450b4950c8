import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one list and text widget: a header, items (image, label and flag, where flag 2 marks an
 * unavailable item), the selection, and a text area that wraps and scrolls. A two-character "\n"
 * in a text is a line break.
 */
public final class ItemList
{
	/** 0 none, 1 list, 2 message. */
	public static int mode;
	public static int selectedIndex;

	private static final Font LABEL_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font TEXT_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * This is never null or empty: clear and setHeader always leave at least one line.
	 */
	private static String[] subtitles = { "" };
	private static int listWidth;
	private static Image[] images;
	private static String[][] labels = new String[0][];
	private static int[] flags = new int[0];

	private static int areaX, areaY, areaWidth, areaHeight, lineGap;
	private static int[] colors;
	private static String text;
	private static String[] lines;
	private static int focus;

	private ItemList()
	{
	}

	/** Empties the header, the items and the text, and leaves no mode. */
	public static final void clear()
	{
		mode = 0;
		subtitles = new String[] { "" };
		images = null;
		labels = new String[0][];
		flags = new int[0];
		// A width of 0 keeps paint from drawing until setTextArea runs.
		areaWidth = 0;
		text = null;
		lines = null;
		focus = 0;
	}

	/**
	 * Starts a list of count items under the title; width and height of -1 take the screen's.
	 * The header text is wrapped between the header's corner images.
	 */
	public static final void setHeader(int count, Image icon, String title, int x, int y, int style, int width, int height,
			String image)
	{
		listWidth = width < 0 ? GameMIDlet.screenWidth : width;
		images = count > 0 ? new Image[count] : null;
		labels = new String[count][];
		flags = new int[count];
		// The header wraps in the screen width less 4 pixels a side and one corner image a side: a
		// 240-wide screen with 16-pixel corners gives 200.
		subtitles = wrap(title == null ? "" : title, GameMIDlet.screenWidth - 8 - 2 * GameAssets.getImage(55).getWidth(),
				LABEL_FONT);
	}

	/** A header with no items, for message and text entry screens. */
	public static final void setHeader(Image icon, String title, int x, int y, int style, int width, int height, String image)
	{
		setHeader(0, icon, title, x, y, style, width, height, image);
	}

	public static final void addItem(int index, Image image, String label, int flag)
	{
		images[index] = image;
		// Labels wrap in the list width less 24 pixels.
		labels[index] = wrap(label, listWidth - 24, LABEL_FONT);
		flags[index] = flag;
	}

	public static final Image[] getImages()
	{
		return images;
	}

	/** Each item's label as wrapped lines. */
	public static final String[][] getLabels()
	{
		return labels;
	}

	public static final int[] getFlags()
	{
		return flags;
	}

	/** The header text as wrapped lines. */
	public static final String[] getSubtitles()
	{
		return subtitles;
	}

	/** Places the text area; the text starts at line focus, with gap pixels between lines. */
	public static final void setTextArea(int x, int y, int width, int height, int focus, int gap, int[] textColors)
	{
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		ItemList.focus = focus;
		lineGap = gap;
		colors = textColors;
		if (text != null)
		{
			// Text already set is wrapped again so that its lines fit the new width.
			lines = wrap(text, areaWidth - 8, TEXT_FONT);
		}
	}

	/** Sets the text, wrapped into the text area (again whenever the area is placed). */
	public static final void setMessage(String message)
	{
		text = message == null ? "" : message;
		// Call this after setTextArea. With no area the width is -8, and every line holds a single
		// character.
		lines = wrap(text, areaWidth - 8, TEXT_FONT);
		focus = 0;
	}

	public static final void setFocus(int line)
	{
		focus = line;
		scroll(0);
	}

	/** Moves the text by lines, kept between the first line and the last page. */
	public static final void scroll(int lines)
	{
		focus = Math.max(0, Math.min(focus + lines, lastFocus()));
	}

	/** True once the end of the text is in view. */
	public static final boolean isFinished()
	{
		return focus >= lastFocus();
	}

	private static int visibleLines()
	{
		// Always at least one line, even in an area shorter than a line: height 274, a 16-pixel
		// font and a gap of 1 give (274 - 4) / 17 = 15 lines.
		return Math.max(1, (areaHeight - 4) / (TEXT_FONT.getHeight() + lineGap));
	}

	private static int lastFocus()
	{
		return lines == null ? 0 : Math.max(0, lines.length - visibleLines());
	}

	/** Draws the text area, unless a list is shown, with a mark at each edge that has more text beyond it. */
	public static final void paint(Graphics g)
	{
		if (lines == null || areaWidth <= 0 || mode == 1)
		{
			return;
		}
		// The clip keeps long lines inside the area and is reset to the whole screen at the end.
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.setFont(TEXT_FONT);
		g.setColor(colors[0]);
		final int step = TEXT_FONT.getHeight() + lineGap;
		for (int i = focus; i < lines.length && i < focus + visibleLines(); i++)
		{
			g.drawString(lines[i], areaX + 4, areaY + 2 + (i - focus) * step, Graphics.TOP | Graphics.LEFT);
		}
		final int cx = areaX + areaWidth - 6;
		if (focus > 0)
		{
			g.fillTriangle(cx - 4, areaY + 6, cx + 4, areaY + 6, cx, areaY + 2);
		}
		if (!isFinished())
		{
			final int by = areaY + areaHeight - 2;
			g.fillTriangle(cx - 4, by - 4, cx + 4, by - 4, cx, by);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/** Breaks text into lines no wider than width, at spaces and at each two-character "\n". */
	public static final String[] wrap(String text, int width, Font font)
	{
		Vector out = new Vector();
		int start = 0;
		while (true)
		{
			// This finds the two characters backslash and n, not a newline character.
			int end = text.indexOf("\\n", start);
			String paragraph = text.substring(start, end < 0 ? text.length() : end);
			String line = "";
			int at = 0;
			while (at < paragraph.length())
			{
				int space = paragraph.indexOf(' ', at);
				String word = paragraph.substring(at, space < 0 ? paragraph.length() : space);
				at = space < 0 ? paragraph.length() : space + 1;
				String joined = line.length() == 0 ? word : line + " " + word;
				// A one-character word always goes on an empty line, so even a width too small for
				// one character still makes progress.
				if (font.stringWidth(joined) <= width || line.length() == 0 && word.length() <= 1)
				{
					line = joined;
				}
				else if (line.length() > 0)
				{
					out.addElement(line);
					line = "";
					// Steps back over the word and its space, so the word starts the next line.
					at -= word.length() + (space < 0 ? 0 : 1);
				}
				else
				{
					// a word wider than the line is cut where it stops fitting
					int cut = 1;
					// A line holds at least one character even when that character is too wide, so
					// the loop always advances.
					while (cut < word.length() && font.stringWidth(word.substring(0, cut + 1)) <= width)
					{
						cut++;
					}
					out.addElement(word.substring(0, cut));
					// Resumes at the cut: the rest of the word is read again as the next word.
					at -= word.length() - cut + (space < 0 ? 0 : 1);
				}
			}
			// Every paragraph adds at least one line, so an empty text gives one empty line.
			out.addElement(line);
			if (end < 0)
			{
				break;
			}
			// Skips both characters of the break.
			start = end + 2;
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}
}
