/*
 * Stand-in for the JSR-184 Graphics3D, the renderer, which is not rebuilt here: it binds the lcdui
 * Graphics that the game hands it, keeps the camera, and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D
{
	private static Graphics3D instance;

	private Object target;
	private Camera camera;
	private final Transform cameraTransform = new Transform();

	private Graphics3D()
	{
	}

	public static Graphics3D getInstance()
	{
		if (instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	/**
	 * Binding twice passes here; JSR-184 throws IllegalStateException.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	public void clear(Background background)
	{
	}

	public void resetLights()
	{
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
		cameraTransform.set(transform);
	}

	public void render(Mesh mesh, Transform transform)
	{
	}

	public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform)
	{
	}
}
