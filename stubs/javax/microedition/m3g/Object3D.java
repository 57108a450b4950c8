/*
 * Stand-in for the Mobile 3D Graphics API (JSR-184), which no registry serves. Only the members
 * that the game calls are here; nothing is drawn. Object3D keeps the user ID that find() searches.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
	private int userID;

	public void setUserID(int userID)
	{
		this.userID = userID;
	}

	/** Searches this object and the objects it holds, depth first. */
	public Object3D find(int userID)
	{
		if (this.userID == userID)
		{
			return this;
		}
		Object3D[] held = held();
		for (int i = 0; i < held.length; i++)
		{
			Object3D found = held[i] == null ? null : held[i].find(userID);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Keyframe animation: the stand-in holds no animation tracks, so nothing changes. */
	public int animate(int worldTime)
	{
		return 0;
	}

	Object3D[] held()
	{
		return new Object3D[0];
	}
}
