/**
 * The message screen (mode 6): its title, and the mode that Back returns to.
 */
public final class Messages
{
	public static String title;
	/**
	 * The default returns to the main menu, mode 4.
	 */
	public static int text = 4;

	private Messages()
	{
	}
}
