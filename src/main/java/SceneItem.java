/**
 * One course object, drawn from its type's mesh and animated from the object's state in
 * GameAssets. Collected objects (type 20) are no longer drawn.
 */
public final class SceneItem
{
	/** Object types in the order of their meshes, 101 onward. */
	private static final int[] TYPES = { 1, 2, 3, 9, 15, 16, 18, 22, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			58, 59, 60 };

	public final float x, y, z;
	private final int index;
	private final float heading;
	private MeshNode node;

	public SceneItem(int index, int type, float x, float y, float z, float heading, int backdrop)
	{
		this.index = index;
		this.x = x;
		this.y = y;
		this.z = z;
		this.heading = heading;
		// An unlisted type leaves node null, and the item is never drawn.
		for (int i = 0; i < TYPES.length; ++i)
		{
			if (TYPES[i] == type)
			{
				// The mesh number is 101 plus the type's position in TYPES: type 9 uses mesh 104.
				node = Renderer.getMesh(101 + i, -2147483579, true);
			}
		}
	}

	public final void render()
	{
		final byte[] obj = GameAssets.getObjects()[index];
		if (node == null || obj[0] == 20)
			return;
		// The placement is rebuilt every frame: position, heading about z, then the type's own
		// motion in that turned space.
		node.resetTransform();
		node.translate(x, y, z);
		node.rotate(heading, 0f, 0f, 1f);
		switch (obj[0])
		{
			case 9:
				// the wheel rises while awake and turns with its state
				node.translate(0f, 0f, GameAssets.getObjectBonus(index) / 8f);
				node.rotate(GameAssets.getObjectAngle(index) / 1024f, 0f, 1f, 0f);
				break;
			case 15:
				// the gate opens with its wave and jolts when it catches the ball
				node.translate(0f, 0f, GameAssets.getObjectBonus(index) / 4f + GameAssets.getTimedValue(index) / 8f);
				break;
			// The shake flips between 0 and 1/64 of a turn every 32 ticks, while the top two bits
			// of byte 5 are 10.
			case 16:
				// the slot machine shakes while running
				if ((obj[5] & 192) == 128)
					node.rotate(((GameAssets.tick >> 5) & 1) / 64f, 0f, 0f, 1f);
				break;
		}
		node.render();
	}
}
