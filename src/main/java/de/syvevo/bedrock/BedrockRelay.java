/*
 * Relays RakNet UDP traffic between clients on the local network and one upstream server. The
 * constructor pings the server once and keeps a rewritten pong as an advertisement, so start()
 * must come after a successful construction. One thread reads the LAN socket: it answers pings
 * from that advertisement and forwards other packets from known clients. Each session has its own
 * connected upstream socket and a thread that copies replies back to the client. The sessions map
 * is shared by these threads and close().
 */
package de.syvevo.bedrock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

final class BedrockRelay implements AutoCloseable {
	static final int LAN_PORT = 19132;
	/**
	 * 65507 is the largest UDP payload over IPv4 (65535 minus 8 header bytes for UDP and 20 for
	 * IP).
	 */
	private static final int BUFFER_SIZE = 65507;
	private static final int MAX_CLIENTS = 8;
	// RakNet offline message marker
	private static final byte[] MAGIC = {
			(byte) 0x00, (byte) 0xff, (byte) 0xff, (byte) 0x00, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe,
			(byte) 0xfd, (byte) 0xfd, (byte) 0xfd, (byte) 0xfd, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78
	};

	private final DatagramSocket lan;
	private final InetSocketAddress upstream;
	private final SocketFactory socketFactory;
	private final Predicate<InetSocketAddress> sameLan;
	/**
	 * One thread for receiveLan plus one per session, so MAX_CLIENTS sessions can each hold a
	 * thread.
	 */
	private final ExecutorService workers = Executors.newFixedThreadPool(1 + MAX_CLIENTS);
	/**
	 * Keyed by client address; openSession adds entries and each session's receiver removes its
	 * own entry when it ends.
	 */
	private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
	private final byte[] advertisement;

	BedrockRelay(DatagramSocket lan, InetSocketAddress upstream, SocketFactory socketFactory,
			Predicate<InetSocketAddress> sameLan) throws IOException {
		this.lan = lan;
		this.upstream = upstream;
		this.socketFactory = socketFactory;
		this.sameLan = sameLan;
		// Blocks on the network, so a server that does not answer makes construction fail.
		this.advertisement = discover();
	}

	void start() {
		workers.execute(this::receiveLan);
	}

	// Arguments: upstream HOST [PORT]. Clients on a site-local, link-local or loopback address
	// count as the same LAN.
	public static void main(String[] args) throws IOException {
		InetSocketAddress upstream = new InetSocketAddress(args[0],
				args.length > 1 ? Integer.parseInt(args[1]) : LAN_PORT);
		new BedrockRelay(new DatagramSocket(LAN_PORT), upstream, DatagramSocket::new, client -> {
			InetAddress address = client.getAddress();
			return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
		}).start();
	}

	// Pings the upstream server once and turns its pong into the LAN advertisement
	private byte[] discover() throws IOException {
		long request = System.nanoTime();
		// Ping layout is 1 id byte, an 8-byte time, 16 magic bytes and an 8-byte id, giving 33
		// bytes; the time is sent twice.
		byte[] ping = ByteBuffer.allocate(33).put((byte) 0x01).putLong(request).put(MAGIC).putLong(request).array();
		try (DatagramSocket socket = socketToServer()) {
			// After 4000 ms of silence, receive throws SocketTimeoutException, an IOException.
			socket.setSoTimeout(4000);
			socket.send(new DatagramPacket(ping, ping.length));
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			return localPong(Arrays.copyOf(packet.getData(), packet.getLength()), request, lan.getLocalPort());
		}
	}

	// Rewrites the server name, mode and ports of an unconnected pong for local use
	static byte[] localPong(byte[] response, long request, int lanPort) throws IOException {
		// Pong layout is id 0x1c at 0, the echoed time at 1, 8 more bytes at 9, magic at 17, a
		// 2-byte text length at 33 and text from 35.
		if (response.length < 35 || response[0] != 0x1c || !hasMagic(response, 17)
				|| ByteBuffer.wrap(response).getLong(1) != request) {
			throw new IOException("Ungültige Bedrock-Antwort");
		}
		// The mask reads the length as unsigned, so bytes 0x80 0x00 give 32768, not -32768.
		int textLength = ByteBuffer.wrap(response).getShort(33) & 0xffff;
		if (textLength > response.length - 35) {
			throw new IOException("Unvollständige Bedrock-Antwort");
		}
		// A limit of -1 keeps trailing empty fields, so the join below rebuilds the same field
		// count.
		String[] fields = new String(response, 35, textLength, StandardCharsets.UTF_8).split(";", -1);
		if (fields.length < 11 || !fields[0].equals("MCPE")) {
			throw new IOException("Keine Bedrock-Serverdaten");
		}
		fields[1] = "relay.example";
		fields[7] = "Skyblock";
		fields[10] = Integer.toString(lanPort);
		// The second port field is optional, so shorter field lists keep only field 10 rewritten.
		if (fields.length > 11) {
			fields[11] = Integer.toString(lanPort);
		}
		byte[] payload = String.join(";", fields).getBytes(StandardCharsets.UTF_8);
		// Bytes 0 to 32 are copied unchanged; receiveLan overwrites the time bytes for each ping.
		return ByteBuffer.allocate(payload.length + 35)
				.put(response, 0, 33)
				.putShort((short) payload.length)
				.put(payload)
				.array();
	}

