import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score screens as the game and the framework drive them in mode 2.
 */
public interface GameEventListener
{
	/** Records a score in a table (category -1 only counts a finished hole); returns the place. */
	int submitScore(int category, int[] entries, String value);

	/** Sets the mode that leaving the high-score screens returns to. */
	void setSelectedIndex(int index);

	/** Called once each time mode 2 is entered. */
	void tick();

	/**
	 * Runs every frame in mode 2, before applyPendingTransition.
	 */
	void handleInput(int key, int action);

	void applyPendingTransition();

	void paintScreen(Graphics graphics, boolean flag);

	void onCommand(Command command);

	void handleNavKey(int key, int action);

	/**
	 * A key held down in mode 2.
	 */
	void onKeyHeld(int key, int action);
}
