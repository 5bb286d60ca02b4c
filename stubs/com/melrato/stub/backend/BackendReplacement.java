/*
 * Stands in for the app's cloud backend: the REST server at Config.BACKEND_DOMAIN_PRODUCTION that the
 * classes in com.melrato.keybutler.ota.api call (accounts, locks, clients, credentials, events, logs,
 * backup, the Wi-Fi relay, firmware lists, netcode and the app check). All state is in memory.
 * It answers with old Django's upper-case reason phrases ("401 UNAUTHORIZED", "404 NOT FOUND"), which
 * the app tests and com.sun.net.httpserver cannot send, hence the small HTTP/1.1 loop over a socket.
 * Run: main(port), or start(port) / stop() from a test; the app reaches it through the backend-domain
 * setting (Infos.getBackendDomain). Only here: GET /stub/mail?email= lists what was "mailed" to an
 * address; POST /stub/firmware, /stub/manufacturer and /stub/apk add (a JSON object or array) to the
 * lists it serves. A firmware without a file_url gets one when it is first the latest of its model: GET
 * /stub/firmware/<model>/<version>.bin serves the image made for it (a 32-byte header: the model code
 * in bytes 0-1, the image length in bytes 4-7, big-endian, the version text from byte 16; then code
 * bytes), as a lock takes it.
 */