	private static boolean hasMagic(byte[] data, int offset) {
		// A short array returns false here instead of throwing, so callers need no separate bounds
		// check.
		if (data.length < offset + MAGIC.length) {
			return false;
		}
		for (int i = 0; i < MAGIC.length; i++) {
			if (data[offset + i] != MAGIC[i]) {
				return false;
			}
		}
		return true;
	}

	private DatagramSocket socketToServer() throws IOException {
		DatagramSocket socket = socketFactory.open();
		try {
			socket.connect(upstream);
			return socket;
		} catch (IOException | RuntimeException error) {
			// Closes the socket if connect fails, then rethrows so the caller sees the original
			// error.
			socket.close();
			throw error;
		}
	}

	private void receiveLan() {
		// One buffer serves every packet because each packet is answered or forwarded before the
		// next receive overwrites it.
		byte[] buffer = new byte[BUFFER_SIZE];
		while (!lan.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				lan.receive(packet);
				if (packet.getLength() == 0 || !(packet.getSocketAddress() instanceof InetSocketAddress)) {
					continue;
				}
				InetSocketAddress client = (InetSocketAddress) packet.getSocketAddress();
				if (!sameLan.test(client)) {
					continue;
				}
				int packetId = buffer[0] & 0xff;
				// Unconnected pings are answered locally with the cached advertisement
				if ((packetId == 0x01 || packetId == 0x02) && packet.getLength() >= 33 && hasMagic(buffer, 9)) {
					byte[] response = advertisement.clone();
					// Copies the ping's time into bytes 1 to 8 so the client can match the pong to
					// its ping.
					System.arraycopy(buffer, 1, response, 1, 8);
					lan.send(new DatagramPacket(response, response.length, client));
					continue;
				}
				Session session = sessions.get(client);
				// A new session is only opened on an open connection request
				if (session == null && packetId == 0x05 && packet.getLength() >= 18
						&& hasMagic(buffer, 1) && sessions.size() < MAX_CLIENTS) {
					session = openSession(client);
				}
				if (session != null) {
					session.upstream.send(new DatagramPacket(buffer, packet.getLength()));
				}
			} catch (SocketException error) {
				// While the socket is still open the error is ignored and the loop goes on;
				// closing it ends the thread.
				if (lan.isClosed()) {
					return;
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Shares the lock with close(), so no session is added after close() has closed the others.
	 */
	private synchronized Session openSession(InetSocketAddress client) throws IOException {
		if (lan.isClosed()) {
			return null;
		}
		Session session = new Session(client, socketToServer());
		sessions.put(client, session);
		workers.execute(() -> receiveUpstream(session));
		return session;
	}

	private void receiveUpstream(Session session) {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			// 120 seconds without a server reply throws and ends the session.
			session.upstream.setSoTimeout(120_000);
			while (!lan.isClosed() && !session.upstream.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				session.upstream.receive(packet);
				lan.send(new DatagramPacket(buffer, packet.getLength(), session.client));
			}
		} catch (IOException ignored) {
		} finally {
			// Removes the entry only while it still maps to this session.
			sessions.remove(session.client, session);
			session.upstream.close();
		}
	}

	@Override
	public synchronized void close() {
		lan.close();
		for (Session session : sessions.values()) {
			session.upstream.close();
		}
		// The sockets are closed first so that blocked receive calls throw and the threads exit.
		workers.shutdownNow();
	}

	/**
	 * Supplies unconnected sockets; main passes DatagramSocket::new.
	 */
	interface SocketFactory {
		DatagramSocket open() throws IOException;
	}

	/**
	 * Each client gets its own upstream socket, so the server sees every client on a separate
	 * local port.
	 */
	private static final class Session {
		final InetSocketAddress client;
		final DatagramSocket upstream;

		Session(InetSocketAddress client, DatagramSocket upstream) {
			this.client = client;
			this.upstream = upstream;
		}
	}
}
