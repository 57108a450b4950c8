/*
 * Static 3D state shared by the game: one Graphics3D, a camera, a depth-only background and caches
 * of meshes and billboard sprites keyed by index. initialize must run first, since it creates the
 * caches and, through setViewport, the camera and transforms. A frame runs beginFrame, lookAt,
 * mesh and sprite rendering, then endFrame. Loaders read an M3G file named by the resource id,
 * pick a World and look objects up by user id with World.find.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Renderer
{
	private static Graphics3D graphics3D;
	private static Hashtable meshes;
	private static Hashtable sprites;
	private static Background background;
	private static Camera camera;
	private static Transform cameraTransform;
	private static Transform tempTransform;
	private static float[] matrixBuffer;
	private static float fov;
	private static float aspectRatio;
	private static float fovScale;
	private static int viewportTop;
	private static int screenWidth;
	private static int screenHeight;
	private static int viewportHeight;

	private Renderer()
	{
	}

	public static final void initialize(int top, int margin, int width, int height)
	{
		meshes = new Hashtable();
		sprites = new Hashtable();
		graphics3D = Graphics3D.getInstance();
		background = new Background();
		// Only depth is cleared, so 2D drawing already on the Graphics stays behind the 3D scene.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		setViewport(top, margin, width, height);
	}

	public static final float getBaseFov()
	{
		return 3.0F;
	}

	public static final Graphics3D getGraphics3D()
	{
		return graphics3D;
	}

	public static final void beginFrame(Object canvas)
	{
		setClipToViewport(canvas);
		// The Graphics passed in becomes the target, with depth buffering on and no hints;
		// endFrame must release it before other 2D drawing.
		graphics3D.bindTarget(canvas, true, 0);
		graphics3D.clear(background);
		graphics3D.resetLights();
	}

	public static final void endFrame(Object canvas)
	{
		// canvas is cast to Graphics here and in setClipToViewport, so callers pass the Graphics
		// from paint; the clip is reset to the full screen.
		graphics3D.releaseTarget();
		((Graphics)canvas).setClip(0, 0, screenWidth, screenHeight);
	}

	public static final void loadMeshes(int[] meshIndices, int resId)
	{
		World world = null;

		try
		{
			// The mask clears the sign bit, so resId -5 becomes "/2147483643".
			Object3D[] loaded = Loader.load("/" + (resId & 0x7fffffff));

			// Takes the first World among the loaded roots; getSprite instead scans from the end
			// and takes the last.
			for (int i = 0; i < loaded.length; ++i)
			{
				if (loaded[i] instanceof World)
				{
					world = (World)loaded[i];

					break;
				}
			}
		}
		catch (IOException e)
		{
			world = null;
		}

		if (world == null)
		{
			return;
		}

		for (int i = 0; i < meshIndices.length; ++i)
		{
			// Cached indices are skipped, so a repeat call reloads the file but replaces nothing;
			// ids that are missing or not a Mesh are skipped silently.
			if (meshes.get(new Integer(meshIndices[i])) == null)
			{
				Object3D mesh = world.find(meshIndices[i]);

				if (mesh != null && mesh instanceof Mesh)
				{
					MeshNode node = new MeshNode(mesh);
					meshes.put(new Integer(meshIndices[i]), node);
				}
			}
		}
	}

	/**
	 * Returns the cached node, loading from resId on a miss only when createIfNotFound is true;
	 * null when creation is off or loading or lookup fails.
	 */
	public static final MeshNode getMesh(int meshIndex, int resId, boolean createIfNotFound)
	{
		MeshNode node = (MeshNode)meshes.get(new Integer(meshIndex));

		if (node == null && createIfNotFound)
		{
			World world = null;

			try
			{
				Object3D[] loaded = Loader.load("/" + (resId & 0x7fffffff));

				for (int i = 0; i < loaded.length; ++i)
				{
					if (loaded[i] instanceof World)
					{
						world = (World)loaded[i];

						break;
					}
				}
			}
			catch (IOException e)
			{
				world = null;
			}

			if (world == null)
			{
				return null;
			}

			Object3D mesh = world.find(meshIndex);

			if (mesh == null || !(mesh instanceof Mesh))
			{
				return null;
			}

			node = new MeshNode(mesh);
			meshes.put(new Integer(meshIndex), node);
		}

		return node;
	}

	public static final BillboardSprite getSprite(int spriteIndex, int resId, int size, int rotation, int scale, int hitSize, int projectileSpeed)
	{
		// Cached by index alone, so size and resId matter only on the first request for an index.
		BillboardSprite sprite = (BillboardSprite)sprites.get(new Integer(spriteIndex));

		if (sprite == null)
		{
			World world = null;

			try
			{
				Object3D[] loaded = Loader.load("/" + (resId & 0x7fffffff));

				for (int i = loaded.length - 1; i >= 0; --i)
				{
					if (loaded[i] instanceof World)
					{
						world = (World)loaded[i];

						break;
					}
				}
			}
			catch (IOException e)
			{
				world = null;
			}

			if (world == null)
			{
				return null;
			}

			// The sprite index also names a mesh whose first appearance carries the texture.
			Image2D image = getTextureImage(spriteIndex, world);
			sprite = new BillboardSprite(image, size, 0, 0, 0, 0);
			sprites.put(new Integer(spriteIndex), sprite);
		}

		return sprite;
	}

	public static final Texture2D getTexture(int meshIndex, World world)
	{
		Mesh mesh = (Mesh)world.find(meshIndex);

		if (mesh == null)
		{
			return null;
		}

		Appearance appearance = mesh.getAppearance(0);

		if (appearance == null)
		{
			return null;
		}

		return appearance.getTexture(0);
	}

	public static final Image2D getTextureImage(int meshIndex, World world)
	{
		Texture2D texture = getTexture(meshIndex, world);
		return texture.getImage();
	}

	private static final void setViewport(int topPadding, int bottomPadding, int width, int height)
	{
		viewportTop = topPadding;
		screenWidth = width;
		screenHeight = height;
		viewportHeight = height - topPadding - bottomPadding;
		// E.g. 240 wide, 320 high, 20 top, 20 bottom: viewportHeight 280, aspectRatio
		// 0.1+0.9*0.857=0.871, fovScale 0.1+0.9*1.167=1.15.
		aspectRatio = 0.1F + 0.9F * ((float)screenWidth / (float)viewportHeight);
		fovScale = 0.1F + 0.9F * ((float)viewportHeight / (float)screenWidth);
		// setFov reads the camera and both ratios, so they must exist first.
		camera = new Camera();
		setFov(45.0F);
		cameraTransform = new Transform();
		tempTransform = new Transform();
		matrixBuffer = new float[16];
	}

	public static final void setClipToViewport(Object canvas)
	{
		((Graphics)canvas).setClip(0, viewportTop, screenWidth, viewportHeight);
	}

	public static final void projectPoint(float[] vector)
	{
		// The inverse camera transform brings the point into view space, then the projection; only
		// [0] and [1] are replaced by pixel coordinates.
		tempTransform.set(cameraTransform);
		tempTransform.invert();
		tempTransform.transform(vector);
		camera.getProjection(tempTransform);
		tempTransform.transform(vector);
		// Divides by w after projection; a point at or behind the eye gives a zero or negative
		// divisor and a mirrored or infinite result.
		vector[0] = 0.5F * screenWidth * vector[0] / vector[3] + (screenWidth >> 1);
		// y is flipped and shifted by viewportTop. For x with width 240, 0.5 after the divide maps
		// to 0.5*240*0.5+120=180.
		vector[1] = -0.5F * viewportHeight * vector[1] / vector[3] + (viewportHeight >> 1) + viewportTop;
	}

	public static final void setFov(float fieldOfView)
	{
		fov = fieldOfView;
		// The vertical angle is fov times fovScale, e.g. 45*1.15=51.75 degrees; near plane 10, far
		// 10000.
		camera.setPerspective(fov * fovScale, aspectRatio, 10.0F, 10000.0F);
	}

	public static final Transform getCameraTransform()
	{
		return cameraTransform;
	}

	public static final void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ)
	{
		float sideX;
		float sideY;
		float sideZ;
		float forwardX;
		float forwardY;
		float forwardZ;

		// The center arguments are used as the viewing direction itself; eye only becomes the
		// translation. Components within 0.0001 of zero snap to zero first.
		if (centerX < 0.0001F && centerX > -0.0001F)
		{
			centerX = 0.0F;
		}
		if (centerY < 0.0001F && centerY > -0.0001F)
		{
			centerY = 0.0F;
		}
		if (centerZ < 0.0001F && centerZ > -0.0001F)
		{
			centerZ = 0.0F;
		}
		float inverseLength = 1.0F / (float)Math.sqrt(centerX * centerX + centerY * centerY + centerZ * centerZ);
		forwardX = centerX * inverseLength;
		forwardY = centerY * inverseLength;
		forwardZ = centerZ * inverseLength;
		// side = forward × up, normalised; up is rebuilt as side × forward so the three axes are
		// orthogonal.
		sideX = forwardY * upZ - forwardZ * upY;
		sideY = forwardZ * upX - forwardX * upZ;
		sideZ = forwardX * upY - forwardY * upX;
		inverseLength = 1.0F / (float)Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
		sideX *= inverseLength;
		sideY *= inverseLength;
		sideZ *= inverseLength;
		upX = sideY * forwardZ - sideZ * forwardY;
		upY = sideZ * forwardX - sideX * forwardZ;
		upZ = sideX * forwardY - sideY * forwardX;
		// Columns hold side, up and minus forward, since the M3G camera looks down its own -Z;
		// elements 3, 7 and 11 hold eye.
		matrixBuffer[0] = sideX;
		matrixBuffer[1] = upX;
		matrixBuffer[2] = -forwardX;
		matrixBuffer[3] = eyeX;
		matrixBuffer[4] = sideY;
		matrixBuffer[5] = upY;
		matrixBuffer[6] = -forwardY;
		matrixBuffer[7] = eyeY;
		matrixBuffer[8] = sideZ;
		matrixBuffer[9] = upZ;
		matrixBuffer[10] = -forwardZ;
		matrixBuffer[11] = eyeZ;
		matrixBuffer[12] = 0.0F;
		matrixBuffer[13] = 0.0F;
		matrixBuffer[14] = 0.0F;
		matrixBuffer[15] = 1.0F;
		cameraTransform.set(matrixBuffer);
		Renderer.getGraphics3D().setCamera(camera, cameraTransform);
	}
}
