/*
 * Runs BedrockRelay between a loopback client and a server process that each test starts from
 * stubs/bedrock-server, then checks what comes back. startServer picks a free port, launches the
 * process on it and waits for its first output line. startRelay binds the LAN socket and starts
 * the relay towards that upstream, and exchange sends one datagram and waits for one reply. The
 * static localPong is also tested on its own, with pongs built by pong() and split by fields().
 */
package de.syvevo.bedrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The relay against stubs/bedrock-server on this machine, with plain DatagramSockets as main()
 * joins them; the LAN socket and the client are on loopback.
 */
public class BedrockRelayTest {
	/**
	 * Sixteen fixed bytes placed into every ping, request and pong these tests build.
	 */
	private static final byte[] MAGIC = {
			(byte) 0x00, (byte) 0xff, (byte) 0xff, (byte) 0x00, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe,
			(byte) 0xfd, (byte) 0xfd, (byte) 0xfd, (byte) 0xfd, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78
	};
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private Process server;
	private InetSocketAddress upstream;
	private DatagramSocket client;
	private BedrockRelay relay;

	@Before
	public void startServer() throws IOException {
		// Binding port 0 lets the system choose a free port, and the socket is closed again so the
		// server process can bind that same port.
		int port;
		try (DatagramSocket free = new DatagramSocket(0, LOOPBACK)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("stubs/bedrock-server", Integer.toString(port)).start();
		// The stand-in prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		upstream = new InetSocketAddress(LOOPBACK, port);
		client = new DatagramSocket(0, LOOPBACK);
		// With the 4000 ms timeout, a missing reply makes receive throw SocketTimeoutException
		// instead of hanging the test.
		client.setSoTimeout(4000);
	}

	@After
	public void stop() {
		// relay stays null in tests that never call startRelay, such as refusesWhatIsNoValidPong.
		if (relay != null) {
			relay.close();
		}
		client.close();
		server.destroy();
	}

	private InetSocketAddress startRelay(Predicate<InetSocketAddress> sameLan) throws IOException {
		DatagramSocket lan = new DatagramSocket(0, LOOPBACK);
		// sameLan decides for each client address whether the relay answers it, and
		// DatagramSocket::new lets the relay construct its own plain sockets.
		relay = new BedrockRelay(lan, upstream, DatagramSocket::new, sameLan);
		relay.start();
		// Clients send to this address, which is the LAN socket's loopback port.
		return new InetSocketAddress(LOOPBACK, lan.getLocalPort());
	}

	private byte[] exchange(byte[] request, InetSocketAddress to) throws IOException {
		client.send(new DatagramPacket(request, request.length, to));
		// Replies longer than 2048 bytes would be cut off; copyOf trims the buffer to the bytes
		// actually received.
		DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
		client.receive(reply);
		return Arrays.copyOf(reply.getData(), reply.getLength());
	}

	@Test
	public void answersLanPingsWithTheRewrittenAdvertisement() throws IOException {
		InetSocketAddress lan = startRelay(address -> address.getAddress().isLoopbackAddress());
		// 33 bytes in all: the id 0x02, the time 4242 as a long, the sixteen MAGIC bytes, then the
		// long 7.
		byte[] ping = ByteBuffer.allocate(33).put((byte) 0x02).putLong(4242).put(MAGIC).putLong(7).array();
		byte[] pong = exchange(ping, lan);
		assertEquals(0x1c, pong[0]);
		// The pong must echo the ping's time, 4242, at offset 1.
		assertEquals(4242, ByteBuffer.wrap(pong).getLong(1));
		String[] fields = fields(pong);
		assertEquals("MCPE", fields[0]);
		assertEquals("relay.example", fields[1]);
		assertEquals("Skyblock", fields[7]);
		// Fields 10 and 11 must both carry the relay's own LAN port rather than the upstream port.
		assertEquals(Integer.toString(lan.getPort()), fields[10]);
		assertEquals(Integer.toString(lan.getPort()), fields[11]);
	}

	@Test
	public void relaysSessionsOfSameLanClientsOnly() throws IOException {
		DatagramSocket stranger = new DatagramSocket(0, LOOPBACK);
		stranger.setSoTimeout(500);
		InetSocketAddress refused = new InetSocketAddress(LOOPBACK, stranger.getLocalPort());
		// Every address except the stranger's passes this predicate.
		InetSocketAddress lan = startRelay(address -> !address.equals(refused));
		// 46 bytes: the id 0x05, MAGIC and the byte 11, followed by 28 zero bytes.
		byte[] request = ByteBuffer.allocate(46).put((byte) 0x05).put(MAGIC).put((byte) 11).array();
		// Both exchanges must come back byte for byte as they were sent.
		assertArrayEquals(request, exchange(request, lan));
		byte[] data = { (byte) 0x84, 0, 0, 0, 1 };
		assertArrayEquals(data, exchange(data, lan));

		stranger.send(new DatagramPacket(request, request.length, lan));
		// The refused address gets no reply, so the 500 ms timeout must fire.
		assertThrows(SocketTimeoutException.class, () -> stranger.receive(new DatagramPacket(new byte[2048], 2048)));
		stranger.close();
	}

	@Test
	public void refusesWhatIsNoValidPong() throws IOException {
		InetSocketAddress nobody;
		// Closing the socket again leaves a port where nothing listens.
		try (DatagramSocket closed = new DatagramSocket(0, LOOPBACK)) {
			nobody = new InetSocketAddress(LOOPBACK, closed.getLocalPort());
		}
		try (DatagramSocket lan = new DatagramSocket(0, LOOPBACK)) {
			// The constructor must fail with IOException when nothing answers at the upstream
			// address.
			assertThrows(IOException.class, () -> new BedrockRelay(lan, nobody, DatagramSocket::new, address -> true));
		}
		String text = "MCPE;Server;712;1.21.50;0;10;1;Level;Survival;1;19133";
		// Eleven fields go in and eleven come out: localPong keeps the count and sets field 10 to
		// the given port, 19132 here instead of 19133.
		String[] eleven = fields(BedrockRelay.localPong(pong(0x1c, 9, text, 0), 9, 19132));
		assertEquals(11, eleven.length);
		assertEquals("19132", eleven[10]);

		// Each of these pongs must be refused: id 0x1d, echoed time 8 instead of 9, a length one
		// byte longer than the text, a first field other than MCPE, and only four fields.
		assertThrows(IOException.class, () -> BedrockRelay.localPong(pong(0x1d, 9, text, 0), 9, 19132));
		assertThrows(IOException.class, () -> BedrockRelay.localPong(pong(0x1c, 8, text, 0), 9, 19132));
		assertThrows(IOException.class, () -> BedrockRelay.localPong(pong(0x1c, 9, text, 1), 9, 19132));
		assertThrows(IOException.class, () -> BedrockRelay.localPong(pong(0x1c, 9, "MCEE" + text.substring(4), 0), 9, 19132));
		assertThrows(IOException.class, () -> BedrockRelay.localPong(pong(0x1c, 9, "MCPE;Server;712;1.21.50", 0), 9, 19132));
	}

	private static String[] fields(byte[] pong) {
		// The text starts at offset 35, and its length is the short at offset 33; the limit -1
		// keeps trailing empty fields in the count.
		return new String(pong, 35, ByteBuffer.wrap(pong).getShort(33), StandardCharsets.UTF_8).split(";", -1);
	}

	/** A pong of the given id and echoed time; its length field claims extra bytes beyond the text. */
	private static byte[] pong(int id, long time, String text, int extra) {
		// The layout is the id, the time, the long 1, MAGIC and the two-byte length, which makes
		// 35 bytes before the UTF-8 text.
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(35 + payload.length).put((byte) id).putLong(time).putLong(1).put(MAGIC)
				.putShort((short) (payload.length + extra)).put(payload).array();
	}
}
