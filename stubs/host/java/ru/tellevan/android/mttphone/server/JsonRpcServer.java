package ru.tellevan.android.mttphone.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ru.tellevan.android.mttphone.engine.Engine;

/**
 * Stand-in for the operator's JSON-RPC server (the host behind the json_url resource, which can't
 * be had here). JDK only: an HTTPS server (com.sun.net.httpserver) on 127.0.0.1 with a free port and
 * a self-signed certificate made by the JDK's keytool at the first start. It takes a POST on any
 * path (the app sometimes doubles the URL suffix), dispatches on the body's "method" and answers the
 * 14 methods the app calls from its own state: registrations (phone, e-mail, password, the number
 * given out, the SMS code expected), users with balances, follow-me plans, voicemail boxes with mp3
 * files and voicemail settings, tariffs by number prefix, number pools and their hash. An unknown
 * method gets a JSON-RPC error. Every request is recorded for the tests. Scalars go out as JSON
 * strings except those the app reads as numbers.
 */
public class JsonRpcServer {
	/** One request as received. */
	public static class Request {
		public final String uri;
		public final String method;
		public final Object params;
		public final Map<String, Object> body;

		Request(String uri, Map<String, Object> body) {
			this.uri = uri;
			this.body = body;
			this.method = body == null ? null : (String) body.get("method");
			this.params = body == null ? null : body.get("params");
		}
	}

	/** A registration asked for with getPhoneNumber. */
	public static class Registration {
		public final String phone, email, password, number, smsCode;
		public boolean confirmed;

		Registration(String phone, String email, String password, String number, String smsCode) {
			this.phone = phone;
			this.email = email;
			this.password = password;
			this.number = number;
			this.smsCode = smsCode;
		}
	}

	/** A voicemail message: id, caller, date in Unix seconds and the mp3 file. */
	public static class VoiceMessage {
		public final String id, caller;
		public final long date;
		public final byte[] mp3;

		VoiceMessage(String id, String caller, long date, byte[] mp3) {
			this.id = id;
			this.caller = caller;
			this.date = date;
			this.mp3 = mp3;
		}
	}

	/** An account of the operator. */
	public static class User {
		public final String login;
		public String password, email;
		public String balance = "0.00", currency = "RUB";
		/** The follow-me plan: number and timeout; entry 0 is the user's own number. */
		public final List<String[]> followMe = new ArrayList<String[]>();
		public boolean voicemailOn;
		public String voicemailEmail = "";
		public int voicemailTimeout = 20;
		public final List<VoiceMessage> voicemail = new ArrayList<VoiceMessage>();

		User(String login, String password, String email) {
			this.login = login;
			this.password = password;
			this.email = email == null ? "" : email;
			voicemailEmail = this.email;
			followMe.add(new String[] { login, "20" });
		}
	}

	/** The methods whose params start with the user's login and password. */
	private static final List<String> USER_METHODS = Arrays.asList("getBalanceBySip", "getFollowMePlan",
			"setFollowMePlan", "getVMMesageList", "getVMMessage", "deleteVMMessage", "getVMStatus", "setVMStatus");

	private static final String KEYSTORE_PROPERTY = "mttphone.jsonserver.keystore";
	private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

	private final HttpsServer server;
	private final ExecutorService executor;
	private final Random random = new Random();
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final TreeMap<String, String[]> tariffs = new TreeMap<String, String[]>();
	private final List<String[]> pools = new ArrayList<String[]>();
	private final Map<String, String[]> nextReplies = new HashMap<String, String[]>();
	private long nextNumber = 74991000001L;
	private int nextMessageId = 1;

