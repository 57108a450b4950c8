/* Stand-in for the JSR-184 Image2D: a texture image of a given format and size, holding no pixels. */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGB = 99;

	private final int format;
	private final int width;
	private final int height;

	public Image2D(int format, int width, int height)
	{
		this.format = format;
		this.width = width;
		this.height = height;
	}
}
