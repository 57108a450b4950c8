/*
 * Stand-in for the game's high-score service, a game server that is not rebuilt here: a plain
 * HTTP server on 127.0.0.1 that answers the four requests the game sends to
 * <Scores-Url>services/hybrid/ (createAccount, login, reportStats, getLeaderBoard) in the byte
 * format of GameServiceController.run. Accounts, sessions and reported scores are kept in memory,
 * and the leaderboards are built from them.
 *
 * Start: java -cp target/classes ScoreServer [port]   (port 8765 by default)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler
{
	/** Lines of each leaderboard. */
	private static final int TOP = 5;

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Player name to total points reported for finished holes. */
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	/** Table number to player name to best score. */
	private final Map<Integer, Map<String, Integer>> tables = new HashMap<Integer, Map<String, Integer>>();
	private HttpServer server;
	private int nextSession = 1;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new ScoreServer().start(port);
		System.out.println("high-score service on http://127.0.0.1:" + port + "/services/hybrid/");
	}

	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/services/hybrid/", this);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		try
		{
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readUTF(); // game
			in.readUTF(); // client
			in.readUTF(); // version
			synchronized (this)
			{
				answer(action, in, out);
			}
		}
		catch (IOException e)
		{
			reply.reset();
			out.writeInt(1);
			out.writeUTF("Bad request.");
		}
		exchange.sendResponseHeaders(200, reply.size());
		OutputStream body = exchange.getResponseBody();
		body.write(reply.toByteArray());
		body.close();
	}

	private void answer(String action, DataInputStream in, DataOutputStream out) throws IOException
	{
		if (action.equals("createAccount"))
		{
			String name = in.readUTF();
			String password = in.readUTF();
			if (name.trim().length() == 0 || password.length() == 0)
			{
				fail(out, 2, "Name and password must not be empty.");
			}
			else if (passwords.containsKey(name))
			{
				fail(out, 3, "The name " + name + " is taken.");
			}
			else
			{
				passwords.put(name, password);
				out.writeInt(0);
			}
		}
		else if (action.equals("login"))
		{
			String name = in.readUTF();
			String password = in.readUTF();
			if (!password.equals(passwords.get(name)))
			{
				fail(out, 4, "Wrong name or password.");
			}
			else
			{
				String session = "s" + (nextSession++);
				sessions.put(session, name);
				out.writeInt(0);
				out.writeUTF(session);
			}
		}
		else if (action.equals("reportStats"))
		{
			String name = sessions.get(in.readUTF());
			in.readInt(); // report number
			in.readInt(); // holes played since the last report
			int total = in.readInt();
			String json = in.readUTF();
			if (name == null)
			{
				fail(out, 100, "Please log in again.");
				return;
			}
			points.put(name, total + (points.containsKey(name) ? points.get(name) : 0));
			// one best score per table: "T-<table>-C-0":[<score>]
			Matcher m = Pattern.compile("\"T-(\\d+)-C-0\":\\[(-?\\d+)\\]").matcher(json);
			while (m.find())
			{
				Map<String, Integer> table = table(Integer.parseInt(m.group(1)));
				int score = Integer.parseInt(m.group(2));
				if (score > 0 && (!table.containsKey(name) || table.get(name) < score))
				{
					table.put(name, score);
				}
			}
			out.writeInt(0);
		}
		else if (action.equals("getLeaderBoard"))
		{
			String name = sessions.get(in.readUTF());
			in.readInt();
			in.readInt();
			int first = in.readInt();
			int last = in.readInt();
			if (name == null)
			{
				fail(out, 100, "Please log in again.");
				return;
			}
			List<Map.Entry<String, Integer>> all = ranked(points);
			out.writeInt(0);
			out.writeUTF("Players taking part: " + passwords.size());
			out.writeInt(place(all, name));
			out.writeInt(points.containsKey(name) ? points.get(name) : 0);
			out.writeInt(first);
			out.writeInt(last);
			for (int t = first; t <= last + 1; t++)
			{
				// the tables asked for, then the board of all courses by points
				writeBoard(out, t <= last ? ranked(table(t)) : all, name);
			}
			out.writeBoolean(false);
		}
		else
		{
			fail(out, 1, "Unknown request " + action + ".");
		}
	}

	private static void fail(DataOutputStream out, int status, String message) throws IOException
	{
		out.writeInt(status);
		out.writeUTF(message);
	}

	private Map<String, Integer> table(int number)
	{
		if (!tables.containsKey(number))
		{
			tables.put(number, new HashMap<String, Integer>());
		}
		return tables.get(number);
	}

	private static List<Map.Entry<String, Integer>> ranked(Map<String, Integer> scores)
	{
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
		Collections.sort(list, (a, b) -> b.getValue() - a.getValue());
		return list;
	}

	private static int place(List<Map.Entry<String, Integer>> ranked, String name)
	{
		for (int i = 0; i < ranked.size(); i++)
		{
			if (ranked.get(i).getKey().equals(name))
			{
				return i + 1;
			}
		}
		return 0;
	}

	/** One board: lines, columns (place, name, score), entries, the player's place, then the lines. */
	private static void writeBoard(DataOutputStream out, List<Map.Entry<String, Integer>> ranked, String name) throws IOException
	{
		int lines = Math.min(TOP, ranked.size());
		out.writeBoolean(true);
		out.writeInt(lines);
		out.writeInt(3);
		out.writeInt(ranked.size());
		out.writeInt(place(ranked, name));
		for (int i = 0; i < lines; i++)
		{
			out.writeUTF(String.valueOf(i + 1));
			out.writeUTF(ranked.get(i).getKey());
			out.writeUTF(String.valueOf(ranked.get(i).getValue()));
		}
	}
}
