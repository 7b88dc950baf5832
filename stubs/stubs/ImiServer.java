/*
 * Stand-in for the IMI servers (provision, access, chat rooms, relay) behind libIMIChat.so, for
 * many clients at once. Plain Java: `java -Djdk.net.hosts.file=stubs/hosts -cp <classes> stubs.ImiServer`
 * listens on the port of -Dimi.server.port (8900), starts the HTTP stand-in (stubs.ImiHttpServer)
 * on -Dimi.http.port (80), and reads commands on its console for what only the server starts:
 *   notice <room> <text>          a room notice to the room's members
 *   kick <room> <user> [reason]   puts a user out of a room (reason 1-4, as the app words them)
 *   group <host> <user>...        invites users to a group call hosted by the user <host>
 *   exit <user>                   logs a user out: the account logged in elsewhere
 * Tests start it in-process with start(0) and may give it the same commands with command(line).
 * The wire protocol is in ImiClient; channels and rooms come from stubs/rooms.txt (-Dimi.rooms).
 * State lives in memory only.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ImiServer {

	private static final String SP_NUMBER = "10658000";

	private static class Account {
		String username, token, nick = "", signature = "", email = "", phone = "", password = "";
		int sex = 2, imageId, year = 1988, month = 8, day = 18, emailStatus, searchMask;
		final Map<String, Friend> friends = new LinkedHashMap<String, Friend>();
		final Set<String> book = new HashSet<String>();
		final List<String> queue = new ArrayList<String>();
		final List<String> reports = new ArrayList<String>();
		Conn conn;
		Room room;
		Call call;
	}

	private static class Friend {
		String note = "";
		int block;
	}

	/** A chat room (dir is its channel) or a group call (dir is null, uid is the host). */
	private static class Room {
		String uid, nick, dir;
		int max, type, sid, flowers, shoes;
		final Set<String> members = new LinkedHashSet<String>();
		final Set<String> invited = new HashSet<String>();
		final Set<String> voters = new HashSet<String>();
	}

	private static class Call {
		int sid;
		Account caller, callee;

		Account other(Account a) {
			return a == caller ? callee : caller;
		}
	}

	private static class Invite {
		String from, to;
	}

	private final ServerSocket server;
	private final List<Conn> conns = new ArrayList<Conn>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> byImsi = new HashMap<String, Account>();
	private final List<String[]> channels = new ArrayList<String[]>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private final Map<String, Room> groups = new HashMap<String, Room>();
	private final Map<Integer, Invite> invites = new HashMap<Integer, Invite>();
	private final Random random = new Random();
	private int nextUser = 10000001;
	private int nextId = 1;

	public static void main(String[] args) throws Exception {
		ImiServer server = start(Integer.getInteger("imi.server.port", 8900));
		ImiHttpServer.start(Integer.getInteger("imi.http.port", 80));
		System.out.println("IMI server on port " + server.getPort()
				+ "; commands: notice <room> <text> | kick <room> <user> [reason] | group <host> <user>... | exit <user>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println(server.command(line));
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Starts the server on the port, or on a free one for 0. */
	public static ImiServer start(int port) {
		try {
			ImiServer s = new ImiServer(new ServerSocket(port, 50, InetAddress.getByName("p4.chat.example")));
			Thread t = new Thread(s::accept, "imi-server");
			t.setDaemon(true);
			t.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ImiServer(ServerSocket server) throws IOException {
		this.server = server;
		File file = new File(System.getProperty("imi.rooms", "stubs/rooms.txt"));
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f[0].equals("channel")) {
					channels.add(new String[] { f[1], f[2] });
				} else if (f[0].equals("room")) {
					Room r = new Room();
					r.dir = f[1];
					r.uid = f[2];
					r.nick = f[3];
					r.max = Integer.parseInt(f[4]);
					r.type = Integer.parseInt(f[5]);
					rooms.put(r.uid, r);
				}
			}
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
		for (Conn c : new ArrayList<Conn>(conns)) {
			c.close();
		}
	}

	/** The usage records (sendRpt) the user has sent. */
	public synchronized List<String> reports(String username) {
		Account a = accounts.get(username);
		return a == null ? new ArrayList<String>() : new ArrayList<String>(a.reports);
	}

	/** Whether the user is logged in now. */
	public synchronized boolean isOnline(String username) {
		Account a = accounts.get(username);
		return a != null && a.conn != null;
	}

	/** An SMS that reaches the SP number: "BIND <user>" binds the sender's phone to that account. */
	public synchronized void sms(String from, String to, String text) {
		Account a = text.startsWith("BIND ") ? accounts.get(text.substring(5)) : null;
		if (to.equals(SP_NUMBER) && a != null && byPhone(digits(from)) == null) {
			a.phone = digits(from);
		}
	}

	/** The user's friendship with the peer as the server keeps it: {note, block}, or null if none. */
	public synchronized String[] friend(String username, String peer) {
		Account a = accounts.get(username);
		Friend f = a == null ? null : a.friends.get(peer);
		return f == null ? null : new String[] { f.note, String.valueOf(f.block) };
	}

	private void accept() {
		try {
			while (true) {
				Conn c = new Conn(server.accept());
				synchronized (this) {
					conns.add(c);
				}
				Thread t = new Thread(c, "imi-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private class Conn implements Runnable {
		final Socket socket;
		final Writer out;
		Account acc;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					try {
						handle(this, ImiClient.decode(line));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// closed
			}
			disconnected(this);
		}

		void send(int code, int result, int error, Object... data) {
			sendLine(event(code, result, error, data));
		}

		synchronized void sendLine(String line) {
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private synchronized void disconnected(Conn c) {
		conns.remove(c);
		c.close();
		if (c.acc != null && c.acc.conn == c) {
			offline(c.acc);
		}
	}

	private void offline(Account a) {
		a.conn = null;
		if (a.room != null) {
			leave(a);
		}
		if (a.call != null) {
			endCall(a);
		}
		presence(a, 0);
	}

	private void presence(Account a, int flag) {
		for (String u : a.friends.keySet()) {
			deliver(accounts.get(u), 50, 1, 0, a.username, flag);
		}
	}

	/** Sends the event if the user is online; false if not. */
	private boolean deliver(Account a, int code, int result, int error, Object... data) {
		if (a == null || a.conn == null) {
			return false;
		}
		a.conn.send(code, result, error, data);
		return true;
	}

	private static String event(int code, int result, int error, Object... data) {
		Object[] f = new Object[data.length + 3];
		f[0] = code;
		f[1] = result;
		f[2] = error;
		System.arraycopy(data, 0, f, 3, data.length);
		return ImiClient.encode(f);
	}

	/** Keeps an event for the user's next get_missed_message. */
	private static void queue(Account a, int code, Object... data) {
		a.queue.add(event(code, 1, 0, data));
	}

	/** Whether the user has blocked the sender, whose messages, attachments and positions the server then drops. */
	private static boolean blocks(Account a, Account sender) {
		Friend f = a.friends.get(sender.username);
		return f != null && f.block != 0;
	}

	private void deliverOrQueue(Account a, int code, int result, int error, Object... data) {
		if (!deliver(a, code, result, error, data)) {
			a.queue.add(event(code, result, error, data));
		}
	}

	private static String[] now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).split(" ");
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	private Account byPhone(String phone) {
		for (Account a : accounts.values()) {
			if (!a.phone.isEmpty() && a.phone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static Object[] userFields(Account a) {
		return new Object[] { a.username, a.nick, a.signature, a.sex, a.imageId, a.year, a.month, a.day, a.email,
				a.emailStatus };
	}

	private static Object[] memberFields(Account a) {
		return new Object[] { a.username, a.nick, a.signature, a.sex, a.imageId, a.phone, a.conn != null ? 1 : 0 };
	}

	private static Object[] person(Account a) {
		String[] t = now();
		return new Object[] { a.username, a.nick, a.sex, a.phone, t[0], t[1] };
	}

	private static Object[] roomFields(Room r) {
		return new Object[] { r.uid, r.nick, r.members.size(), r.max, r.type };
	}

	/** Answers a search: a list of members, or error 18 (no one). */
	private static void found(Conn c, int code, List<Account> list) {
		if (list.isEmpty()) {
			c.send(code, 0, 18);
			return;
		}
		Object[] recs = new Object[list.size()];
		for (int i = 0; i < recs.length; i++) {
			recs[i] = ImiClient.encode(memberFields(list.get(i)));
		}
		c.send(code, 1, 0, recs);
	}

	private void leave(Account a) {
		Room r = a.room;
		a.room = null;
		r.members.remove(a.username);
		if (r.dir == null && r.members.isEmpty() && r.invited.isEmpty()) {
			groups.remove(r.uid);
		}
	}

	private void endCall(Account a) {
		Call k = a.call;
		Account o = k.other(a);
		a.call = null;
		o.call = null;
		deliver(o, 20, 1, 0, a.username, a.nick, 0);
	}

	/** A room or group message: to every other member, a whisper (type 0) only to its object. */
	private void roomMessage(Room r, Account me, String text, String type, String obj) {
		Account o = accounts.get(obj);
		for (String m : r.members) {
			if (!m.equals(me.username) && !(type.equals("0") && !obj.isEmpty() && !m.equals(obj))) {
				deliver(accounts.get(m), 43, 1, 0, r.uid, me.username, me.nick, text, type, obj, o == null ? "" : o.nick);
			}
		}
	}

	private synchronized void handle(Conn c, String[] f) {
		Account me = c.acc;
		String cmd = f[0];
		if (me == null && !cmd.equals("do_prov") && !cmd.equals("do_login")) {
			return;
		}
		String[] t = now();
		Account a = f.length > 1 ? accounts.get(f[1]) : null;
		switch (cmd) {
		case "do_prov": {
			a = byImsi.get(f[1]);
			if (a == null) {
				a = new Account();
				a.username = String.valueOf(nextUser++);
				a.token = Long.toHexString(random.nextLong());
				accounts.put(a.username, a);
				byImsi.put(f[1], a);
			}
			c.send(0, 1, 0, a.username, a.token);
			break;
		}
		case "do_login":
			if (a == null || !a.token.equals(f[2])) {
				c.send(1, 0, 2);
				break;
			}
			if (a.conn != null && a.conn != c) {
				kickOut(a);
			}
			c.acc = a;
			a.conn = c;
			c.send(1, 1, 0);
			presence(a, 1);
			if (a.phone.isEmpty()) {
				c.send(52, 1, 0, SP_NUMBER, "BIND " + a.username, "Send an SMS to bind this phone number to your account?");
			}
			break;
		case "do_logout":
			c.send(17, 1, 0);
			offline(me);
			c.acc = null;
			break;
		case "do_keep_alive":
			c.send(18, 1, 0);
			break;
		case "do_send_rpt":
			me.reports.add(f[1]);
			break;
		case "do_get_user_info":
			if (f[1].isEmpty()) {
				a = me; // no peer: the user's own profile
			}
			if (a == null) {
				c.send(27, 0, 5);
			} else {
				c.send(27, 1, 0, userFields(a));
			}
			break;
		case "do_set_user_info":
			me.nick = f[1];
			me.signature = f[2];
			me.sex = num(f[3]);
			me.year = num(f[4]);
			me.month = num(f[5]);
			me.day = num(f[6]);
			me.imageId = num(f[7]);
			me.email = f[8];
			me.emailStatus = num(f[9]);
			c.send(28, 1, 0, me.nick, me.signature);
			break;
		case "do_set_user_profile":
			if (f[1].equals("1")) {
				me.nick = f[2];
				c.send(82, 1, 0, f[2]);
			} else {
				c.send(82, 0, 21);
			}
			break;
		case "do_search_with_account":
			if (a == null) {
				c.send(35, 0, 18);
			} else {
				c.send(35, 1, 0, memberFields(a));
			}
			break;
		case "do_search_with_nickname":
		case "do_search_with_gender": {
			List<Account> list = new ArrayList<Account>();
			for (Account o : accounts.values()) {
				if (o != me && o.searchMask == 0 && (cmd.equals("do_search_with_nickname")
						? o.nick.toLowerCase().contains(f[1].toLowerCase())
						: f[1].equals("2") || o.sex == num(f[1]))) {
					list.add(o);
				}
			}
			if (cmd.equals("do_search_with_gender")) {
				Collections.shuffle(list, random);
				list = list.subList(0, Math.min(20, list.size()));
			}
			found(c, cmd.equals("do_search_with_nickname") ? 34 : 38, list);
			break;
		}
		case "do_set_search_mask_status":
			me.searchMask = num(f[1]);
			c.send(36, 1, 0);
			break;
		case "do_add_member":
			if (a == null) {
				c.send(29, 0, 5, f[1], f[2], 0, "", t[0], t[1]);
				break;
			}
			Invite inv = new Invite();
			inv.from = me.username;
			inv.to = a.username;
			int sid = nextId++;
			invites.put(sid, inv);
			deliverOrQueue(a, 31, 1, 0, sid, me.username, me.nick, me.sex, me.phone, f[3], t[0], t[1]);
			break;
		case "do_member_invition_comfirm": {
			inv = invites.get(num(f[1]));
			if (inv == null || !inv.to.equals(me.username)) {
				c.send(32, 0, 3);
				break;
			}
			invites.remove(num(f[1]));
			Account from = accounts.get(inv.from);
			c.send(32, 1, 0, from.username, from.nick);
			if (f[4].equals("1")) {
				me.friends.putIfAbsent(from.username, new Friend());
				from.friends.putIfAbsent(me.username, new Friend());
				deliverOrQueue(from, 29, 1, 0, person(me));
			} else {
				deliverOrQueue(from, 29, 0, 8, person(me));
			}
			break;
		}
		case "do_delete_member":
			me.friends.remove(f[1]);
			if (a != null) {
				a.friends.remove(me.username);
			}
			c.send(30, 1, 0, f[1]);
			break;
		case "do_get_friend_list": {
			List<Object> recs = new ArrayList<Object>();
			// the list starts with the user's own entry (the app marks it deleted: BuddyService.refreshBuddyList)
			recs.add(ImiClient.encode(me.username, me.nick, me.phone, me.signature, 1, me.sex, me.imageId, 0, ""));
			for (Map.Entry<String, Friend> e : me.friends.entrySet()) {
				Account o = accounts.get(e.getKey());
				recs.add(ImiClient.encode(o.username, o.nick, o.phone, o.signature, o.conn != null ? 1 : 0, o.sex,
						o.imageId, e.getValue().block, e.getValue().note));
			}
			c.send(24, 1, 0, recs.toArray());
			break;
		}
		case "do_set_block_member":
		case "do_modify_member_note": {
			Friend fr = me.friends.get(f[1]);
			boolean block = cmd.equals("do_set_block_member");
			if (fr == null) {
				c.send(block ? 23 : 33, 0, 10);
			} else {
				if (block) {
					fr.block = num(f[2]);
				} else {
					fr.note = f[2];
				}
				c.send(block ? 23 : 33, 1, 0);
			}
			break;
		}
		case "do_send_input_flag":
			c.send(44, 1, 0);
			deliver(a, 45, 1, 0, me.username, f[2]);
			break;
		case "do_send_p2p_msg":
			if (a == null) {
				c.send(46, 0, 5, f[3]);
			} else if (blocks(a, me) || deliver(a, 47, 1, 0, me.username, me.nick, f[2], f[3])) {
				c.send(46, 1, 0, f[3]);
			} else {
				queue(a, 40, me.username, me.nick, f[2], f[3], t[0], t[1]);
				c.send(46, 6, 6, f[3]);
			}
			break;
		case "do_send_p2p_msg_read_receipt":
			c.send(48, 1, 0);
			if (a != null && !deliver(a, 49, 1, 0, me.username, f[2])) {
				queue(a, 41, me.username, f[2]);
			}
			break;
		case "do_send_p2p_attach":
			c.send(75, a == null ? 0 : 1, a == null ? 5 : 0);
			if (a != null && !blocks(a, me) && !deliver(a, 76, 1, 0, me.username, me.nick, f[2], f[3], f[4], f[5], f[6])) {
				queue(a, 79, me.username, me.nick, f[3], f[4], f[5], f[6], t[0], t[1], f[2]);
			}
			break;
		case "do_send_p2p_mappos":
			c.send(77, a == null ? 0 : 1, a == null ? 5 : 0);
			if (a != null && !blocks(a, me) && !deliver(a, 78, 1, 0, me.username, me.nick, f[2], f[3], f[4])) {
				queue(a, 80, me.username, me.nick, f[2], f[3], f[4], t[0], t[1]);
			}
			break;
		case "do_get_missed_message":
			c.send(39, 1, 0);
			for (String e : me.queue) {
				c.sendLine(e);
			}
			me.queue.clear();
			break;
		case "do_bind_phone_with_username": {
			Account o = byPhone(digits(f[1]));
			if (o != null && o != me) {
				c.send(7, 0, 41);
			} else {
				me.phone = digits(f[1]);
				c.send(7, 1, 0);
			}
			break;
		}
		case "do_get_bind_phone":
			if (me.phone.isEmpty()) {
				c.send(16, 0, 22);
			} else {
				c.send(16, 1, 0, me.phone);
			}
			break;
		case "do_report_bandwidth":
			c.send(56, 1, 0);
			break;
		case "do_upload_address_book":
			me.book.clear();
			for (int i = 1; i < f.length; i++) {
				me.book.add(digits(f[i]));
			}
			c.send(58, 1, 0);
			break;
		case "do_get_register_user": {
			List<Account> list = new ArrayList<Account>();
			for (Account o : accounts.values()) {
				if (o != me && !o.phone.isEmpty() && me.book.contains(o.phone)) {
					list.add(o);
					me.friends.putIfAbsent(o.username, new Friend()); // a match is a friend, as the app makes it one
				}
			}
			found(c, 57, list);
			break;
		}
		case "do_find":
			if (digits(f[1]).isEmpty()) {
				c.send(62, 0, 4);
			} else if ((a = byPhone(digits(f[1]))) == null) {
				c.send(62, 0, 5);
			} else {
				c.send(62, 1, 0, a.username);
			}
			break;
		case "do_get_channel_list": {
			Object[] recs = new Object[channels.size()];
			for (int i = 0; i < recs.length; i++) {
				String[] ch = channels.get(i);
				int online = 0, max = 0;
				for (Room r : rooms.values()) {
					if (r.dir.equals(ch[0])) {
						online += r.members.size();
						max += r.max;
					}
				}
				recs[i] = ImiClient.encode(ch[0], ch[1], online, max);
			}
			c.send(4, 1, 0, recs);
			break;
		}
		case "do_get_room_list_of_channel": {
			List<Object> recs = new ArrayList<Object>();
			for (Room r : rooms.values()) {
				if (r.dir.equals(f[1])) {
					recs.add(ImiClient.encode(roomFields(r)));
				}
			}
			c.send(5, recs.isEmpty() ? 0 : 1, recs.isEmpty() ? 37 : 0, recs.toArray());
			break;
		}
		case "do_get_members_list_of_room":
		case "do_get_members_num_of_room": {
			Room r = rooms.containsKey(f[1]) ? rooms.get(f[1]) : groups.get(f[1]);
			if (r == null) {
				c.send(cmd.endsWith("num_of_room") ? 22 : 6, 0, 37);
			} else if (cmd.endsWith("num_of_room")) {
				c.send(22, 1, 0, r.members.size());
			} else {
				List<Account> list = new ArrayList<Account>();
				for (String m : r.members) {
					if (!m.equals(me.username)) {
						list.add(accounts.get(m));
					}
				}
				Object[] recs = new Object[list.size()];
				for (int i = 0; i < recs.length; i++) {
					recs[i] = ImiClient.encode(memberFields(list.get(i)));
				}
				c.send(6, 1, 0, recs);
			}
			break;
		}
		case "do_room_vote": {
			Room r = rooms.get(f[1]);
			if (r == null || (!f[2].equals("0") && !r.voters.add(me.username))) {
				c.send(60, 0, 46);
				break;
			}
			r.flowers += f[2].equals("1") ? 1 : 0;
			r.shoes += f[2].equals("2") ? 1 : 0;
			c.send(60, 1, 0, r.flowers, r.shoes);
			break;
		}
		case "do_get_random_room": {
			List<Room> open = new ArrayList<Room>();
			for (Room r : rooms.values()) {
				if (r.members.size() < r.max) {
					open.add(r);
				}
			}
			if (open.isEmpty()) {
				c.send(61, 0, 36);
			} else {
				c.send(61, 1, 0, roomFields(open.get(random.nextInt(open.size()))));
			}
			break;
		}
		case "do_send_chat_msg":
			c.send(11, 1, 0);
			if (rooms.containsKey(f[1])) {
				roomMessage(rooms.get(f[1]), me, f[2], f[3], f[4]);
			} else {
				deliver(a, 12, 1, 0, me.username, me.nick, f[2]);
			}
			break;
		case "do_send_groupchat_msg":
			c.send(72, 1, 0);
			if (groups.containsKey(f[1])) {
				roomMessage(groups.get(f[1]), me, f[2], f[3], f[4]);
			}
			break;
		case "do_start_session": {
			Room r = rooms.get(f[1]);
			if (r != null && me.room != null) {
				leave(me);
			} else if (r == null && me.call != null) {
				endCall(me);
			}
			if (r != null) {
				if (r.members.size() >= r.max) {
					c.send(2, 0, 36);
				} else {
					r.members.add(me.username);
					me.room = r;
					c.send(2, 1, 0);
					c.send(63, 1, 0, nextId++, r.uid);
				}
			} else if (a == null) {
				c.send(2, 0, 5);
			} else if (a.conn == null) {
				c.send(2, 0, 6);
			} else if (a.call != null) {
				c.send(2, 0, 9);
			} else {
				Call k = new Call();
				k.sid = nextId++;
				k.caller = me;
				k.callee = a;
				me.call = k;
				a.call = k;
				deliver(a, 13, 1, 0, me.username, me.nick, k.sid, f[3]);
			}
			break;
		}
		case "do_accept_session": {
			Call k = me.call;
			if (k == null || k.callee != me || k.sid != num(f[2])) {
				c.send(10, 0, 6);
				break;
			}
			c.send(10, 1, 0);
			deliver(k.caller, 2, 1, 0);
			deliver(k.caller, 63, 1, 0, k.sid, me.username);
			c.send(63, 1, 0, k.sid, k.caller.username);
			break;
		}
		case "do_reject_session": {
			Call k = me.call;
			if (k != null && k.callee == me && k.sid == num(f[2])) {
				me.call = null;
				k.caller.call = null;
				deliver(k.caller, 2, 0, f[3].equals("true") ? 9 : 8);
			}
			break;
		}
		case "do_close_session":
			if (me.room != null && me.room.uid.equals(f[1])) {
				leave(me);
			} else if (me.call != null && me.call.other(me).username.equals(f[1])) {
				endCall(me);
			}
			c.send(14, 1, 0);
			break;
		case "do_accept_groupchat_session": {
			Room g = groups.get(f[1]);
			if (g == null || !g.invited.remove(me.username)) {
				c.send(70, 0, 6);
				break;
			}
			if (me.room != null) {
				leave(me);
			}
			g.members.add(me.username);
			me.room = g;
			c.send(70, 1, 0);
			c.send(63, 1, 0, g.sid, g.uid);
			break;
		}
		case "do_reject_groupchat_session":
		case "do_close_groupchat_session": {
			Room g = groups.get(f[1]);
			if (g != null && g.invited.remove(me.username) && g.members.isEmpty() && g.invited.isEmpty()) {
				groups.remove(g.uid);
			}
			if (g != null && me.room == g) {
				leave(me);
			}
			c.send(71, 1, 0);
			break;
		}
		case "do_connect_relay":
			c.send(68, 1, 0);
			break;
		case "do_send_relay_data":
			if (me.call != null) {
				deliver(me.call.other(me), 66, 1, 0, f[1], f[2], f[3]);
			} else if (me.room != null) {
				for (String m : me.room.members) {
					if (!m.equals(me.username)) {
						deliver(accounts.get(m), 66, 1, 0, f[1], f[2], f[3]);
					}
				}
			}
			break;
		case "do_start_audio_u":
			deliver(a, 74, num(f[2]), 0);
			break;
		case "do_password_modify":
			me.password = f[1];
			c.send(25, 1, 0);
			break;
		case "do_get_password":
			if ((a = byPhone(digits(f[1]))) == null) {
				c.send(26, 0, 5);
			} else {
				c.send(26, 1, 0, a.password);
			}
			break;
		default:
			System.err.println("unknown request " + cmd);
		}
	}

	/** The account logged in elsewhere: EXIT_IND with error 11, then its connection is closed. */
	private void kickOut(Account a) {
		Conn old = a.conn;
		old.send(51, 1, 11);
		offline(a);
		old.close();
	}

	/** A console command; returns what it did. */
	public synchronized String command(String line) {
		String[] f = line.trim().split("\\s+");
		Room r = f.length > 1 ? rooms.get(f[1]) : null;
		Account a = f.length > 2 ? accounts.get(f[2]) : null;
		switch (f[0]) {
		case "notice":
			if (r == null || f.length < 3) {
				return "usage: notice <room> <text>";
			}
			String text = line.trim().split("\\s+", 3)[2];
			for (String m : r.members) {
				deliver(accounts.get(m), 81, 1, 0, r.uid, text);
			}
			return "notice to " + r.members.size() + " member(s) of " + r.uid;
		case "kick":
			if (r == null || a == null || a.room != r) {
				return "usage: kick <room> <user in it> [reason 1-4]";
			}
			leave(a);
			deliver(a, 20, 1, 0, r.uid, r.nick, f.length > 3 ? f[3] : "0");
			return a.username + " kicked from " + r.uid;
		case "group": {
			Account host = f.length > 1 ? accounts.get(f[1]) : null;
			if (host == null || f.length < 3) {
				return "usage: group <host> <user>...";
			}
			Room g = groups.get(host.username);
			if (g == null) {
				g = new Room();
				g.uid = host.username;
				g.nick = host.nick;
				g.max = 15;
				g.type = 1;
				g.sid = nextId++;
				groups.put(g.uid, g);
			}
			StringBuilder sb = new StringBuilder("invited:");
			for (int i = 2; i < f.length; i++) {
				Account o = accounts.get(f[i]);
				if (o != null && o.conn != null) {
					g.invited.add(o.username);
					deliver(o, 69, 1, 0, g.uid, g.sid);
					sb.append(' ').append(o.username);
				}
			}
			return sb.toString();
		}
		case "exit":
			a = f.length > 1 ? accounts.get(f[1]) : null;
			if (a == null || a.conn == null) {
				return "usage: exit <online user>";
			}
			kickOut(a);
			return a.username + " logged out";
		default:
			return "commands: notice <room> <text> | kick <room> <user> [reason] | group <host> <user>... | exit <user>";
		}
	}
}
