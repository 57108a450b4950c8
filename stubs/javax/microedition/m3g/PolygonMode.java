/* Stand-in for the JSR-184 PolygonMode; its constants keep the specification's values. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_BACK = 160;
	public static final int CULL_NONE = 162;

	private int culling = CULL_BACK;
	private boolean perspectiveCorrection;

	/**
	 * Unknown modes are kept; JSR-184 throws.
	 */
	public void setCulling(int mode)
	{
		culling = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable)
	{
		perspectiveCorrection = enable;
	}
}
