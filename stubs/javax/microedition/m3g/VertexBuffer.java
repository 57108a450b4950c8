/* Stand-in for the JSR-184 VertexBuffer: the arrays of one mesh, kept but not drawn. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private VertexArray positions;
	private float positionScale = 1.0f;
	private final VertexArray[] texCoords = new VertexArray[2];
	private VertexArray colors;
	private int defaultColor = 0xFFFFFFFF;

	/**
	 * The bias is dropped, where JSR-184 adds it to each position.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		this.positions = positions;
		positionScale = scale;
	}

	public void setTexCoords(int unit, VertexArray texCoords, float scale, float[] bias)
	{
		this.texCoords[unit] = texCoords;
	}

	public void setColors(VertexArray colors)
	{
		this.colors = colors;
	}

	public void setDefaultColor(int argb)
	{
		defaultColor = argb;
	}
}
