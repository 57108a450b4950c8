/*
 * Runs the online high-score flow against a ScoreServer on a free local port: it creates an
 * account, fails and then succeeds a login, and reads a course board and the account page. The
 * scores submitted before the menu walk are what the boards later show, and each step waits on
 * ItemList's mode, labels or message text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The online high scores against the service stand-in on this machine. */
public class OnlineScoresTest
{
	private static void openOnlineScores()
	{
		// Reached from the high-score list; the account-needed message (string 196) is dismissed
		// with fire, which leaves a two-item list to create an account or log in.
		GameHarness.waitFor("high-score list", () -> ItemList.mode == 1 && ItemList.getLabels().length >= 3);
		GameHarness.choose(StringTable.get(182));
		GameHarness.waitFor("account needed", () -> GameHarness.text() != null && GameHarness.text().equals(StringTable.get(196)));
		GameHarness.fire();
		GameHarness.waitFor("account choice", () -> ItemList.mode == 1 && ItemList.getLabels().length == 2);
	}

	@Test
	public void createAccountLogInReportAndViewTheBoards() throws Exception
	{
		// Binding port 0 makes the system pick a free port; it is closed at once so the score
		// server can bind it.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		ScoreServer server = new ScoreServer();
		server.start(port);
		try
		{
			// the online JAD, pointed at this port
			File jad = new File("target/online-test.jad");
			String text = new String(Files.readAllBytes(Paths.get("minigolf-online.jad")), "UTF-8");
			Files.write(jad.toPath(), text.replaceAll("127.0.0.1:\\d+", "127.0.0.1:" + port).getBytes("UTF-8"));
			GameHarness.start(jad.getPath());
			// what the game keeps for the service: a finished hole and a course best
			GameHarness.midlet.dialogBox.submitScore(-1, new int[] { 30 }, null);
			GameHarness.midlet.dialogBox.submitScore(0, new int[] { 9500 }, null);
			GameHarness.choose(StringTable.get(2));
			GameHarness.waitForMode(2);

			openOnlineScores();
			GameHarness.choose(StringTable.get(197));
			GameHarness.waitFor("new account", () -> StringTable.get(214).equals(GameHarness.text()));
			GameHarness.fire();
			GameHarness.type("bob");
			GameHarness.type("putt");
			GameHarness.waitFor("created", () -> StringTable.format(194, new String[] { "bob" }).equals(GameHarness.text()));
			GameHarness.fire();

			openOnlineScores();
			GameHarness.choose(StringTable.get(198));
			GameHarness.waitFor("log in", () -> StringTable.get(202).equals(GameHarness.text()));
			GameHarness.fire();
			GameHarness.type("bob");
			GameHarness.type("wrong");
			// With a wrong password the shown message ends with the service's own error text; the
			// right soft key leaves it, so the list has to be opened again.
			GameHarness.waitFor("the service's error", () -> GameHarness.text() != null && GameHarness.text().endsWith("Wrong name or password."));
			GameHarness.rightSoftKey();

			openOnlineScores();
			GameHarness.choose(StringTable.get(198));
			GameHarness.waitFor("log in", () -> StringTable.get(202).equals(GameHarness.text()));
			GameHarness.fire();
			GameHarness.type("bob");
			GameHarness.type("putt");
			GameHarness.waitFor("boards", () -> ItemList.mode == 1 && ItemList.getLabels().length == 5);
			assertEquals(StringTable.get(206), ItemList.getLabels()[3][0]);
			GameHarness.choose(0);
			GameHarness.waitFor("course board", () -> ItemList.mode == 2);
			// The course best submitted above comes back as the first row under the new account's
			// name.
			assertTrue(GameHarness.text(), GameHarness.text().startsWith("1. bob: 9500"));
			GameHarness.rightSoftKey();
			GameHarness.waitFor("boards", () -> ItemList.mode == 1);
			GameHarness.choose(4);
			GameHarness.waitFor("account page", () -> ItemList.mode == 2);
			assertTrue(GameHarness.text(), GameHarness.text().contains(StringTable.get(201) + ": 30"));
		}
		finally
		{
			server.stop();
		}
	}
}
