/*
 * Runs SendSMS, ClientPolled and IncomingFormat end to end against SmsGateway, started before each
 * test on a free loopback port. proxyTo sets the JVM-wide http.proxyHost and http.proxyPort
 * properties to that port, so the clients' requests go to it. Both clients are initialised with
 * the gateway's own credentials. Tests that need exact HTTP statuses call answering, which replays
 * scripted replies and moves the proxy properties to itself, and stop closes whichever servers
 * exist.
 */
package TALTATIX;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import gateway.SmsGateway;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The jobs of SendSMS and ClientPolled against the stand-in gateway, reached through
    the JVM's HTTP proxy settings, and the gateway statuses against a tiny server.
 */
class SendAndPollTest
{
	static final String OWN = "447700900123";

	HttpServer gateway;
	/**
	 * Only the scripted-reply tests assign this, and JUnit makes a fresh instance for each test,
	 * so it is null elsewhere and stop checks for that.
	 */
	HttpServer tiny;

	@BeforeEach
	void start() throws Exception
	{
		gateway = SmsGateway.start(0, "demo", "secret", OWN);
		proxyTo(gateway);
		SendSMS.initialise("demo", "secret");
		ClientPolled.initialise("demo", "secret");
	}

	@AfterEach
	void stop()
	{
		gateway.stop(0);
		if (tiny != null)
			tiny.stop(0);
	}

	@Test
	void sendsToOneDestinationAndPollsItsReceipt() throws Exception
	{
		int id = SendSMS.sendSMS("447700900001", "Example", "Hello");

		assertTrue(id > 0);
		String[][] polled = ClientPolled.poll();
		assertEquals(1, polled.length);
		// Only id, source and destination are compared, because the later fields include the
		// gateway's send time.
		assertArrayEquals(new String[] { "" + id, "Example", "447700900001" },
			Arrays.copyOf(polled[0], 3));
	}

	@Test
	void sendsToManyDestinationsInBatchesOfTen() throws Exception
	{
		int[] ids = SendSMS.sendSMS(destinations(12), "Example", "Hello");

		assertEquals(12, ids.length);
		// Each id must exceed the one before, so twelve destinations sent in more than one request
		// come back in destination order.
		for (int i = 0; i < ids.length; i++)
			assertTrue(ids[i] > (i == 0 ? 0 : ids[i - 1]), Arrays.toString(ids));
	}

	@Test
	void sendsAnSMSObjectWithAUserReference() throws Exception
	{
		SMS sms = new SMS(destinations(2), "Example", null, "Hello", null, "1", null,
			"ref42", null, null, null);

		int[] ids = SendSMS.sendSMS(sms);

		assertEquals(2, ids.length);
		String[][] polled = ClientPolled.poll();
		assertEquals("" + ids[1], polled[1][0]);
		// Field 6 holds the user reference, the last field of each receipt record the gateway
		// queues.
		assertEquals("ref42", polled[1][6]);
	}

	@Test
	void pollsAndPrintsAnIncomingMessageAndAReceiptWithoutUserReference() throws Exception
	{
		// Sending to the account's own number makes the gateway queue a receipt without UR and
		// also an incoming message, so the printout covers both kinds.
		SendSMS.sendSMS(OWN, "Example", "Hello back");
		String[][] polled = ClientPolled.poll();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			IncomingFormat.determineType(polled);
		}
		finally
		{
			System.setOut(out);
		}

