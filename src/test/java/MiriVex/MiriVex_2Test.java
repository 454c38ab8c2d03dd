package MiriVex;

import static org.junit.Assert.assertEquals;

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
		server = new ModelServer(0);
		server.start();
		client = new MiriVex_2(0, "localhost", server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	@Test
	public void addedModelIsFetchedAsItWasGiven() throws Exception {
		String text = "net(rain, [wet, cloudy]), p('it''s wet')";
		assertEquals("[ok]", client.addUserModel("weather", "ann", text));
		assertEquals(text, client.getUserModel("weather", "ann"));
	}
}
