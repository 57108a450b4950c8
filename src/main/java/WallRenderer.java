/*
 * Builds and draws the walls, bars, ramps and textured pieces of a course from tile data with the
 * M3G API. load runs the steps in order: buildQuads turns each qshape row into a 40-unit-wide box
 * raised 25 units and joins boxes whose ends touch. buildSegments then adds floor and decal pieces
 * and the outline segments of each wall tile, merges overlapping collinear segments, and adds a
 * coloured ramp wherever sampled heights differ across a segment. buildMeshes packs everything
 * into vertex and strip buffers. addQuad and addTriangle grow the geometry arrays one face at a
 * time, lighting and colouring each face, and render draws the finished meshes.
 */
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Nearly every geometry array and count is static, so all instances share them and a load on one
 * instance replaces what another built; only the M3G buffers, appearances and textures are per
 * instance.
 */
public final class WallRenderer
{
	/**
	 * Rows are picked by tilecolor; each row holds three RGB triples: slot 0 for floor pieces
	 * (type 1), slot 1 for edge ramps (type -1) and slot 2 for bars (type -2), scaled by
	 * lightFactor before use.
	 */
	private static final int[][] palette =
	{
		{11, 199, 121, 170,170,170, 255,255,0},
		{207, 50, 103, 170, 170, 170, 255, 255, 0},
		{34, 179, 34, 170, 170, 170, 255, 255, 0},
		{11, 199, 121, 170,170,170, 255,255,0},
		{207, 50, 103, 170, 170, 170, 255, 255, 0},
		{34, 179, 34, 170, 170, 170, 255, 255, 0}
	};

	/**
	 * Rows are x1, y1, x2, y2 in world units plus the wall code, or -1 for pieces split off by the
	 * join methods; only the first segmentCount rows are valid.
	 */
	private static int[][/*x1, y1, x2, y2, code*/] segments;
	private static int segmentCount;
	/**
	 * Coordinates are in tiles; buildSegments multiplies them by 120 to get world units.
	 */
	private static byte[][/*code, tx1, ty1, tx2, ty2*/] wallCodes;

	/**
	 * Row of palette used for every coloured face; it must lie in 0..5 or the colour lookups
	 * throw.
	 */
	private static int paletteIndex;

	/**
	 * Nine floats per triangle (three x, y, z corners), with three normal floats and one RGB
	 * colour per triangle at the same index.
	 */
	private static float[] triangles;
	private static float[] triangleNormals;
	private static int triangleCount;
	private static byte[][] triangleColors;

	/**
	 * Number of quads that existed when buildQuads finished; those first quads form the bar mesh
	 * and all later quads go into the second coloured mesh.
	 */
	private static int baseQuadCount;

	/**
	 * Per bar, twelve floats for corners 0..3 as x, y, z; joinQuadEnds moves these corners, and
	 * the array is dropped at the end of load.
	 */
	private float quads[][];
	/**
	 * The x, y of each bar's four corners taken before any corner is moved; rows have nine slots
	 * but isInsidePolygon reads only the first eight, since 9 / 2 is 4 points.
	 */
	private float quadOutlines[][];
	private static int quadCount;
	/**
	 * Coloured quads laid out like quads, twelve floats each, with three normal floats and one RGB
	 * colour per quad at the same index.
	 */
	private static float[] quadData, quadNormalData;
	private static byte[][] quadColors;

	/**
	 * Textured quads share the quadData layout; decalQuadTypes gives each one's mesh (0, 1 or 2)
	 * and typeCounts counts the quads per mesh.
	 */
	private static int decalCount;
	private static float[] decalQuads, decalNormals;
	private static byte[][] decalColors;
	private static int[] decalQuadTypes;
	private static int[] typeCounts;

	/**
	 * Indexed by decal mesh: 0 for code 21 pieces, 1 for code 22 pieces, 2 for corner pieces.
	 */
	private Texture2D[] textures;
	private Appearance[] appearances;
	private VertexBuffer[] vertexBuffers;
	private TriangleStripArray[] indexBuffers;

	/**
	 * Identity model transform used for every draw, so vertex coordinates are drawn as world
	 * coordinates.
	 */
	private Transform transform;

	/**
	 * Mesh of the bar geometry, the first baseQuadCount quads.
	 */
	private VertexBuffer coloredVertexBuffer;
	private TriangleStripArray coloredIndexBuffer;
	private Appearance coloredAppearance;

	/**
	 * Mesh of all other coloured quads followed by all triangles; it stays unset when there are
	 * none.
	 */
	private VertexBuffer nonBaseColoredVertexBuffer;
	private TriangleStripArray nonBaseColoredIndexBuffer;
	private Appearance nonBaseColoredAppearance;

	/**
	 * Reset and translated every frame to scroll the texture of decal mesh 2.
	 */
	private Transform textureTransform;

	/**
	 * Rebuilds all geometry for one course; textures are created on the first call only and kept
	 * for later loads.
	 */
	public final void load(byte[][] qshape, byte[][] wcode, byte[][] tilecode, int tilecolor)
	{
		paletteIndex = tilecolor;
		// Counts are reset but old arrays are kept; the append methods copy only the first count
		// entries of an old array, so stale data from an earlier load is never read.
		quadCount = decalCount = triangleCount = 0;
		typeCounts = new int[3];
		wallCodes = wcode;

		if (textures == null)
		{
			createTextures();
		}

		vertexBuffers = new VertexBuffer[3];
		indexBuffers = new TriangleStripArray[3];

		// Order matters: buildQuads records the outlines that buildSegments clips floor and decal
		// pieces against, and sets baseQuadCount before any other quad is added.
		buildQuads(qshape);
		buildSegments(tilecode);
		buildMeshes();

		// The outlines are only needed while pieces are being added, so they are dropped once the
		// meshes exist.
		quads = null;
		quadOutlines = null;
	}

