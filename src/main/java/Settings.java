import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through javax.microedition.media: one track plays at a time, while the sound setting is
 * on. A track that cannot be played is skipped quietly.
 */
public final class Settings
{
	/** Setting 3 is 0 while sound is on. */
	public static boolean enabled = SaveStorage.getSetting(3) == 0;

	private static Player player;

	private Settings()
	{
	}

	/** Plays resource track as MIDI, loops times (-1 for ever), while sound is on. */
	public static final void open(int track, int loops)
	{
		// Any earlier track is stopped and released first, so only one ever plays.
		close();
		if (!enabled)
		{
			return;
		}
		try
		{
			// The track number is a resource number.
			player = Manager.createPlayer(StringTable.openStream(track), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		}
		catch (Throwable e)
		{
			// Throwable also catches errors from missing media support; the half-built player is
			// released.
			close();
		}
	}

	/** Stops the track and releases its player. */
	public static final void close()
	{
		// The player is stopped before it is closed.
		refresh();
		if (player != null)
		{
			player.close();
			player = null;
		}
	}

	/** Stops what is playing; the player is kept until close() or the next open(). */
	public static final void refresh()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Throwable e)
		{
		}
	}

	/** Turns sound on or off; off stops the music at once. */
	public static final void setEnabled(boolean on)
	{
		enabled = on;
		if (!on)
		{
			close();
		}
	}
}
