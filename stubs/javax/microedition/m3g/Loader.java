/*
 * Stand-in for the JSR-184 Loader. It reads the placeholder model format that the game's model
 * resources use: one decimal user ID per line, each becoming a blank Mesh with one submesh whose
 * Appearance holds a CompositingMode and a Texture2D of a 1x1 Image2D, all inside one World.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader
{
	private Loader()
	{
	}

	public static Object3D[] load(String name) throws IOException
	{
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
		{
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read())
		{
			bytes.write(b);
		}
		in.close();
		World world = new World();
		String[] lines = new String(bytes.toByteArray(), "UTF-8").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (line.length() == 0)
			{
				continue;
			}
			Appearance appearance = new Appearance();
			appearance.setCompositingMode(new CompositingMode());
			appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1)));
			Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), appearance);
			try
			{
				mesh.setUserID(Integer.parseInt(line));
			}
			catch (NumberFormatException e)
			{
				throw new IOException("bad user ID in " + name + ": " + line);
			}
			world.addChild(mesh);
		}
		return new Object3D[] { world };
	}
}
