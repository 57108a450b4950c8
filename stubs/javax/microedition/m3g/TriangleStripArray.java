/* Stand-in for the JSR-184 TriangleStripArray: strips of consecutive vertex indices. */
package javax.microedition.m3g;

public class TriangleStripArray extends Object3D
{
	private final int firstIndex;
	private final int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths)
	{
		this.firstIndex = firstIndex;
		this.stripLengths = stripLengths;
	}
}
