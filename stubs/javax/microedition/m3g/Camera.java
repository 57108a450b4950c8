/*
 * Stand-in for the JSR-184 Camera: a perspective projection, computed for real because the game
 * projects points to the screen with it.
 */
package javax.microedition.m3g;

public class Camera extends Object3D
{
	private float fovy = 60.0f;
	private float aspectRatio = 1.0f;
	private float near = 1.0f;
	private float far = 1000.0f;

	/**
	 * Unchecked here; JSR-184 throws IllegalArgumentException for invalid arguments.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}

	public int getProjection(Transform transform)
	{
		float h = (float)Math.tan(Math.toRadians(fovy) / 2.0);
		transform.set(new float[] {
				1.0f / (aspectRatio * h), 0, 0, 0,
				0, 1.0f / h, 0, 0,
				0, 0, -(far + near) / (far - near), -2.0f * near * far / (far - near),
				0, 0, -1, 0 });
		return 50;
	}
}
