/*
 * Stand-in for the TuneBoss web servers: maps-server.example, patchserver.example,
 * registration.example and backend.example in one small HTTP server on 127.0.0.1 (any free port).
 * It serves the eight endpoints the app calls from webdata.json beside it (makes and models,
 * maps, patches), filters by the quoted make/model ('Yamaha') and pid as the real servers do, and
 * keeps registrations (create_user.php) and password backups (reg_pwd.php) in memory for a test
 * to read. A request missing a field gets {"success":0}. start() points the app's JSONParser at
 * it through the "tuneboss.server" setting; stop() clears the setting.
 */
package com.calmevex.tuneboss.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {

	private static final String[] USER_FIELDS = { "username", "phonenum", "tbid", "tbserialnum", "tbmake", "tbmodel",
			"tbfirstuse", "tbextra1" };
	private static final String[] BACKUP_FIELDS = { "serialnum", "email", "pwd" };

	private final JSONObject data;
	private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> passwordBackups = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private HttpServer server;

	public WebServer() {
		try {
			InputStream in = WebServer.class.getResourceAsStream("/webdata.json");
			data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			in.close();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("webdata.json: " + e, e);
		}
	}

	/** Starts the server, points tuneboss.server at it and returns its base URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String body;
				int code = 200;
				try {
					String answer = answer(ex.getRequestURI().getPath(), "POST".equals(ex.getRequestMethod())
							? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
					if (answer == null) {
						code = 404;
						answer = "Not Found";
					}
					body = answer;
				} catch (JSONException e) {
					code = 500;
					body = e.toString();
				}
				byte[] out = body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
				ex.sendResponseHeaders(code, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("tuneboss.server", base);
		return base;
	}

	public void stop() {
		System.clearProperty("tuneboss.server");
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** Registrations stored by create_user.php, oldest first, each the form's fields. */
	public List<Map<String, String>> registrations() {
		synchronized (registrations) {
			return new ArrayList<Map<String, String>>(registrations);
		}
	}

	/** Password backups stored by reg_pwd.php (serialnum, email, pwd), oldest first. */
	public List<Map<String, String>> passwordBackups() {
		synchronized (passwordBackups) {
			return new ArrayList<Map<String, String>>(passwordBackups);
		}
	}

	// The JSON answer to one request, or null for an unknown path.
	private String answer(String path, String form) throws JSONException {
		Map<String, String> in = parseForm(form);
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("get_list_of_make_model.php") || name.equals("get_patch_list_of_make_model2.php"))
			return products(data.getJSONArray("makes")).toString();
		if (name.equals("get_make_model_products.php"))
			return forMakeModel(data.getJSONArray("maps"), in).toString();
		if (name.equals("get_make_model_patches2.php"))
			return forMakeModel(data.getJSONArray("patches"), in).toString();
		if (name.equals("get_table_for_pid.php"))
			return forPid(data.getJSONArray("maps"), in).toString();
		if (name.equals("get_patch_table_for_pid2.php"))
			return forPid(data.getJSONArray("patches"), in).toString();
		if (name.equals("create_user.php"))
			return store(registrations, USER_FIELDS, in).toString();
		if (name.equals("reg_pwd.php"))
			return store(passwordBackups, BACKUP_FIELDS, in).toString();
		return null;
	}

	private static JSONObject forMakeModel(JSONArray items, Map<String, String> in) throws JSONException {
		if (!in.containsKey("make") || !in.containsKey("model"))
			return failure();
		String make = unquote(in.get("make"));
		String model = unquote(in.get("model"));
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getString("make").equals(make) && item.getString("model").equals(model))
				out.put(new JSONObject().put("pid", item.getString("pid")).put("tag", item.getString("tag")));
		}
		return out.length() == 0 ? failure().put("message", "No products found") : products(out);
	}

	private static JSONObject forPid(JSONArray items, Map<String, String> in) throws JSONException {
		if (!in.containsKey("pid"))
			return failure();
		String pid = unquote(in.get("pid"));
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getString("pid").equals(pid))
				return products(new JSONArray().put(new JSONObject().put("pid", pid).put("data", item.getString("data"))
						.put("filename", item.getString("filename")).put("tag", item.getString("tag"))));
		}
		return failure().put("message", "No product found");
	}

	private static JSONObject store(List<Map<String, String>> list, String[] fields, Map<String, String> in)
			throws JSONException {
		Map<String, String> row = new HashMap<String, String>();
		for (String f : fields) {
			if (!in.containsKey(f))
				return failure().put("message", "Required field(s) is missing");
			row.put(f, in.get(f));
		}
		list.add(row);
		return new JSONObject().put("success", 1);
	}

	private static JSONObject products(JSONArray products) throws JSONException {
		return new JSONObject().put("success", 1).put("products", products);
	}

	private static JSONObject failure() throws JSONException {
		return new JSONObject().put("success", 0);
	}

	// 'Honda' -> Honda: the pages quote every value as for SQL
	private static String unquote(String v) {
		if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
			return v.substring(1, v.length() - 1);
		return v;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> in = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return in;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			in.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return in;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1)
			buf.write(chunk, 0, n);
		return buf.toByteArray();
	}
}
