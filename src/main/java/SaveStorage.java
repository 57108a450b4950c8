import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Storage and shared state: record-store slots ("z" saved game, "x" unlocked courses, "ml" high
 * scores, "s" settings), settings, flags, text fields, the current mode and the app properties
 * read from the JAD.
 */
public final class SaveStorage
{
	/** Set when a frame needs painting. */
	public static boolean changed;
	public static boolean onlineAvailable;
	public static boolean choiceMade;
	public static boolean resultReady;
	public static boolean hasNext;
	public static String baseUrl;
	public static String vendorId;
	public static String clientId;
	public static String detailText;
	public static String titleImage;

	private static int mode;
	/**
	 * Indices 0 to 15.
	 */
	private static final int[] flags = new int[16];
	/**
	 * Indices 0 to 3.
	 */
	private static final String[] texts = new String[4];
	private static int[] settings;
	private static String openSlot;
	private static ByteArrayOutputStream written;

	private SaveStorage()
	{
	}

	/** Reads the app properties; a missing one leaves its feature off. */
	public static final void init(MIDlet midlet)
	{
		// Only the exact value "true" turns a feature on.
		onlineAvailable = "true".equals(midlet.getAppProperty("Scores-Online"));
		choiceMade = "true".equals(midlet.getAppProperty("Scores-Enabled"));
		resultReady = "true".equals(midlet.getAppProperty("Last-Course-Message"));
		hasNext = "true".equals(midlet.getAppProperty("More-Games"));
		baseUrl = midlet.getAppProperty("Scores-Url");
		vendorId = midlet.getAppProperty("Vendor-Id");
		clientId = midlet.getAppProperty("Client-Id");
		detailText = midlet.getAppProperty("Detail-Text");
		titleImage = midlet.getAppProperty("Title-Image");
	}

	/** The slot's stored data, or null when nothing is stored under that name. */
	public static final DataInputStream openReadEx(String slot)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(slot, false);
			// Each slot keeps its data in record 1 alone; a store with no records reads as nothing
			// stored.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** A stream whose contents replace the slot's data when close() is called. */
	public static final DataOutputStream openWriteEx(String slot)
	{
		// Only one write can be open at a time; a second openWriteEx drops the data of the first.
		openSlot = slot;
		written = new ByteArrayOutputStream();
		return new DataOutputStream(written);
	}

	/** Ends the current read or write; a write is stored now. */
	public static final void close()
	{
		// There is nothing to store after a read or a second close.
		if (openSlot != null)
		{
			byte[] data = written.toByteArray();
			try
			{
				// If the store fails, the slot keeps its previous data and no error is reported.
				RecordStore store = RecordStore.openRecordStore(openSlot, true);
				if (store.getNumRecords() > 0)
				{
					store.setRecord(1, data, 0, data.length);
				}
				else
				{
					store.addRecord(data, 0, data.length);
				}
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		openSlot = null;
		written = null;
	}

	public static final int getSetting(int index)
	{
		if (settings == null)
		{
			// Settings are loaded once. With no stored slot or short data, the exception leaves
			// the settings not yet read at 0.
			settings = new int[8];
			try
			{
				DataInputStream in = openReadEx("s");
				for (int i = 0; i < settings.length; i++)
				{
					settings[i] = in.readInt();
				}
			}
			catch (Exception e)
			{
			}
		}
		return settings[index];
	}

	/** Changes a setting and keeps it across restarts. */
	public static final void setSetting(int index, int value)
	{
		// Loads the settings first, so the write keeps the others.
		getSetting(index);
		settings[index] = value;
		try
		{
			DataOutputStream out = openWriteEx("s");
			for (int i = 0; i < settings.length; i++)
			{
				out.writeInt(settings[i]);
			}
			close();
		}
		catch (Exception e)
		{
		}
	}

	public static final int flag(int index)
	{
		return flags[index];
	}

	public static final void setFlag(int index, int value)
	{
		flags[index] = value;
	}

	public static final String getText(int index)
	{
		// A text never set reads as an empty string.
		return texts[index] == null ? "" : texts[index];
	}

	public static final void setText(int index, String text)
	{
		texts[index] = text;
	}

	public static final int getMode()
	{
		return mode;
	}

	public static final void setMode(int newMode)
	{
		mode = newMode;
		// Every mode change repaints.
		changed = true;
	}
}