	private JsonRpcServer() throws Exception {
		tariffs.put("7", new String[] { "3.00", "RUB" });
		tariffs.put("7495", new String[] { "1.50", "RUB" });
		tariffs.put("7499", new String[] { "0.00", "RUB" });
		tariffs.put("1", new String[] { "5.00", "RUB" });
		pools.addAll(Engine.OPERATOR_POOLS);

		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore());
		try {
			keyStore.load(in, KEYSTORE_PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "json-rpc-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a server on 127.0.0.1 with a free port. */
	public static JsonRpcServer start() {
		try {
			return new JsonRpcServer();
		} catch (Exception e) {
			throw new IllegalStateException("JSON-RPC stand-in did not start", e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value of the app's testing-server setting: "127.0.0.1:port". */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	// ---- state for the start runner and the tests

	public synchronized User addUser(String login, String password, String email) {
		User user = new User(login, password, email);
		users.put(login, user);
		return user;
	}

	public synchronized User getUser(String login) {
		return users.get(login);
	}

	/** The registration asked for the given phone (country code and number, as sent). */
	public synchronized Registration getRegistration(String phone) {
		return registrations.get(phone);
	}

	/** Puts a message with a short silent mp3 into the user's voicemail box; returns its id. */
	public synchronized String addVoiceMessage(String login, String caller, long dateSeconds) {
		String id = "m" + nextMessageId++;
		users.get(login).voicemail.add(new VoiceMessage(id, caller, dateSeconds, silentMp3(5)));
		return id;
	}

	public synchronized void setTariff(String prefix, String price, String currency) {
		tariffs.put(prefix, new String[] { price, currency });
	}

	/** The hash of the current pools, as checkForUpdate gives it: the one the engine gives the ranges it holds. */
	public synchronized String getPoolHash() {
		return Engine.rangeHash(pools);
	}

	/** The next call of the method gets this HTTP status and raw body instead of its answer. */
	public synchronized void replyOnce(String method, int status, String body) {
		nextReplies.put(method, new String[] { String.valueOf(status), body });
	}

	/** The requests received so far, oldest first. */
	public synchronized List<Request> getRequests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests of one method received so far. */
	public synchronized List<Request> getRequests(String method) {
		List<Request> result = new ArrayList<Request>();
		for (Request r : requests) {
			if (method.equals(r.method)) {
				result.add(r);
			}
		}
		return result;
	}

	// ---- HTTP

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			reply = "";
		} else {
			String text = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
			Object body = null;
			try {
				body = new Json(text).value();
			} catch (RuntimeException e) {
				// not JSON
			}
			synchronized (this) {
				if (!(body instanceof Map)) {
					reply = error(null, -32700, "Parse error");
				} else {
					@SuppressWarnings("unchecked")
					Map<String, Object> call = (Map<String, Object>) body;
					Request request = new Request(exchange.getRequestURI().toString(), call);
					requests.add(request);
					String[] fixed = request.method == null ? null : nextReplies.remove(request.method);
					if (fixed != null) {
						status = Integer.parseInt(fixed[0]);
						reply = fixed[1];
					} else {
						reply = dispatch(call.get("id"), request.method, request.params);
					}
				}
			}
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---- methods

	private String dispatch(Object id, String method, Object params) {
		if (method == null) {
			return error(id, -32600, "Invalid Request");
		}
		List<Object> p = params instanceof List ? asList(params) : new ArrayList<Object>();
		if ("getPhoneNumber".equals(method)) {
			return getPhoneNumber(id, str(p, 0), str(p, 1), str(p, 2));
		} else if ("confirmNumber".equals(method)) {
			return confirmNumber(id, str(p, 0), str(p, 1));
		} else if ("getTariffByBNumber".equals(method)) {
			return tariff(id, str(p, 1));
		} else if ("getMoreUsefulTariffs".equals(method)) {
			Object number = params instanceof Map ? ((Map<?, ?>) params).get("b_number") : null;
			return tariff(id, number == null ? null : number.toString());
		} else if ("checkForUpdate".equals(method)) {
			return result(id, "{\"number_pool_hash\":" + quote(getPoolHash()) + "}");
		} else if ("getNumberPool".equals(method)) {
			StringBuilder list = new StringBuilder();
			for (String[] pool : pools) {
				list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(pool[0]))
						.append(",\"start\":").append(quote(pool[1])).append(",\"end\":").append(quote(pool[2]))
						.append(",\"region\":").append(quote(pool[3])).append("}");
			}
			return result(id, "{\"pools\":[" + list + "]}");
		}

		User user = users.get(str(p, 0));
		if (!USER_METHODS.contains(method)) {
			return error(id, -32601, "Method not found");
		}
		if (user == null || !user.password.equals(str(p, 1))) {
			return error(id, -32001, "Wrong login or password");
		}
		if ("getBalanceBySip".equals(method)) {
			return result(id, "{\"balance\":" + quote(user.balance) + ",\"curr\":" + quote(user.currency) + "}");
		} else if ("getFollowMePlan".equals(method)) {
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < user.followMe.size(); i++) {
				list.append(i == 0 ? "" : ",").append("{\"id\":").append(quote(String.valueOf(i)))
						.append(",\"number\":").append(quote(user.followMe.get(i)[0]))
						.append(",\"timeout\":").append(quote(user.followMe.get(i)[1])).append("}");
			}
			return result(id, "[" + list + "]");
		} else if ("setFollowMePlan".equals(method)) {
			user.followMe.clear();
			if (p.size() > 2 && p.get(2) instanceof List) {
				for (Object item : asList(p.get(2))) {
					Map<?, ?> entry = (Map<?, ?>) item;
					user.followMe.add(new String[] { String.valueOf(entry.get("redirect_number")),
							String.valueOf(entry.get("timeout")) });
				}
			}
			return result(id, "{}");
		} else if ("getVMMesageList".equals(method)) {
			StringBuilder list = new StringBuilder();
			for (VoiceMessage m : user.voicemail) {
				list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(m.id))
						.append(",\"caller\":").append(quote(m.caller)).append(",\"date\":")
						.append(quote(String.valueOf(m.date))).append("}");
			}
			return result(id, "[" + list + "]");
		} else if ("getVMMessage".equals(method) || "deleteVMMessage".equals(method)) {
			VoiceMessage message = null;
			for (VoiceMessage m : user.voicemail) {
				if (m.id.equals(str(p, 2))) {
					message = m;
				}
			}
			if (message == null) {
				return error(id, -32002, "No such message");
			}
			if ("deleteVMMessage".equals(method)) {
				user.voicemail.remove(message);
				return result(id, "{}");
			}
			return result(id, "{\"message_file\":" + quote(Base64.getEncoder().encodeToString(message.mp3)) + "}");
		} else if ("getVMStatus".equals(method)) {
			return result(id, "{\"state\":" + quote(user.voicemailOn ? "On" : "Off") + ",\"external_email\":"
					+ quote(user.voicemailEmail) + ",\"messages\":" + user.voicemail.size() + ",\"timeout\":"
					+ user.voicemailTimeout + "}");
		} else {
			// setVMStatus: login, password, "1"/"0", e-mail, delay in seconds
			user.voicemailOn = "1".equals(str(p, 2));
			user.voicemailEmail = str(p, 3) == null ? "" : str(p, 3);
			user.voicemailTimeout = Integer.parseInt(str(p, 4));
			return result(id, "{}");
		}
	}

	/**
	 * Gives out the next operator number for the phone and "sends" it an SMS code. An empty phone or
	 * one with something other than digits after the "+", or one already registered, is refused
	 * with an error description.
	 */
	private String getPhoneNumber(Object id, String phone, String email, String password) {
		String digits = phone == null ? "" : phone.startsWith("+") ? phone.substring(1) : phone;
		if (!digits.matches("[0-9]{5,15}")) {
			return result(id, "{\"error\":1,\"error_description\":\"Phone number not set\"}");
		}
		Registration old = registrations.get(phone);
		if (old != null && old.confirmed) {
			return result(id, "{\"error\":2,\"error_description\":\"Phone number is buisy\"}");
		}
		String number = old != null ? old.number : String.valueOf(nextNumber++);
		String code = String.format("%04d", random.nextInt(10000));
		registrations.put(phone, new Registration(phone, email, password, number, code));
		return result(id, "{\"error\":0,\"phone_number\":" + quote(number) + "}");
	}

	/** Confirms the number given out if the code is the one sent; the new user can then log in. */
	private String confirmNumber(Object id, String number, String code) {
		for (Registration r : registrations.values()) {
			if (r.number.equals(number) && !r.confirmed && r.smsCode.equals(code)) {
				r.confirmed = true;
				addUser(number, r.password, r.email);
				return result(id, "{\"confirm_code\":\"1\"}");
			}
		}
		return result(id, "{\"confirm_code\":\"0\"}");
	}

	/** The tariff of the longest known prefix of the number. */
	private String tariff(Object id, String number) {
		String[] found = null;
		if (number != null) {
			for (Map.Entry<String, String[]> e : tariffs.entrySet()) {
				if (number.startsWith(e.getKey())) {
					found = e.getValue(); // later keys with this start are longer
				}
			}
		}
		if (found == null) {
			return error(id, -32003, "No tariff for this number");
		}
		return result(id, "{\"price\":" + quote(found[0]) + ",\"curr\":" + quote(found[1]) + "}");
	}

	// ---- JSON

	private static String result(Object id, String json) {
		return "{\"jsonrpc\":\"2.0\",\"id\":" + quote(id) + ",\"result\":" + json + "}";
	}

	private static String error(Object id, int code, String message) {
		return "{\"jsonrpc\":\"2.0\",\"id\":" + quote(id) + ",\"error\":{\"code\":" + code + ",\"message\":"
				+ quote(message) + "}}";
	}

	private static String str(List<Object> params, int index) {
		return index < params.size() && params.get(index) != null ? params.get(index).toString() : null;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> asList(Object o) {
		return (List<Object>) o;
	}

	/** A JSON string (null for null), ASCII only: other characters as \\u escapes. */
	static String quote(Object value) {
		if (value == null) {
			return "null";
		}
		String s = value.toString();
		StringBuilder out = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/** A small JSON reader: objects become Maps, arrays Lists, numbers Long or Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			Object v = read();
			skip();
			if (i != s.length()) {
				throw new IllegalArgumentException("text after JSON at " + i);
			}
			return v;
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object read() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					skip();
					String key = (String) read();
					skip();
					expect(':');
					map.put(key, read());
					skip();
					if (s.charAt(i++) == '}') {
						return map;
					}
				}
			} else if (c == '[') {
				List<Object> list = new ArrayList<Object>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(read());
					skip();
					if (s.charAt(i++) == ']') {
						return list;
					}
				}
			} else if (c == '"') {
				StringBuilder out = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
						} else {
							out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
						}
					} else {
						out.append(c);
					}
				}
				return out.toString();
			} else if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (number.length() == 0) {
				throw new IllegalArgumentException("bad JSON at " + start);
			}
			return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
			}
		}
	}

	// ---- files

	/**
	 * Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each): a playable mp3.
	 */
	static byte[] silentMp3(int frames) {
		byte[] mp3 = new byte[frames * 417];
		for (int f = 0; f < frames; f++) {
			mp3[f * 417] = (byte) 0xFF;
			mp3[f * 417 + 1] = (byte) 0xFB;
			mp3[f * 417 + 2] = (byte) 0x90;
			mp3[f * 417 + 3] = (byte) 0x64;
		}
		return mp3;
	}

	/**
	 * The server's key and self-signed certificate for 127.0.0.1, made once per JVM by keytool in a
	 * temporary file.
	 */
	private static synchronized File keyStore() throws Exception {
		String path = System.getProperty(KEYSTORE_PROPERTY);
		if (path != null && new File(path).exists()) {
			return new File(path);
		}
		File dir = File.createTempFile("json-rpc-stand-in", "");
		dir.delete();
		dir.mkdirs();
		File file = new File(dir, "server.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(KEYSTORE_PASSWORD),
				"-keypass", new String(KEYSTORE_PASSWORD)).redirectErrorStream(true).start();
		String output = new String(readAll(process.getInputStream()), "UTF-8");
		if (process.waitFor() != 0 || !file.exists()) {
			throw new IOException("keytool failed: " + output);
		}
		file.deleteOnExit();
		dir.deleteOnExit();
		System.setProperty(KEYSTORE_PROPERTY, file.getPath());
		return file;
	}
}
