/**
 * A seeded pseudo-random generator; reset() restarts its sequence, so the same effects replay.
 */
public final class RandomUtil
{
	private static final int SEED = 1231312;
	private static int state = SEED;

	private RandomUtil()
	{
	}

	public static final void reset()
	{
		state = SEED;
	}

	/** The next value of the sequence; it may be negative. */
	public static final int nextInt()
	{
		state = (state + 1) * -1644122275;
		// The arithmetic shift keeps the top 24 bits together with their sign, so results may be
		// negative.
		return state >> 8;
	}
}
