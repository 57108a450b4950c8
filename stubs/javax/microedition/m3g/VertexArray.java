/* Stand-in for the JSR-184 VertexArray: vertex components of one or two bytes each. */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private final int componentCount;
	private final short[] values;

	/**
	 * componentSize is ignored, where JSR-184 requires 1 or 2.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		componentCount = numComponents;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values)
	{
		for (int i = 0; i < numVertices * componentCount; i++)
		{
			this.values[firstVertex * componentCount + i] = values[i];
		}
	}
}
