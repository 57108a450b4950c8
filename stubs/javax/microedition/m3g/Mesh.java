/* Stand-in for the JSR-184 Mesh: vertex data, one index buffer and one Appearance per submesh. */
package javax.microedition.m3g;

public class Mesh extends Object3D
{
	private final VertexBuffer vertices;
	private final TriangleStripArray[] submeshes;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, TriangleStripArray submesh, Appearance appearance)
	{
		this.vertices = vertices;
		this.submeshes = new TriangleStripArray[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public int getSubmeshCount()
	{
		return submeshes.length;
	}

	public Appearance getAppearance(int index)
	{
		return appearances[index];
	}

	/**
	 * Unlike JSR-184, find skips the vertices and strips.
	 */
	Object3D[] held()
	{
		return appearances;
	}
}
