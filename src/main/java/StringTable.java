import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The string table (resource 0: UTF-8, one string per line, line n is string n) and the numbered
 * resources, which lie at the jar's root as "/n".
 */
public final class StringTable
{
	private static String[] strings;
	private static int cachedId = -1;
	private static byte[] cachedBytes;

	private StringTable()
	{
	}

	public static final String get(int index)
	{
		if (strings == null)
		{
			reload();
		}
		// An index out of range gives an empty string rather than an exception.
		return index >= 0 && index < strings.length ? strings[index] : "";
	}

	/** String index with each placeholder {n} replaced by args[n]. */
	public static final String format(int index, String[] args)
	{
		String text = get(index);
		for (int i = 0; i < args.length; i++)
		{
			// Each argument replaces every copy of its mark: "{0} of {1}" with "3" and "9" gives
			// "3 of 9". A "{1}" inside argument 0 is replaced too.
			String mark = "{" + i + "}";
			int at;
			while ((at = text.indexOf(mark)) >= 0)
			{
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}

	/** Reads the string table again from resource 0. */
	public static final void reload()
	{
		Vector lines = new Vector();
		try
		{
			// A \r before each \n stays at the end of its string.
			String all = new String(getBytes(0), "UTF-8");
			int start = 0;
			for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1)
			{
				lines.addElement(all.substring(start, end));
			}
			// A table that ends in a newline gets an empty last string.
			lines.addElement(all.substring(start));
		}
		catch (Exception e)
		{
		}
		// An unreadable table still gives one empty string, so every get returns "".
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	public static final DataInputStream openStream(int id)
	{
		return new DataInputStream(new ByteArrayInputStream(getBytes(id)));
	}

	/** The bytes of resource id; the last one read is kept until reset(). */
	public static final synchronized byte[] getBytes(int id)
	{
		// Only one resource is cached at a time; reading another one drops it.
		if (id != cachedId)
		{
			cachedBytes = null;
			try
			{
				InputStream in = StringTable.class.getResourceAsStream("/" + id);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0;)
				{
					out.write(buffer, 0, n);
				}
				in.close();
				cachedBytes = out.toByteArray();
				cachedId = id;
			}
			catch (Exception e)
			{
				// A missing resource reads as empty and is not cached.
				return new byte[0];
			}
		}
		return cachedBytes;
	}

	/** Releases the kept resource. */
	public static final synchronized void reset()
	{
		cachedId = -1;
		cachedBytes = null;
	}
}
