/* Stand-in for the JSR-184 Texture2D; its constants keep the specification's values. */
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private final Image2D image;
	private final Transform transform = new Transform();
	private int wrapS = WRAP_REPEAT;
	private int wrapT = WRAP_REPEAT;
	private int blending = FUNC_REPLACE;
	private int levelFilter = FILTER_BASE_LEVEL;
	private int imageFilter = FILTER_NEAREST;

	/**
	 * Any image is accepted; JSR-184 throws for null or for sides that are not powers of two.
	 */
	public Texture2D(Image2D image)
	{
		this.image = image;
	}

	public Image2D getImage()
	{
		return image;
	}

	public void setWrapping(int wrapS, int wrapT)
	{
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func)
	{
		blending = func;
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setTransform(Transform transform)
	{
		this.transform.set(transform);
	}

	Object3D[] held()
	{
		return new Object3D[] { image };
	}
}
