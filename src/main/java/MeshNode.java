import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * A Mesh with its own Transform, drawn through Renderer's Graphics3D.
 */
public final class MeshNode
{
	public final Mesh mesh;
	private final Transform transform = new Transform();

	public MeshNode(Object3D mesh)
	{
		// The object must be a Mesh; anything else throws ClassCastException.
		this.mesh = (Mesh)mesh;
	}

	/** Readies a cached mesh for a new use: no placement and its animation at the start. */
	public final void prepare()
	{
		resetTransform();
		setTime(0);
	}

	/** Backdrop meshes go to the layer drawn behind the course. */
	public final void setBackground(boolean background)
	{
		for (int i = 0; i < mesh.getSubmeshCount(); ++i)
		{
			mesh.getAppearance(i).setLayer(background ? -1 : 0);
		}
	}

	public final void resetTransform()
	{
		transform.setIdentity();
	}

	public final void translate(float x, float y, float z)
	{
		// Steps are post-multiplied, so each later call works in the space of the earlier ones:
		// translating and then rotating turns the mesh about the translated point.
		transform.postTranslate(x, y, z);
	}

	/** Rotates by turns (0.25 is a quarter turn) about the axis (x, y, z). */
	public final void rotate(float turns, float x, float y, float z)
	{
		transform.postRotate(turns * 360.0f, x, y, z);
	}

	public final void render()
	{
		Renderer.getGraphics3D().render(mesh, transform);
	}

	/** Sets the mesh's animation to the given time. */
	public final void setTime(int time)
	{
		mesh.animate(time);
	}

	/** Carries a point (x, y, z, w) from this node's space into world space, in place. */
	public final void transformPoint(float[] point)
	{
		// The array holds four floats per point; a w of 1 carries a point and a w of 0 a
		// direction.
		transform.transform(point);
	}

	public final void getTransform(float[] matrix)
	{
		// Sixteen floats, row-major, with the translation in elements 3, 7 and 11.
		transform.get(matrix);
	}

	public final void setTransform(float[] matrix)
	{
		transform.set(matrix);
	}
}
