/* Stand-in for the JSR-184 Appearance: the texture, polygon and compositing state of a submesh. */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private final Texture2D[] textures = new Texture2D[2];
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private int layer;

	public void setTexture(int unit, Texture2D texture)
	{
		textures[unit] = texture;
	}

	public Texture2D getTexture(int unit)
	{
		return textures[unit];
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode)
	{
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode()
	{
		return compositingMode;
	}

	/**
	 * The layer is stored unchecked; JSR-184 throws outside -63 to 63.
	 */
	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	Object3D[] held()
	{
		return new Object3D[] { textures[0], textures[1], polygonMode, compositingMode };
	}
}
