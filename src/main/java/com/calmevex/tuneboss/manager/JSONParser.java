package com.calmevex.tuneboss.manager;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Sends one HTTP request and reads the answer as a JSON object.
 * "GET" puts the parameters in the query string, "POST" sends them as a form.
 * On any failure an empty JSONObject is returned.
 * The JVM system property "tuneboss.server" (e.g. "http://127.0.0.1:8123"), unset on a phone,
 * replaces the scheme and host (and port) of every URL; path and query are kept.
 */
public class JSONParser {

	public JSONParser() {
	}

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			String query = encode(params);
			String target = redirect(url);
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && query.length() > 0) {
				// Appended with "&" when the URL already has a query string.
				target += (target.contains("?") ? "&" : "?") + query;
			}

			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (post) {
				byte[] body = query.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is the encoded body's byte count; URL-encoding leaves it pure ASCII.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			in.close();
			// An answer that is not a JSON object throws and ends in the empty object.
			return new JSONObject(buf.toString("UTF-8").trim());
		} catch (Exception e) {
			// HTTP error statuses also land here, since getInputStream throws for them; callers
			// cannot tell a failure from an empty answer.
			return new JSONObject();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(List<NameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), "UTF-8"));
				sb.append('=');
				// A null value is sent as "name=".
				sb.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	// Replaces scheme://host[:port] of the URL with the "tuneboss.server" setting, when set.
	private static String redirect(String url) {
		String server = System.getProperty("tuneboss.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		int hostStart = url.indexOf("://");
		int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
		String rest = pathStart < 0 ? "" : url.substring(pathStart);
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + rest;
	}
}
