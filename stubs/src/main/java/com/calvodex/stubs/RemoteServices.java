// Stands in for the remote services that the back end calls: Zoho Accounts, Zoho CRM, Zoho Books /
// Zoho Invoice, QuickBooks Online and Zoom. Not their code: a small server written from the callers
// in this repository, answering from a data file (stubs/data.json).
package com.calvodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS on 127.0.0.1, port 443 (system property stubs.port), with the default SSL context: start
 * its JVM with javax.net.ssl.keyStore pointing at stubs/keystore.p12. Clients reach it by the
 * services' host names through the hosts file stubs/hosts (jdk.net.hosts.file) and trust it
 * through the same key store as trust store.
 */
public class RemoteServices {
	/**
	 * Requests are routed by path alone, whatever their HTTP method, so a GET on the invoices path
	 * creates an invoice here; Zoho Books lists invoices on GET and creates one only on POST.
	 */
	private static Logger logger = Logger.getLogger(RemoteServices.class.getName());
	/**
	 * Only this one query shape is understood, and any other query gets SYNTAX_ERROR, whereas Zoho
	 * CRM's COQL accepts a much wider grammar of conditions and clauses.
	 */
	private static final Pattern COQL = Pattern.compile("SELECT (.+?) FROM (\\w+) WHERE \\(?(\\S+) ([<>]) (\\d+) AND Modified_Time > '([^']*)'\\)?"
			+ "(?: GROUP BY (.+?))? order by (\\S+) desc limit\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

	private record Reply(int status, Object body) {
	}

	private final JSONObject data;
	private final HttpsServer server;
	/** Codes already exchanged, by service. */
	private final Map<String, Boolean> usedCodes = new ConcurrentHashMap<String, Boolean>();
	/** Access and refresh tokens issued, each to its service ("zoho", "quickbooks", "zoom"). */
	private final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	/** Page tokens of the CRM list endpoint, each the page it stands for. */
	private final Map<String, Integer> pageTokens = new ConcurrentHashMap<String, Integer>();
	private int invoiceCount = 0;

	private RemoteServices(JSONObject data) throws Exception {
		this.data = data;
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stubs.port", 443)), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::handle);
		server.start();
	}

	public static RemoteServices start(File dataFile) throws Exception {
		return new RemoteServices(new JSONObject(Files.readString(dataFile.toPath())));
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "stubs/data.json"));
		logger.info("Remote services stand-in started");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseForm(body));
			}
			reply = route(exchange, exchange.getRequestURI().getPath(), params, body);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Request failed", e);
			reply = new Reply(500, new JSONObject().put("code", "INTERNAL_ERROR").put("message", String.valueOf(e)));
		}
		logger.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status());
		byte[] bytes = reply.body() == null ? new byte[0] : reply.body().toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Reply route(HttpExchange exchange, String path, Map<String, String> params, String body) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		switch (path) {
		case "/oauth/v2/token":
			return zohoToken(params);
		case "/oauth2/v1/tokens/bearer":
			return basicToken("quickbooks", authorization, params, true);
		case "/oauth/token":
			// With refresh false, Zoom's refresh_token grant always gets invalid_grant here,
			// though Zoom's token endpoint accepts that grant.
			return basicToken("zoom", authorization, params, false);
		default:
		}
		if (path.startsWith("/v3/company/")) {
			String realm = path.split("/")[3];
			// Any path under a realm answers with that company's CompanyInfo, whatever entity or
			// query the rest of the path names, while QuickBooks Online serves a different
			// resource at each endpoint.
			if (!"quickbooks".equals(issued.get(token(authorization, "Bearer")))) {
				return new Reply(401, new JSONObject().put("error", "invalid_token"));
			}
			JSONObject company = data.getJSONObject("quickbooks_companies").optJSONObject(realm);
			return company == null ? new Reply(404, new JSONObject().put("error", "unknown company " + realm))
					: new Reply(200, new JSONObject().put("CompanyInfo", new JSONObject(company.toMap()).put("Id", realm)));
		}
		// Any scheme is accepted here, and a refresh token passes as well as an access token,
		// while Zoho's APIs want the Zoho-oauthtoken scheme with an access token.
		if (!"zoho".equals(issued.get(token(authorization, null)))) {
			return new Reply(401, new JSONObject().put("code", "INVALID_TOKEN").put("message", "invalid oauth token"));
		}
		if (path.equals("/crm/v4/coql")) {
			return coql(new JSONObject(body).getString("select_query"));
		}
		if (path.startsWith("/crm/v4/")) {
			return crmList(path.substring("/crm/v4/".length()), params, exchange.getRequestHeaders().getFirst("If-Modified-Since"));
		}
		// organization_id is never checked here, though Zoho Books requires it on every call, and
		// created invoices are not kept, so no later request can read them back.
		if (path.equals("/api/v3/invoices")) {
			return invoice(new JSONObject(body.isEmpty() ? "{}" : body));
		}
		if (path.equals("/api/v3/contacts/contactpersons")) {
			List<JSONObject> persons = new ArrayList<JSONObject>();
			for (JSONObject contact : list(data.getJSONArray("contacts"))) {
				for (JSONObject person : list(contact.optJSONArray("contact_persons"))) {
					persons.add(new JSONObject(person.toMap()).put("contact_id", contact.get("contact_id")));
				}
			}
			return page("contact_persons", persons, params);
		}
		if (path.startsWith("/api/v3/contacts/")) {
			JSONObject contact = contact(path.substring("/api/v3/contacts/".length()));
			return contact == null ? new Reply(404, new JSONObject().put("code", 1002).put("message", "Contact does not exist."))
					: new Reply(200, new JSONObject().put("code", 0).put("contact", contact));
		}
		if (path.equals("/api/v3/contacts")) {
			List<JSONObject> summaries = new ArrayList<JSONObject>();
			for (JSONObject contact : list(data.getJSONArray("contacts"))) {
				JSONObject summary = new JSONObject();
				for (String key : contact.keySet()) {
					if (!(contact.get(key) instanceof JSONObject || contact.get(key) instanceof JSONArray)) {
						summary.put(key, contact.get(key));
					}
				}
				summaries.add(summary);
			}
			return page("contacts", summaries, params);
		}
		return new Reply(404, new JSONObject().put("code", "NOT_FOUND").put("message", path));
	}

	/**
	 * The token of an Authorization header "<scheme> <token>", the scheme being any or the one given.
	 */
	private static String token(String authorization, String scheme) {
		String[] parts = authorization == null ? new String[0] : authorization.split(" ");
		return parts.length == 2 && (scheme == null || scheme.equals(parts[0])) ? parts[1] : "";
	}

	private JSONObject issue(String service, String code) {
		usedCodes.put(service + ":" + code, true);
		String accessToken = service + "-access-" + UUID.randomUUID();
		String refreshToken = service + "-refresh-" + UUID.randomUUID();
		issued.put(accessToken, service);
		issued.put(refreshToken, service);
		// expires_in is only reported: tokens stay valid for the life of this server, unlike the
		// services' tokens, which lapse after that many seconds.
		return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", 3600).put("token_type", "bearer");
	}

	private boolean isClient(String service, String clientId, String clientSecret) {
		JSONObject client = data.getJSONObject("clients").getJSONObject(service);
		return client.getString("client_id").equals(clientId) && client.getString("client_secret").equals(clientSecret);
	}

	/**
	 * Any non-empty code not yet used is accepted, since no authorization step here hands codes
	 * out; the services accept only codes they issued, and only for a short time.
	 */
	private boolean isNewCode(String service, String code) {
		return code != null && !code.isEmpty() && !usedCodes.containsKey(service + ":" + code);
	}

	private Reply zohoToken(Map<String, String> params) {
		String code = params.get("code");
		// Only the authorization_code grant is accepted and redirect_uri is never checked, while
		// Zoho Accounts also takes a refresh_token grant and wants the redirect_uri the code was
		// issued for.
		if (!"authorization_code".equals(params.get("grant_type")) || !isClient("zoho", params.get("client_id"), params.get("client_secret")) || !isNewCode("zoho", code)) {
			return new Reply(200, new JSONObject().put("error", "invalid_code"));
		}
		return new Reply(200, issue("zoho", code).put("api_domain", "https://www.zohoapis.com"));
	}

	/**
	 * A token endpoint with the client in a Basic header: an unused code, or with refresh a refresh
	 * token that it issued, gets new tokens.
	 */
	private Reply basicToken(String service, String authorization, Map<String, String> params, boolean refresh) {
		String[] client = new String(Base64.getDecoder().decode(token(authorization, "Basic")), StandardCharsets.UTF_8).split(":", 2);
		if (client.length != 2 || !isClient(service, client[0], client[1])) {
			return new Reply(401, new JSONObject().put("error", "invalid_client"));
		}
		String grantType = params.get("grant_type");
		String code = params.get("code");
		if ("authorization_code".equals(grantType) && isNewCode(service, code)) {
			return new Reply(200, issue(service, code).put("x_refresh_token_expires_in", 8726400));
		}
		String refreshToken = params.get("refresh_token");
		if (refresh && "refresh_token".equals(grantType) && refreshToken != null && service.equals(issued.remove(refreshToken))) {
			return new Reply(200, issue(service, refreshToken).put("x_refresh_token_expires_in", 8726400));
		}
		return new Reply(400, new JSONObject().put("error", "invalid_grant"));
	}

	private Reply coql(String query) {
		Matcher m = COQL.matcher(query);
		if (!m.matches()) {
			return new Reply(400, new JSONObject().put("code", "SYNTAX_ERROR").put("message", query));
		}
		String keyName = m.group(3);
		long bound = Long.parseLong(m.group(5));
		OffsetDateTime modifiedAfter = OffsetDateTime.parse(m.group(6));
		int limit = Integer.parseInt(m.group(9));
		List<JSONObject> records = list(data.getJSONObject("crm").getJSONArray(m.group(2)));
		records.sort(Comparator.comparingLong((JSONObject record) -> Long.parseLong(String.valueOf(lookup(record, keyName)))).reversed());
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject record : records) {
			long key = Long.parseLong(String.valueOf(lookup(record, keyName)));
			if ((m.group(4).equals(">") ? key > bound : key < bound) && OffsetDateTime.parse(record.getString("Modified_Time")).isAfter(modifiedAfter)) {
				JSONObject row = new JSONObject();
				for (String field : m.group(1).split(",")) {
					Object value = lookup(record, field.trim());
					row.put(field.trim(), value == null ? JSONObject.NULL : value);
				}
				if (m.group(7) == null || rows.stream().noneMatch(row::similar)) {
					rows.add(row);
				}
			}
		}
		if (rows.isEmpty()) {
			return new Reply(204, null);
		}
		List<JSONObject> page = rows.subList(0, Math.min(limit, rows.size()));
		return new Reply(200, new JSONObject().put("data", page).put("info", new JSONObject().put("count", page.size()).put("more_records", rows.size() > limit)));
	}

	/**
	 * The records of a custom view modified after If-Modified-Since, with the asked fields, paged
	 * by page or by the token handed out with the page before.
	 */
	private Reply crmList(String module, Map<String, String> params, String ifModifiedSince) {
		// A request without a known cvid is refused here, while Zoho CRM lists all of a module's
		// records when cvid is left out.
		JSONArray view = data.getJSONObject("custom_views").optJSONArray(params.getOrDefault("cvid", ""));
		if (view == null) {
			return new Reply(400, new JSONObject().put("code", "INVALID_DATA").put("message", "invalid cvid"));
		}
		List<Object> viewIds = view.toList();
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (JSONObject record : list(data.getJSONObject("crm").getJSONArray(module))) {
			if (viewIds.contains(record.getString("id")) && (ifModifiedSince == null
					|| OffsetDateTime.parse(record.getString("Modified_Time")).isAfter(OffsetDateTime.parse(ifModifiedSince)))) {
				JSONObject selected = new JSONObject();
				for (String field : params.getOrDefault("fields", "id").split(",")) {
					Object value = lookup(record, field);
					if (value != null) {
						JSONObject parent = selected;
						String[] names = field.split("\\.");
						for (int i = 0; i < names.length - 1; i++) {
							parent = parent.has(names[i]) ? parent.getJSONObject(names[i]) : putObject(parent, names[i]);
						}
						parent.put(names[names.length - 1], value);
					}
				}
				records.add(selected);
			}
		}
		int perPage = Integer.parseInt(params.getOrDefault("per_page", "200"));
		Integer page = params.containsKey("page_token") ? pageTokens.remove(params.get("page_token")) : Integer.valueOf(params.getOrDefault("page", "1"));
		if (page == null) {
			return new Reply(400, new JSONObject().put("code", "INVALID_DATA").put("message", "invalid page_token"));
		}
		int from = (page - 1) * perPage;
		if (from >= records.size()) {
			return new Reply(204, null);
		}
		int to = Math.min(from + perPage, records.size());
		String nextPageToken = null;
		if (to < records.size()) {
			nextPageToken = UUID.randomUUID().toString();
			pageTokens.put(nextPageToken, page + 1);
		}
		return new Reply(200, new JSONObject().put("data", records.subList(from, to)).put("info", new JSONObject().put("count", to - from)
				.put("page", page).put("per_page", perPage).put("more_records", to < records.size())
				.put("next_page_token", nextPageToken == null ? JSONObject.NULL : nextPageToken)));
	}

	private static JSONObject putObject(JSONObject parent, String name) {
		JSONObject child = new JSONObject();
		parent.put(name, child);
		return child;
	}

	private Reply page(String name, List<JSONObject> items, Map<String, String> params) {
		int perPage = Integer.parseInt(params.getOrDefault("per_page", "200"));
		int page = Integer.parseInt(params.getOrDefault("page", "1"));
		int from = Math.min((page - 1) * perPage, items.size());
		int to = Math.min(from + perPage, items.size());
		return new Reply(200, new JSONObject().put("code", 0).put("message", "success").put(name, items.subList(from, to))
				.put("page_context", new JSONObject().put("page", page).put("per_page", perPage).put("has_more_page", to < items.size())));
	}

	private JSONObject contact(String contactId) {
		for (JSONObject contact : list(data.getJSONArray("contacts"))) {
			if (contact.getString("contact_id").equals(contactId)) {
				return contact;
			}
		}
		return null;
	}

	private synchronized Reply invoice(JSONObject request) {
		if (contact(request.optString("customer_id")) == null) {
			return new Reply(400, new JSONObject().put("code", 1002).put("message", "Customer does not exist."));
		}
		JSONArray lineItems = request.optJSONArray("line_items");
		double total = 0;
		for (JSONObject item : list(lineItems)) {
			if (!item.has("name") || !item.has("quantity")) {
				return new Reply(400, new JSONObject().put("code", 15).put("message", "Every line item needs a name and a quantity."));
			}
			total += Double.parseDouble(String.valueOf(item.get("quantity"))) * Double.parseDouble(String.valueOf(item.opt("rate") == null ? 0 : item.get("rate")));
		}
		if (lineItems == null || lineItems.isEmpty()) {
			return new Reply(400, new JSONObject().put("code", 15).put("message", "An invoice needs line items."));
		}
		JSONObject invoice = new JSONObject().put("invoice_id", String.valueOf(++invoiceCount)).put("customer_id", request.get("customer_id"))
				.put("line_items", lineItems).put("total", total);
		return new Reply(201, new JSONObject().put("code", 0).put("message", "The invoice has been created.").put("invoice", invoice));
	}

	/**
	 * The value at a dotted path of nested objects, else null.
	 */
	private static Object lookup(JSONObject record, String path) {
		Object value = record;
		for (String name : path.split("\\.")) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
		}
		return value == JSONObject.NULL ? null : value;
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}
}
