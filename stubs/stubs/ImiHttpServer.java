/*
 * Stand-in for the HTTP servers the app talks to (their names point here through stubs/hosts): the
 * upload server (upfile.jsp) and its downloads with the "slt" thumbnail name and Range requests,
 * the upgrade check and its APK, the recommend page, and the cell-location service
 * (loc/json). Plain Java, so it runs in the stand-in server's process and inside tests alike.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImiHttpServer {
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");
	private static final Pattern SUFFIX = Pattern.compile("[A-Za-z0-9._~!$&'()*+,;=:@-]*");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File fileDir; // uploaded files (imi.http.dir)
	private final File dataDir; // the data files in stubs/ (imi.stubs.dir)
	private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	/** Starts on the given port of 127.0.0.1 (0 takes a free port). */
	public static ImiHttpServer start(int port) {
		try {
			return new ImiHttpServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ImiHttpServer(int port) throws IOException {
		String dir = System.getProperty("imi.http.dir");
		fileDir = dir != null ? new File(dir) : Files.createTempDirectory("imi-http").toFile();
		fileDir.mkdirs();
		dataDir = new File(System.getProperty("imi.stubs.dir", "stubs"));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "imi-http");
			t.setDaemon(true);
			return t;
		});
		// it listens where the hosts file points the app's server names
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("upload.service.example"), port), 50);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("[http] listening on port " + getPort() + ", files in " + fileDir);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String method = ex.getRequestMethod();
		try {
			if (path.equals("/upfile.jsp") && method.equals("POST")) {
				upload(ex);
			} else if (path.startsWith("/files/")) {
				sendFile(ex, uploadedFile(path.substring("/files/".length())), "application/octet-stream");
			} else if (path.equals("/android")) {
				checkUpgrade(ex);
			} else if (path.startsWith("/apk/")) {
				String name = path.substring("/apk/".length());
				boolean known = name.equals(upgradeProperties().getProperty("apk"));
				sendFile(ex, known ? new File(dataDir, name) : null, APK_TYPE);
			} else if (path.equals("/recommend.do")) {
				recommend(ex);
			} else if (path.equals("/loc/json") && method.equals("POST")) {
				locate(ex);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() < 0) {
				send(ex, 500, "text/plain", "server error");
			}
		} finally {
			System.out.println("[http] " + method + " " + host(ex, "-") + path + " -> " + ex.getResponseCode());
			ex.close();
		}
	}

	// ---- upload and download ----

	/** Stores the file part of UpLoadFile's multipart body and answers its download URL. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			send(ex, 400, "text/plain", "no multipart boundary");
			return;
		}
		byte[] delim = ("\r\n--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// with a CRLF before it, the first delimiter looks like the others
		byte[] raw = ex.getRequestBody().readAllBytes();
		byte[] body = new byte[raw.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(raw, 0, body, 2, raw.length);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // after the delimiter and its CRLF (or "--" if it is the last)
			if (start > body.length || body[start - 2] == '-') {
				break;
			}
			int end = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			if (end < 0 || headEnd < 0 || headEnd > end) {
				break;
			}
			String filename = headerParam(new String(body, start, headEnd - start, StandardCharsets.UTF_8), "filename");
			if (filename != null) {
				int dot = filename.lastIndexOf('.');
				String suffix = dot < 0 ? "" : filename.substring(dot);
				if (!SUFFIX.matcher(suffix).matches()) {
					send(ex, 400, "text/plain", "bad file name");
					return;
				}
				String name = nextId.getAndIncrement() + suffix;
				try (OutputStream out = new FileOutputStream(new File(fileDir, name))) {
					out.write(body, headEnd + 4, end - headEnd - 4);
				}
				send(ex, 200, "text/plain", "http://" + host(ex, "upload.service.example") + "/files/" + name);
				return;
			}
			pos = end;
		}
		send(ex, 400, "text/plain", "no file part");
	}

	/**
	 * The stored file of a download name; "slt" + name, the thumbnail that DownLoadFile asks for,
	 * is the same bytes as name.
	 */
	private File uploadedFile(String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
			return null;
		}
		File file = new File(fileDir, name);
		if (!file.isFile() && name.startsWith("slt")) {
			return uploadedFile(name.substring(3));
		}
		return file;
	}

	/** Sends a file whole, or the byte range a-b that a Range header asks for (206). */
	private void sendFile(HttpExchange ex, File file, String type) throws IOException {
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "no such file");
			return;
		}
		long total = file.length();
		long from = 0;
		long to = total - 1;
		int code = 200;
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			to = Math.min(to, Long.parseLong(m.group(2)));
			code = 206;
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		long length = to - from + 1;
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			while (length > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, length));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				length -= n;
			}
		}
	}

	// ---- upgrade and recommend ----

	/**
	 * Answers MainActivity.checkVersionForUpgrade: "false" when the asked version is the newest,
	 * else "true;forced;apk url;newest version;url-encoded release note".
	 */
	private void checkUpgrade(HttpExchange ex) throws IOException {
		Properties p = upgradeProperties();
		String newest = p.getProperty("version", "");
		if (newest.isEmpty() || compareVersions(newest, query(ex).getOrDefault("version", "")) <= 0) {
			send(ex, 200, "text/plain", "false");
			return;
		}
		send(ex, 200, "text/plain", "true;" + Boolean.parseBoolean(p.getProperty("forced"))
				+ ";http://" + host(ex, "update.chat.example") + "/apk/" + p.getProperty("apk")
				+ ";" + newest + ";" + URLEncoder.encode(p.getProperty("note", ""), StandardCharsets.UTF_8));
	}

	/** stubs/upgrade.properties, with imi.upgrade.version and imi.upgrade.forced over it. */
	private Properties upgradeProperties() throws IOException {
		Properties p = new Properties();
		File file = new File(dataDir, "upgrade.properties");
		if (file.isFile()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				p.load(in);
			}
		}
		for (String key : new String[] { "version", "forced" }) {
			String value = System.getProperty("imi.upgrade." + key);
			if (value != null) {
				p.setProperty(key, value);
			}
		}
		return p;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = new BigInteger(number(x, i)).compareTo(new BigInteger(number(y, i)));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String number(String[] parts, int i) {
		return i < parts.length && !parts[i].isEmpty() ? parts[i] : "0";
	}

	/** The page (the portal, ImiRecommendActivity) is stubs/recommend.html, or 404 while imi.recommend is false. */
	private void recommend(HttpExchange ex) throws IOException {
		boolean on = Boolean.parseBoolean(System.getProperty("imi.recommend", "true"));
		sendFile(ex, on ? new File(dataDir, "recommend.html") : null, "text/html; charset=utf-8");
	}

	// ---- cell location ----

	/** Answers the first tower of a loc/json request (its four numbers, plain or quoted) from stubs/cells.txt. */
	private void locate(HttpExchange ex) throws IOException {
		String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String key = "";
		for (String name : new String[] { "mobile_country_code", "mobile_network_code", "location_area_code", "cell_id" }) {
			Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(-?\\d+)").matcher(req);
			if (!m.find()) {
				send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"bad request\"}}");
				return;
			}
			key += (key.isEmpty() ? "" : " ") + integer(m.group(1));
		}
		String[] cell = cells().get(key);
		if (cell == null) {
			send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"cell not found\"}}");
			return;
		}
		send(ex, 200, "application/json", "{\"location\":{\"latitude\":" + Double.parseDouble(cell[4])
				+ ",\"longitude\":" + Double.parseDouble(cell[5]) + ",\"accuracy\":" + Double.parseDouble(cell[6]) + "}}");
	}

	/** stubs/cells.txt: "mcc mnc lac cid latitude longitude accuracy" a line, '#' starts a comment. */
	private Map<String, String[]> cells() throws IOException {
		Map<String, String[]> cells = new HashMap<String, String[]>();
		File file = new File(dataDir, "cells.txt");
		if (!file.isFile()) {
			return cells;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
			if (f.length == 7) {
				cells.put(integer(f[0]) + " " + integer(f[1]) + " " + integer(f[2]) + " " + integer(f[3]), f);
			}
		}
		return cells;
	}

	/** A JSON number or digit string in one form, so "03" and 3 match. */
	private static String integer(Object value) {
		String s = String.valueOf(value).trim();
		return s.matches("-?\\d+") ? new BigInteger(s).toString() : s;
	}

	// ---- helpers ----

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The Host header as the client gave it (with its port, if any), or the default. */
	private static String host(HttpExchange ex, String def) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null || host.isEmpty() ? def : host;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				try {
					map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					// a malformed pair is left out
				}
			}
		}
		return map;
	}

	/** Index of needle in haystack at or after from, or -1. */
	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		outer: for (int i = from; i <= haystack.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The value of name="..." in a part's headers, or null. */
	private static String headerParam(String head, String name) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
