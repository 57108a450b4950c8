/* Stand-in for the JSR-184 Group: holds child objects that find() searches. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Object3D
{
	private final Vector children = new Vector();

	/**
	 * Null is accepted here; JSR-184 throws.
	 */
	public void addChild(Object3D child)
	{
		children.addElement(child);
	}

	Object3D[] held()
	{
		Object3D[] held = new Object3D[children.size()];
		children.copyInto(held);
		return held;
	}
}