	/**
	 * Converts the float geometry to short vertices, truncating toward zero, and splits it into
	 * the bar mesh, a second coloured mesh and one textured mesh per decal type; quadData and
	 * triangles are released afterwards.
	 */
	private void buildMeshes()
	{
		transform = new Transform();

		// Quads come first at twelve shorts each, and triangles follow at nine shorts each,
		// starting at quadCount * 12.
		short[] vertices = new short[quadCount * 4 * 3 + triangleCount * 3 * 3];

		// Corners 0, 1, 2, 3 are written in order 2, 1, 3, 0, so each 4-vertex strip draws
		// triangles (2,1,3) and (1,3,0), splitting the quad along its 1–3 diagonal.
		for (int i = 0; i < quadCount; i++)
		{
			vertices[i * 12 + 0] = (short)quadData[i * 12 + 6];
			vertices[i * 12 + 1] = (short)quadData[i * 12 + 7];
			vertices[i * 12 + 2] = (short)quadData[i * 12 + 8];

			vertices[i * 12 + 3] = (short)quadData[i * 12 + 3];
			vertices[i * 12 + 4] = (short)quadData[i * 12 + 4];
			vertices[i * 12 + 5] = (short)quadData[i * 12 + 5];

			vertices[i * 12 + 6] = (short)quadData[i * 12 + 9];
			vertices[i * 12 + 7] = (short)quadData[i * 12 + 10];
			vertices[i * 12 + 8] = (short)quadData[i * 12 + 11];

			vertices[i * 12 + 9] = (short)quadData[i * 12 + 0];
			vertices[i * 12 + 10] = (short)quadData[i * 12 + 1];
			vertices[i * 12 + 11] = (short)quadData[i * 12 + 2];
		}

		// Triangle corners are written in order 0, 2, 1, the reverse of their stored winding; each
		// triangle becomes its own 3-vertex strip.
		for (int i = 0; i < triangleCount; i++)
		{
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 0] = (short)triangles[i * 3 * 3 + 0];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 1] = (short)triangles[i * 3 * 3 + 1];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 2] = (short)triangles[i * 3 * 3 + 2];

			vertices[quadCount * 4 * 3 + i * 3 * 3 + 3] = (short)triangles[i * 3 * 3 + 6];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 4] = (short)triangles[i * 3 * 3 + 7];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 5] = (short)triangles[i * 3 * 3 + 8];

			vertices[quadCount * 4 * 3 + i * 3 * 3 + 6] = (short)triangles[i * 3 * 3 + 3];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 7] = (short)triangles[i * 3 * 3 + 4];
			vertices[quadCount * 4 * 3 + i * 3 * 3 + 8] = (short)triangles[i * 3 * 3 + 5];
		}

		// Each face colour is copied to all of its vertices, giving flat shading per face.
		byte[] colors = new byte[quadCount * 4 * 3 + triangleCount * 3 * 3];
		
		for (int i = 0; i < quadCount; i++) 
		{
			for (int j = 0; j < 4; j++) 
			{
				colors[i * 12 + j * 3] = quadColors[i][0];
				colors[i * 12 + j * 3 + 1] = quadColors[i][1];
				colors[i * 12 + j * 3 + 2] = quadColors[i][2];
			}
		}

		for (int i = 0; i < triangleCount; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				colors[quadCount * 4 * 3 + i * 3 * 3 + j * 3 + 0] = triangleColors[i][0];
				colors[quadCount * 4 * 3 + i * 3 * 3 + j * 3 + 1] = triangleColors[i][1];
				colors[quadCount * 4 * 3 + i * 3 * 3 + j * 3 + 2] = triangleColors[i][2];
			}
		}

		quadData = null;
		triangles = null;

		// Example: with baseQuadCount 10, quadCount 14 and triangleCount 2, 4 * 12 + 2 * 9 = 66
		// shorts are copied, starting at index 120.
		short[] vertices2 = new short[(quadCount - baseQuadCount) * 4 * 3 + triangleCount * 3 * 3];
		System.arraycopy(vertices, baseQuadCount * 4 * 3, vertices2, 0, vertices2.length);

		byte[] colors2 = new byte[(quadCount - baseQuadCount) * 4 * 3 + triangleCount * 3 * 3];
		System.arraycopy(colors, baseQuadCount * 4 * 3, colors2, 0, colors2.length);

		// Strip lengths follow the same order as vertices2: 4 for each non-bar quad, then 3 for
		// each triangle.
		int[] stripLengths2 = new int[(quadCount - baseQuadCount) + triangleCount];
		
		for (int i = 0; i < quadCount - baseQuadCount; i++) 
		{
			stripLengths2[i] = 4;
		}

		for (int i = 0; i < triangleCount; i++)
		{
			stripLengths2[quadCount - baseQuadCount + i] = 3;
		}

		// Arrays with no vertices or strips are refused, so a level with nothing beyond the base
		// quads gets no second mesh.
		if (quadCount > baseQuadCount || triangleCount > 0)
		{
			// Three components per vertex, two bytes each, so the short values go in unchanged.
			VertexArray vertexArray2 = new VertexArray(vertices2.length / 3, 3, 2);
			vertexArray2.set(0, vertices2.length / 3, vertices2);

			// Colours use one-byte components; M3G reads colour bytes as unsigned, so values the
			// Java byte cast made negative come back as 128..255.
			VertexArray colorArray2 = new VertexArray(colors2.length / 3, 3, 1);
			colorArray2.set(0, colors2.length / 3, colors2);

			// Strips use implicit indices, starting at vertex 0 and running on consecutively.
			nonBaseColoredIndexBuffer = new TriangleStripArray(0, stripLengths2);

			nonBaseColoredVertexBuffer = new VertexBuffer();
			// Scale 1 and no bias keep the shorts as world units.
			nonBaseColoredVertexBuffer.setPositions(vertexArray2, 1.0f, null);
			nonBaseColoredVertexBuffer.setColors(colorArray2);
		}

		// The appearance is built even when the mesh is not; render tests the same count condition
		// before drawing, and the two tests must stay in agreement.
		nonBaseColoredAppearance = new Appearance();

		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_BACK);
		pm.setPerspectiveCorrectionEnable(true);

		nonBaseColoredAppearance.setPolygonMode(pm);

		CompositingMode cm = new CompositingMode();
		// Same depth offset as the decal appearances built in createTextures, with factor 1 and
		// units from Renderer.getBaseFov().
		cm.setDepthOffset(1, Renderer.getBaseFov());

		nonBaseColoredAppearance.setCompositingMode(cm);

		// The bar mesh is always built, from the first baseQuadCount quads.
		short[] vertices3 = new short[baseQuadCount * 4 * 3];
		System.arraycopy(vertices, 0, vertices3, 0, vertices3.length);

		byte[] colors3 = new byte[baseQuadCount * 4 * 3];
		System.arraycopy(colors, 0, colors3, 0, colors3.length);

		int[] stripLengths3 = new int[baseQuadCount];
		for (int i = 0; i < baseQuadCount; i++) 
		{
			stripLengths3[i] = 4;
		}
		
		VertexArray vertexArray3 = new VertexArray(vertices3.length / 3, 3, 2);
		vertexArray3.set(0, vertices3.length / 3, vertices3);

		VertexArray colorArray3 = new VertexArray(colors3.length / 3, 3, 1);
		colorArray3.set(0, colors3.length / 3, colors3);

		coloredVertexBuffer = new VertexBuffer();
		coloredVertexBuffer.setPositions(vertexArray3, 1.0f, null);
		coloredVertexBuffer.setColors(colorArray3);

		coloredIndexBuffer = new TriangleStripArray(0, stripLengths3);

		// No polygon or compositing mode is set here, so the bar mesh keeps M3G defaults, unlike
		// the second coloured mesh.
		coloredAppearance = new Appearance();

		//Create decals
		for (int i = 0; i < 3; i++)
		{
			// c counts quads written for type i and ends equal to typeCounts[i], because addQuad
			// increments typeCounts once per stored decal.
			int c = 0;

			if (typeCounts[i] > 0)
			{
				short[] vertices4 = new short[typeCounts[i] * 4 * 3];
				int[] stripLengths4 = new int[typeCounts[i]];
				short[] textureCoords4 = new short[typeCounts[i] * 4 * 2];

				// Every decal is scanned for every type, which keeps the order in which the decals
				// were added.
				for (int j = 0; j < decalCount; j++)
				{
					if (decalQuadTypes[j] == i)
					{
						// Same 2, 1, 3, 0 corner order as the coloured quads.
						vertices4[c * 12 + 0] = (short)decalQuads[j * 12 + 6];
						vertices4[c * 12 + 1] = (short)decalQuads[j * 12 + 7];
						vertices4[c * 12 + 2] = (short)decalQuads[j * 12 + 8];

						vertices4[c * 12 + 3] = (short)decalQuads[j * 12 + 3];
						vertices4[c * 12 + 4] = (short)decalQuads[j * 12 + 4];
						vertices4[c * 12 + 5] = (short)decalQuads[j * 12 + 5];

						vertices4[c * 12 + 6] = (short)decalQuads[j * 12 + 9];
						vertices4[c * 12 + 7] = (short)decalQuads[j * 12 + 10];
						vertices4[c * 12 + 8] = (short)decalQuads[j * 12 + 11];

						vertices4[c * 12 + 9] = (short)decalQuads[j * 12 + 0];
						vertices4[c * 12 + 10] = (short)decalQuads[j * 12 + 1];
						vertices4[c * 12 + 11] = (short)decalQuads[j * 12 + 2];

						stripLengths4[c] = 4;

						// For meshes 0 and 2 the repeat counts are edge lengths in 120-unit steps
						// rounded up: tu1 from the corner 0–1 edge, tu2 from the corner 1–2 edge.
						// An edge of 250 gives 2 + 1 = 3; 240 gives 2. Mesh 1 keeps 1, so its
						// texture spans the piece once.
						short tu1 = 1, tu2 = 1;
						
						if (i != 1)
						{
							tu1 = (short)(Math.sqrt((decalQuads[j * 12 + 3] - decalQuads[j * 12 + 0]) * (decalQuads[j * 12 + 3] - decalQuads[j * 12 + 0])
									 + (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 1]) * (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 1])) / 120);
							tu2 = (short)(Math.sqrt((decalQuads[j * 12 + 3] - decalQuads[j * 12 + 6]) * (decalQuads[j * 12 + 3] - decalQuads[j * 12 + 6])
									+ (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 7]) * (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 7])) / 120);
						
							// A non-zero remainder turns the truncated quotient into a ceiling.
							if (Math.sqrt((decalQuads[j * 12 + 3] - decalQuads[j * 12 + 0]) * (decalQuads[j * 12 + 3] - decalQuads[j * 12 + 0])
									+ (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 1]) * (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 1])) % 120 > 0)
							{
								tu1++;
							}

							if (Math.sqrt((decalQuads[j * 12 + 3] - decalQuads[j * 12 + 6]) * (decalQuads[j * 12 + 3] - decalQuads[j * 12 + 6])
									+ (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 7]) * (decalQuads[j * 12 + 4] - decalQuads[j * 12 + 7])) % 120 > 0)
							{
								tu2++;
							}
						}

						// Corner 1 is the texture origin, u grows toward corner 2 and v toward
						// corner 0, so corner 3 gets (tu2, tu1); these pairs follow the 2, 1, 3, 0
						// vertex order.
						textureCoords4[c * 8 + 0] = tu2;
						textureCoords4[c * 8 + 1] = 0;

						textureCoords4[c * 8 + 2] = 0;
						textureCoords4[c * 8 + 3] = 0;

						textureCoords4[c * 8 + 4] = tu2;
						textureCoords4[c * 8 + 5] = tu1;

						textureCoords4[c * 8 + 6] = 0;
						textureCoords4[c * 8 + 7] = tu1;

						c++;
					}
				}

				// typeCounts[i] * 4 vertices of three components each.
				VertexArray vertexArray4 = new VertexArray(typeCounts[i] * 4 * 3 / 3, 3, 2);
				vertexArray4.set(0, vertices4.length / 3, vertices4);

				indexBuffers[i] = new TriangleStripArray(0, stripLengths4);

				// Two short components with scale 1, so each integer coordinate is one whole
				// texture repeat.
				VertexArray textureCoordArray4 = new VertexArray(typeCounts[i] * 4, 2, 2);
				textureCoordArray4.set(0, textureCoords4.length / 2, textureCoords4);

				vertexBuffers[i] = new VertexBuffer();
				vertexBuffers[i].setPositions(vertexArray4, 1.0f, null);
				vertexBuffers[i].setTexCoords(0, textureCoordArray4, 1.0f, null);
			}
		}
	}

	/**
	 * Builds the three textured appearances, which all share one PolygonMode and one
	 * CompositingMode.
	 */
	private final void createTextures()
	{
		textures = new Texture2D[3];
		appearances = new Appearance[3];

		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_BACK);
		pm.setPerspectiveCorrectionEnable(true);

		CompositingMode cm = new CompositingMode();
		cm.setDepthOffset(1, Renderer.getBaseFov());
		
		World libraryWorld = null;
		
		try
		{
			// The last World in the loaded array is kept, which is why the scan runs from the end;
			// on IOException the world stays null and is passed as is to Renderer.getTexture.
			Object3D[] library = Loader.load("/68");
			
			for (int i = library.length - 1; i >= 0; i--)
			{
				if (library[i] instanceof World)
				{
					libraryWorld = (World)library[i];
					
					break;
				}
			}
		}
		catch (IOException e) {}
		
		// Each slot's texture matches decal mesh index i as used in buildMeshes and render.
		textures[0] = Renderer.getTexture(903, libraryWorld);
		textures[1] = Renderer.getTexture(902, libraryWorld);
		textures[2] = Renderer.getTexture(904, libraryWorld);

		textureTransform = new Transform();

		for (int i = 0; i < 3; i++)
		{
			// Nearest filtering on the base level only; repeat wrapping is needed because texture
			// coordinates go past 1; REPLACE makes the texel colour the fragment colour, and the
			// decal vertex buffers carry no colours.
			textures[i].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			textures[i].setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
			textures[i].setBlending(Texture2D.FUNC_REPLACE);

			appearances[i] = new Appearance();
			appearances[i].setTexture(0, textures[i]);
			appearances[i].setPolygonMode(pm);
			appearances[i].setCompositingMode(cm);
		}
	}

	/**
	 * Splits two overlapping non-vertical segments on the same line into three pieces that meet
	 * only at endpoints; returns true when it changed anything, so the caller restarts its scan.
	 */
	private final boolean joinCollinear(int s1, int s2)
	{
		int s1_x1 = segments[s1][0], s1_x2 = segments[s1][2], s1_y1 = segments[s1][1], s1_y2 = segments[s1][3];
		int s2_x1 = segments[s2][0], s2_x2 = segments[s2][2], s2_y1 = segments[s2][1], s2_y2 = segments[s2][3];
		
		//s1
		//| |
		//s2
		//Vertical lines are skipped
		
		if (s1_x1 == s1_x2 || s2_x1 == s2_x2)
		{
			return false;
		}

		//|\
		//| \
		//s1 \
		//    \ s2
		
		int s1_slope = (s1_y2 - s1_y1) / (s1_x2 - s1_x1);
		// Slopes use integer division, so fractional slopes are truncated: a rise of 60 over 120
		// gives 0, and such a line is then compared by its truncated slope and intercept.
		int s2_slope = (s2_y2 - s2_y1) / (s2_x2 - s2_x1);
		
		// Intercept at x = 0, the second test for lying on the same line.
		int s1_y = s1_y1 - s1_slope * s1_x1;
		int s2_y = s2_y1 - s2_slope * s2_x1;
		
		if (s1_slope != s2_slope || s1_y != s2_y)
		{
			return false;
		}

		// The overlap tests are strict, so segments that only meet at an endpoint, or that have
		// exactly the same x extent, are not joined.
		int minx1 = Math.min(s1_x1, s1_x2);
		int maxx1 = Math.max(s1_x1, s1_x2);
		int minx2 = Math.min(s2_x1, s2_x2);
		int maxx2 = Math.max(s2_x1, s2_x2);
		
		//   | |   |  |/
		// | | | | |__| \
		// s1  s2     s1 \
		//              s2\
		
		if (!(minx2 < minx1 && minx1 < maxx2) && !(minx2 < maxx1 && maxx1 < maxx2) &&
			!(minx1 < minx2 && minx2 < maxx1) && !(minx1 < maxx2 && maxx2 < maxx1))
		{
			return false;
		}

		int mina, maxa, minb, maxb;
		
		mina = minx1;
		minb = minx2;
		maxa = maxx1;
		maxb = maxx2;
		
		// After the swaps mina <= minb and maxa <= maxb, and with overlap also minb <= maxa,
		// giving the order mina, minb, maxa, maxb.
		if (mina > minb) { int t = mina; mina = minb; minb = t; }
		if (maxa > maxb) { int t = maxa; maxa = maxb; maxb = t; }
		if (minb > maxa) { int t = maxa; maxa = minb; minb = t; }
		
		// s1 becomes mina..minb, s2 becomes minb..maxa and a new segment covers maxa..maxb, with y
		// taken from s1's line. Example: 0..240 and 120..360 give 0..120, 120..240 and 240..360;
		// 0..240 and 120..240 give a zero-length 240..240, which the ramp pass skips. Both
		// rewritten segments then run toward larger x whatever their original direction.
		segments[s1][0] = mina;
		segments[s1][1] = s1_y + mina * s1_slope;
		
		segments[s1][2] = minb;
		segments[s1][3] = s1_y + minb * s1_slope;
		
		segments[s2][0] = minb;
		segments[s2][1] = segments[s1][3];
		
		segments[s2][2] = maxa;
		segments[s2][3] = s1_y + maxa * s1_slope;
		addSegment(maxa, segments[s2][3], maxb, s1_y + maxb * s1_slope, -1);
		
		return true;
	}
	
	/**
	 * Vertical counterpart of joinCollinear for two segments on the same x; the pieces are
	 * rewritten to run toward larger y.
	 */
	private final boolean joinVerticalPair(int s1, int s2)
	{
		if (segments[s1][0] != segments[s1][2] || segments[s2][0] != segments[s2][2] ||
			segments[s1][0] != segments[s2][0])
		{
			return false;
		}

		int s1_y1 = segments[s1][1], s2_y1 = segments[s2][1];
		int s1_y2 = segments[s1][3], s2_y2 = segments[s2][3];

		int s1_x = segments[s1][0];
		
		int miny, maxy, minb, maxb;
		
		miny = Math.min(s1_y1, s1_y2);
		maxy = Math.max(s1_y1, s1_y2);
		minb = Math.min(s2_y1, s2_y2);
		maxb = Math.max(s2_y1, s2_y2);
		
		if (!(minb < miny && miny < maxb) && !(minb < maxy && maxy < maxb) &&
			!(miny < minb && minb < maxy) && !(miny < maxb && maxb < maxy))
		{
			return false;
		}

		// Sorting as in joinCollinear gives the order miny, minb, maxy, maxb along the shared x.
		if (miny > minb) { int t = miny; miny = minb; minb = t; }
		if (maxy > maxb) { int t = maxy; maxy = maxb; maxb = t; }
		if (minb > maxy) { int t = maxy; maxy = minb; minb = t; }
		
		segments[s1][1] = miny;
		segments[s1][3] = minb;
		
		segments[s2][1] = minb;
		segments[s2][3] = maxy;
		addSegment(s1_x, maxy, s1_x, maxb, -1);
		
		return true;
	}
	
	/**
	 * Adds the surface pieces of each wall tile and its outline segments, merges overlapping
	 * segments, then emits a ramp along every segment whose two sides have different heights;
	 * wallCodes and the bar outlines must already be set.
	 */
	public final void buildSegments(byte[][] tilecode)
	{
		segmentCount = 0;
		
		for (int i = 0; i < wallCodes.length; i++)
		{
			// Tile coordinates become world units at 120 per tile.
			int x1 = (int)(wallCodes[i][1] * 120), x2 = (int)(wallCodes[i][3] * 120);
			int y1 = (int)(wallCodes[i][2] * 120), y2 = (int)(wallCodes[i][4] * 120);
			
			byte code = wallCodes[i][0];
			
			switch (code)
			{
				case 1: case 2: case 3: case 4: case 5:
				{
					// Heights are sampled one unit inside each corner, so every sample lies within
					// the rectangle rather than on its border.
					addQuad(1, x2, y1, CourseRenderer.heightAt(x2 - 1, y1 + 1), x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1),
							x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 1), x2, y2, CourseRenderer.heightAt(x2 - 1, y2 - 1),
							null);
					
					// The four edges form a closed loop (x2,y1), (x1,y1), (x1,y2), (x2,y2) and
					// back.
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					break;
				}
				
				case 7: case 23:
				{
					// Codes 7 and 23 add outline segments only, with no surface.
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					break;
				}
				
				case 8:
				{
					// Half tile with corners (x1,y1), (x1,y2), (x2,y2), the same half that
					// sampleShade treats as solid for cell type 8, plus its three edges including
					// the diagonal.
					addTriangle(1, x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1), x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 1),
							x2, y2, CourseRenderer.heightAt(x2 - 1, y2 - 1));
					
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x1, y1, code);
					break;
				}

				case 9:
				{
					// Codes 9 to 11 use the other three halves; some of their height samples sit
					// two units inside rather than one.
					addTriangle(1, x2, y2, CourseRenderer.heightAt(x2 - 2, y2 - 2), x2, y1, CourseRenderer.heightAt(x2 - 2, y1 + 1),
							x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1));
					
					addSegment(x2, y2, x2, y1, code);
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x2, y2, code);
					break;
				}

				case 10:
				{
					addTriangle(1, x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 2), x2, y2, CourseRenderer.heightAt(x2 - 2, y2 - 2),
							x2, y1, CourseRenderer.heightAt(x2 - 2, y1 + 1));
					
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					addSegment(x2, y1, x1, y2, code);
					break;
				}

				case 11:
				{
					addTriangle(1, x2, y1, CourseRenderer.heightAt(x2 - 2, y1 + 1), x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1),
							x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 2));
					
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y1, code);
					break;
				}
				
				case 16: case 17: case 18: case 19:
				{
					// Corner codes become decal mesh 2 pieces, whose texture render scrolls.
					addCornerPiece(wallCodes[i][0], x1, y1, x2, y2);

					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					break;
				}
				
				case 21:
				{
					// addPiece passes type 21 on to addQuad, so this piece lands in decal mesh 0.
					addPiece(21, x2, y1, CourseRenderer.heightAt(x2 - 1, y1 + 1), x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1),
							x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 1), x2, y2, CourseRenderer.heightAt(x2 - 1, y2 - 1),
							null);
					
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					break;
				}
				
				case 22:
				{
					// Type 22 puts this piece into decal mesh 1, which gets one texture repeat.
					addQuad(22, x2, y1, CourseRenderer.heightAt(x2 - 1, y1 + 1), x1, y1, CourseRenderer.heightAt(x1 + 1, y1 + 1),
							x1, y2, CourseRenderer.heightAt(x1 + 1, y2 - 1), x2, y2, CourseRenderer.heightAt(x2 - 1, y2 - 1),
							null);
					
					addSegment(x2, y1, x1, y1, code);
					addSegment(x1, y1, x1, y2, code);
					addSegment(x1, y2, x2, y2, code);
					addSegment(x2, y2, x2, y1, code);
					break;
				}
			}
		}

		// Each successful join rewrites segments and appends one, so the scan restarts from the
		// first pair; it ends when a full scan finds nothing, and each restart rescans all pairs.
		boolean joinedSegments = false;
		
		do
		{
			joinedSegments = false;
			
			for (int i = 0; !joinedSegments && i < segmentCount; i++)
			{
				for (int j = i + 1; !joinedSegments && j < segmentCount; j++)
				{
					if (joinCollinear(i, j)) joinedSegments = true;
					// At most one of the two calls can succeed for a pair, because one needs both
					// segments vertical and the other needs both non-vertical.
					if (joinVerticalPair(i, j)) joinedSegments = true;
				}
			}
		}
		while (joinedSegments);

		for (int i = 0; i < segmentCount; i++)
		{
			int x1 = segments[i][0], y1 = segments[i][1];
			int x2 = segments[i][2], y2 = segments[i][3];
			int mode = 0;

			// Zero-length segments left by joins are skipped.
			if (!(x1 == x2 && y1 == y2))
			{
				//Sample offsets around both ends: dir1x along x, dir2x along y
				int[] dir1x = new int[4];
				int[] dir2x = new int[4];
				
				// Samples 0 and 1 sit beside the start and samples 2 and 3 beside the end, stepped
				// 2 units inward along the segment; samples 0 and 3 are on one side and 1 and 2 on
				// the other. Example: (0,0) to (240,0) samples (2,-1), (2,1), (238,1), (238,-1).
				if (x1 == x2)
				{
					//|
					
					if (y1 < y2)
					{
						//points down

						dir1x[0] = 1;

						dir1x[1] = -1;
						dir1x[2] = -1;
						dir1x[3] = 1;

						dir2x[0] = 2;

						dir2x[1] = 2;
						dir2x[2] = -2;
						dir2x[3] = -2;
					}
					else
					{
						//points up
						
						dir1x[0] = -1;
						
						dir1x[1] = 1;
						dir1x[2] = 1;
						dir1x[3] = -1;
						
						dir2x[0] = -2;

						dir2x[1] = -2;
						dir2x[2] = 2;
						dir2x[3] = 2;
					}
				}
				else if (y1 == y2)
				{
					//-
					
					if (x1 < x2)
					{
						//points to the right

						dir1x[0] = 2;
						
						dir1x[1] = 2;
						dir1x[2] = -2;
						dir1x[3] = -2;

						dir2x[0] = -1;

						dir2x[1] = 1;
						dir2x[2] = 1;
						dir2x[3] = -1;
					}
					else
					{
						//points to the left
						
						dir1x[0] = -2;
						
						dir1x[1] = -2;
						dir1x[2] = 2;
						dir1x[3] = 2;

						dir2x[0] = 1;

						dir2x[1] = -1;
						dir2x[2] = -1;
						dir2x[3] = 1;
					}
				}
				else if (x1 < x2)
				{
					if (y1 < y2)
					{
						//points down-right

						dir1x[0] = 2;
						
						dir1x[1] = 1;
						dir1x[2] = -2;
						dir1x[3] = -1;

						dir2x[0] = 1;
						
						dir2x[1] = 2;
						dir2x[2] = -1;
						dir2x[3] = -2;
					}
					else
					{
						//points up-right
						
						dir1x[0] = 1;
						
						dir1x[1] = 2;
						dir1x[2] = -1;
						dir1x[3] = -2;

						dir2x[0] = -2;
						
						dir2x[1] = -1;
						dir2x[2] = 2;
						dir2x[3] = 1;
					}
				}
				else
				{
					if (y1 < y2)
					{
						//points down-left
						
						dir1x[0] = -1;
						
						dir1x[1] = -2;
						dir1x[2] = 1;
						dir1x[3] = 2;

						dir2x[0] = 2;
						
						dir2x[1] = 1;
						dir2x[2] = -2;
						dir2x[3] = -1;
					}
					else
					{
						//points up-left

						dir1x[0] = -2;
						
						dir1x[1] = -1;
						dir1x[2] = 2;
						dir1x[3] = 1;

						dir2x[0] = -1;
						
						dir2x[1] = -2;
						dir2x[2] = 1;
						dir2x[3] = 2;
					}
				}
			
				float corner1_z = sampleShade(x1 + dir1x[0], y1 + dir2x[0]);
				float corner2_z = sampleShade(x1 + dir1x[1], y1 + dir2x[1]);
				float corner3_z = sampleShade(x2 + dir1x[2], y2 + dir2x[2]);
				float corner4_z = sampleShade(x2 + dir1x[3], y2 + dir2x[3]);

				// A ramp is considered whenever the four samples are not all equal.
				boolean needRamp = !(corner1_z == corner2_z && corner2_z == corner3_z && corner3_z == corner4_z);

				// Passing corner4_z before corner3_z puts emitEdgeRamp's first and third heights
				// on one side and its second and fourth on the other.
				if (needRamp) emitEdgeRamp(x1, y1, corner1_z, corner2_z, x2, y2, corner4_z, corner3_z);
			}
		}
	}

	/**
	 * Returns the height at a point, or 0 when the point lies in the empty half of a triangular
	 * tile of cell type 8 to 11.
	 */
	private static float sampleShade(float x, float y)
	{
		int cellType = CourseRenderer.tileIndex(x, y);
		float terrainHeight = CourseRenderer.heightAt(x, y);

		// Tile-local coordinates; the triangles below use the winding that isInsidePolygon needs.
		// Example: local (110, 5) in a type 8 tile is outside (0,0), (0,120), (120,120), so the
		// result is 0.
		float tx = x % 120;
		float ty = y % 120;
		
		if (cellType == 8 && !isInsidePolygon(tx, ty, new float[] {0, 0, 0, 120, 120, 120})) return 0;
		if (cellType == 9 && !isInsidePolygon(tx, ty, new float[] {0, 0, 120, 120, 120, 0})) return 0;
		if (cellType == 10 && !isInsidePolygon(tx, ty, new float[] {0, 120, 120, 120, 120, 0})) return 0;
		if (cellType == 11 && !isInsidePolygon(tx, ty, new float[] {0, 0, 0, 120, 120, 0})) return 0;

		return terrainHeight;
	}
	
	/**
	 * A height step counts only when it is 5 or more. Example: 0 and 30 at both ends gives a quad;
	 * a step of 2 at the start and 30 at the end gives a triangle that narrows to the start point;
	 * steps under 5 at both ends add nothing. Faces use palette slot 1.
	 */
	private final void emitEdgeRamp(float x1, float y1, float corner1_z, float corner2_z,
									float x2, float y2, float corner3_z, float corner4_z)
	{
		if (Math.abs(corner1_z - corner2_z) < 5) 
		{
			if (Math.abs(corner3_z - corner4_z) >= 5) 
			{
				addTriangle(-1, x1, y1, corner1_z, x2, y2, corner4_z, x2, y2, corner3_z);
			}
		} 
		else if (Math.abs(corner3_z - corner4_z) < 5) 
		{
			addTriangle(-1, x1, y1, corner1_z, x1, y1, corner2_z, x2, y2, corner3_z);
		} 
		else addQuad(-1, x1, y1, corner1_z, x1, y1, corner2_z, x2, y2, corner4_z, x2, y2, corner3_z, null);
	}

	/**
	 * Picks one of four corner orders by code; since buildMeshes assigns texture coordinates by
	 * corner order, each order turns the texture a different way. Code 19 keeps the default order,
	 * and every piece is stored as type 0x10 in decal mesh 2.
	 */
	private void addCornerPiece(int type, int x1, int y1, int x2, int y2)
	{
		int ix1 = x1, iy1 = y1, ix2 = x1, iy2 = y2;
		int ix3 = x2, iy3 = y2, ix4 = x2, iy4 = y1;

		//Heights are sampled just inside each corner
		float z1 = CourseRenderer.heightAt(ix1 + 1, iy1 + 1);
		float z2 = CourseRenderer.heightAt(ix2 + 1, iy2 - 1);
		float z3 = CourseRenderer.heightAt(ix3 - 1, iy3 - 1);
		float z4 = CourseRenderer.heightAt(ix4 - 1, iy4 + 1);

		// Codes 18, 16 and 17 start the corner order at a different corner, with heights again
		// sampled one unit inside each corner.
		if (type == 0x12)
		{
			ix1 = x2; iy1 = y1;
			ix2 = x1; iy2 = y1;
			ix3 = x1; iy3 = y2;
			ix4 = x2; iy4 = y2;

			z1 = CourseRenderer.heightAt(ix1 - 1, iy1 + 1);
			z2 = CourseRenderer.heightAt(ix2 + 1, iy2 + 1);
			z3 = CourseRenderer.heightAt(ix3 + 1, iy3 - 1);
			z4 = CourseRenderer.heightAt(ix4 - 1, iy4 - 1);
		}
		else if (type == 0x10)
		{
			ix1 = x2; iy1 = y2;
			ix2 = x2; iy2 = y1;
			ix3 = x1; iy3 = y1;
			ix4 = x1; iy4 = y2;

			z1 = CourseRenderer.heightAt(ix1 - 1, iy1 - 1);
			z2 = CourseRenderer.heightAt(ix2 - 1, iy2 + 1);
			z3 = CourseRenderer.heightAt(ix3 + 1, iy3 + 1);
			z4 = CourseRenderer.heightAt(ix4 + 1, iy4 - 1);
		}
		else if (type == 0x11)
		{
			ix1 = x1; iy1 = y2;
			ix2 = x2; iy2 = y2;
			ix3 = x2; iy3 = y1;
			ix4 = x1; iy4 = y1;

			z1 = CourseRenderer.heightAt(ix1 + 1, iy1 - 1);
			z2 = CourseRenderer.heightAt(ix2 - 1, iy2 - 1);
			z3 = CourseRenderer.heightAt(ix3 - 1, iy3 + 1);
			z4 = CourseRenderer.heightAt(ix4 + 1, iy4 + 1);
		}

		addPiece(0x10, ix1, iy1, z1, ix2, iy2, z2, ix3, iy3, z3, ix4, iy4, z4, null);
	}

	/**
	 * Changes polygon in place: for each bar outline, an edge with both ends inside the outline
	 * has each end slid along its neighbouring edge onto one of the outline's long sides, when
	 * that crossing lies inside the polygon, pulling the piece out from under the bar.
	 */
	private void clipPolygonToOutline(float[] polygon)
	{
		int pointCount = polygon.length / 2;

		for (int i = 0; i < quadOutlines.length; i++)
		{
			for (int clip = 0; clip < pointCount; clip++)
			{
				// Indices wrap: p0 is the previous point, p1 the current one, p2 the next and p3
				// the one after; for a triangle p3 is p0.
				float px0 = polygon[((clip + pointCount - 1) * 2) % (pointCount * 2)];
				float py0 = polygon[((clip + pointCount - 1) * 2 + 1) % (pointCount * 2)];
				float px1 = polygon[((clip) * 2) % (pointCount * 2)];
				float py1 = polygon[((clip) * 2 + 1) % (pointCount * 2)];
				float px2 = polygon[((clip + 1) * 2) % (pointCount * 2)];
				float py2 = polygon[((clip + 1) * 2 + 1) % (pointCount * 2)];
				float px3 = polygon[((clip + 2) * 2) % (pointCount * 2)];
				float py3 = polygon[((clip + 2) * 2 + 1) % (pointCount * 2)];

				if (isInsidePolygon(px1, py1, quadOutlines[i]) && isInsidePolygon(px2, py2, quadOutlines[i]))
				{
					// Outline corners 1 to 0 form one long side and corners 3 to 2 the other; the
					// lines are treated as infinite.
					float[] intersectionCW = intersectLines(px1, py1, px0, py0, quadOutlines[i][2], quadOutlines[i][3], quadOutlines[i][0], quadOutlines[i][1]);
					float[] intersectionAC = intersectLines(px1, py1, px0, py0, quadOutlines[i][6], quadOutlines[i][7], quadOutlines[i][4], quadOutlines[i][5]);

					if (isInsidePolygon(intersectionCW[0], intersectionCW[1], polygon))
					{
						polygon[(clip) * 2] = intersectionCW[0];
						polygon[(clip) * 2 + 1] = intersectionCW[1];
					}

					// When both crossings qualify, the second long side wins because it is written
					// last.
					if (isInsidePolygon(intersectionAC[0], intersectionAC[1], polygon))
					{
						polygon[(clip) * 2] = intersectionAC[0];
						polygon[(clip) * 2 + 1] = intersectionAC[1];
					}

					intersectionCW = intersectLines(px3, py3, px2, py2, quadOutlines[i][2], quadOutlines[i][3], quadOutlines[i][0], quadOutlines[i][1]);
					intersectionAC = intersectLines(px3, py3, px2, py2, quadOutlines[i][6], quadOutlines[i][7], quadOutlines[i][4], quadOutlines[i][5]);

					if (isInsidePolygon(intersectionCW[0], intersectionCW[1], polygon))
					{
						polygon[((clip + 1) * 2) % (pointCount * 2)] = intersectionCW[0];
						polygon[((clip + 1) * 2 + 1) % (pointCount * 2)] = intersectionCW[1];
					}

					if (isInsidePolygon(intersectionAC[0], intersectionAC[1], polygon))
					{
						polygon[((clip + 1) * 2) % (pointCount * 2)] = intersectionAC[0];
						polygon[((clip + 1) * 2 + 1) % (pointCount * 2)] = intersectionAC[1];
					}
				}
			}
		}
	}

	/**
	 * Grows the array by exactly one row, copying every existing row, so n segments cost O(n²)
	 * copying.
	 */
	private void addSegment(int x1, int y1, int x2, int y2, int code)
	{
		int[][] newSegments = new int[segmentCount + 1][5];

		for (int i = 0; i < segmentCount; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				newSegments[i][j] = segments[i][j];
			}
		}

		newSegments[segmentCount][0] = x1;
		newSegments[segmentCount][1] = y1;
		newSegments[segmentCount][2] = x2;
		newSegments[segmentCount][3] = y2;
		newSegments[segmentCount][4] = code;

		segments = newSegments;
		segmentCount++;
	}

	/**
	 * For every bar, places four corners 20 units to either side of its centre line, joins
	 * touching ends, then adds a top face 25 units up and two long side walls; all faces use
	 * palette slot 2.
	 */
	public final void buildQuads(byte[][] qshape)
	{
		int count = qshape.length;
		int[][] ends = new int[count][5];

		quads = new float[count][12];
		quadOutlines = new float[count][9];

		for (int i = 0; i < count; i++)
		{
			for (int k = 1; k < 5; k++)
			{
				// Index 0 of each row is not read here; the four ends are scaled to world units.
				ends[i][k] = (int)(qshape[i][k] * 120.0f);
			}

			int dx = ends[i][3] - ends[i][1];
			int dy = ends[i][4] - ends[i][2];

			//Offset of 20 units perpendicular to the segment
			float offsetY = dy == 0 ? 20.0f : (float)Math.sqrt(400L * dx * dx / (dx * dx + dy * dy));
			float offsetX = dx == 0 ? 20.0f : -(dy * offsetY) / dx;

			int side = 1;

			// With this sign, side * offset always equals 20 * (-dy, dx) / length, so corners 0
			// and 1 are on the same hand of the bar's direction whichever way it runs.
			if (dx < 0 || dx == 0 && dy > 0)
			{
				side = -1;
			}

			// Corner 0 is start plus offset, corner 1 end plus offset, corner 2 end minus offset
			// and corner 3 start minus offset; corners 0 and 3 take the start height, and corners
			// 1 and 2 the end height.
			quads[i][0] = ends[i][1] + side * offsetX;
			quads[i][1] = ends[i][2] + side * offsetY;
			quads[i][2] = CourseRenderer.heightAt(120.0f * qshape[i][1], 120.0f * qshape[i][2]);

			quads[i][3] = ends[i][3] + side * offsetX;
			quads[i][4] = ends[i][4] + side * offsetY;
			quads[i][5] = CourseRenderer.heightAt(120.0f * qshape[i][3], 120.0f * qshape[i][4]);

			quads[i][6] = ends[i][3] - side * offsetX;
			quads[i][7] = ends[i][4] - side * offsetY;
			quads[i][8] = CourseRenderer.heightAt(120.0f * qshape[i][3], 120.0f * qshape[i][4]);

			quads[i][9] = ends[i][1] - side * offsetX;
			quads[i][10] = ends[i][2] - side * offsetY;
			quads[i][11] = CourseRenderer.heightAt(120.0f * qshape[i][1], 120.0f * qshape[i][2]);
		}

		// Outlines are copied before joinQuadEnds moves corners, so clipping uses the unshifted
		// rectangles.
		for (int i = 0; i < count; i++)
		{
			for (int k = 0; k < 4; k++)
			{
				quadOutlines[i][k * 2] = quads[i][k * 3];
				quadOutlines[i][k * 2 + 1] = quads[i][k * 3 + 1];
			}
		}

		joinQuadEnds(ends);

		for (int i = 0; i < count; i++)
		{
			// The top face sits 25 units above the corner heights; the next two quads are the side
			// walls along corners 1–0 and 3–2.
			addQuad(-2, quads[i][0], quads[i][1], quads[i][2] + 25.0f, quads[i][3], quads[i][4], quads[i][5] + 25.0f,
					quads[i][6], quads[i][7], quads[i][8] + 25.0f, quads[i][9], quads[i][10], quads[i][11] + 25.0f, null);
			addQuad(-2, quads[i][3], quads[i][4], quads[i][5], quads[i][3], quads[i][4], quads[i][5] + 25.0f,
					quads[i][0], quads[i][1], quads[i][2] + 25.0f, quads[i][0], quads[i][1], quads[i][2], null);
			addQuad(-2, quads[i][9], quads[i][10], quads[i][11], quads[i][9], quads[i][10], quads[i][11] + 25.0f,
					quads[i][6], quads[i][7], quads[i][8] + 25.0f, quads[i][6], quads[i][7], quads[i][8], null);
		}

		// Every quad added so far, including end caps and joint fills, belongs to the bar mesh.
		baseQuadCount = quadCount;
	}

	/**
	 * Compares each bar's ends with every other bar's ends; only the first matching case in the
	 * chain counts per pair, touching pairs are joined, and ends touching no other bar get a cap
	 * wall.
	 */
	private void joinQuadEnds(int[][] ends)
	{
		for (int i = 0; i < ends.length; i++)
		{
			boolean openStart = true;
			boolean openEnd = true;

			for (int j = 0; j < ends.length; j++)
			{
				if (i != j)
				{
					boolean touching = false;
					int ownStart = 0;
					int otherStart = 0;

					if (ends[i][1] == ends[j][1] && ends[i][2] == ends[j][2])
					{
						touching = true;
						openStart = false;
						ownStart = 1;
						otherStart = 1;
					}
					else if (ends[i][1] == ends[j][3] && ends[i][2] == ends[j][4])
					{
						touching = true;
						openStart = false;
						ownStart = 1;
						otherStart = 0;
					}
					else if (ends[i][3] == ends[j][1] && ends[i][4] == ends[j][2])
					{
						touching = true;
						openEnd = false;
						ownStart = 0;
						otherStart = 1;
					}
					else if (ends[i][3] == ends[j][3] && ends[i][4] == ends[j][4])
					{
						touching = true;
						openEnd = false;
						ownStart = 0;
						otherStart = 0;
					}

					// Only pairs with j after i are joined, so each pair is joined once, while the
					// open flags are cleared in both orders.
					if (j >= i && touching)
					{
						joinQuadCorner(ends, i, j, ownStart, otherStart);
					}
				}
			}

			//Close the ends that touch no other quad
			if (openStart)
			{
				// Start cap between corners 0 and 3; the end cap below spans corners 2 and 1.
				addQuad(-2, quads[i][0], quads[i][1], quads[i][2], quads[i][0], quads[i][1], quads[i][2] + 25.0f,
						quads[i][9], quads[i][10], quads[i][11] + 25.0f, quads[i][9], quads[i][10], quads[i][11], null);
			}

			if (openEnd)
			{
				addQuad(-2, quads[i][6], quads[i][7], quads[i][8], quads[i][6], quads[i][7], quads[i][8] + 25.0f,
						quads[i][3], quads[i][4], quads[i][5] + 25.0f, quads[i][3], quads[i][4], quads[i][5], null);
			}
		}
	}

	/**
	 * Shifts the shared-end corners of two bars and fills any gap left between them; q1Start or
	 * q2Start of 1 means that bar's start is the shared point.
	 */
	private final void joinQuadCorner(int[][] ends, int q1, int q2, int q1Start, int q2Start)
	{
		// The direction runs toward the shared point. Example: a bar from (0,0) to (240,0) joined
		// at its end gives (1,0).
		float dx1 = ends[q1][3 - q1Start * 2] - ends[q1][1 + q1Start * 2];
		float dy1 = ends[q1][4 - q1Start * 2] - ends[q1][2 + q1Start * 2];
		float dz1 = quads[q1][8 - q1Start * 6] - quads[q1][2 + q1Start * 6];
		float invLen1 = 1.0f / (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
		float nx1 = dx1 * invLen1;
		float ny1 = dy1 * invLen1;
		// Since nx1 and ny1 form a unit vector, nz1 is dz1 / sqrt(1 + dz1²).
		float nz1 = dz1 * (1.0f / (float)Math.sqrt(nx1 * nx1 + ny1 * ny1 + dz1 * dz1));

		float dx2 = ends[q2][3 - q2Start * 2] - ends[q2][1 + q2Start * 2];
		float dy2 = ends[q2][4 - q2Start * 2] - ends[q2][2 + q2Start * 2];
		float dz2 = quads[q2][8 - q2Start * 6] - quads[q2][2 + q2Start * 6];
		float invLen2 = 1.0f / (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
		float nx2 = dx2 * invLen2;
		float ny2 = dy2 * invLen2;
		float nz2 = dz2 * (1.0f / (float)Math.sqrt(nx2 * nx2 + ny2 * ny2 + dz2 * dz2));

		// dot is the cosine between the two directions toward the joint; beyond ±0.99, about 8
		// degrees from parallel, nothing is adjusted, yet both ends stay marked closed and get no
		// cap.
		float dot = nx1 * nx2 + ny1 * ny2;

		//Nearly parallel quads are left as they are
		if (dot > 0.99f || dot < -0.99f)
		{
			return;
		}

		// Example: dot 0 gives 16, moving the corners 16 units back from the joint; dot 0.5 gives
		// 26; dot -0.8 gives 0; below -0.8 the shift is negative and the corners move toward the
		// joint.
		float shift = (dot + 0.8f) * 20.0f;

		int cornerA;
		int cornerB;

		// Shared-start corners are 3 and 0 (offsets 9 and 0); shared-end corners are 1 and 2
		// (offsets 3 and 6).
		if (q1Start == 1)
		{
			cornerA = 9;
			cornerB = 0;
		}
		else
		{
			cornerA = 3;
			cornerB = 6;
		}

		quads[q1][cornerA] -= nx1 * shift;
		quads[q1][cornerA + 1] -= ny1 * shift;
		quads[q1][cornerA + 2] -= nz1 * shift;
		quads[q1][cornerB] -= nx1 * shift;
		quads[q1][cornerB + 1] -= ny1 * shift;
		quads[q1][cornerB + 2] -= nz1 * shift;

		int otherA;
		int otherB;

		// q2's otherA is paired with q1's cornerA, and otherB with cornerB.
		if (q2Start == 1)
		{
			otherA = 0;
			otherB = 9;
		}
		else
		{
			otherA = 6;
			otherB = 3;
		}

		quads[q2][otherA] -= nx2 * shift;
		quads[q2][otherA + 1] -= ny2 * shift;
		quads[q2][otherA + 2] -= nz2 * shift;
		quads[q2][otherB] -= nx2 * shift;
		quads[q2][otherB + 1] -= ny2 * shift;
		quads[q2][otherB + 2] -= nz2 * shift;

		// Each gap is q1's corner minus the paired q2 corner, so q1's corner minus the gap is q2's
		// corner.
		float gapAx = quads[q1][cornerA] - quads[q2][otherA];
		float gapAy = quads[q1][cornerA + 1] - quads[q2][otherA + 1];
		float gapAz = quads[q1][cornerA + 2] - quads[q2][otherA + 2];
		float gapBx = quads[q1][cornerB] - quads[q2][otherB];
		float gapBy = quads[q1][cornerB + 1] - quads[q2][otherB + 1];
		float gapBz = quads[q1][cornerB + 2] - quads[q2][otherB + 2];

		//Snap corners that are already close together
		if (Math.abs(gapAx) <= 5.0f && Math.abs(gapAy) <= 5.0f)
		{
			// Only x and y are snapped; a z gap over 5 still marks the corner open below.
			quads[q1][cornerA] = quads[q2][otherA];
			quads[q1][cornerA + 1] = quads[q2][otherA + 1];
			gapAx = 0.0f;
			gapAy = 0.0f;
		}

		if (Math.abs(gapBx) <= 5.0f && Math.abs(gapBy) <= 5.0f)
		{
			quads[q1][cornerB] = quads[q2][otherB];
			quads[q1][cornerB + 1] = quads[q2][otherB + 1];
			gapBx = 0.0f;
			gapBy = 0.0f;
		}

		boolean openA = Math.abs(gapAx) > 5.0f || Math.abs(gapAy) > 5.0f || Math.abs(gapAz) > 5.0f;
		boolean openB = Math.abs(gapBx) > 5.0f || Math.abs(gapBy) > 5.0f || Math.abs(gapBz) > 5.0f;

		// With one corner open, a triangle on top joins q1's two corners to q2's open corner, and
		// the next quads add a wall down that gap from base to top.
		if (openA && !openB)
		{
			addTriangle(-2, quads[q1][cornerA], quads[q1][cornerA + 1], quads[q1][cornerA + 2] + 25.0f,
					quads[q1][cornerA] - gapAx, quads[q1][cornerA + 1] - gapAy, quads[q1][cornerA + 2] - gapAz + 25.0f,
					quads[q1][cornerB], quads[q1][cornerB + 1], quads[q1][cornerB + 2] + 25.0f);
		}

		if (!openA && openB)
		{
			addTriangle(-2, quads[q1][cornerA], quads[q1][cornerA + 1], quads[q1][cornerA + 2] + 25.0f,
					quads[q1][cornerB] - gapBx, quads[q1][cornerB + 1] - gapBy, quads[q1][cornerB + 2] - gapBz + 25.0f,
					quads[q1][cornerB], quads[q1][cornerB + 1], quads[q1][cornerB + 2] + 25.0f);
		}

		if (openA && !openB)
		{
			addQuad(-2, quads[q1][cornerA], quads[q1][cornerA + 1], quads[q1][cornerA + 2],
					quads[q1][cornerA] - gapAx, quads[q1][cornerA + 1] - gapAy, quads[q1][cornerA + 2] - gapAz,
					quads[q1][cornerA] - gapAx, quads[q1][cornerA + 1] - gapAy, quads[q1][cornerA + 2] - gapAz + 25.0f,
					quads[q1][cornerA], quads[q1][cornerA + 1], quads[q1][cornerA + 2] + 25.0f, null);
		}

		if (openB && !openA)
		{
			addQuad(-2, quads[q1][cornerB], quads[q1][cornerB + 1], quads[q1][cornerB + 2] + 25.0f,
					quads[q1][cornerB] - gapBx, quads[q1][cornerB + 1] - gapBy, quads[q1][cornerB + 2] - gapBz + 25.0f,
					quads[q1][cornerB] - gapBx, quads[q1][cornerB + 1] - gapBy, quads[q1][cornerB + 2] - gapBz,
					quads[q1][cornerB], quads[q1][cornerB + 1], quads[q1][cornerB + 2], null);
		}

		// p1 and p4 are q1's corners and p2 and p3 the paired q2 corners, all at top height.
		float p1x = quads[q1][cornerA];
		float p1y = quads[q1][cornerA + 1];
		float p1z = quads[q1][cornerA + 2] + 25.0f;
		float p2x = quads[q1][cornerA] - gapAx;
		float p2y = quads[q1][cornerA + 1] - gapAy;
		float p2z = quads[q1][cornerA + 2] - gapAz + 25.0f;
		float p3x = quads[q1][cornerB] - gapBx;
		float p3y = quads[q1][cornerB + 1] - gapBy;
		float p3z = quads[q1][cornerB + 2] - gapBz + 25.0f;
		float p4x = quads[q1][cornerB];
		float p4y = quads[q1][cornerB + 1];
		float p4z = quads[q1][cornerB + 2] + 25.0f;

		if (openA && openB)
		{
			// The joint's top faces use the sum of both bars' normals, taken from their base
			// corners; addQuad normalises it.
			float[] normal1 = computeNormal(new float[][] { { quads[q1][0], quads[q1][1], quads[q1][2] },
					{ quads[q1][3], quads[q1][4], quads[q1][5] }, { quads[q1][6], quads[q1][7], quads[q1][8] },
					{ quads[q1][9], quads[q1][10], quads[q1][11] } });
			float[] normal2 = computeNormal(new float[][] { { quads[q2][0], quads[q2][1], quads[q2][2] },
					{ quads[q2][3], quads[q2][4], quads[q2][5] }, { quads[q2][6], quads[q2][7], quads[q2][8] },
					{ quads[q2][9], quads[q2][10], quads[q2][11] } });
			float[] joinNormal = { normal1[0] + normal2[0], normal1[1] + normal2[1], normal1[2] + normal2[2] };

			// m1 is the midpoint of p1–p2 and m2 the midpoint of p4–p3.
			float m1x = p1x + (p2x - p1x) / 2.0f;
			float m1y = p1y + (p2y - p1y) / 2.0f;
			float m1z = p1z + (p2z - p1z) / 2.0f;
			float m2x = p4x + (p3x - p4x) / 2.0f;
			float m2y = p4y + (p3y - p4y) / 2.0f;
			float m2z = p4z + (p3z - p4z) / 2.0f;
			float midDist = (float)Math.sqrt((m1x - m2x) * (m1x - m2x) + (m1y - m2y) * (m1y - m2y));

			//Move one midpoint to 40 units from the other, by the turn direction
			if (nx1 * ny2 - ny1 * nx2 > 0.0f)
			{
				// The cross-product sign picks which midpoint moves; example: at a midpoint
				// distance of 60, the moved point ends up 40 units from the other along the same
				// line. Heights are not changed.
				m1x = m2x + (m1x - m2x) / midDist * 2.0f * 20.0f;
				m1y = m2y + (m1y - m2y) / midDist * 2.0f * 20.0f;
			}
			else
			{
				m2x = m1x + (m2x - m1x) / midDist * 2.0f * 20.0f;
				m2y = m1y + (m2y - m1y) / midDist * 2.0f * 20.0f;
			}

			// Two top quads split along m1–m2, then four walls hanging 25 units below the outer
			// edges p1–m1, m1–p2, p3–m2 and m2–p4.
			addQuad(-2, p1x, p1y, p1z, m1x, m1y, m1z, m2x, m2y, m2z, p4x, p4y, p4z, joinNormal);
			addQuad(-2, m1x, m1y, m1z, p2x, p2y, p2z, p3x, p3y, p3z, m2x, m2y, m2z, joinNormal);
			addQuad(-2, p1x, p1y, p1z - 25.0f, m1x, m1y, m1z - 25.0f, m1x, m1y, m1z, p1x, p1y, p1z, null);
			addQuad(-2, m1x, m1y, m1z - 25.0f, p2x, p2y, p2z - 25.0f, p2x, p2y, p2z, m1x, m1y, m1z, null);
			addQuad(-2, p3x, p3y, p3z - 25.0f, m2x, m2y, m2z - 25.0f, m2x, m2y, m2z, p3x, p3y, p3z, null);
			addQuad(-2, m2x, m2y, m2z - 25.0f, p4x, p4y, p4z - 25.0f, p4x, p4y, p4z, m2x, m2y, m2z, null);
		}
	}
	
	/**
	 * Light comes from the fixed direction (0, 0.5, -0.92); example: normal (0,0,-1) gives 0.25 +
	 * 0.92 * 0.75 = 0.94, and faces turned away get 0.25. The 0.999 cap keeps every product below
	 * the palette value.
	 */
	private static float lightFactor(float x, float y, float z)
	{
		float dot = 0;
		
		dot += x * 0;
		dot += y * 0.5f;
		dot += z * -0.92f;

		return Math.min(0.25f + Math.max(dot, 0) * 0.75f, 0.999f);
	}

	/**
	 * Appends one triangle, copying all existing arrays; the normal comes from the corners as
	 * passed, and type 1 triangles are then clipped and widened.
	 */
	private void addTriangle(int type, float x1, float y1, float ch,
			float x2, float y2, float ch2,
			float x3, float y3, float ch3)
	{
		float[] newTriangles = new float[(triangleCount + 1) * 3 * 3];
		float[] newNormals = new float[(triangleCount + 1) * 3];
		byte[][] newColors = new byte[triangleCount + 1][3];
		int colorIndex;

		for (int i = 0; i < triangleCount * 3 * 3; i++)
		{
			newTriangles[i] = triangles[i];
		}

		for (int i = 0; i < triangleCount * 3; i++)
		{
			newNormals[i] = triangleNormals[i];
		}

		for (int i = 0; i < triangleCount; i++)
		{
			newColors[i][0] = triangleColors[i][0];
			newColors[i][1] = triangleColors[i][1];
			newColors[i][2] = triangleColors[i][2];
		}

		float[][] computedNormalPoints = new float[][] { { x1, y1, ch }, { x2, y2, ch2 }, { x3, y3, ch3 } };
		
		float[] calculatedNormal = computeNormal(computedNormalPoints);

		float fx = calculatedNormal[0];
		float fy = calculatedNormal[1];
		float fz = calculatedNormal[2];
		
		float len = 1.0f / (float)Math.sqrt(fx * fx + fy * fy + fz * fz);
		
		fx *= len;
		fy *= len;
		fz *= len;

		if (type == 1)
		{
			float[] quadPoints = { x1, y1, x2, y2, x3, y3 };

			clipPolygonToOutline(quadPoints);
			
			x1 = quadPoints[0];
			y1 = quadPoints[1];
			x2 = quadPoints[2];
			y2 = quadPoints[3];
			x3 = quadPoints[4];
			y3 = quadPoints[5];
		}
		
		newTriangles[triangleCount * 3 * 3] = x1;
		newTriangles[triangleCount * 3 * 3 + 1] = y1;
		newTriangles[triangleCount * 3 * 3 + 2] = ch;

		newTriangles[triangleCount * 3 * 3 + 3] = x2;
		newTriangles[triangleCount * 3 * 3 + 4] = y2;
		newTriangles[triangleCount * 3 * 3 + 5] = ch2;

		newTriangles[triangleCount * 3 * 3 + 6] = x3;
		newTriangles[triangleCount * 3 * 3 + 7] = y3;
		newTriangles[triangleCount * 3 * 3 + 8] = ch3;

		if (type == 1)
		{
			// Each corner moves 4 units away from the centre in x and y. Example: (0,0), (0,120),
			// (120,120) has mean (40,80) and becomes (-4,-4), (-4,124), (124,124).
			float meanX = (x1 + x2 + x3) / 3.0f;
			float meanY = (y1 + y2 + y3) / 3.0f;

			for (int v = 0; v < 3; v++)
			{
				float tx = newTriangles[triangleCount * 3 * 3 + v * 3];
				float ty = newTriangles[triangleCount * 3 * 3 + v * 3 + 1];

				float correctedX = tx > meanX ? (tx + 4.0f) : (tx - 4.0f);
				float correctedY = ty > meanY ? (ty + 4.0f) : (ty - 4.0f);

				newTriangles[triangleCount * 3 * 3 + v * 3] = correctedX;
				newTriangles[triangleCount * 3 * 3 + v * 3 + 1] = correctedY;
			}
		}

		newNormals[triangleCount * 3] = fx;
		newNormals[triangleCount * 3 + 1] = fy;
		newNormals[triangleCount * 3 + 2] = fz;

		float light = lightFactor(fx, fy, fz);
		
		// Type picks the palette slot: -2 gives 2, -1 gives 1, anything else gives 0.
		switch (type)
		{
			case -2:
			{
				colorIndex = 2;
				break;
			}
			case -1:
			{
				colorIndex = 1;
				break;
			}
			case 1:
			{
				colorIndex = 0;
				break;
			}
			default:
			{
				colorIndex = 0;
			}
		}

		// Values above 127 wrap in the byte cast: 199 * 0.94 = 187 is stored as -69.
		int r = (int)(palette[paletteIndex][colorIndex * 3 + 0] * light);
		int g = (int)(palette[paletteIndex][colorIndex * 3 + 1] * light);
		int b = (int)(palette[paletteIndex][colorIndex * 3 + 2] * light);

		newColors[triangleCount][0] = (byte)r;
		newColors[triangleCount][1] = (byte)g;
		newColors[triangleCount][2] = (byte)b;
		
		triangles = newTriangles;
		triangleNormals = newNormals;
		triangleColors = newColors;
		
		triangleCount++;
	}

	/**
	 * The normal argument is not passed on, so addQuad always computes the normal from the
	 * corners.
	 */
	private void addPiece(int type, float x1, float y1, float z1, float x2, float y2, float z2,
			float x3, float y3, float z3, float x4, float y4, float z4, float[] n)
	{
		addQuad(type, x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4, null);
	}
	
	/**
	 * Cross product (p1 - p0) × (p2 - p0). For four points, a zero result is retried from the next
	 * corner, up to four times; three points are tried once.
	 */
	private static float[] computeNormal(float[][] points)
	{
		float[] normal = new float[3];
		boolean triangle = false;
		int origin;

		//Cross product of two edges, retried from the next corner while it is zero
		for (origin = 0; normal[0] == 0 && normal[1] == 0 && normal[2] == 0 && !triangle && origin < 4; origin++)
		{
			normal[0] = (points[(origin + 1) % 4][1] - points[(origin) % 4][1]) * (points[(origin + 2) % 4][2] - points[(origin) % 4][2]) -
					(points[(origin + 1) % 4][2] - points[(origin) % 4][2]) * (points[(origin + 2) % 4][1] - points[(origin) % 4][1]);
			
			normal[1] = (points[(origin + 1) % 4][2] - points[(origin) % 4][2]) * (points[(origin + 2) % 4][0] - points[(origin) % 4][0]) -
					(points[(origin + 1) % 4][0] - points[(origin) % 4][0]) * (points[(origin + 2) % 4][2] - points[(origin) % 4][2]);
			
			normal[2] = (points[(origin + 1) % 4][0] - points[(origin) % 4][0]) * (points[(origin + 2) % 4][1] - points[(origin) % 4][1]) -
					(points[(origin + 1) % 4][1] - points[(origin) % 4][1]) * (points[(origin + 2) % 4][0] - points[(origin) % 4][0]);
			
			if (points.length == 3) 
			{
				triangle = true;
			}
		}

		return normal;
	}

	/**
	 * Appends one quad either to the decal arrays (types 21, 22, 16 to 19) or to the coloured
	 * arrays (every other type), computing its normal, clipping pieces against bar outlines and
	 * colouring coloured faces.
	 */
	private void addQuad(int type, float x1, float y1, float z1, float x2, float y2, float z2,
			float x3, float y3, float z3, float x4, float y4, float z4, float[] n)
	{
		float[] newQuads;
		float[] newNormals;
		byte[][] newColors;
		int[] newDecalTypes = null;
		int colorIndex;
		int size, decalType = 0;

		// Type 21 maps to decal mesh 0, type 22 to mesh 1, and 16 to 19 to mesh 2.
		if (type == 21 || type == 22 || type == 0x10 || type == 0x11 || type == 0x12 || type == 0x13)
		{
			size = decalCount;

			newQuads = decalQuads;
			newNormals = decalNormals;
			newColors = decalColors;
			newDecalTypes = decalQuadTypes;

			if (type == 21) decalType = 0;
			if (type == 22) decalType = 1;
			if (type == 0x10 || type == 0x11 || type == 0x12 || type == 0x13) decalType = 2;

			typeCounts[decalType]++;
		}
		else
		{
			size = quadCount;
			newQuads = quadData;
			newNormals = quadNormalData;
			newColors = quadColors;
		}

		// Every array is rebuilt one entry larger; when size is 0 the old arrays may be null, but
		// the copy loops then never read them.
		float[] qdata = new float[(size + 1) * 4 * 3];
		float[] nrmdata = new float[(size + 1) * 3];

		byte[][] cdata = new byte[size + 1][3];
		int[] qdatypes = new int[size + 1];

		for (int i = 0; i < size * 4 * 3; i++)
		{
			qdata[i] = newQuads[i];
		}

		for (int i = 0; i < size * 3; i++)
		{
			nrmdata[i] = newNormals[i];
		}

		// A missing normal is computed before clipping, from the corners as given.
		if (n == null)
		{
			float[][] computedNormalPoints = new float[][] { { x1, y1, z1 }, { x2, y2, z2 }, { x3, y3, z3 }, { x4, y4, z4 } };

			n = computeNormal(computedNormalPoints);
		}

		float fx = n[0];
		float fy = n[1];
		float fz = n[2];
		
		float len = 1.0f / (float)Math.sqrt(fx * fx + fy * fy + fz * fz);
		
		fx *= len;
		fy *= len;
		fz *= len;

		// Floor pieces and every decal type are clipped; 0x15 and 0x16 are 21 and 22.
		if (type == 1 || type == 0x15 || type == 0x16 || type == 0x10 || type == 0x11 || type == 0x12 || type == 0x13)
		{
			float[] quadPoints = { x1, y1, x2, y2, x3, y3, x4, y4 };

			clipPolygonToOutline(quadPoints);
			
			x1 = quadPoints[0];
			y1 = quadPoints[1];
			x2 = quadPoints[2];
			y2 = quadPoints[3];
			x3 = quadPoints[4];
			y3 = quadPoints[5];
			x4 = quadPoints[6];
			y4 = quadPoints[7];
		}
		
		qdata[size * 4 * 3] = x1;
		qdata[size * 4 * 3 + 1] = y1;
		qdata[size * 4 * 3 + 2] = z1;

		qdata[size * 4 * 3 + 3] = x2;
		qdata[size * 4 * 3 + 4] = y2;
		qdata[size * 4 * 3 + 5] = z2;

		qdata[size * 4 * 3 + 6] = x3;
		qdata[size * 4 * 3 + 7] = y3;
		qdata[size * 4 * 3 + 8] = z3;

		qdata[size * 4 * 3 + 9] = x4;
		qdata[size * 4 * 3 + 10] = y4;
		qdata[size * 4 * 3 + 11] = z4;

		// Only floor quads are widened, 4 units outward per axis; example: a 0..120 square has
		// mean 60, so (0,0) becomes (-4,-4) and (120,0) becomes (124,-4).
		if (type == 1)
		{
			float meanX = (x1 + x2 + x3 + x4) / 4.0f;
			float meanY = (y1 + y2 + y3 + y4) / 4.0f;

			for (int v = 0; v < 4; v++)
			{
				float tx = qdata[size * 4 * 3 + v * 3];
				float ty = qdata[size * 4 * 3 + v * 3 + 1];

				float correctedX = tx > meanX ? (tx + 4.0f) : (tx - 4.0f);
				float correctedY = ty > meanY ? (ty + 4.0f) : (ty - 4.0f);

				qdata[size * 4 * 3 + v * 3] = correctedX;
				qdata[size * 4 * 3 + v * 3 + 1] = correctedY;
			}
		}
		
		nrmdata[size * 3] = fx;
		nrmdata[size * 3 + 1] = fy;
		nrmdata[size * 3 + 2] = fz;

		// Decals store no colour, since their texture replaces it.
		if (type == 21 || type == 22 || type == 0x10 || type == 0x11 || type == 0x12 || type == 0x13)
		{
			for (int i = 0; i < size; i++) { qdatypes[i] = newDecalTypes[i]; }

			qdatypes[size] = decalType;

			decalNormals = null;
			decalNormals = nrmdata;
			decalQuads = null;
			decalQuads = qdata;
			decalQuadTypes = qdatypes;
			decalCount++;
		}
		else
		{
			for (int i = 0; i < size; i++)
			{
				cdata[i][0] = newColors[i][0];
				cdata[i][1] = newColors[i][1];
				cdata[i][2] = newColors[i][2];
			}

			// Coloured quads get the palette slot for their type, scaled by the face lighting.
			float light = lightFactor(fx, fy, fz);

			switch (type)
			{
				case -2:
				{
					colorIndex = 2;
					break;
				}
				case -1:
				{
					colorIndex = 1;
					break;
				}
				case 1:
				{
					colorIndex = 0;
					break;
				}
				default:
				{
					colorIndex = 0;
				}
			}

			int r = (int)(palette[paletteIndex][colorIndex * 3 + 0] * light);
			int g = (int)(palette[paletteIndex][colorIndex * 3 + 1] * light);
			int b = (int)(palette[paletteIndex][colorIndex * 3 + 2] * light);

			cdata[size][0] = (byte)r;
			cdata[size][1] = (byte)g;
			cdata[size][2] = (byte)b;

			quadNormalData = null;
			quadNormalData = nrmdata;
			quadData = null;
			quadData = qdata;
			quadColors = cdata;
			quadCount++;
		}
	}

	/**
	 * Draws the bar mesh, then the second coloured mesh, then decal meshes 0 to 2. load must have
	 * run and release must not have, because transform is used outside the try.
	 */
	public final void render(Graphics3D g3d)
	{
		transform.setIdentity();

		try
		{
			// With no wall codes nothing is drawn, not even the bars.
			if (wallCodes == null || wallCodes.length == 0) return;
			g3d.render(coloredVertexBuffer, coloredIndexBuffer, coloredAppearance, transform);
			// Same condition under which buildMeshes created this mesh.
			if (quadCount > baseQuadCount || triangleCount > 0)
			{
				g3d.render(nonBaseColoredVertexBuffer, nonBaseColoredIndexBuffer, nonBaseColoredAppearance, transform);
			}

			for (int i = 0; i < 3; i++)
			{
				if (typeCounts[i] > 0)
				{
					if (i == 2)
					{
						textureTransform.setIdentity();
						// The u offset cycles through 0..1023/1024 about every second; with repeat
						// wrapping, the texture slides one full width per cycle. Example: a time
						// ending in 512 ms gives 0.5.
						textureTransform.postTranslate((System.currentTimeMillis() & 1023) / 1024.0f, 0, 0);
						
						textures[2].setTransform(textureTransform);
					}
					
					g3d.render(vertexBuffers[i], indexBuffers[i], appearances[i], transform);
				}
			}
		}
		catch (Exception x)
		{
			// Any exception is printed and swallowed, skipping the remaining draws for this call.
			x.printStackTrace();
		}
	}

	/**
	 * Tests a convex polygon given as x, y pairs: the point is inside when no edge puts it on the
	 * positive side, so points on an edge count as inside, and an odd trailing value is ignored.
	 */
	public static final boolean isInsidePolygon(float x, float y, float[] polygon)
	{
		int pointCount = polygon.length / 2;
		boolean allValid = true;
		
		for (int i = 0; allValid && i < pointCount; i++)
		{
			float x1 = polygon[(i * 2) % (pointCount * 2)];
			float y1 = polygon[(i * 2 + 1) % (pointCount * 2)];
			float x2 = polygon[(i * 2 + 2) % (pointCount * 2)];
			float y2 = polygon[(i * 2 + 3) % (pointCount * 2)];
			
			// This is the cross product of the edge direction with the point's offset from the
			// edge start; one positive edge ends the loop.
			if ((x - x1) * (y1 - y2) + (y - y1) * (x2 - x1) > 0) 
			{
				allValid = false;
			}
		}

		return allValid;
	}

	/**
	 * Intersects the infinite lines p1–p2 and p3–p4, returning the point at parameter u along
	 * p1–p2. Example: p1 (0,0), p2 (10,0), p3 (5,-5), p4 (5,5) gives denominator 100, u = 0.5,
	 * result (5,0).
	 */
	private static final float[] intersectLines(float p1x, float p1y, float p2x, float p2y,
												float p3x, float p3y, float p4x, float p4y)
	{
		float u = 0, v = 0;

		// With a zero denominator (parallel lines), u stays 0 and p1 is returned.
		if ((((p4y - p3y) * (p2x - p1x)) - ((p4x - p3x) * (p2y - p1y))) != 0 || (((p4y - p3y) * (p2x - p1x)) - ((p4x - p3x) * (p2y - p1y))) != -0)
		{
			u = ((p4x - p3x) * (p1y - p3y) - (p4y - p3y) * (p1x - p3x)) / ((p4y - p3y) * (p2x - p1x) - (p4x - p3x) * (p2y - p1y));
		}

		float[] result = new float[2];

		result[0] = p1x + (u * (p2x - p1x));
		result[1] = p1y + (u * (p2y - p1y));

		return result;
	}

	/**
	 * Drops the decal buffers and the model transform and asks for a collection; textures and
	 * appearances remain, and the next load rebuilds the rest.
	 */
	public final void release()
	{
		vertexBuffers = null;
		indexBuffers = null;
		transform = null;
		
		System.gc();
	}
}
