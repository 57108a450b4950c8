/* Stand-in for the JSR-184 PolygonMode; the constant keeps the specification's value. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_BACK = 160;

	private int culling = CULL_BACK;
	private boolean perspectiveCorrection;

	public void setCulling(int mode)
	{
		culling = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable)
	{
		perspectiveCorrection = enable;
	}
}
