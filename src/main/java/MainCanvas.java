/*
 * Full-screen canvas that hands painting and keys to the GameMIDlet and draws up to two soft-key
 * labels at the bottom. Commands are sorted by type into a left and a right slot, and the matching
 * soft key sends that slot's command to midlet.handleCommand instead of passing the key on.
 * setActive and the exiting and ignoreShowNotify flags decide whether visibility changes reach
 * pauseApp and resumeApp. Each paint, key and visibility callback catches every Throwable, so
 * midlet failures stay inside it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas
{
	/**
	 * Must be set before the canvas is shown, since every callback dereferences it.
	 */
	public GameMIDlet midlet = null;
	private boolean ignoreShowNotify = false;
	private boolean exiting = false;
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Image leftImage = null;
	private Image rightImage = null;
	private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public final void paint(Graphics g)
	{
		try
		{
			midlet.paintScreen(g);

			drawSoftKeys(g);
		}
		catch (Throwable e)
		{
			// ignore
		}
	}

	protected final void keyPressed(int key)
	{
		try
		{
			// Code -6 fires the left slot and -7 the right; with an empty slot the press is
			// dropped. Codes -11 and -12 are not forwarded either.
			if (key == -6)
			{
				if (leftCommand != null)
				{
					midlet.handleCommand(leftCommand);
				}
			}
			else if (key == -7)
			{
				if (rightCommand != null)
				{
					midlet.handleCommand(rightCommand);
				}
			}
			else if (key != -11 && key != -12)
			{
				midlet.keyPressed(key);
			}
		}
		catch (Throwable e)
		{
			// ignore
		}
	}

	protected final void keyRepeated(int key)
	{
		try
		{
			// Repeats and releases of the two soft keys never reach the midlet, since their
			// presses became commands.
			if (key != -6 && key != -7)
			{
				midlet.keyRepeated(key);
			}
		}
		catch (Throwable e)
		{
			// ignore
		}
	}

	protected final void keyReleased(int key)
	{
		try
		{
			if (key != -6 && key != -7)
			{
				midlet.keyReleased(key);
			}
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	protected final void hideNotify()
	{
		try
		{
			// After setActive(false), hiding does not pause the midlet.
			if (!exiting)
			{
				midlet.pauseApp();
			}
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	protected final void showNotify()
	{
		try
		{
			// A showNotify arriving while setActive is inside setCurrent only clears the flag, so
			// the canvas's own activation does not call resumeApp.
			if (ignoreShowNotify)
			{
				ignoreShowNotify = false;
			}
			else
			{
				midlet.resumeApp();
			}
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	public final void setActive(boolean active)
	{
		if (active)
		{
			exiting = false;
			// Raised only for the duration of setCurrent; a showNotify arriving after it returns
			// still resumes the midlet.
			ignoreShowNotify = true;
			Display.getDisplay(midlet).setCurrent(this);
			ignoreShowNotify = false;
		}
		else
		{
			exiting = true;
		}
	}

	public final void add(Command command, Image icon)
	{
		// A later command of the same group replaces the earlier one; types outside both groups
		// are ignored.
		switch (command.getCommandType())
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				leftCommand = command;
				leftImage = icon;

				return;
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
				rightCommand = command;
				rightImage = icon;

				return;
		}
	}

	public final void removeSoftCommand(Command command)
	{
		// Clears the whole slot for the command's type group, even if a different command occupies
		// it.
		switch (command.getCommandType())
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
				leftCommand = null;
				leftImage = null;

				return;
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
				rightCommand = null;
				rightImage = null;

				return;
		}
	}

	private void drawSoftKeys(Graphics g)
	{
		final int LABEL_MARGIN_HORIZONTAL = 2;
		final int LABEL_MARGIN_VERTICAL = 2;
		final int BORDER_SHADOW = 4;
		// Bottom anchor two pixels above the screen edge, e.g. y=318 on a 320-pixel screen.
		final int y = GameMIDlet.screenHeight - LABEL_MARGIN_VERTICAL;

		// Limits drawing to a bottom strip of font height plus 6: a 12-pixel font on a 320-pixel
		// screen gives rows 302 to 319.
		g.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + LABEL_MARGIN_VERTICAL + BORDER_SHADOW), GameMIDlet.screenWidth, labelFont.getHeight() + LABEL_MARGIN_VERTICAL + BORDER_SHADOW);
		g.setFont(labelFont);

		if (leftCommand != null)
		{
			if (leftImage != null)
			{
				g.drawImage(leftImage, LABEL_MARGIN_HORIZONTAL, y, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				// Text sits one pixel lower than images would, at screenHeight minus 3.
				int labelY = y - LABEL_MARGIN_VERTICAL + 1;
				int labelX = LABEL_MARGIN_HORIZONTAL + 1;

				// black outline, then the white label on top
				g.setColor(0x00000000);
				g.drawString(leftCommand.getLabel(), labelX - 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), labelX, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), labelX + 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftCommand.getLabel(), labelX, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0x00FFFFFF);
				g.drawString(leftCommand.getLabel(), labelX, labelY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (rightCommand != null)
		{
			if (rightImage != null)
			{
				g.drawImage(rightImage, GameMIDlet.screenWidth - LABEL_MARGIN_HORIZONTAL, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			{
				int labelY = y - LABEL_MARGIN_VERTICAL + 1;
				// Right-anchored, so labelX is the text's right edge, one pixel inside the margin.
				int labelX = GameMIDlet.screenWidth - LABEL_MARGIN_HORIZONTAL - 1;

				g.setColor(0x00000000);
				g.drawString(rightCommand.getLabel(), labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightCommand.getLabel(), labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0x00FFFFFF);
				g.drawString(rightCommand.getLabel(), labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
}