		String text = printed.toString();
		assertTrue(text.contains("SOURCE: " + OWN + "\n"), text);
		assertTrue(text.contains("MESSAGE: Hello back\n"), text);
		assertTrue(text.contains("USERREF: \n"), text);
	}

	@Test
	void initialiseRefusesMissingValuesAndTheGatewayOnlyAWrongPassword() throws Exception
	{
		assertThrows(SMSClientException.class, () -> SendSMS.initialise(null, "secret"));
		assertThrows(SMSClientException.class, () -> SendSMS.initialise("demo", null));
		assertThrows(SMSClientException.class, () -> SendSMS.initialise("demo", "secret", "X"));
		assertThrows(SMSClientException.class, () -> ClientPolled.initialise(null, "secret"));
		assertThrows(SMSClientException.class, () -> ClientPolled.initialise("demo", null));

		// initialise accepts a wrong password, and only the gateway's 401 reply rejects it.
		SendSMS.initialise("demo", "wrong");
		ClientPolled.initialise("demo", "wrong");
		assertFails("(sendSMS@SendSMS) Invalid username / password",
			() -> SendSMS.sendSMS("447700900001", "Example", "Hello"));
		assertFails("(sendSMS@ClientPolled) Invalid username / password", ClientPolled::poll);

		gateway.stop(0);
		gateway = SmsGateway.start(0, "demo", "p&ss=1", OWN);
		proxyTo(gateway);
		// The gateway splits the query on & and =, so P=p&ss=1 sent raw would arrive as P=p.
		// Success shows the client encodes the password.
		SendSMS.initialise("demo", "p&ss=1");
		assertTrue(SendSMS.sendSMS("447700900001", "Example", "Hello") > 0);
	}

	@Test
	void mapsGatewayStatusesToErrors() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		// Each string answers one request in turn. The four single sends use 400, 402 and 503,
		// then 500 twice, because a 500 is retried once, which makes five requests. Twelve
		// destinations then go as ten, answered 503 so all ten become INVALID_DEST, plus two
		// answered with ids 11 and 12. The final bare 200 has no ids.
		tiny = answering(requests, "400", "402", "503", "500", "500", "503", "200 OK 11 12",
			"200");
		SMS sms = new SMS(destinations(1), "Example", null, "Hello", null, null, null,
			null, null, null, null);

		assertFails("(sendSMS@SendSMS) Bad request message from server",
			() -> SendSMS.sendSMS(sms));
		assertFails("(sendSMS@SendSMS) Credit too low, payment is required",
			() -> SendSMS.sendSMS(sms));
		assertFails("(sendSMS@SendSMS) Destination not recognised",
			() -> SendSMS.sendSMS(sms));
		assertFails("(sendSMS@SendSMS) Internal server error, retry failed",
			() -> SendSMS.sendSMS(sms));
		assertEquals(5, requests.size());

		int[] ids = SendSMS.sendSMS(destinations(12), "Example", "Hello");
		int[] expected = new int[12];
		Arrays.fill(expected, SendSMS.INVALID_DEST);
		expected[10] = 11;
		expected[11] = 12;
		assertArrayEquals(expected, ids);
		assertFails("(sendSMS@SendSMS) No message id for each destination in the server reply",
			() -> SendSMS.sendSMS("447700900001", "Example", "Hello"));
	}

	@Test
	void resendsOnlyTheDestinationsThatFailed() throws Exception
	{
		List<String> requests = new ArrayList<String>();
		// Of the four destinations, the second and fourth get -20. Only they are resent, together
		// in one request, and ids 8 and 9 fill their slots to give 5, 8, 6, 9.
		tiny = answering(requests, "200 OK 5 -20 6 -20", "200 OK 8 9");

		int[] ids = SendSMS.sendSMS(destinations(4), "Example", "Hello");

		assertArrayEquals(new int[] { 5, 8, 6, 9 }, ids);
		assertTrue(requests.get(1).contains("&DA=447700900002,447700900004&"), requests.get(1));
	}

	/**
	 * Builds twelve-digit numbers from the index: i = 0 gives 447700900001, and i = 11 gives
	 * 447700900012.
	 */
	static String[] destinations(int count)
	{
		String[] dests = new String[count];
		for (int i = 0; i < count; i++)
			dests[i] = "4477009" + String.format("%05d", i + 1);
		return dests;
	}

	static void assertFails(String message, Executable call)
	{
		SMSClientException e = assertThrows(SMSClientException.class, call);
		assertEquals("SMSClientException: " + message, e.getMessage());
	}

	static void proxyTo(HttpServer server)
	{
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** A tiny server that answers each request with the next reply, a status with
	    an optional line ("200 OK 1"), and records each query.
	 */
	static HttpServer answering(List<String> requests, String... replies) throws IOException
	{
		// Replies are used in order, one per request. The first three characters are the status
		// and the trimmed rest is the body, which is sent with length -1 when empty so the
		// response has no body.
		Deque<String> next = new ArrayDeque<String>(Arrays.asList(replies));
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			requests.add(ex.getRequestURI().getRawQuery());
			String reply = next.poll();
			byte[] body = reply.substring(3).trim().getBytes();
			ex.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)),
				body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		proxyTo(server);
		return server;
	}
}
