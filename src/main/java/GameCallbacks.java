/**
 * What the high-score screens ask of the game: the tables with their label keys, and how a value
 * is shown.
 */
public interface GameCallbacks
{
	/** One row per table: the string key of its title, then the keys of its column labels. */
	int[][] getLabelKeys();

	/**
	 * The text shown for value in the given column of the given table.
	 */
	String formatValue(int table, int column, int value);
}
