/*
 * Stand-in for the JSR-184 Transform: a 4x4 matrix in row-major order. Unlike the rest of the
 * stand-in it does the real work, since the game computes screen positions and camera zones with it.
 */
package javax.microedition.m3g;

public class Transform
{
	private final float[] m = new float[16];

	public Transform()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++)
		{
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void set(Transform transform)
	{
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void set(float[] matrix)
	{
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix)
	{
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postTranslate(float tx, float ty, float tz)
	{
		postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	public void postScale(float sx, float sy, float sz)
	{
		postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
	}

	/** Rotates by angle degrees, counter-clockwise about the axis (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az)
	{
		float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		// A zero axis is skipped here; JSR-184 throws IllegalArgumentException when the angle is
		// nonzero.
		if (angle == 0.0f || length == 0.0f)
		{
			return;
		}
		ax /= length;
		ay /= length;
		az /= length;
		double radians = Math.toRadians(angle);
		float c = (float)Math.cos(radians);
		float s = (float)Math.sin(radians);
		float t = 1.0f - c;
		postMultiply(new float[] {
				t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
				t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
				t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
				0, 0, 0, 1 });
	}

	/** Replaces the matrix with its inverse, by Gauss-Jordan elimination with partial pivoting. */
	public void invert()
	{
		double[][] a = new double[4][8];
		for (int r = 0; r < 4; r++)
		{
			for (int c = 0; c < 4; c++)
			{
				a[r][c] = m[r * 4 + c];
			}
			a[r][4 + r] = 1.0;
		}
		for (int col = 0; col < 4; col++)
		{
			int pivot = col;
			for (int r = col + 1; r < 4; r++)
			{
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
				{
					pivot = r;
				}
			}
			if (a[pivot][col] == 0.0)
			{
				throw new ArithmeticException("matrix cannot be inverted");
			}
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			double scale = a[col][col];
			for (int c = 0; c < 8; c++)
			{
				a[col][c] /= scale;
			}
			for (int r = 0; r < 4; r++)
			{
				if (r != col && a[r][col] != 0.0)
				{
					double factor = a[r][col];
					for (int c = 0; c < 8; c++)
					{
						a[r][c] -= factor * a[col][c];
					}
				}
			}
		}
		for (int r = 0; r < 4; r++)
		{
			for (int c = 0; c < 4; c++)
			{
				m[r * 4 + c] = (float)a[r][4 + c];
			}
		}
	}

	/** Multiplies every 4-component vector in the array by this matrix, in place. */
	public void transform(float[] vectors)
	{
		// Leftover components stay untouched here; JSR-184 throws IllegalArgumentException unless
		// the length divides by 4.
		for (int v = 0; v + 3 < vectors.length; v += 4)
		{
			float x = vectors[v], y = vectors[v + 1], z = vectors[v + 2], w = vectors[v + 3];
			for (int r = 0; r < 4; r++)
			{
				vectors[v + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
			}
		}
	}

	private void postMultiply(float[] b)
	{
		float[] product = new float[16];
		for (int r = 0; r < 4; r++)
		{
			for (int c = 0; c < 4; c++)
			{
				product[r * 4 + c] = m[r * 4] * b[c] + m[r * 4 + 1] * b[4 + c] + m[r * 4 + 2] * b[8 + c] + m[r * 4 + 3] * b[12 + c];
			}
		}
		System.arraycopy(product, 0, m, 0, 16);
	}
}
