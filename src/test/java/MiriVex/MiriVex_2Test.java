/*
 * Tests MiriVex_2 by pairing it with a ModelServer on a loopback port and checking the reply
 * strings the client returns. The server stores models across connections within one test, so a
 * model added by one call is seen by later calls and by a second client. Run and verify answer
 * with the inference type or verify kind they received, so these tests show how the client maps
 * its own argument names to the server's. One test replaces the server with a bare ServerSocket to
 * watch the connection itself.
 */
package MiriVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ModelServer;

/*
 * Each test runs MiriVex_2 against a fresh stand-in model server on a free port.
 */
public class MiriVex_2Test {
	private ModelServer server;
	private MiriVex_2 client;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which getPort then reads back for the client.
		server = new ModelServer(0);
		server.start();
		client = new MiriVex_2(0, "localhost", server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void connectsByHostNameAndByAddress() throws Exception {
		client.addUserModel("weather", "ann", "x");
		// This client is built from an InetAddress, not a host name, yet reaches the same server
		// and sees the model the first client added.
		MiriVex_2 byAddress = new MiriVex_2(0, InetAddress.getLoopbackAddress(), server.getPort());
		assertEquals("x", byAddress.getUserModel("weather", "ann"));

		// Each request closes its connection once the reply is read
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The client runs on its own thread because accept below blocks until it connects.
			new Thread(() -> {
				try {
					new MiriVex_2(0, "localhost", raw.getLocalPort()).getUserModel("weather", "ann");
				} catch (Exception e) {
				}
			}).start();
			try (Socket s = raw.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				in.readLine();
				// The reply is written by hand so that only the client's own closing can end the
				// stream.
				s.getOutputStream().write("[x]\n".getBytes());
				// A read of -1 means the client closed its end after reading the reply; the
				// five-second timeout makes the test fail instead of hang if it never does.
				assertEquals(-1, in.read());
			}
		}
	}

	@Test
	public void listsEachStoredModelWithItsModelAndUser() throws Exception {
		assertTrue(client.getModelList().isEmpty());
		client.addUserModel("weather", "ann", "x");
		client.addUserModel("traffic", "bob", "y");
		ArrayList<JHModel> models = client.getModelList();
		assertEquals(2, models.size());
		assertEquals("weather", models.get(0).getModelName());
		assertEquals("ann", models.get(0).getUserName());
		assertEquals("traffic", models.get(1).getModelName());
		assertEquals("bob", models.get(1).getUserName());
	}

	@Test
	public void addedModelIsFetchedAsItWasGiven() throws Exception {
		// The server strips escapes only inside quoted items, so this text with quotes,
		// backslashes and commas comes back equal only if the client quotes and escapes it for the
		// round trip.
		String text = "net(rain, [wet, cloudy]), p('it''s'), path('C:\\m\\'), \\\\";
		assertEquals("[ok]", client.addUserModel("weather", "ann", text));
		assertEquals(text, client.getUserModel("weather", "ann"));
	}

	@Test
	public void removedModelIsGoneFromTheList() throws Exception {
		client.addUserModel("weather", "ann", "x");
		assertEquals("[ok]", client.removeUserModel("weather", "ann"));
		assertTrue(client.getModelList().isEmpty());
	}

	@Test
	public void stateIsAddedThenRemoved() throws Exception {
		client.addUserModel("weather", "ann", "x");
		assertEquals("[ok]", client.addStateToModel("weather", "ann", "cloudy", "yes;no"));
		// Verify lists the model's state names, so [cloudy] here and [] afterwards show the add
		// and the remove.
		assertEquals("[vcomplete,[cloudy]]", client.verifyModel("weather", "ann", "comp"));
		assertEquals("[ok]", client.removeStateFromModel("weather", "ann", "cloudy"));
		assertEquals("[vcomplete,[]]", client.verifyModel("weather", "ann", "comp"));
	}

	@Test
	public void inferenceSendsItsTypeAndEvidenceList() throws Exception {
		client.addUserModel("weather", "ann", "x");
		ArrayList<String> evidence = new ArrayList<String>(List.of("wet", "cloudy"));
		// The server accepts only dd, gdi and td, so these assertions fix the mapping: ddi becomes
		// dd, tdi becomes td, gdi stays gdi, and other falls back to dd; an empty evidence list is
		// sent as [].
		assertEquals("[dd,rain,[wet,cloudy]]", client.runInference("weather", "ann", "ddi", evidence, "rain"));
		assertEquals("[td,rain,[wet,cloudy]]", client.runInference("weather", "ann", "tdi", evidence, "rain"));
		assertEquals("[gdi,rain,[wet,cloudy]]", client.runInference("weather", "ann", "gdi", evidence, "rain"));
		assertEquals("[dd,rain,[]]", client.runInference("weather", "ann", "other", new ArrayList<String>(), "rain"));
	}

	@Test
	public void verifyKindsAreSentByTheirServerNames() throws Exception {
		client.addUserModel("weather", "ann", "x");
		assertEquals("[vcomplete,[]]", client.verifyModel("weather", "ann", "comp"));
		assertEquals("[vcontradict,[]]", client.verifyModel("weather", "ann", "contr"));
		assertEquals("[vsubsume,[]]", client.verifyModel("weather", "ann", "subs"));
		assertEquals("[vreduce,[]]", client.verifyModel("weather", "ann", "redu"));
	}

	@Test
	public void listedModelReplaysToTheSameModel() throws Exception {
		client.addUserModel("weather", "ann", "x");
		String replay = client.getModelList().get(0).getReplayString();
		assertEquals("[weather,ann]", replay);
		JHModel replayed = new JHModel(replay);
		assertEquals("weather", replayed.getModelName());
		assertEquals("ann", replayed.getUserName());
	}

	@Test
	public void failedRequestReachesTheCallerAndIsLoggedInDebugModeOnly() throws Exception {
		File log = new File("debug.log");
		log.delete();
		// After closing, getPort still returns the old port, so each new client below fails to
		// connect.
		server.close();
		for (int debugMode = 0; debugMode <= 1; debugMode++) {
			try {
				new MiriVex_2(debugMode, "localhost", server.getPort()).addUserModel("weather", "ann", "x");
				fail("a request with no server must throw");
			} catch (ConnectException e) {
				// The log was deleted first, so it exists only once debug mode 1 has run; debug
				// mode 0 must not create it.
				assertEquals(debugMode == 1, log.exists());
			}
		}
		assertTrue(Files.readString(log.toPath()).contains("java.net.ConnectException"));
		log.delete();
	}
}
