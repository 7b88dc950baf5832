/*
 * Stand-in for the network side of libIMIChat.so: one connection to the stand-in IMI server
 * (stubs.ImiServer). ShadowPtsWrapper holds one for the app; a test may open another as a second
 * user ("the other phone"). Plain Java.
 *
 * Wire protocol: one line per message; its fields are URL-encoded (UTF-8) and joined by tabs.
 * A request is the name of the PtsWrapper native method and the arguments the server uses. An
 * answer or pushed event is the callback code, its result, an error id (PtsErrorId), then the data
 * that the matching get_* method returns; a list has one field per element, each element's fields
 * encoded the same way. A connection the server closes ends with the event 65 (ACCESS_CLOSED_IND).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class ImiClient {

	public static class Event {
		public final int code, result, error;
		public final String[] data;

		Event(int code, int result, int error, String... data) {
			this.code = code;
			this.result = result;
			this.error = error;
			this.data = data;
		}
	}

	private final Socket socket;
	private final Writer out;
	private final Consumer<Event> listener;
	private final List<Event> events = new ArrayList<Event>();
	private volatile boolean closed;

	/** A client whose events a test takes with await. */
	public ImiClient(String host, int port) throws IOException {
		this(host, port, null);
	}

	/** A client that hands each event to the listener on its reader thread. */
	public ImiClient(String host, int port, Consumer<Event> listener) throws IOException {
		this.socket = new Socket(host, port);
		this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		this.listener = listener;
		Thread reader = new Thread(this::read, "imi-client");
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] f = decode(line);
				post(new Event(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
						Arrays.copyOfRange(f, 3, f.length)));
			}
		} catch (IOException e) {
			// closed
		}
		if (!closed) {
			closed = true;
			post(new Event(65, 1, 0));
		}
	}

	private void post(Event e) {
		if (listener != null) {
			listener.accept(e);
		} else {
			synchronized (events) {
				events.add(e);
				events.notifyAll();
			}
		}
	}

	public synchronized boolean send(Object... fields) {
		if (closed) {
			return false;
		}
		try {
			out.write(encode(fields) + "\n");
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Takes the first event with this code, waiting for it at most millis. */
	public Event await(int code, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (true) {
				for (Event e : events) {
					if (e.code == code) {
						events.remove(e);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no event " + code + " within " + millis + " ms");
				}
				events.wait(left);
			}
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Provisions (or finds) the account of this IMSI: {username, token}. */
	public String[] register(String imsi) throws InterruptedException {
		send("do_prov", imsi);
		return await(0, 5000).data;
	}

	public boolean login(String username, String token) throws InterruptedException {
		send("do_login", username, token);
		return await(1, 5000).result == 1;
	}

	public void sendMessage(String peer, String text, int msgId) {
		send("do_send_p2p_msg", peer, text, msgId);
	}

	public void addFriend(String peer, String note) {
		send("do_add_member", peer, "", note);
	}

	/** Answers a friend request, the event 31 (MEMBER_INVITE_IND). */
	public void answerFriend(Event invitation, boolean accept) {
		send("do_member_invition_comfirm", invitation.data[0], invitation.data[1], invitation.data[2], accept ? 1 : 0);
	}

	static String encode(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object f : fields) {
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(URLEncoder.encode(f == null ? "" : String.valueOf(f), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	static String[] decode(String line) {
		String[] f = line.split("\t", -1);
		for (int i = 0; i < f.length; i++) {
			f[i] = URLDecoder.decode(f[i], StandardCharsets.UTF_8);
		}
		return f;
	}
}
