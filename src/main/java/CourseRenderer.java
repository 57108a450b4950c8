/*
 * Draws a 3D golf course hole through the M3G API: the walls, a backdrop, the placed course
 * objects, the golfer model, the ball with its shadow and aim dots, 2D score labels and sparkles.
 * load builds everything in a fixed order (golfer model, walls, sprites and backdrops, scene
 * items, start segments, camera) and can be stopped between steps by the progress callback. After
 * that, each frame updateBall reads the ball position from the GameAssets values, moves the camera
 * and advances the golfer animation, and render3 then draws the frame. The camera depends on
 * followMode and viewMode, which share the ball position, the path segment rectangles in pathData
 * and timestamps taken from GameAssets.tick. Sparkle state is static, and each constructor
 * rebuilds it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class CourseRenderer
{
	/**
	 * Mesh drawn under the ball by drawShadow; loadModels fetches it as mesh 90.
	 */
	private MeshNode shadowObject;
	
	/**
	 * Orbit radius for view modes 0 and 1. zoomIn and zoomOut keep it between 400 and 1500, and
	 * updateCamera also raises the eye as the radius grows.
	 */
	private float cameraDistance = 800.0f;
	
	/**
	 * Eye position passed to Renderer.lookAt at the end of updateCamera. It is set by the view
	 * mode or by updateTrackInfo, and follow mode -3 leaves it unchanged.
	 */
	private float cameraX, cameraY, cameraZ;
	
	/**
	 * Point the camera aims at. Several modes ease it 5% of the way toward the ball on each call
	 * instead of setting it directly.
	 */
	private float targetX, targetY, targetZ;
	
	/**
	 * World position of the ball, recomputed from GameAssets values by updateBall and resetCamera.
	 */
	private float ballX, ballY, ballZ;
	
	private BillboardSprite ballSprite, aimDotSprite;
	
	/**
	 * followMode starts at -2, where viewMode picks the camera. modeStartTime is the tick at which
	 * viewMode last changed. renderPass is the stage of the offscreen backdrop cache in render3.
	 */
	private int viewMode, lastViewMode, followMode = -2, modeStartTime, renderPass;
	
	/**
	 * Tick at which the current timed phase began. It is read by updateSwing mode 3, updateCamera
	 * view modes 4 and 10, and renderGolferTurn.
	 */
	public int phaseStartTime;
	
	/**
	 * Path rows. For rows from 1 up, bytes 1 to 4 are the min X, min Y, max X and max Y of a
	 * rectangle in 120-unit cells, bytes 0 and 5 are an eye position in cells, and byte 6 is an
	 * eye height. Row 0 is read only by follow mode 0 and updateTrackInfo(0).
	 */
	private byte[][] pathData;
	
	/**
	 * Index of the path row whose rectangle holds the ball; load sets it to 1.
	 */
	private int currentSegment;
	
	/**
	 * Three x,y pairs forming a triangle ahead of the ball start in the first start segment. It
	 * decides between the two start segments that both contain the ball start.
	 */
	private float[] startTriangle;
	
	private WallRenderer terrain;
	
	private MeshNode backdropModel, turningBackdropModel;
	
	private SceneItem[] sceneItems;
	
	/**
	 * Object indices of the last type 9, 15 and 16 objects, used to aim the camera in view modes
	 * 6, 7 and 8.
	 */
	private int wheelIndex, gateIndex, slotMachineIndex;
	
	private MeshNode golferModel;
	
	/**
	 * Golfer variant currently held in golferModel. The initial -1 makes load fetch a mesh on its
	 * first call.
	 */
	private int golferModelType = -1;
	
	/**
	 * swingMode selects how updateSwing drives the golfer animation time; swingAngle is that time
	 * or an offset added to it.
	 */
	private int swingMode, swingAngle;
	
	/**
	 * Scratch homogeneous point for golferModel.transformPoint, reused so nothing is allocated
	 * each frame.
	 */
	private float[] tmpVector = new float[4];
	
	/**
	 * Cached backdrop frame for view mode 1.
	 */
	private Image offscreenImage;
	
	private int imageHeight, imageOffset;
	
	/**
	 * Initializes the Renderer with the height of image 63, an offset of 0 and the width and
	 * height from values 2 and 3. It then loads two mesh groups and builds the offscreen image,
	 * the wall renderer and the sparkle data.
	 */
	public CourseRenderer(GameAssets assets)
	{
		/* loads rendering resources and creates the offscreen image */
		this.imageHeight = GameAssets.getImage(63).getHeight();
		this.imageOffset = 0;
		
		Renderer.initialize(
				this.imageHeight,
				this.imageOffset,
				GameAssets.values[2],
				GameAssets.values[3]);
		
		Renderer.loadMeshes(
				new int[] {
						90,
						101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
						121, 122, 123, 124, 125, 126,
						301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319
				},
				-2147483579);
		Renderer.loadMeshes(
				new int[] {
						320, 321, 322
				},
				-2147483573);
		
		// Uses the same width and height given to Renderer.initialize, so drawing it at 0,0 in
		// render3 lines up with the 3D frame.
		offscreenImage = Image.createImage(GameAssets.values[2], GameAssets.values[3]);
		
		this.terrain = new WallRenderer();
		
		// The sparkle arrays are static, so a second instance replaces the first one's sparkle
		// state.
		initSparkles();
	} /* CourseRenderer */
	
	/**
	 * Drops the walls, scene items and path rows. The golfer, backdrop and sprite models stay
	 * referenced. load must run again before render3, because render3 reads sceneItems.
	 */
	public final void release()
	{
		this.terrain.release();
		this.sceneItems = null;
		this.pathData = null;
		
		// Asks for a collection right away so the dropped course data can be reclaimed before the
		// next load.
		System.gc();
	} /* release */
	
	/**
	 * Gets the tile type at the specified location.
	 * 
	 * @param x the world X coordinate
	 * @param y the world Y coordinate
	 */
	public static final int tileIndex(float x, float y)
	{
		// 8.533334 is 1024/120, the inverse of the 0.1171875 factor applied to the ball values, so
		// one 120-unit world cell spans 1024 lookup units. For example, x = 60 gives 512.
		return GameAssets.getTileType((int) (x * 8.533334f), (int) (y * 8.533334f));
	} /* tileIndex */
	
	/**
	 * Fetches the ball and aim-dot sprites and the shadow mesh, then the fixed and turning
	 * backdrop pair chosen by backdrop. Values outside 0 to 2 leave backdropModel null and skip
	 * the rest of the backdrop setup.
	 */
	private final void loadModels(int backdrop)
	{
		RandomUtil.reset();
		
		/* load models */
		this.ballSprite = Renderer.getSprite(
				900,
				-2147483580,
				60,
				136,
				144,
				32,
				32);
		this.aimDotSprite = Renderer.getSprite(
				901,
				-2147483580,
				60,
				160,
				176,
				16,
				16);
		this.shadowObject = Renderer.getMesh(90, -2147483579, true);
		this.shadowObject.prepare();
		// The shadow is drawn as part of the scene; the backdrop meshes below get true instead.
		this.shadowObject.setBackground(false);
		
		/* select backdrop models */
		switch (backdrop)
		{
			case 0:
				this.backdropModel = Renderer.getMesh(201, -2147483578, true);
				this.turningBackdropModel = Renderer.getMesh(204, -2147483578, true);
				break;
			case 1:
				this.backdropModel = Renderer.getMesh(202, -2147483578, true);
				this.turningBackdropModel = Renderer.getMesh(205, -2147483578, true);
				break;
			case 2:
				this.backdropModel = Renderer.getMesh(203, -2147483578, true);
				this.turningBackdropModel = Renderer.getMesh(206, -2147483578, true);
				break;
			default:
				this.backdropModel = null;
				return;
		} /* switch */
		
		/* finish up basic models */
		if (this.backdropModel != null)
		{
			this.backdropModel.prepare();
			this.backdropModel.setBackground(true);
		}
		if (this.turningBackdropModel != null)
		{
			this.turningBackdropModel.prepare();
			this.turningBackdropModel.setBackground(true);
		}
		
		/* disable depth test for effect meshes */
		if (this.backdropModel != null)
		{
			// Backdrop submeshes neither test nor write depth. As a result, geometry drawn after
			// them in render3 is never hidden by them, and they must be drawn first.
			Mesh mesh = this.backdropModel.mesh;
			for (int i = 0; i < mesh.getSubmeshCount(); ++i)
			{
				mesh.getAppearance(i).getCompositingMode().setDepthTestEnable(false);
				mesh.getAppearance(i).getCompositingMode().setDepthWriteEnable(false);
			}
		}
		if (this.turningBackdropModel != null)
		{
			Mesh mesh = this.turningBackdropModel.mesh;
			for (int i = 0; i < mesh.getSubmeshCount(); ++i)
			{
				mesh.getAppearance(i).getCompositingMode().setDepthTestEnable(false);
				mesh.getAppearance(i).getCompositingMode().setDepthWriteEnable(false);
			} /* for i */
		}
		if (this.backdropModel != null)
		{
			this.backdropModel.resetTransform();
			// Same position as the turning backdrop in updateBall; keep the two in step.
			this.backdropModel.translate(3600f, 3600f, 0f);
		}
	} /* loadModels */
	
	/**
	 * Creates the scene items for the loaded course objects.
	 * 
	 * @param backdrop the backdrop index
	 */
	public final void createSceneItems(int backdrop)
	{
		// Each object row holds a type, cell X, cell Y, a height byte whose bits from 3 up count
		// 120-unit steps, and a signed heading byte. Only the listed types get a SceneItem; other
		// types leave a null slot, so sceneItems stays index-aligned with the object rows and
		// their times.
		byte[][] objData = GameAssets.getObjects();
		this.sceneItems = new SceneItem[objData.length];
		
		/* create items */
		for (int i = 0; i < objData.length; ++i)
		{
			/* create graphic */
			switch (objData[i][0])
			{
				// Type 1 stores the ball start at the cell centre and then falls through to get an
				// item like the others. For example, cell (3, 5) gives (420, 660).
				case 1:
					/* records the ball start, then also gets an item */
					ballStartX = objData[i][1] * 120f + 60f;
					ballStartY = objData[i][2] * 120f + 60f;
				case 2:
				case 3:
				case 9:
				case 15:
				case 16:
				case 18:
				case 22:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				{
					final float tx = 60 + (120 * objData[i][1]);
					final float ty = 60 + (120 * objData[i][2]);
					// Worked case: cell (2, 4) with byte 3 equal to 17 sits at (300, 540), 120 *
					// (17 >> 3) = 240 above the ground height there.
					final float tz = heightAt(tx, ty) + (120 * (objData[i][3] >> 3));
					// The byte is signed, so the heading ranges from -0.5 to just under 0.5; a
					// byte of 64 gives 0.25.
					final float heading = objData[i][4] / 256f;
					this.sceneItems[i] = new SceneItem(i, objData[i][0], tx, ty, tz, heading, backdrop);
				}
					break;
				default:
					this.sceneItems[i] = null;
					break;
			} /* switch */
			
			/* set up indexing */
			switch (objData[i][0])
			{
				// When a type appears more than once, the last one wins. When a type is absent,
				// its index keeps the value from the previous course.
				case 9:
					this.wheelIndex = i;
					break;
				case 15:
					this.gateIndex = i;
					break;
				case 16:
					this.slotMachineIndex = i;
					break;
			} /* switch */
		} /* for i */
	} /* createSceneItems */
	
	/**
	 * Path rows of the first and second segments that strictly contain the ball start. Row 0 is
	 * never tested, so 0 means no segment was found.
	 */
	private static int firstCrossing, secondCrossing;
	
	/**
	 * Ball start at the centre of the type 1 object's cell. It is static, set by createSceneItems
	 * and read by findStartSegments right after.
	 */
	private static float ballStartX, ballStartY;
	
	/**
	 * Load path, tile and height data.
	 * 
	 * @param bumpers the bumper segments
	 * @param walls the wall rectangles
	 * @param pathData the path data
	 * @param backdrop the backdrop index
	 * @param golfer the golfer model index
	 */
	public final boolean load(byte[][] bumpers, byte[][] walls, byte[][] pathData, int backdrop, int golfer)
	{
		/* check and update golfer model now */
		if (this.golferModelType != golfer)
		{
			/* clear previous model first */
			this.golferModel = null;
			// The old mesh is released and collected before the new one is fetched, so both are
			// not held at once.
			System.gc();
			
			// Any golfer value other than 0, 1 or 2 loads mesh 72, but golferModelType keeps the
			// raw value. For example, switching from 3 to 7 reloads the same mesh.
			this.golferModelType = golfer;
			switch (this.golferModelType)
			{
				case 0:
					this.golferModel = Renderer.getMesh(70, -2147483577, true);
					break;
				case 1:
					this.golferModel = Renderer.getMesh(71, -2147483576, true);
					break;
				case 2:
					this.golferModel = Renderer.getMesh(73, -2147483575, true);
					break;
				default:
					this.golferModel = Renderer.getMesh(72, -2147483574, true);
					break;
			} /* switch */
			this.golferModel.prepare();
			this.golferModel.setBackground(false);
		}
		
		// Progress checkpoints are 35 after the golfer, 50 after the walls, 60 after the models,
		// 70 after the scene items and 80 at the end. A false from setProgress makes load return
		// false.
		if (!DCMiniGolfLasVegas.setProgress(35))
			return false;
		
		// Null or empty data fails after the golfer model has already been switched.
		if (bumpers == null || walls == null || pathData == null || bumpers.length == 0 || walls.length == 0
				|| pathData.length == 0)
			return false;
		
		/* copy path */
		this.pathData = pathData;
		
		/* set up the course */
		this.currentSegment = 1;
		
		/* set up walls */
		this.terrain.load(bumpers, walls, GameAssets.getObjects(), backdrop);
		
		// Work done before a failed checkpoint stays in place, including the new pathData and
		// walls.
		if (!DCMiniGolfLasVegas.setProgress(50))
			return false;
		
		/* load models */
		loadModels(backdrop);
		
		if (!DCMiniGolfLasVegas.setProgress(60))
			return false;
		
		/* create scene items */
		createSceneItems(backdrop);
		
		if (!DCMiniGolfLasVegas.setProgress(70))
			return false;
		
		// Relies on ballStartX and ballStartY, which createSceneItems has just set from this
		// course's type 1 object.
		findStartSegments();
		
		/* set up camera */
		updateCamera();
		
		if (!DCMiniGolfLasVegas.setProgress(80))
			return false;
		
		return true;
	} /* load */
	
	/* finds the path segments containing the ball start and builds a triangle ahead of it for the first one */
	private final void findStartSegments()
	{
		// Both crossings restart at 0 for each course, and only rows from 1 up are tested.
		firstCrossing = secondCrossing = 0;
		for (int i = 1; i < this.pathData.length; ++i)
		{
			final float fromX = 120f * this.pathData[i][1];
			final float toX = 120f * this.pathData[i][3];
			final float fromY = 120f * this.pathData[i][2];
			final float toY = 120f * this.pathData[i][4];
			// The comparisons are strict, so a start point on a rectangle edge does not count.
			// updateCurrentSegment uses inclusive bounds.
			if (ballStartX > fromX && ballStartX < toX &&
				ballStartY > fromY && ballStartY < toY)
			{
				/* normalize and compute right angle */
				final float targetX = 120f * this.pathData[i][0];
				final float targetY = 120f * this.pathData[i][5];
				final float dx = targetX - ballStartX;
				final float dy = targetY - ballStartY;
				// Reciprocal of the distance to the segment's eye point. (normX, normY) is
				// therefore the unit direction toward that point, and (normX2, normY2) is the same
				// direction turned a quarter to the left.
				final float length = 1f / (float) Math.sqrt(dx * dx + dy * dy);
				final float normX = dx * length;
				final float normY = dy * length;
				final float normX2 = -normY;
				final float normY2 = normX;
				
				/* set up triangle */
				final float length2 = 1000f;
				final float width = 250f;
				// Triangle apex at the start, base 1000 ahead and 250 to each side. Example: start
				// (60, 60) with eye point (1260, 60) gives direction (1, 0) and base corners
				// (1060, 310) and (1060, -190).
				final float[] line = new float[] {
						ballStartX, ballStartY, // reference
						ballStartX + (normX * length2) + (normX2 * width), ballStartY + (normY * length2) + (normY2 * width),
						ballStartX + (normX * length2) - (normX2 * width), ballStartY + (normY * length2) - (normY2 * width)
						};
				
				// Only the first match stores a triangle. Each later match overwrites
				// secondCrossing, so the last match wins.
				if (firstCrossing == 0)
				{
					firstCrossing = i;
					this.startTriangle = line;
				}
				else
				{
					secondCrossing = i;
				}
			}
		} /* for i */
	} /* findStartSegments */
	
	/** Gets the ground height at the specified world location. */
	public static final float heightAt(float x, float y)
	{
		// Uses the same 1024/120 scaling as tileIndex. The stored height is shifted right by 3 and
		// scaled by 0.1171875, so a stored 8192 gives 1024 * 0.1171875 = 120 units.
		final int tileX = (int) (x * 8.533334f);
		final int tileY = (int) (y * 8.533334f);
		return 0.1171875f * (GameAssets.getTileHeight(tileX, tileY) >> 3);
	} /* heightAt */
	
	////////////////////////////////////////////////////////////////
	
	public final void setSwingMode(int mode)
	{
		// Mode 3 restarts the timed back-and-forth in updateSwing from now. Modes 4 and 5 set the
		// start frame that updateSwing then advances by 50 per call.
		if (mode == 3)
			this.phaseStartTime = GameAssets.tick;
		if (mode == 4)
			this.swingAngle = 3400;
		if (mode == 5)
			this.swingAngle = 6600;
		/* mode 3 is not reset to idle */
		if (mode == 0 && this.swingMode == 3)
			return;
		this.swingMode = mode;
	} /* setSwingMode */
	
	public final void setViewMode(int mode)
	{
		this.viewMode = mode;
		// modeStartTime moves only when the mode actually changes, so repeated calls do not
		// restart the 3000-tick camera moves of modes 6 to 8.
		if (this.viewMode != this.lastViewMode)
		{
			this.lastViewMode = this.viewMode;
			this.modeStartTime = GameAssets.tick;
		}
		switch (this.viewMode)
		{
			// Mode 4 restarts its timer on every call, even repeats. updateCamera switches to mode
			// 5 once 800 ticks have passed.
			case 4:
				this.phaseStartTime = GameAssets.tick;
				return;
			case 5:
				// Mode 5 reads the rectangle of currentSegment in updateCamera, so that segment is
				// recomputed for the current ball position first.
				updateCurrentSegment();
				break;
		} /* switch */
	} /* setViewMode */
	
	////////////////////////////////////////////////////////////////
	
	public final void setFollowMode(int mode)
	{
		// -1 toggles: a followMode of 0 becomes -2 and the segment is recomputed, while any other
		// value, such as -2 or 3, becomes 0. Any value other than -1 is stored as given; values
		// above 0 act as path rows in updateCamera.
		if (mode == -1)
		{
			/* toggle */
			if (this.followMode == 0)
			{
				this.followMode = -2;
				updateCurrentSegment();
			}
			else
				this.followMode = 0;
		}
		else
			this.followMode = mode;
	} /* setFollowMode */
	
	/**
	 * Drives the golfer model's animation time from swingMode; call once per frame.
	 */
	private final void updateSwing(int input)
	{
		final int[] val = GameAssets.getValues();
		switch (this.swingMode)
		{
			/* idle */
			case 0:
				// Already at a rest phase of 0, 500 or 1000: show frame 6600 and reset the angle
				// to 0.
				if (this.swingAngle == 0 || this.swingAngle == 500 || this.swingAngle == 1000)
				{
					this.swingAngle = 0;
					this.golferModel.setTime(6600);
				}
				else
				{
					/* correct to a set phase */
					if (this.swingAngle > 500)
					{
						// Above 500 the midpoint is 750. For example, 800 climbs 50 per frame to
						// 1000, while 600 or 750 drops to 500.
						if (this.swingAngle > 1000 - (500 - 250))
						{
							this.swingAngle += 50;
							this.swingAngle = Math.min(this.swingAngle, 1000);
						}
						else
						{
							this.swingAngle -= 50;
							this.swingAngle = Math.max(this.swingAngle, 500);
						}
					}
					else
					{
						// Below 500 the midpoint is 250. For example, 300 climbs to 500, while 200
						// or 250 drops to 0.
						if (this.swingAngle > 500 - (500 - 250))
						{
							this.swingAngle += 50;
							this.swingAngle = Math.min(this.swingAngle, 500);
						}
						else
						{
							this.swingAngle -= 50;
							this.swingAngle = Math.max(this.swingAngle, 0);
						}
					}
					// While snapping, frames 2200 to 3200 are shown. Once 500 or 1000 is reached,
					// the angle returns to 0 and the next call shows 6600.
					this.golferModel.setTime(2200 + this.swingAngle);
				}
				if (this.swingAngle == 500 || this.swingAngle == 1000)
					this.swingAngle = 0;
				break;
			/* manual */
			case 1:
				// Wraps into 0 to 999 before the frame is set, so stepping below 0 lands on 950
				// and reaching 1000 restarts at 0. Input bits 0x40 and 0x80 change the angle only
				// for the next call.
				if (this.swingAngle >= 1000)
					this.swingAngle = 0;
				if (this.swingAngle < 0)
					this.swingAngle += 1000;
				this.golferModel.setTime(2200 + this.swingAngle);
				if ((input & 0x40) != 0)
					this.swingAngle -= 50;
				else if ((input & 0x80) != 0)
					this.swingAngle += 50;
				break;
			case 2:
				// Maps val[8] from 0 to 1025 onto frames 1000 down to 0. For example, 512 gives
				// 1000 - 499 = 501.
				this.swingAngle = 1000 - ((1000 * val[8]) / 1025);
				this.golferModel.setTime(0 + this.swingAngle);
				break;
			case 3:
				/* runs up to the turning time, then back down */
				this.swingAngle = GameAssets.tick - this.phaseStartTime;
				// Example: with val[6] = 500, 700 elapsed ticks mirror back to 300. Past twice
				// val[6] the value turns negative, and the golfer drops to idle at frame 2200.
				if (this.swingAngle > val[6])
					this.swingAngle = (val[6] * 2) - this.swingAngle;
				if (this.swingAngle < 0)
				{
					this.swingAngle = 0;
					this.swingMode = 0;
					this.golferModel.setTime(2200);
					break;
				}
				// Scales onto frames 1000 upward. For example, 300 gives 1000 + 292 = 1292.
				this.swingAngle = 1000 + ((1000 * this.swingAngle) / 1025);
				this.golferModel.setTime(0 + this.swingAngle);
				break;
			case 4:
				// Holds at 6600: the min runs before the +50, so every later call shows 6600
				// again.
				this.swingAngle = Math.min(6600, this.swingAngle);
				this.golferModel.setTime(this.swingAngle);
				this.swingAngle += 50;
				break;
			case 5:
				// Starts at 6600 from setSwingMode and holds at 12600, the top of the loop range
				// used by renderGolferTurn and renderGolferPreview.
				this.swingAngle = Math.min(12600, this.swingAngle);
				this.golferModel.setTime(this.swingAngle);
				this.swingAngle += 50;
				break;
		} /* switch */
	} /* updateSwing */
	
	/**
	 * Per-frame update. val[15] and val[16] are scaled by 120/1024; val[17] is shifted right by 3
	 * first and the result raised 30 units. The camera and swing are updated after that.
	 */
	public final void updateBall(int time, int inputState)
	{
		final int[] val = GameAssets.getValues();
		
		/* update ball location */
		this.ballX = 0.1171875f * val[15];
		this.ballY = 0.1171875f * val[16];
		this.ballZ = 30 + 0.1171875f * (val[17] >> 3);
		// updateCamera ends with Renderer.lookAt, so the view for the next render3 is set here.
		updateCamera();
		
		updateSwing(inputState);
		
		/* turn the backdrop */
		if (this.turningBackdropModel != null)
		{
			// The turning backdrop is rebuilt from identity each frame at the same spot as
			// backdropModel, then turned about Z by time. For example, time 65536 gives 1024 /
			// 2048 = 0.5.
			this.turningBackdropModel.resetTransform();
			this.turningBackdropModel.translate(3600f, 3600f, 0f);
			// Bits 6 to 16 of time give 2048 steps mapped to 0 up to just under 1.
			this.turningBackdropModel.rotate(((time >> 6) & 2047) / 2048f, // yaw
					0f, 0f, 1f);
		}
	} /* updateBall */
	
	/**
	 * Draws the tilted shadow, the ball sprite and, in view modes 0 and 1, the aim dots. Nothing
	 * is drawn in states 9 and 10 or in view modes 6, 7 and 8.
	 */
	private final void drawShadow()
	{
		/* no shadow for these states and modes */
		if (GameAssets.state == 9 ||
			GameAssets.state == 10 ||
			this.viewMode == 6 ||
			this.viewMode == 8 ||
			this.viewMode == 7)
			return;
		
		// val[7] counts 1024 steps per full turn and is converted to radians here. For example,
		// 256 gives π/2, which points the dots along +Y.
		final float rot = GameAssets.getValues()[7] * 3.1415927f * 2.0f / 1024.0f;
		this.shadowObject.resetTransform();
		// Placed 10 units above the ground under the ball, not at the ball's own height.
		this.shadowObject.translate(this.ballX, this.ballY, heightAt(this.ballX, this.ballY) + 10f);
		
		/* tilt on slope tiles */
		final float amount = 0.074f;
		// Slope tiles 2 to 5 tilt the shadow by 0.074 about Y or X, with opposite signs for
		// opposite slopes. Other tiles leave it flat.
		switch (tileIndex(this.ballX, this.ballY))
		{
			case 2:
				this.shadowObject.rotate(-amount, 0.0f, 1.0f, 0.0f);
				break;
			case 3:
				this.shadowObject.rotate(amount, 1.0f, 0.0f, 0.0f);
				break;
			case 4:
				this.shadowObject.rotate(-amount, 1.0f, 0.0f, 0.0f);
				break;
			case 5:
				this.shadowObject.rotate(amount, 0.0f, 1.0f, 0.0f);
				break;
			default:
				break;
		} /* switch */
		
		this.shadowObject.render();
		
		/* render the ball */
		this.ballSprite.resetTransform();
		this.ballSprite.translate(this.ballX, this.ballY, this.ballZ);
		this.ballSprite.render();
		
		/* dotted line along the ball heading */
		switch (this.viewMode)
		{
			case 0:
			case 1:
			{
				final float dx = (float) Math.cos(rot);
				final float dy = (float) Math.sin(rot);
				for (int i = 1; i < 9; ++i)
				{
					// The phase (ms / 10) % 75 shifts every dot outward by up to one 75-unit gap,
					// so the dots march one gap every 750 ms and sit 75 to 674 units from the
					// ball.
					final int loop = (int) (System.currentTimeMillis() / 10L) % 75;
					final float tx = this.ballX + dx * (i * 75 + loop);
					final float ty = this.ballY + dy * (i * 75 + loop);
					// The first dot whose ground height is 0.1 or less ends the line. The return
					// also ends drawShadow, which has nothing left to draw at that point.
					final float temp = heightAt(tx, ty) + 30f;
					/* only show while above ground */
					if (!(temp > 30.1f))
						return;
					this.aimDotSprite.resetTransform();
					this.aimDotSprite.translate(tx, ty, temp);
					this.aimDotSprite.render();
				} /* for i */
			}
				break;
			default:
				break;
		} /* switch */
	} /* drawShadow */
	
	/** Loads the golfer models ahead of time, reporting progress. */
	public final void preloadModels()
	{
		// Fetches the four golfer meshes, with progress at 25, 50, 75 and 99, and stops at the
		// first setProgress that returns false. The results are not stored in this class.
		Renderer.getMesh(70, -2147483577, true);
		if (!DCMiniGolfLasVegas.setProgress(25))
			return;
		Renderer.getMesh(71, -2147483576, true);
		if (!DCMiniGolfLasVegas.setProgress(50))
			return;
		Renderer.getMesh(73, -2147483575, true);
		if (!DCMiniGolfLasVegas.setProgress(75))
			return;
		Renderer.getMesh(72, -2147483574, true);
		if (!DCMiniGolfLasVegas.setProgress(99))
			return;
	} /* preloadModels */
	
	////////// EXTERNAL RENDERER CALLS
	public final void renderGolferPreview(int time, int golfer, Object graphics)
	{
		/* set golfer model again */
		switch (golfer)
		{
			// Only golfer values 0 to 3 are accepted here. Any other value returns before anything
			// is drawn and leaves golferModel unchanged.
			case 0:
				this.golferModel = Renderer.getMesh(70, -2147483577, true);
				break;
			case 1:
				this.golferModel = Renderer.getMesh(71, -2147483576, true);
				break;
			case 2:
				this.golferModel = Renderer.getMesh(73, -2147483575, true);
				break;
			case 3:
				this.golferModel = Renderer.getMesh(72, -2147483574, true);
				break;
			default:
				return;
		} /* switch */
		// This replaces the in-game golfer model as well, so golferModelType follows it.
		this.golferModelType = golfer;
		this.golferModel.prepare();
		this.golferModel.setBackground(false);
		
		// Loops frames 6600 to 12599 with a period of 6000. For example, time 7000 gives 7600.
		this.golferModel.setTime(6600 + (time % 6000));
		
		Renderer.beginFrame(graphics);
		// Fixed eye 400 left, 1800 back and 200 up, looking along +Y with Z up, independent of the
		// course camera.
		Renderer.lookAt(-400f, -1800f, 200f, 0f, 1f, 0f, 0f, 0f, 1f);
		this.golferModel.resetTransform();
		// Spins about Z in 4096 steps, one full turn per 16384 time units, then applies the
		// quarter turn about X that drawGolfer also uses.
		this.golferModel.rotate(((time >>> 2) & 4095) / 4096f, 0.0f, 0.0f, 1.0f);
		this.golferModel.rotate(0.25f, 1, 0, 0);
		this.golferModel.render();
		Renderer.endFrame(graphics);
	} /* renderGolferPreview */
	
	public final void renderGolferTurn(int tick, int golfer, Object graphics)
	{
		/* set golfer model again */
		switch (golfer)
		{
			case 0:
				this.golferModel = Renderer.getMesh(70, -2147483577, true);
				break;
			case 1:
				this.golferModel = Renderer.getMesh(71, -2147483576, true);
				break;
			case 2:
				this.golferModel = Renderer.getMesh(73, -2147483575, true);
				break;
			case 3:
				this.golferModel = Renderer.getMesh(72, -2147483574, true);
				break;
			default:
				return;
		} /* switch */
		this.golferModelType = golfer;
		this.golferModel.prepare();
		this.golferModel.setBackground(false);
		
		/* play the lead-in once, then loop */
		int angle = tick - this.phaseStartTime;
		// For 3200 ticks after phaseStartTime, frames 3400 to 6599 play once; after that, playback
		// loops 6600 to 12599. For example, 4000 ticks gives 6600 + 800 = 7400.
		if (angle < 3200)
			this.golferModel.setTime(3400 + angle);
		else
			this.golferModel.setTime(6600 + ((angle - 3200) % 6000));
		
		Renderer.beginFrame(graphics);
		// A closer, higher fixed eye than the preview, with no spin, so the golfer keeps one
		// facing.
		Renderer.lookAt(0f, -1500f, 400f, 0f, 1f, 0f, 0f, 0f, 1f);
		this.golferModel.resetTransform();
		this.golferModel.rotate(0.25f, 1, 0, 0);
		this.golferModel.render();
		Renderer.endFrame(graphics);
	} /* renderGolferTurn */
	
	private final void drawGolfer()
	{
		// Only view modes 0 and 1 place the golfer beside the ball. Other modes render the
		// transform left from the last placement, which view mode 10, updateCurrentSegment and
		// renderSparkles also read.
		switch (this.viewMode)
		{
			case 0:
			case 1:
				this.golferModel.resetTransform();
				// Uses the same val[7] heading as the aim dots, passed to rotate as val[7] / 1024
				// plus 0.75; for example, 256 gives 1.0. The -150, -50 offset then applies in the
				// turned frame, so the golfer keeps its place relative to the aim line.
				float rot = GameAssets.getValues()[7] / 1024f;
				this.golferModel.translate(this.ballX, this.ballY, this.ballZ);
				this.golferModel.rotate(rot + 0.75f, 0, 0, 1);
				this.golferModel.translate(-150f, -50f, 0f);
				this.golferModel.rotate(0.25f, 1, 0, 0);
				this.golferModel.rotate(0.25f, 0, 1, 0);
				break;
		} /* switch */
		this.golferModel.render();
	} /* drawGolfer */
	
	////////////////////////////////////////////////////////////////
	
	/** Render cycle; view mode 1 caches the backdrop in the offscreen image. */
	public void render3(Graphics graphics)
	{
		/* two pass */
		if (this.viewMode == 1)
		{
			// Mode 1 draws the backdrop models into offscreenImage on the first frame only and
			// reuses it after; leaving mode 1 resets the pass, so re-entry redraws it.
			if (this.renderPass == 0)
				this.renderPass = 1;
			else
				this.renderPass = 2;
		}
		else
			this.renderPass = 0;
		// Staying in view mode 1 gives passes 1, 2, 2, and so on. Any other mode gives pass 0
		// every frame, so returning to mode 1 draws the backdrop again.
		switch (this.renderPass)
		{
			case 0:
				Renderer.beginFrame(graphics);
				// Lights are reset only in pass 0; passes 1 and 2 keep whatever lights the
				// Graphics3D already holds.
				Renderer.getGraphics3D().resetLights();
				
				if (this.turningBackdropModel != null)
					this.turningBackdropModel.render();
				if (this.backdropModel != null)
					this.backdropModel.render();
				
				// Backdrops come first because they skip depth, then the golfer, walls, course
				// objects in reverse index order, and finally the shadow and ball.
				drawGolfer();
				this.terrain.render(Renderer.getGraphics3D());
				
				/* draw the course objects */
				for (int i = (this.sceneItems.length - 1); i >= 0; --i)
					if (this.sceneItems[i] != null)
						this.sceneItems[i].render();
				
				drawShadow();
				
				// Sparkles appear only in pass 0, while swingMode is 4 and values[23] is 1.
				if (this.swingMode == 4 && GameAssets.values[23] == 1)
					renderSparkles();
				
				Renderer.endFrame(graphics);
				break;
			/* render the backdrop into the offscreen image */
			case 1:
			{
				// The backdrop goes to the offscreen image in its own frame, is copied to the
				// screen, and the rest of the scene is drawn over it in a second frame.
				Renderer.beginFrame(offscreenImage.getGraphics());
				if (this.turningBackdropModel != null)
					this.turningBackdropModel.render();
				if (this.backdropModel != null)
					this.backdropModel.render();
				Renderer.endFrame(offscreenImage.getGraphics());
				
				graphics.drawImage(offscreenImage, 0, 0, 0);
				
				/* and now, the rest */
				Renderer.beginFrame(graphics);
				
				drawGolfer();
				this.terrain.render(Renderer.getGraphics3D());
				
				/* draw the course objects */
				for (int i = (this.sceneItems.length - 1); i >= 0; --i)
					if (this.sceneItems[i] != null)
						this.sceneItems[i].render();
				
				drawShadow();
				
				Renderer.endFrame(graphics);
				break;
			}
			/* reuse the cached backdrop */
			case 2:
				// Pass 2 skips the backdrop models and reuses the image from pass 1, so the
				// turning backdrop stays at the pose it had then.
				graphics.drawImage(offscreenImage, 0, 0, 0);
				
				Renderer.beginFrame(graphics);
				
				drawGolfer();
				this.terrain.render(Renderer.getGraphics3D());
				
				/* draw the course objects */
				for (int i = (this.sceneItems.length - 1); i >= 0; --i)
					if (this.sceneItems[i] != null)
						this.sceneItems[i].render();
				
				drawShadow();
				
				Renderer.endFrame(graphics);
				break;
		} /* switch */
		
		// Labels are 2D and are drawn after the 3D frame has ended, so they sit on top.
		drawLabels(graphics);
	} /* render3 */
	
	private final void drawLabels(Graphics g)
	{
		// Shows a score for type 20, type 9 with byte 5 equal to 4, type 16 whose top two bits of
		// byte 5 are 00 or 01, type 15 and type 1, for 2500 ticks after the object's time. Type 20
		// also gets sparks for its first 1024 ticks.
		final byte[][] objs = GameAssets.getObjects();
		for (int i = (objs.length - 1); i >= 0; --i)
		{
			final byte[] obj = objs[i];
			if (obj[0] == 20 ||
				obj[0] == 9 && obj[5] == 4 ||
				obj[0] == 16 && ((obj[5] & 192) == 0 || (obj[5] & 192) == (1 << 6)) ||
				obj[0] == 15 ||
				obj[0] == 1)
			{
				// Age is the number of ticks since the object's recorded time. Type 15 waits 1024
				// ticks before its 2500-tick label starts.
				int age = GameAssets.tick - GameAssets.getObjectTimes()[i];
				if (obj[0] == 15)
				{
					age -= 1024;
					if (age < 0)
						/* delay */
						continue;
				}
				if (age < 2500)
				{
					final SceneItem item = this.sceneItems[i];
					this.screenPos[0] = item.x;
					this.screenPos[1] = item.y;
					// Labels other than type 20 rise 1 unit per 16 ticks. For example, age 1600
					// puts them 200 + 100 above the item; type 20 stays 50 above.
					if (obj[0] != 20)
						/* rising */
						this.screenPos[2] = item.z + 200f + (age >>> 4);
					else
						this.screenPos[2] = item.z + 50f;
					this.screenPos[3] = 1;
					// After projectPoint, the first two slots are read back as screen x and y.
					Renderer.projectPoint(this.screenPos);
					final int x = (int) this.screenPos[0], y = (int) this.screenPos[1];
					
					final int score = GameAssets.getScore(i);
					// Shifted left by a sixth of the width of image 58.
					GameAssets.drawNumber(score, x - (GameAssets.getImage(58).getWidth() / 6), y, true, g);
				}
			}
			if (obj[0] == 20)
			{
				final int age = GameAssets.tick - GameAssets.getObjectTimes()[i];
				if (age < 1024)
				{
					final SceneItem item = this.sceneItems[i];
					this.screenPos[0] = item.x;
					this.screenPos[1] = item.y;
					this.screenPos[2] = item.z;
					this.screenPos[3] = 1;
					Renderer.projectPoint(this.screenPos);
					final int x = (int) this.screenPos[0], y = (int) this.screenPos[1];
					
					GameAssets.drawSparks(
							x, // x
							y - 16, // y
							32,
							age,
							30,
							3,
							(int) item.x,
							GameAssets.rampYellow,
							g);
				}
			}
		} /* for i */
	} /* drawLabels */
	
	////////////////////////////////////////////////////////////////
	
	public final void resetCamera()
	{
		// Only in view mode 5: the target jumps to 200 above the ball instead of easing in 5% per
		// call. The eye is left for the next updateCamera.
		if (this.viewMode == 5)
		{
			final int[] val = GameAssets.getValues();
			this.ballX = 0.1171875f * val[15];
			this.ballY = 0.1171875f * val[16];
			this.ballZ = 30 + 0.1171875f * (val[17] >> 3);
			
			/* snap to location */
			this.targetX = this.ballX;
			this.targetY = this.ballY;
			this.targetZ = this.ballZ + 200f;
		}
	} /* resetCamera */
	
	public final void zoomIn()
	{
		// zoomIn widens the orbit by 50 up to 1500, and zoomOut narrows it by 50 down to 400. At
		// 1500 the eye sits 0.0006 * 1500² + 395 = 1745 above the ball.
		this.cameraDistance += 50f;
		this.cameraDistance = Math.min(this.cameraDistance, 1500f);
	} /* zoomIn */
	
	public final void zoomOut()
	{
		this.cameraDistance -= 50f;
		this.cameraDistance = Math.max(this.cameraDistance, 400f);
	} /* zoomOut */
	
	private final void updateCurrentSegment()
	{
		/* find active zone */
		for (int i = 1; i < this.pathData.length; ++i)
		{
			// Takes the first row from 1 up whose rectangle holds the ball, edges included. If no
			// row does, currentSegment keeps its last value.
			final float fromX = 120f * this.pathData[i][1];
			final float toX = 120f * this.pathData[i][3];
			final float fromY = 120f * this.pathData[i][2];
			final float toY = 120f * this.pathData[i][4];
			if (this.ballX >= fromX && this.ballX <= toX &&
				this.ballY >= fromY && this.ballY <= toY)
			{
				this.currentSegment = i;
				break;
			} /* if */
		} /* for i */
		
		/* override checks */
		if (this.currentSegment == firstCrossing)
		{
			/* find golfer model position first */
			this.tmpVector[0] = this.tmpVector[1] = this.tmpVector[2] = 0.0f;
			// The origin (0, 0, 0, 1) run through the golfer's transform gives the golfer's world
			// position. If that position lies inside the start triangle, the second start segment
			// replaces the first.
			this.tmpVector[3] = 1.0f;
			this.golferModel.transformPoint(this.tmpVector);
			
			/* if inside */
			if (this.startTriangle != null && WallRenderer.isInsidePolygon(this.tmpVector[0], this.tmpVector[1], this.startTriangle))
				this.currentSegment = secondCrossing;
		} /* if currentSegment == firstCrossing */
		
		// Sets the eye from the chosen row. In view modes 0, 1 and 6 to 10, updateCamera later
		// overwrites that eye, while modes 2 to 5 keep it.
		updateTrackInfo(this.currentSegment);
	} /* updateCurrentSegment() */
	
	public void saveState(DataOutputStream os)
			throws Exception
	{
		/* golferModel transform */
		float[] matrix = new float[16];
		// Each transform value is written as an int in 1/1024 steps, truncated toward zero; for
		// example, 0.5 is written as 512 and -1.3 as -1331. The fields follow in the same order
		// loadState reads them.
		this.golferModel.getTransform(matrix);
		for (int i = 0; i < 16; ++i)
			os.writeInt((int) (matrix[i] * 1024f));
		
		/* swingMode, swingAngle, phaseStartTime, modeStartTime, viewMode */
		os.writeInt(this.swingMode);
		os.writeInt(this.swingAngle);
		os.writeInt(this.phaseStartTime);
		os.writeInt(this.modeStartTime);
		os.writeInt(this.viewMode);
	} /* saveState */
	
	public void loadState(DataInputStream is)
			throws Exception
	{
		/* golferModel transform */
		float[] matrix = new float[16];
		// Dividing by 1024 restores each value to within 1/1024 of what was saved.
		for (int i = 0; i < 16; ++i)
			matrix[i] = (float) is.readInt() / 1024f;
		// Needs golferModel and pathData already loaded, as updateCurrentSegment reads both.
		this.golferModel.setTransform(matrix);
		
		/* swingMode, swingAngle, phaseStartTime, modeStartTime, viewMode */
		this.swingMode = is.readInt();
		this.swingAngle = is.readInt();
		this.phaseStartTime = is.readInt();
		this.modeStartTime = is.readInt();
		this.viewMode = is.readInt();
		
		/* recompute the current segment */
		updateCurrentSegment();
	} /* loadState */
	
	////////////////////////////////////////////////////////////////
	
	private final void updateTrackInfo(int segment)
	{
		/* camera position from the segment */
		this.cameraX = 120f * this.pathData[segment][0];
		// Bytes 0 and 5 are cells multiplied by 120. Byte 6 is read as unsigned, shifted right by
		// 3 and multiplied by 120, so a byte of -8 reads as 248 and gives 31 * 120 = 3720.
		this.cameraY = 120f * this.pathData[segment][5];
		final int heading = (this.pathData[segment][6] < 0 ? 0x100 + this.pathData[segment][6] : this.pathData[segment][6]);
		this.cameraZ = (120f * (heading >> 3));
	} /* updateTrackInfo */
	
	private final void updateCamera()
	{
		// followMode -3 leaves the eye and target unchanged, -2 lets viewMode decide, and 0 shows
		// path row 0. Any other value uses that path row for the eye while the target eases toward
		// the ball. Every branch ends in lookAt with the eye, the direction to the target and Z
		// up.
		switch (this.followMode)
		{
			case -3:
				break;
			case -2:
			{
				switch (this.viewMode)
				{
					case 0:
					case 1:
					{
						/* orbit behind the ball */
						final float panI = GameAssets.getValues()[7] * 3.1415927f * 2.0f / 1024.0f;
						// The eye sits cameraDistance behind the ball along the val[7] heading and
						// rises with the square of that distance. For example, 800 gives 0.0006 *
						// 640000 + 395 = 779 above the ball.
						float panCos = (float) Math.cos(panI);
						float panSin = (float) Math.sin(panI);
						this.cameraX = this.ballX - (panCos * this.cameraDistance);
						this.cameraY = this.ballY - (panSin * this.cameraDistance);
						this.cameraZ = this.ballZ + (0.0006f * this.cameraDistance * this.cameraDistance) + 395;
						
						/* always track ball */
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = this.ballZ + 275;
						break;
					}
					// Modes 2 and 3 leave the eye where it was and only aim at 275 above the ball.
					case 2:
					case 3:
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = this.ballZ + 275;
						break;
					case 4:
						if (GameAssets.tick > this.phaseStartTime + 800)
							setViewMode(5);
						this.targetX = this.ballX;
						this.targetY = this.ballY;
						this.targetZ = this.ballZ + 275;
						break;
					case 5:
					{
						/* update the segment when the ball leaves it */
						if (this.ballX < 120f * this.pathData[this.currentSegment][1]
								|| this.ballX > 120f * this.pathData[this.currentSegment][3]
								|| this.ballY < 120f * this.pathData[this.currentSegment][2]
								|| this.ballY > 120f * this.pathData[this.currentSegment][4])
							updateCurrentSegment();
						// The target closes 5% of the gap on each call, so a 100-unit gap becomes
						// 95. The eye stays on the row point set by updateTrackInfo.
						this.targetX += (this.ballX - this.targetX) * 0.05f;
						this.targetY += (this.ballY - this.targetY) * 0.05f;
						this.targetZ += (this.ballZ + 200f - this.targetZ) * 0.05f; // z
						break;
					}
					case 6:
					{
						// Dolly over 3000 ticks from modeStartTime, clamped so perc stops at 1 and
						// the eye rests at its end point.
						final int duration = 3000;
						int aniTime = GameAssets.tick - this.modeStartTime;
						if (aniTime > duration)
							aniTime = duration;
						final float perc = (float) aniTime / duration;
						
						byte[][] objs = GameAssets.getObjects();
						this.targetX = 120f * objs[this.wheelIndex][1];
						this.targetY = 120f * objs[this.wheelIndex][2];
						// The target height uses only the bits of byte 3 from bit 3 up, in
						// 120-unit steps, plus 750.
						this.targetZ = 120f * (objs[this.wheelIndex][3] >> 3) + 750f;
						
						// Worked at perc 0.5: the eye sits 1100 east, 1050 south and 500 above the
						// wheel target.
						this.cameraX = this.targetX + 1000f + 200f * perc;
						this.cameraY = this.targetY + -1200f + 300f * perc;
						this.cameraZ = this.targetZ + 550f + -100f * perc;
						break;
					}
					case 7:
					{
						final int duration = 3000;
						int aniTime = GameAssets.tick - this.modeStartTime;
						if (aniTime > duration)
							aniTime = duration;
						final float perc = (float) aniTime / duration;
						
						byte[][] objs = GameAssets.getObjects();
						this.targetX = 120f * objs[this.gateIndex][1];
						this.targetY = 120f * objs[this.gateIndex][2];
						this.targetZ = 120f * (objs[this.gateIndex][3] >> 3) + 1000f;
						// Gate shot: at perc 1 the eye is 1500 east, 200 north and 650 above the
						// target.
						this.cameraX = this.targetX + 1700f + -200f * perc;
						this.cameraY = this.targetY + -200f + 400f * perc;
						this.cameraZ = this.targetZ + 750f + -100f * perc;
						break;
					}
					case 8:
					{
						final int duration = 3000;
						int aniTime = GameAssets.tick - this.modeStartTime;
						if (aniTime > duration)
							aniTime = duration;
						final float perc = (float) aniTime / duration;
						
						byte[][] objs = GameAssets.getObjects();
						// The slot machine target is offset half a cell in X. At perc 1 the eye is
						// 200 east, 1200 south and 450 above the target.
						this.targetX = 120f * (objs[this.slotMachineIndex][1]) + 60;
						this.targetY = 120f * (objs[this.slotMachineIndex][2]);
						this.targetZ = 120f * (objs[this.slotMachineIndex][3] >> 3) + 750f;
						this.cameraX = this.targetX + -200f + 400f * perc;
						this.cameraY = this.targetY + -1400f + 200f * perc;
						this.cameraZ = this.targetZ + 550f + -100f * perc;
						break;
					}
					case 10:
					{
						/* look at the golfer model from a point fixed in its frame */
						this.tmpVector[0] = this.tmpVector[1] = this.tmpVector[2] = 0.0f;
						this.tmpVector[3] = 1.0f;
						this.golferModel.transformPoint(this.tmpVector);
						this.targetX = this.tmpVector[0];
						this.targetY = this.tmpVector[1];
						this.targetZ = this.tmpVector[2] + 500f;
						// Bit 8 of phaseStartTime picks side -1 or 1, fixed for the whole phase.
						// The eye point (±200, 700, 1000) is given in the golfer's own frame, so
						// it turns with the golfer.
						int side = -1;
						if ((this.phaseStartTime & 0x100) == 256)
							side = 1;
						this.tmpVector[0] = side * 200;
						this.tmpVector[1] = 700f;
						this.tmpVector[2] = 1000f;
						this.tmpVector[3] = 1.0f;
						this.golferModel.transformPoint(this.tmpVector);
						this.cameraX = this.tmpVector[0];
						this.cameraY = this.tmpVector[1];
						this.cameraZ = this.tmpVector[2];
						break;
					}
					default:
						break;
				} /* switch */
			}
				break;
			case 0:
				// Looks at the middle of row 0's rectangle at height 200. The cell sum is halved
				// by a shift before scaling, so cells 2 and 7 give 4 * 120 = 480.
				updateTrackInfo(0);
				
				/* look at the center of the first path entry */
				this.targetX = 120f * ((this.pathData[0][1] + this.pathData[0][3]) >> 1);
				this.targetY = 120f * ((this.pathData[0][2] + this.pathData[0][4]) >> 1);
				this.targetZ = 200f;
				break;
			default:
				// The followMode value is the path row for the eye, and the target eases toward
				// the ball as in view mode 5.
				updateTrackInfo(this.followMode);
				
				final float speed = 0.05f;
				final float indent = 200.0f;
				this.targetX += (this.ballX - this.targetX) * speed;
				this.targetY += (this.ballY - this.targetY) * speed;
				this.targetZ += (this.ballZ + indent - this.targetZ) * speed;
				break;
		} /* switch */
		Renderer.lookAt(
				this.cameraX,
				this.cameraY,
				this.cameraZ,
				this.targetX - this.cameraX,
				this.targetY - this.cameraY,
				this.targetZ - this.cameraZ,
				0f,
				0f,
				1f);
	} /* updateCamera */
	
	/* sparkles */
	private static TriangleStripArray sparkShape;
	private static VertexBuffer sparkBuffer;
	private static Appearance sparkAppearance;
	public static Transform sparkTransform;
	private static int[][] sparkData;
	private static float[] sparkAngle;
	private static final int[] sparkColors = new int[] { 0xED1356, 0xFF51A9, 0x3E9B17, 0x3E427D, 0xFFA127 };
	
	private final float[] screenPos = new float[4];
	
	private static void initSparkles()
	{
		// One triangle is shared by all sparkles: its sides are about 1000 long around the origin,
		// scaled by 0.025 to about 25 units, and stored as 16-bit values.
		sparkTransform = new Transform();
		final short[] coords = new short[] { -500, -289, 0, 500, -289, 0, 0, 577, 0 };
		final VertexArray posArray = new VertexArray(coords.length / 3, 3, 2);
		posArray.set(0, coords.length / 3, coords);
		final int[] tristrip = new int[] { 3 };
		// A strip with a single length of 3 starting at index 0 is one triangle.
		sparkShape = new TriangleStripArray(0, tristrip);
		sparkBuffer = new VertexBuffer();
		sparkBuffer.setPositions(posArray, 0.025f, null);
		sparkAppearance = new Appearance();
		PolygonMode pm = new PolygonMode();
		// Back faces are culled, so each sparkle is visible only from the side its camera-aligned
		// transform faces.
		pm.setCulling(PolygonMode.CULL_BACK);
		pm.setPerspectiveCorrectionEnable(true);
		sparkAppearance.setPolygonMode(pm);
		CompositingMode pc = new CompositingMode();
		pc.setDepthOffset(1f, 3f);
		sparkAppearance.setCompositingMode(pc);
		// 25 sparkles. Each row holds a fall speed (or -1 while waiting), a start time in ms, an X
		// offset and a Y offset.
		sparkData = new int[5 * 5][5];
		sparkAngle = new float[5 * 5];
		// nextInt() % 2 > 0 holds only for positive odd values; those sparkles start active and
		// the rest start waiting.
		for (int i = 0; i < (5 * 5); ++i)
			if ((RandomUtil.nextInt() % 2) > 0)
			{
				// Active sparkles get a speed of 90 to 149, a start time within 299 ms of now,
				// offsets from -399 to 399 and an angle step between -359/360 and 359/360.
				sparkData[i][0] = 90 + Math.abs(RandomUtil.nextInt() % 60);
				sparkData[i][1] = (int) System.currentTimeMillis() - (RandomUtil.nextInt() % 300);
				sparkData[i][2] = RandomUtil.nextInt() % 400;
				sparkData[i][3] = RandomUtil.nextInt() % 400;
				sparkAngle[i] = (RandomUtil.nextInt() % 360) / 360f;
			}
			else
			{
				// inactive until the given time
				sparkData[i][0] = -1;
				// Works out to now plus nextInt() % 4400, so a waiting sparkle starts up to 4399
				// ms from now, or at once if the result is negative.
				sparkData[i][1] = (int) System.currentTimeMillis() + 400 + ((RandomUtil.nextInt() % 4400) - 400);
			}
	} /* initSparkles */
	
	private void renderSparkles()
	{
		// The origin is the translation of the golfer's transform, in row-major slots 3, 7 and 11.
		// Each sparkle falls from 1000 above it while circling with radius 20.
		float[] matrix = new float[16];
		this.golferModel.getTransform(matrix);
		final float originX = matrix[3];
		final float originY = matrix[7];
		final float originZ = matrix[11];
		for (int i = 0; i < (5 * 5); ++i)
		{
			final int now = (int) System.currentTimeMillis();
			if (now >= sparkData[i][1])
			{
				// A waiting sparkle whose time has come draws new speed, offsets and angle. It
				// keeps its scheduled start, so it falls from the top.
				if (sparkData[i][0] == -1)
				{
					// initialize
					sparkData[i][0] = 90 + Math.abs(RandomUtil.nextInt() % 60);
					sparkData[i][2] = RandomUtil.nextInt() % 400;
					sparkData[i][3] = RandomUtil.nextInt() % 400;
					sparkAngle[i] = (RandomUtil.nextInt() % 360) / 360f;
				}
				// One frame per 35 ms. For example, speed 100 and 700 ms elapsed give frame 20:
				// 200 below the top, at angle 20 * sparkAngle radians.
				final int frame = (now - sparkData[i][1]) / 35;
				final float x = (float) (20 * Math.cos(frame * sparkAngle[i]));
				final float y = (float) (20 * Math.sin(frame * sparkAngle[i]));
				final float z = (frame * sparkData[i][0]) / 10;
				final int color;
				// Flashes white when frame plus speed is a multiple of 10. Otherwise sparkle i
				// uses colour i % 5.
				if (((frame + sparkData[i][0]) % 10) == 0)
					color = 0xFFFFFF;
				else
					color = sparkColors[i % 5];
				
				// camera orientation, placed at the spark position
				Renderer.getCameraTransform().get(matrix);
				// Copies the camera orientation so the triangle faces the viewer, replaces its
				// translation with the sparkle position, then spins it a random number of degrees
				// about Z.
				matrix[3] = originX + x + sparkData[i][2];
				matrix[7] = originY + y + sparkData[i][3];
				matrix[11] = originZ + 1000 - z;
				sparkTransform.set(matrix);
				sparkBuffer.setDefaultColor(color);
				sparkTransform.postRotate(RandomUtil.nextInt() % 360, 0, 0, 1);
				Renderer.getGraphics3D().render(sparkBuffer, sparkShape, sparkAppearance, sparkTransform);
				// A sparkle is retired after 6000 ms, or once its drop passes the ball height plus
				// 1000. It is rescheduled for now + 400 + nextInt() % 4000 and re-rolled when it
				// starts.
				if ((now - sparkData[i][1]) >= 6000 || ((this.ballZ + 1000 - z) < 0))
				{
					// done
					sparkData[i][1] = now + 400 + (RandomUtil.nextInt() % 4000);
					sparkData[i][0] = -1;
				}
			}
		} /* for */
	} /* renderSparkles */
	
} /* CourseRenderer */
