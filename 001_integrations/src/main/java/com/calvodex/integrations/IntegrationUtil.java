/*
 * Keeps params in properties files under the plugin folder: <product>/conf/<product>.properties
 * for a product and <product>/<module>/conf/<component>.properties for a module's component.
 * Readers load a file anew on each call, and a missing file counts as empty. Writers load, change
 * and rewrite the whole file, and look params up by name alone, so a saved value keeps the type it
 * already has. It also opens HTTP connections, reads reply bodies and renews a QuickBooks token
 * once it has run out.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and writes the params of the plugin folder, and opens the connections. Each param is kept
 * as "<type>.<name>" in the product's or a module's properties file.
 */
public class IntegrationUtil {
	/**
	 * Shared instance; only deserialize() needs one.
	 */
	private static IntegrationUtil integUtil = new IntegrationUtil();
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	protected IntegrationUtil() {
	}

	public static IntegrationUtil getInstance() {
		return integUtil;
	}

	static File getProductFile(String product) {
		return new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + "conf", product + ".properties");
	}

	static File getComponentFile(String product, String module, String component) {
		return new File(IntegrationHandler.getPluginDir() + File.separator + product + File.separator + module + File.separator + "conf", component + ".properties");
	}

	static Properties load(File file) {
		Properties props = new Properties();
		// A missing file gives empty properties, so a product or module without settings reads as
		// having no params.
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				// getParams() and its callers declare no IOException, so a read failure is
				// rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		}
		return props;
	}

	/**
	 * The params of one type in a file, by name; an empty map where there are none.
	 */
	static HashMap<String, String> getParams(File file, String type) {
		HashMap<String, String> params = new HashMap<String, String>();
		Properties props = load(file);
		for (String key : props.stringPropertyNames()) {
			// The dot is part of the prefix, so type "default" matches "default.URL" and not
			// "defaultX.URL"; the name kept is what follows the dot, here "URL".
			if (key.startsWith(type + ".")) {
				params.put(key.substring(type.length() + 1), props.getProperty(key));
			}
		}
		return params;
	}

	/**
	 * The key "<type>.<name>" that holds a param, else null.
	 */
	private static String findKey(Properties props, String name) {
		for (String key : props.stringPropertyNames()) {
			// Compares what follows the first dot, so "headers.Authorization" matches
			// "Authorization"; a key without a dot is compared whole, since indexOf gives -1. When
			// two types share a name, the first key the iteration gives is taken, in no set order.
			if (key.substring(key.indexOf('.') + 1).equals(name)) {
				return key;
			}
		}
		return null;
	}

	private static void store(File file, Properties props) throws IOException {
		// Creates the conf folders, so a module's file can be written before it exists.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Rewrites the file whole; the order of keys and any comments in the file are not
			// kept.
			props.store(out, null);
		}
	}

	/**
	 * Saves each param under the type it has in the file; a new one is of type "default".
	 */
	private static void saveParams(File file, Map<String, String> params) throws IOException {
		Properties props = load(file);
		for (Map.Entry<String, String> param : params.entrySet()) {
			String key = findKey(props, param.getKey());
			// So saving "Authorization" over "headers.Authorization" keeps it a header, while
			// "refresh_token" with no key yet becomes "default.refresh_token".
			props.setProperty(key == null ? "default." + param.getKey() : key, param.getValue());
		}
		store(file, props);
	}

	/**
	 * A product param whatever its type, else null.
	 */
	public static String getParam(String product, String name) {
		// Reads only the product file, not a module's.
		return getProductParams(product, List.of(name)).get(name);
	}

	public static HashMap<String, String> getProductParams(String product, List<String> names) {
		HashMap<String, String> params = new HashMap<String, String>();
		Properties props = load(getProductFile(product));
		for (String name : names) {
			String key = findKey(props, name);
			// Names with no key are left out, so the map may be smaller than the list.
			if (key != null) {
				params.put(name, props.getProperty(key));
			}
		}
		return params;
	}

	public static void saveParam(String product, String name, String value) throws IOException {
		saveParams(getProductFile(product), Map.of(name, value));
	}

	public static void updateProductParams(String product, HashMap<String, String> params) throws IOException {
		saveParams(getProductFile(product), params);
	}

	public static void updateProductParamType(String product, String name, String type) throws IOException {
		File file = getProductFile(product);
		Properties props = load(file);
		// Moves the value to the new type's key and removes the old key, so only one copy remains;
		// "default.cvid" becomes "parameters.cvid".
		props.setProperty(type + "." + name, (String) props.remove(findKey(props, name)));
		store(file, props);
	}

	public static void updateDataSourceParam(String product, String module, HashMap<String, String> params) throws IOException {
		updateDataSourceorReceiverParam(product, module, params, "dataSource");
	}

	public static void updateDataSourceorReceiverParam(String product, String module, HashMap<String, String> params, String component) throws IOException {
		saveParams(getComponentFile(product, module, component), params);
	}

	public static HttpURLConnection getHttpURLConnection(String method, String url, String contentType) throws IOException {
		logger.info(method + " " + url);
		// The connection is not opened here; it opens when its body is written or its reply is
		// read.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	/**
	 * The body of the reply, an error body too; "" when there is none.
	 */
	public static String getResponseBodyAsString(HttpURLConnection connection) throws IOException {
		// A status of 400 or above has its body on the error stream, which may be null.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) {
			return "";
		}
		try (InputStream body = in) {
			// Decoded as UTF-8 whatever charset the reply states.
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public Object deserialize(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		}
	}

	/**
	 * Null while the QuickBooks token expires later than now; else a new token through the
	 * refresh_token grant, as "Bearer <access token>".
	 */
	public static String refreshToken(String expires_at, String client_id, String client_secret, String refresh_token) throws IOException {
		// expires_at is epoch milliseconds as text; a time in the past or equal to now leads to a
		// refresh, and text that is not a number throws.
		if (Long.parseLong(expires_at) > System.currentTimeMillis()) {
			return null;
		}
		HttpURLConnection connection = getHttpURLConnection("POST", "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer", "application/x-www-form-urlencoded");
		// Client credentials as HTTP Basic: Base64 of "id:secret".
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes()));
		connection.setRequestProperty("Accept", "application/json");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// Form-encoded body, matching the Content-Type set on the connection.
			out.write(("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh_token, "UTF-8")).getBytes());
		}
		// Read before the status check so a refusal can carry its body in the exception.
		String response = getResponseBodyAsString(connection);
		if (connection.getResponseCode() != 200) {
			throw new IOException("Unable to refresh the QuickBooks token : " + response);
		}
		// Only the access token is taken from the reply, prefixed so it can serve as an
		// Authorization header.
		return "Bearer " + new JSONObject(response).getString("access_token");
	}
}
