/*
 * Draws one textured square that turns its face toward the camera. The constructor builds a unit
 * quad of two triangles, alpha-blended and visible from both sides. Callers place it with
 * resetTransform and translate, then call render. render takes its rotation from Renderer's
 * current camera transform and its position from the accumulated offset, scaled by size, so the
 * camera must be set and a Graphics3D target bound first.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class BillboardSprite
{
	/**
	 * render uses only the translation part of this transform and drops its rotation.
	 */
	private Transform offset;
	private Transform billboardTransform;
	private float[] cameraMatrix;
	private float[] offsetMatrix;
	private Mesh quadMesh;
	private int size;

	public BillboardSprite(Image2D image, int initialSize, int rotation, int scale, int hitSize, int projectileSpeed)
	{
		size = initialSize;
		billboardTransform = new Transform();
		cameraMatrix = new float[16];
		offsetMatrix = new float[16];
		offset = new Transform();
		offset.setIdentity();
		// Corners at (±1, ±1, 0) in strip order top-right, top-left, bottom-right, bottom-left;
		// the 0.5 position scale below makes them ±0.5, a square one unit on a side.
		short[] coords = new short[12];
		coords[0] = 1;
		coords[1] = 1;
		coords[2] = 0;
		coords[3] = -1;
		coords[4] = 1;
		coords[5] = 0;
		coords[6] = 1;
		coords[7] = -1;
		coords[8] = 0;
		coords[9] = -1;
		coords[10] = -1;
		coords[11] = 0;
		VertexArray vertices = new VertexArray(coords.length / 3, 3, 2);
		vertices.set(0, coords.length / 3, coords);
		// Each UV pairs with the corner in the same position, so vertex (1,1) samples (1,0) and
		// image row 0 lands at the top of the quad.
		short[] texcoords = new short[8];
		texcoords[0] = 1;
		texcoords[1] = 0;
		texcoords[2] = 0;
		texcoords[3] = 0;
		texcoords[4] = 1;
		texcoords[5] = 1;
		texcoords[6] = 0;
		texcoords[7] = 1;
		VertexArray uvs = new VertexArray(texcoords.length / 2, 2, 2);
		uvs.set(0, texcoords.length / 2, texcoords);
		int[] stripLengths = new int[1];
		stripLengths[0] = 4;
		TriangleStripArray triangleStrip = new TriangleStripArray(0, stripLengths);
		VertexBuffer vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(vertices, 0.5F, null);
		vertexBuffer.setTexCoords(0, uvs, 1.0F, null);
		Texture2D texture = new Texture2D(image);
		texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
		texture.setBlending(Texture2D.FUNC_REPLACE);
		texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
		CompositingMode blending = new CompositingMode();
		blending.setBlending(CompositingMode.ALPHA);
		// With no culling the quad still shows when its winding faces away from the viewer.
		PolygonMode cullState = new PolygonMode();
		cullState.setCulling(PolygonMode.CULL_NONE);
		cullState.setPerspectiveCorrectionEnable(false);
		Appearance appearance = new Appearance();
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(cullState);
		appearance.setCompositingMode(blending);
		quadMesh = new Mesh(vertexBuffer, triangleStrip, appearance);
	}

	public final void render()
	{
		// camera rotation with this sprite's own translation, so the quad faces the camera
		Renderer.getCameraTransform().get(cameraMatrix);
		offset.get(offsetMatrix);
		// Elements 3, 7 and 11 of the row-major matrix are the translation column; replacing them
		// keeps the camera's rotation but moves the quad to the offset.
		cameraMatrix[3] = offsetMatrix[3];
		cameraMatrix[7] = offsetMatrix[7];
		cameraMatrix[11] = offsetMatrix[11];
		billboardTransform.set(cameraMatrix);
		// Scales x and y only: size 8 gives an 8-by-8 square, and z stays 1 because the quad is
		// flat.
		billboardTransform.postScale(size, size, 1.0F);
		Renderer.getGraphics3D().render(quadMesh, billboardTransform);
	}

	public final void resetTransform()
	{
		offset.setIdentity();
	}

	public final void translate(float v0, float v1, float v2)
	{
		offset.postTranslate(v0, v1, v2);
	}
}
