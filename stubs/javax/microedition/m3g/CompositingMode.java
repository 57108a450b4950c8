/* Stand-in for the JSR-184 CompositingMode: blending and depth settings, kept but not applied; the
 * constant keeps the specification's value. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA = 64;

	private int blending = 68;
	private boolean depthTest = true;
	private boolean depthWrite = true;
	private float depthOffsetFactor;
	private float depthOffsetUnits;

	/**
	 * Unknown modes are kept; JSR-184 throws IllegalArgumentException.
	 */
	public void setBlending(int mode)
	{
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable)
	{
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable)
	{
		depthWrite = enable;
	}

	public void setDepthOffset(float factor, float units)
	{
		depthOffsetFactor = factor;
		depthOffsetUnits = units;
	}
}