package com.melrato.stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendReplacement {

	/**
	 * The Wi-Fi side of the lock stand-in: answers a downlink frame (hex) with uplink frames, which the
	 * sender of the downlink then polls. Called on the server's thread, inside its lock.
	 */
	public interface WifiSide {
		Frame[] answer(String DID, String gatewayId, String data);
	}

	public static class Frame {
		public final String DID, data;

		public Frame(String DID, String data) {
			this.DID = DID;
			this.data = data;
		}
	}

	static final long CODE_LIFETIME = 30 * 60 * 1000L;
	// The protocol versions this app speaks (GlobalVar.nowProtocol), reported for every account
	static final int START_VERSION = 1, END_VERSION = 8;
	static final Map<Integer, String> PHRASES = new HashMap<>();
	static {
		PHRASES.put(200, "OK");
		PHRASES.put(201, "CREATED");
		PHRASES.put(204, "NO CONTENT");
		PHRASES.put(400, "BAD REQUEST");
		PHRASES.put(401, "UNAUTHORIZED");
		PHRASES.put(403, "FORBIDDEN");
		PHRASES.put(404, "NOT FOUND");
		PHRASES.put(409, "CONFLICT");
		PHRASES.put(500, "INTERNAL SERVER ERROR");
	}
	// The fields that tell one backup record from another, by class_name; none means one record
	static final Map<String, String[]> KEYS = new HashMap<>();
	static {
		KEYS.put("BPSAccount", new String[]{"FID"});
		KEYS.put("BPSAdmin", new String[]{"auto_DID"});
		KEYS.put("BPSAutoUnlock", new String[]{"auto_DID"});
		KEYS.put("BPSClient", new String[]{"auto_DID", "auto_FID"});
		KEYS.put("BPSEvent", new String[]{"uuid"});
		KEYS.put("OTAEvent", new String[]{"uuid"});
		KEYS.put("WIFIEvent", new String[]{"uuid"});
		KEYS.put("BPSLatestRollSeq", new String[]{"DID", "FID"});
		KEYS.put("BPSLatestSnFid", new String[]{"DID", "FID"});
		KEYS.put("BPSLock", new String[]{"DID"});
		KEYS.put("BPSLog", new String[]{"auto_DID", "SN", "sub_SN"});
		KEYS.put("BPSPropertyInfo", new String[]{"table_name", "property_name", "instance_id", "instance_id_2"});
		KEYS.put("BPSTempKey", new String[]{"auto_DID", "DID_TID_SN"});
		KEYS.put("WIFIInfo", new String[]{"auto_DID"});
		KEYS.put("WIFIRequest", new String[]{"DID", "serial"});
	}

	static class Account {
		int id, login_number, login_time;
		String uuid, username, email, password, app_username, push_token, app_version, token, public_key = "";
		boolean backup, custom_password;
		final Map<String, List<JsonObject>> saved = new HashMap<>();
	}

	static class Lock {
		String DID, key, name, mac_address, pairing_time, country, firmware_version;
		int rolling;
		Account admin;
	}

	static class Client {
		int id, account, latest_seq_number;
		String DID, account_uuid, account_email;
		boolean is_actived;
		/** The relation ended: the client rejected the key, or was set inactive. */
		transient boolean ended;
	}

	static class Event {
		String id, operation, created_epoch, DID, lock_name, seq_number, roll_number, action_url, message, version;
		String sender_uuid, sender_email, sender_name, account_uuid, account_email;
		int sender, account, status;
		long timestamp_in_millis;
		boolean is_read, valid = true;
	}

	static class Uplink {
		int id, create_date;
		String DID, data;
		transient int account;
		transient boolean is_read;
	}

	static class Req {
		String method, path, base, auth;
		final Map<String, String> query = new HashMap<>();
		JsonElement json;
		JsonObject body = new JsonObject();

		String q(String key) {
			return query.get(key);
		}

		String s(String key) {
			JsonElement e = body.get(key);
			return e == null || e.isJsonNull() ? null : e.getAsString();
		}
	}

	static class Resp {
		final int code;
		final String body;
		byte[] data;

		Resp(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private final Gson gson = new GsonBuilder().create();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend-replacement");
		t.setDaemon(true);
		return t;
	});
	private final String publicKey;
	private WifiSide wifi;

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, long[]> codes = new HashMap<>();
	private final Map<String, List<JsonObject>> mail = new HashMap<>();
	private final Map<String, Lock> locks = new HashMap<>();
	private final List<Client> clients = new ArrayList<>();
	private final List<JsonObject> credentials = new ArrayList<>();
	private final List<Event> events = new ArrayList<>();
	private final List<JsonObject> logs = new ArrayList<>();
	private final List<JsonObject> downlinks = new ArrayList<>();
	private final List<Uplink> uplinks = new ArrayList<>();
	private final Map<String, Integer> agents = new HashMap<>();
	private final JsonArray firmwares = new JsonArray(), manufacturers = new JsonArray(), apks = new JsonArray();
	/** The firmware images served, by path. */
	private final Map<String, byte[]> firmwareFiles = new HashMap<>();
	private int modelsTimestamp;

	public static void main(String[] args) throws Exception {
		BackendReplacement b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("Backend replacement on http://127.0.0.1:" + b.port());
		Thread.currentThread().join();
	}

	/** Listens on 127.0.0.1; port 0 takes a free one (see port()). */
	public static BackendReplacement start(int port) throws Exception {
		return new BackendReplacement(port);
	}

	private BackendReplacement(int port) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		publicKey = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		pool.shutdownNow();
	}

	public synchronized void setWifiSide(WifiSide wifi) {
		this.wifi = wifi;
	}

	/** Uplinks a Wi-Fi side sends on its own, each for the admin of its lock. */
	public synchronized void push(Frame... frames) {
		for (Frame f : frames)
			uplink(f, locks.get(f.DID).admin.id);
	}

	/** A frame from a lock's Wi-Fi side, kept for that account's uplink list. */
	private void uplink(Frame f, int account) {
		Uplink u = new Uplink();
		uplinks.add(u);
		u.id = uplinks.size();
		u.DID = f.DID;
		u.data = f.data;
		u.create_date = now();
		u.account = account;
		agents.put(f.DID, u.create_date);
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(Socket socket) {
		// Each connection carries one request and is closed after the answer, unlike HTTP/1.1's
		// default of persistent connections; the Connection: close header sent below tells the
		// client so.
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			if (line.length < 2)
				return;
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int i = h.indexOf(':');
				headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
			}
			// Only Content-Length framing is read, so a request body sent with Transfer-Encoding:
			// chunked, which an HTTP/1.1 server must accept, arrives here as empty.
			String text = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))),
					StandardCharsets.UTF_8);

			Req r = new Req();
			r.method = headers.getOrDefault("x-http-method-override", line[0]);
			r.base = "http://" + headers.get("host");
			r.auth = headers.get("authorization");
			int q = line[1].indexOf('?');
			r.path = q < 0 ? line[1] : line[1].substring(0, q);
			if (q >= 0) {
				for (String pair : line[1].substring(q + 1).split("&")) {
					int i = pair.indexOf('=');
					if (i > 0)
						r.query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
			if (!text.trim().isEmpty()) {
				r.json = JsonParser.parseString(text);
				if (r.json.isJsonObject())
					r.body = r.json.getAsJsonObject();
			}

			Resp resp;
			try {
				synchronized (this) {
					resp = handle(r);
				}
			} catch (IndexOutOfBoundsException e) {
				resp = new Resp(404, "{\"detail\":\"Not found.\"}");
			} catch (Exception e) {
				e.printStackTrace();
				resp = new Resp(500, "Server Error");
			}
			byte[] out = resp.data != null ? resp.data : resp.code == 204 ? new byte[0] : resp.body.getBytes(StandardCharsets.UTF_8);
			String head = "HTTP/1.1 " + resp.code + " " + PHRASES.get(resp.code) + "\r\n"
					+ "Content-Type: " + (resp.data != null ? "application/octet-stream" : "application/json") + "\r\nConnection: close\r\n"
					+ (resp.code == 204 ? "" : "Content-Length: " + out.length + "\r\n") + "\r\n";
			OutputStream os = s.getOutputStream();
			os.write(head.getBytes(StandardCharsets.ISO_8859_1));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	private Resp resp(int code, Object body) {
		return new Resp(code, body instanceof String ? (String) body : gson.toJson(body));
	}

	private Resp handle(Req r) throws Exception {
		String p = r.path;
		Matcher m;

		// -- open endpoints
		if (firmwareFiles.containsKey(p)) {
			Resp file = new Resp(200, "");
			file.data = firmwareFiles.get(p);
			return file;
		} else if (p.equals("/stub/mail")) {
			return resp(200, mail.getOrDefault(r.q("email"), new ArrayList<>()));
		} else if ((m = match("/stub/(firmware|manufacturer|apk)", p)) != null) {
			JsonArray list = m.group(1).equals("firmware") ? firmwares
					: m.group(1).equals("manufacturer") ? manufacturers : apks;
			if (r.json.isJsonArray())
				list.addAll(r.json.getAsJsonArray());
			else
				list.add(r.json);
			if (list != apks)
				modelsTimestamp = Math.max(modelsTimestamp + 1, now());
			return resp(201, list);
		} else if (p.equals("/api/account/validate/send/") || p.equals("/api/account/register/")) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(r.s("email"), new long[]{Long.parseLong(code), System.currentTimeMillis()});
			mail(r.s("email"), "code", code);
			return resp(p.endsWith("register/") ? 201 : 204, "");
		} else if (p.equals("/api/account/validate/")) {
			return signUp(r);
		} else if (p.equals("/api/account/sign_in/")) {
			Account a = byEmail(r.s("email"));
			if (a == null)
				return resp(404, "Account not found");
			if (!Objects.equals(a.password, r.s("password")))
				return resp(403, "Not valid password");
			String code = r.s("code");
			String error = code == null || code.isEmpty() ? null : checkCode(r.s("email"), code);
			if (error != null)
				return resp(400, error);
			a.push_token = r.s("push_token");
			a.app_version = r.s("app_version");
			signIn(a);
			return resp(200, privateAccount(a));
		} else if (p.equals("/api/account/search/")) {
			JsonArray found = new JsonArray();
			for (String key : new String[]{"emails", "uuids"}) {
				if (r.body.has(key)) {
					for (JsonElement e : r.body.getAsJsonArray(key)) {
						Account a = key.equals("emails") ? byEmail(e.getAsString()) : byUuid(e.getAsString());
						if (a != null)
							found.add(publicAccount(a));
					}
				}
			}
			JsonObject o = new JsonObject();
			o.add("accounts", found);
			return resp(200, o);
		} else if (p.equals("/api/account/password/forgot/")) {
			Account a = byEmail(r.s("email"));
			if (a == null)
				return resp(404, "Account not found");
			a.password = String.format("%08d", random.nextInt(100000000));
			mail(a.email, "password", a.password);
			return resp(204, "");
		} else if (p.equals("/api/account/password/confirm/")) {
			Account a = byEmail(r.q("email"));
			if (a == null || !a.custom_password)
				return resp(404, "No password");
			return resp(Objects.equals(a.password, r.q("password")) ? 204 : 403, "");
		} else if (p.equals("/api/account/check_existence/")) {
			Account a = byUuid(r.q("uuid"));
			if (a == null || !Objects.equals(a.password, r.q("password")))
				return resp(403, "Not valid account");
			a.push_token = r.q("push_token");
			JsonObject o = new JsonObject();
			o.addProperty("username", a.username);
			o.addProperty("email", a.email);
			return resp(200, o);
		} else if (p.equals("/api/api-token-auth/")) {
			for (Account a : accounts) {
				if (a.username.equals(r.s("username")) && Objects.equals(a.password, r.s("password"))) {
					if (a.token == null)
						signIn(a);
					JsonObject o = new JsonObject();
					o.addProperty("token", a.token);
					return resp(200, o);
				}
			}
			return resp(400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
		} else if (p.equals("/api/util/basic_info/")) {
			JsonObject o = new JsonObject();
			o.addProperty("public_key", publicKey);
			return resp(200, o);
		} else if (p.equals("/api/download/apk/latest/")) {
			return latestApk(r);
		} else if ((m = match("/api/firmware/latest/([^/]+)/?", p)) != null) {
			return latestFirmware(r, m.group(1));
		}

		// -- endpoints that need a token
		Account me = null;
		for (Account a : accounts) {
			if (a.token != null && r.auth != null && r.auth.equals("Token " + a.token))
				me = a;
		}
		if (me == null) {
			return resp(401, r.auth == null ? "{\"detail\":\"Authentication credentials were not provided.\"}"
					: "{\"detail\":\"Invalid token.\"}");
		}

		if (p.equals("/api/account/sign_out/")) {
			me.token = null;
			return resp(204, "");
		} else if (p.equals("/api/account/update/")) {
			return updateAccount(r, me);
		} else if (p.equals("/api/lock_admin/claim/")) {
			return claim(r, me);
		} else if (p.equals("/api/lock_admin/update/")) {
			Lock lock = locks.get(r.s("DID"));
			if (lock == null || lock.admin != me)
				return resp(403, "Not valid owner");
			lock.name = r.s("name");
			lock.firmware_version = r.s("firmware_version");
			for (Client c : clients) {
				if (c.DID.equals(lock.DID) && c.is_actived)
					event("UPDATE_LOCK", me, byId(c.account), lock.DID, null, "" + lock.rolling, null, null);
			}
			return resp(200, lockInfo(lock, me));
		} else if (p.equals("/api/lock_admin/query/")) {
			Lock lock = locks.get(r.q("DID"));
			if (lock == null || !hasAccess(me, lock.DID))
				return resp(404, "No such lock");
			return resp(200, lockInfo(lock, me));
		} else if (p.equals("/api/client/") && r.method.equals("GET")) {
			List<Client> list = new ArrayList<>();
			for (Client c : clients) {
				Lock lock = locks.get(c.DID);
				if (lock.admin == me && (r.q("lock__DID") == null || c.DID.equals(r.q("lock__DID"))))
					list.add(c);
			}
			return resp(200, list);
		} else if (p.equals("/api/client/")) {
			Lock lock = locks.get(r.s("DID"));
			if (lock == null || lock.admin != me)
				return resp(403, "Not valid owner");
			Account a = byEmail(r.s("account"));
			if (a == null)
				return resp(404, "Account not found");
			if (client(lock.DID, a) != null)
				return resp(409, a.email + " has already been added");
			Client c = addClient(lock.DID, a);
			event("ADD_CLIENT", me, a, lock.DID, null, "" + lock.rolling, null, null);
			return resp(201, c);
		} else if (p.equals("/api/client/sync/")) {
			return syncClients(r, me);
		} else if ((m = match("/api/client/(\\d+)/(set_active|set_inactive|alert_inactive)/", p)) != null) {
			Client c = clients.get(Integer.parseInt(m.group(1)) - 1);
			Lock lock = locks.get(c.DID);
			String seq = r.q("seq_number"), roll = r.q("roll_number");
			if (m.group(2).equals("alert_inactive")) {
				event("DELETE_CLIENT", me, byId(c.account), c.DID, seq, roll,
						r.base + "/api/client/" + c.id + "/set_inactive/", null);
			} else {
				c.is_actived = m.group(2).equals("set_active");
				c.ended = !c.is_actived;
				String operation = c.is_actived ? "ADD_CLIENT_ACCEPTED" : r.q("operation");
				if (operation != null)
					event(operation, me, lock.admin, c.DID, seq, roll, null, null);
			}
			return resp(200, c);
		} else if (p.equals("/api/ota/")) {
			return sendCredential(r, me);
		} else if ((m = match("/api/ota/(\\d+)/(set_received/)?", p)) != null) {
			JsonObject cred = credentials.get(Integer.parseInt(m.group(1)) - 1);
			if (m.group(2) == null)
				return resp(200, cred);
			Client c = clients.get(cred.get("client").getAsInt() - 1);
			c.latest_seq_number = Integer.parseInt(r.q("seq_number"));
			event("UPDATE_CREDENTIAL_RECEIVED", me, locks.get(c.DID).admin, c.DID, r.q("seq_number"),
					r.q("roll_number"), null, r.q("access_right"));
			return resp(204, "");
		} else if (p.equals("/api/event/") && r.method.equals("GET")) {
			List<Event> list = new ArrayList<>();
			for (Event e : events) {
				if (e.account == me.id && (r.q("is_read") == null || e.is_read == Boolean.parseBoolean(r.q("is_read"))))
					list.add(e);
			}
			return resp(200, list);
		} else if (p.equals("/api/event/")) {
			Account to = byUuid(r.s("account_uuid"));
			if (to == null)
				return resp(404, "Account not found");
			Event e = event(r.s("operation"), me, to, r.s("DID"), r.s("seq_number"), r.s("roll_number"), null,
					r.s("message"));
			e.timestamp_in_millis = r.body.get("timestamp_in_millis").getAsLong();
			e.version = r.s("version");
			return resp(201, e);
		} else if ((m = match("/api/event/(\\d+)/", p)) != null) {
			Event e = events.get(Integer.parseInt(m.group(1)) - 1);
			if (e.account != me.id)
				return resp(404, "{\"detail\":\"Not found.\"}");
			if (r.method.equals("PATCH"))
				e.is_read = r.body.get("is_read").getAsBoolean();
			return resp(200, e);
		} else if (p.equals("/api/log/")) {
			JsonObject log = r.body.deepCopy();
			logs.add(log);
			log.addProperty("id", logs.size());
			Account admin = byUuid(r.s("admin_fid"));
			if (admin != null && admin != me)
				event("ADD_LOG", me, admin, r.s("DID"), null, r.s("roll_number"),
						r.base + "/api/log/" + logs.size() + "/", null);
			return resp(201, log);
		} else if ((m = match("/api/log/(\\d+)/", p)) != null) {
			return resp(200, logs.get(Integer.parseInt(m.group(1)) - 1));
		} else if (p.equals("/api/backup/") && r.method.equals("GET")) {
			return resp(200, me.saved.getOrDefault(r.q("class_name"), new ArrayList<>()));
		} else if (p.equals("/api/backup/")) {
			JsonArray results = new JsonArray();
			for (JsonElement item : r.body.getAsJsonArray("items")) {
				String exception = backup(me, item.getAsJsonObject());
				JsonObject result = new JsonObject();
				result.add("num", item.getAsJsonObject().get("num"));
				if (exception != null) {
					result.addProperty("error", exception + ": " + item.getAsJsonObject().get("op").getAsString());
					result.addProperty("exception", exception);
				}
				results.add(result);
				if (exception != null && r.body.get("stop_if_error").getAsBoolean())
					break;
			}
			return resp(200, results);
		} else if (p.equals("/api/firmware/")) {
			return resp(200, firmwares);
		} else if (p.equals("/api/manufacturer/")) {
			return resp(200, manufacturers);
		} else if (p.equals("/api/firmware/meta/")) {
			JsonObject o = new JsonObject();
			o.addProperty("timestamp", modelsTimestamp);
			return resp(200, o);
		} else if (p.equals("/api/util/netcode/")) {
			return netcode(r, me);
		} else if (p.equals("/api/device/downlink-data/")) {
			String DID = r.s("DID");
			if (DID != null && !DID.isEmpty() && !hasAccess(me, DID))
				return resp(403, "Not valid owner");
			downlinks.add(r.body);
			Frame[] answer = wifi == null ? null : wifi.answer(DID, r.s("gateway_id"), r.s("data"));
			for (Frame f : answer == null ? new Frame[0] : answer)
				uplink(f, me.id);
			return resp(200, r.body);
		} else if (p.equals("/api/device/uplink-data/")) {
			List<Uplink> list = new ArrayList<>();
			for (Uplink u : uplinks) {
				if (u.account == me.id && (r.q("is_read") == null || u.is_read == Boolean.parseBoolean(r.q("is_read"))))
					list.add(u);
			}
			return resp(200, list);
		} else if ((m = match("/api/device/uplink-data/(\\d+)/", p)) != null) {
			Uplink u = uplinks.get(Integer.parseInt(m.group(1)) - 1);
			u.is_read = r.body.get("is_read").getAsBoolean();
			return resp(200, u);
		} else if (p.equals("/api/device/query-agent/")) {
			Integer time = agents.get(r.q("DID"));
			if (time == null || !hasAccess(me, r.q("DID")))
				return resp(404, "{\"detail\":\"Not found.\"}");
			JsonObject o = new JsonObject();
			o.addProperty("id", new ArrayList<>(agents.keySet()).indexOf(r.q("DID")) + 1);
			o.addProperty("DID", r.q("DID"));
			o.addProperty("connect_time", String.format("%08x", time));
			return resp(200, o);
		}
		return resp(404, "{\"detail\":\"Not found.\"}");
	}

	// ---------------------------------------------------------------- accounts

	private Resp signUp(Req r) {
		String email = r.s("email");
		String error = checkCode(email, r.s("code"));
		if (error != null)
			return resp(400, error);
		Account a = byEmail(email);
		// The deprecated form of this call sends a public key and creates new accounts only
		boolean deprecated = r.body.has("public_key");
		if (a != null && deprecated)
			return resp(409, "Account already exists");
		if (a == null) {
			a = new Account();
			accounts.add(a);
			a.id = accounts.size();
			a.uuid = hex(16);
			a.username = "user" + a.id;
			a.email = email;
		}
		a.password = r.s("password");
		a.push_token = r.s("push_token");
		a.app_username = r.s("app_username");
		a.app_version = r.s("app_version");
		if (deprecated) {
			a.public_key = r.s("public_key");
		} else {
			a.backup = r.body.get("backup").getAsBoolean();
			a.custom_password = r.body.get("custom_password").getAsBoolean();
		}
		signIn(a);
		return resp(201, privateAccount(a));
	}

	/** Checks and uses up the code mailed to the address; null when it is right. */
	private String checkCode(String email, String code) {
		long[] sent = codes.get(email);
		if (sent == null)
			return "Validation not exists";
		if (!String.format("%06d", sent[0]).equals(code))
			return "Validation not correct";
		if (System.currentTimeMillis() - sent[1] > CODE_LIFETIME)
			return "Validation expired";
		codes.remove(email);
		return null;
	}

	/** A new token (the old one becomes invalid) and a new login number and time. */
	private void signIn(Account a) {
		a.token = hex(20);
		a.login_number++;
		a.login_time = now();
	}

	private Resp updateAccount(Req r, Account me) throws Exception {
		if (r.body.has("push_token"))
			me.push_token = r.s("push_token");
		if (r.body.has("app_version"))
			me.app_version = r.s("app_version");
		if (r.body.has("backup"))
			me.backup = r.body.get("backup").getAsBoolean();
		if (r.body.has("password")) {
			me.password = r.s("password");
			me.custom_password = true;
		}
		if (r.body.has("app_username") && !Objects.equals(me.app_username, r.s("app_username"))) {
			me.app_username = r.s("app_username");
			// Everyone who shares a lock with this account hears of the new name
			for (Client c : clients) {
				Account admin = locks.get(c.DID).admin;
				if (c.is_actived && (c.account == me.id || admin == me))
					event("UPDATE_ACCOUNT", me, c.account == me.id ? admin : byId(c.account), c.DID, null, null, null, null);
			}
		}
		JsonObject account = publicAccount(me);
		account.addProperty("backup", me.backup);
		account.addProperty("simple_login_hash", loginHash(me, null));
		account.addProperty("login_number", me.login_number);
		account.addProperty("login_time", me.login_time);
		JsonObject o = new JsonObject();
		o.add("account", account);
		return resp(200, o);
	}

	private JsonObject privateAccount(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("email", a.email);
		o.addProperty("uuid", a.uuid);
		o.addProperty("username", a.username);
		o.addProperty("app_username", a.app_username);
		o.addProperty("token", a.token);
		o.addProperty("backup", a.backup);
		return o;
	}

	private JsonObject publicAccount(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("uuid", a.uuid);
		o.addProperty("email", a.email);
		o.addProperty("app_username", a.app_username);
		o.addProperty("custom_password", a.custom_password);
		o.addProperty("public_key", a.public_key);
		o.addProperty("start_version", START_VERSION);
		o.addProperty("end_version", END_VERSION);
		return o;
	}

	/**
	 * SHA-256 of [the lock's claim key] + the account's FID + login number (4 bytes) + login time (4
	 * bytes, big-endian): with the key it is the lock's login_hash, without it the simple_login_hash.
	 */
	private String loginHash(Account a, Lock lock) throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		if (lock != null)
			d.update(bytes(lock.key));
		d.update(bytes(a.uuid));
		d.update(ByteBuffer.allocate(8).putInt(a.login_number).putInt(a.login_time).array());
		return hex(d.digest());
	}

	// ---------------------------------------------------------------- locks, clients, credentials

	private Resp claim(Req r, Account me) {
		String DID = r.s("DID"), key = r.s("key");
		if (key == null || !key.matches("([0-9a-fA-F]{2})+"))
			return resp(400, "Not valid key");
		int rolling;
		try {
			rolling = Integer.parseInt(r.s("rolling_number"));
		} catch (NumberFormatException e) {
			return resp(400, "Not valid rolling number");
		}
		Lock lock = locks.get(DID);
		if (lock != null && rolling == lock.rolling)
			return resp(400, "Duplicate rolling number");
		if (lock != null && rolling < lock.rolling)
			return resp(400, "Not valid rolling number");
		if (lock == null) {
			lock = new Lock();
			lock.DID = DID;
			locks.put(DID, lock);
		} else if (lock.admin != me) {
			event("CLAIM_LOCK", me, lock.admin, DID, null, "" + rolling, null, null);
		}
		lock.admin = me;
		lock.rolling = rolling;
		lock.key = key;
		lock.name = r.s("name");
		lock.pairing_time = r.s("pairing_time");
		lock.mac_address = r.s("mac_address");
		lock.country = r.s("country");
		int seq = 0;
		for (Client c : clients) {
			if (c.DID.equals(DID))
				seq = Math.max(seq, c.latest_seq_number);
		}
		JsonObject o = new JsonObject();
		o.addProperty("latest_seq_number", seq);
		return resp(201, o);
	}

	private JsonObject lockInfo(Lock lock, Account me) throws Exception {
		JsonObject o = new JsonObject();
		o.addProperty("DID", lock.DID);
		o.addProperty("name", lock.name);
		o.addProperty("mac_address", lock.mac_address);
		o.addProperty("login_hash", loginHash(me, lock));
		return o;
	}

	private Client addClient(String DID, Account a) {
		Client c = new Client();
		clients.add(c);
		c.id = clients.size();
		c.DID = DID;
		c.account = a.id;
		c.account_uuid = a.uuid;
		c.account_email = a.email;
		return c;
	}

	/**
	 * FIDs the admin has that are accounts but not yet clients are added (server_auto_add); those of
	 * clients whose relation ended are ghosts.
	 */
	private Resp syncClients(Req r, Account me) {
		Lock lock = locks.get(r.s("DID"));
		if (lock == null || lock.admin != me)
			return resp(403, "No such lock");
		JsonArray added = new JsonArray(), unknown = new JsonArray(), active = new JsonArray(), ghosts = new JsonArray();
		for (JsonElement uuid : r.body.getAsJsonArray("uuids")) {
			Account a = byUuid(uuid.getAsString());
			if (a == null) {
				unknown.add(uuid);
			} else if (a != me && client(lock.DID, a) == null) {
				Client c = addClient(lock.DID, a);
				c.is_actived = true;
				added.add(gson.toJsonTree(c));
			} else if (client(lock.DID, a) != null && client(lock.DID, a).ended) {
				ghosts.add(uuid);
			}
		}
		for (Client c : clients) {
			if (c.DID.equals(lock.DID) && c.is_actived)
				active.add(gson.toJsonTree(c));
		}
		JsonObject o = new JsonObject();
		o.add("active_clients", active);
		o.add("server_auto_add", added);
		o.add("not_registered", unknown);
		o.add("ghost_clients", ghosts);
		return resp(200, o);
	}

	private Resp sendCredential(Req r, Account me) throws Exception {
		Lock lock = locks.get(r.s("DID"));
		if (lock == null || lock.admin != me)
			return resp(403, "Not valid owner");
		Account to = byEmail(r.s("client_email"));
		Client c = to == null ? null : client(lock.DID, to);
		if (c == null)
			return resp(404, "No such client");
		for (JsonObject old : credentials) {
			if (old.get("client").getAsInt() == c.id && old.get("seq_number").getAsString().equals(r.s("seq_number"))
					&& old.get("rolling_number").getAsString().equals(r.s("rolling_number")))
				return resp(409, "OTA already exists");
		}
		JsonObject cred = r.body.deepCopy();
		cred.remove("client_email");
		cred.remove("operation");
		cred.addProperty("uuid", hex(16));
		cred.addProperty("mac_address", lock.mac_address);
		cred.addProperty("login_hash", loginHash(to, lock));
		cred.addProperty("client", c.id);
		cred.addProperty("client_type", Integer.parseInt(r.s("client_type")));
		credentials.add(cred);
		c.latest_seq_number = Integer.parseInt(r.s("seq_number"));
		event(r.s("operation"), me, to, lock.DID, r.s("seq_number"), r.s("rolling_number"),
				r.base + "/api/ota/" + credentials.size() + "/", r.s("message"));
		return resp(201, cred);
	}

	/** A code from the lock's claim key over the settings: HMAC-SHA256, first 8 bytes, 8 digits (the app shows them as "1234 5678"). */
	private Resp netcode(Req r, Account me) throws Exception {
		Lock lock = locks.get(r.s("DID"));
		if (lock == null || lock.admin != me)
			return resp(403, "Not valid owner");
		StringBuilder text = new StringBuilder();
		for (String key : new String[]{"category", "type", "start", "duration_day", "duration_hour", "timezone",
				"pairing_time", "mac_address", "firmware_version"}) {
			if (!r.body.has(key))
				return resp(400, "Not valid " + key);
			text.append(r.s(key)).append('|');
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(bytes(lock.key), "HmacSHA256"));
		byte[] h = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject o = new JsonObject();
		o.addProperty("netcode", String.format("%08d", new BigInteger(1, java.util.Arrays.copyOf(h, 8))
				.mod(BigInteger.TEN.pow(8))));
		return resp(200, o);
	}

	// ---------------------------------------------------------------- backup, firmware, app

	/** Applies one backup item to the account's records; the exception name on failure, else null. */
	private String backup(Account me, JsonObject item) {
		String op = item.get("op").getAsString();
		if (op.equals("createLock")) {
			String[][] parts = {{"admin", "BPSAdmin"}, {"admin_account", "BPSAccount"}, {"lock", "BPSLock"},
					{"client", "BPSClient"}, {"client_account", "BPSAccount"}};
			for (String[] part : parts) {
				if (item.has(part[0]) && item.get(part[0]).isJsonObject())
					backup(me, part[1], item.getAsJsonObject(part[0]), "createOrUpdate");
			}
			return null;
		}
		return backup(me, item.get("class_name").getAsString(), item.getAsJsonObject("fields"), op);
	}

	private String backup(Account me, String className, JsonObject fields, String op) {
		// The lock is a required key of its records: one without it is refused, as the database refuses a null key
		for (String key : KEYS.getOrDefault(className, new String[0])) {
			if (key.endsWith("DID") && (fields.get(key) == null || fields.get(key).isJsonNull()))
				return "IntegrityError";
		}
		List<JsonObject> rows = me.saved.computeIfAbsent(className, k -> new ArrayList<>());
		JsonObject row = null;
		for (JsonObject o : rows) {
			boolean same = true;
			for (String key : KEYS.getOrDefault(className, new String[0]))
				same &= Objects.equals(o.get(key), fields.get(key));
			if (same)
				row = o;
		}
		if (op.equals("create") && row != null)
			return "IntegrityError";
		if ((op.equals("update") || op.equals("delete")) && row == null)
			return "DoesNotExist";
		if (op.equals("delete")) {
			rows.remove(row);
		} else if (row == null) {
			rows.add(fields.deepCopy());
		} else {
			for (Map.Entry<String, JsonElement> e : fields.entrySet())
				row.add(e.getKey(), e.getValue().deepCopy());
		}
		return null;
	}

	private Resp latestFirmware(Req r, String model) {
		JsonObject best = null;
		for (JsonElement e : firmwares) {
			JsonObject f = e.getAsJsonObject();
			if (model.equals(f.get("model_code_name").getAsString())
					&& (best == null || compare(version(f), version(best)) > 0))
				best = f;
		}
		if (best == null)
			return resp(404, "{\"detail\":\"Not found.\"}");
		int[] v = version(best);
		if (!best.has("file_url") || best.get("file_url").getAsString().isEmpty()) {
			String path = "/stub/firmware/" + model + "/" + v[0] + "." + v[1] + "." + v[2] + ".bin";
			firmwareFiles.put(path, firmwareImage(model, v[0] + "." + v[1] + "." + v[2]));
			best.addProperty("file_url", r.base + path);
		}
		JsonObject o = new JsonObject();
		o.addProperty("model", model);
		o.addProperty("version", v[0] + "." + v[1] + "." + v[2]);
		o.add("file_url", best.get("file_url"));
		return resp(200, o);
	}

	/** A new image of the model's firmware: the header (see the top), then code bytes. */
	private byte[] firmwareImage(String model, String version) {
		byte[] image = new byte[900 + random.nextInt(400)];
		random.nextBytes(image);
		Arrays.fill(image, 0, 32, (byte) 0);
		ByteBuffer.wrap(image).putShort((short) Integer.parseInt(model, 16)).putShort((short) 0).putInt(image.length);
		byte[] text = version.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, image, 16, text.length);
		return image;
	}

	private static int[] version(JsonObject firmware) {
		return new int[]{firmware.get("version_major").getAsInt(), firmware.get("version_minor").getAsInt(),
				firmware.get("version_patch").getAsInt()};
	}

	/** The newest APK (versions "a.b.c", with an "n" suffix for NFC builds) above the asked one. */
	private Resp latestApk(Req r) {
		boolean nfc = "True".equals(r.q("nfc"));
		int[] have = {Integer.parseInt(r.q("major")), Integer.parseInt(r.q("minor")), Integer.parseInt(r.q("patch"))};
		JsonObject best = null;
		int[] bestVersion = have;
		for (JsonElement e : apks) {
			String v = e.getAsJsonObject().get("version").getAsString();
			String[] parts = v.replace("n", "").split("\\.");
			int[] version = {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
			if (v.endsWith("n") == nfc && compare(version, bestVersion) > 0) {
				best = e.getAsJsonObject();
				bestVersion = version;
			}
		}
		return best == null ? resp(404, "{\"detail\":\"Not found.\"}") : resp(200, best);
	}

	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < 3; i++) {
			if (a[i] != b[i])
				return Integer.compare(a[i], b[i]);
		}
		return 0;
	}

	// ---------------------------------------------------------------- helpers

	private Event event(String operation, Account from, Account to, String DID, String seq, String roll, String url,
						String message) {
		Event e = new Event();
		events.add(e);
		e.id = "" + events.size();
		e.operation = operation;
		e.created_epoch = "" + now();
		e.timestamp_in_millis = System.currentTimeMillis();
		e.DID = DID;
		e.lock_name = locks.containsKey(DID) ? locks.get(DID).name : null;
		e.seq_number = seq;
		e.roll_number = roll;
		e.action_url = url;
		e.message = message;
		e.sender = from.id;
		e.sender_uuid = from.uuid;
		e.sender_email = from.email;
		e.sender_name = from.app_username;
		e.account = to.id;
		e.account_uuid = to.uuid;
		e.account_email = to.email;
		return e;
	}

	private void mail(String email, String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		mail.computeIfAbsent(email, k -> new ArrayList<>()).add(o);
	}

	private boolean hasAccess(Account a, String DID) {
		Lock lock = locks.get(DID);
		Client c = client(DID, a);
		return lock != null && (lock.admin == a || c != null && c.is_actived);
	}

	private Client client(String DID, Account a) {
		for (Client c : clients) {
			if (c.DID.equals(DID) && c.account == a.id)
				return c;
		}
		return null;
	}

	private Account byEmail(String email) {
		for (Account a : accounts) {
			if (a.email.equals(email))
				return a;
		}
		return null;
	}

	private Account byUuid(String uuid) {
		for (Account a : accounts) {
			if (a.uuid.equalsIgnoreCase(uuid))
				return a;
		}
		return null;
	}

	private Account byId(int id) {
		return accounts.get(id - 1);
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private String hex(int size) {
		byte[] b = new byte[size];
		random.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
