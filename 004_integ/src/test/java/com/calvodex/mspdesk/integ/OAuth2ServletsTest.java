/*
 * Drives the QuickBooks and Zoom OAuth callback servlets with mocked requests and responses, and
 * checks the page each writes and what each stores. The QuickBooks servlet keeps its tokens in the
 * product's properties file under a temporary plugin folder. The Zoom servlet keeps rows in a JSON
 * file under a temporary data folder. RemoteServices answers their token requests.
 */
package com.calvodex.mspdesk.integ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.mspdesk.integ.qb.servlet.QBOAuth2Servlet;
import com.calvodex.mspdesk.integ.zoom.ZoomOAuth2Servlet;
import com.calvodex.stubs.RemoteServices;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The callback servlets called as the container calls them, against the remote services' stand-in.
 */
public class OAuth2ServletsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private static RemoteServices remote;
	/**
	 * Kept from the last get() so a test can verify redirects on it.
	 */
	private HttpServletResponse response = null;

	@BeforeClass
	public static void startRemote() throws Exception {
		remote = RemoteServices.start(new File("../stubs/data.json"));
	}

	@AfterClass
	public static void stopRemote() {
		remote.stop();
	}

	@Before
	public void copySettings() throws Exception {
		File conf = folder.newFolder("plugins", "QuickBooksOnline", "conf");
		// Only the QuickBooks product file is copied, so module lookups see only product params.
		Files.copy(Path.of("../plugins/QuickBooksOnline/conf/QuickBooksOnline.properties"), conf.toPath().resolve("QuickBooksOnline.properties"));
		// The plugin root is two levels up from conf.
		System.setProperty("plugin.dir", conf.getParentFile().getParent());
		IntegrationUtil.saveParam("QuickBooksOnline", "consumer_key", "standin-qb-client");
		IntegrationUtil.saveParam("QuickBooksOnline", "consumer_secret", "standin-qb-secret");
		Files.copy(Path.of("../stubs/data/ZoomIntegration.json"), folder.getRoot().toPath().resolve("ZoomIntegration.json"));
		// The Zoom servlet reads and writes its rows in this folder.
		System.setProperty("data.dir", folder.getRoot().getPath());
	}

	/**
	 * A GET of the servlet with these parameters, as the container makes it; the page it wrote.
	 */
	private String get(HttpServlet servlet, String... nameValues) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("GET");
		// Names and values come in pairs; a parameter that is not listed reads as null from the
		// mock.
		for (int i = 0; i < nameValues.length; i += 2) {
			when(request.getParameter(nameValues[i])).thenReturn(nameValues[i + 1]);
		}
		StringWriter page = new StringWriter();
		response = mock(HttpServletResponse.class);
		// The page is collected in memory so the test can return it.
		when(response.getWriter()).thenReturn(new PrintWriter(page));
		// service() dispatches on getMethod(), which is why getMethod() is stubbed to GET.
		servlet.service(request, response);
		return page.toString();
	}

	@Test
	public void quickBooksCallbackSavesTheTokensAndTheCompany() throws Exception {
		// A successful callback writes only a script that closes the window.
		assertEquals("<script type=\"text/javascript\">window.close();</script>", get(new QBOAuth2Servlet(), "code", "qb-code-1", "realmId", "9130355"));
		String authorization = new IntegrationContext("QuickBooksOnline", "Account", "dataSource").getParams("headers").get("Authorization");
		assertTrue(authorization.startsWith("Bearer quickbooks-access-"));
		assertEquals("9130355", IntegrationUtil.getParam("QuickBooksOnline", "realm_id"));
		assertEquals("Northwind Services", IntegrationUtil.getParam("QuickBooksOnline", "CompanyName"));
		// 100 days from now, in milliseconds.
		long inHundredDays = System.currentTimeMillis() + 100L * 24 * 3600 * 1000;
		// The refresh token's expiry lies more than 100 days ahead.
		assertTrue(Long.parseLong(IntegrationUtil.getParam("QuickBooksOnline", "x_refresh_token_expires_at")) > inHundredDays);
		assertTrue(Long.parseLong(IntegrationUtil.getParam("QuickBooksOnline", "expires_at")) > System.currentTimeMillis());

		String refreshToken = IntegrationUtil.getParam("QuickBooksOnline", "refresh_token");
		// An expiry 100 days ahead means the token is still good, so no request is made and null
		// comes back.
		assertNull(IntegrationUtil.refreshToken(String.valueOf(inHundredDays), "standin-qb-client", "standin-qb-secret", refreshToken));
		// An expiry of 0 is in the past, so this asks for a new token.
		String refreshed = IntegrationUtil.refreshToken("0", "standin-qb-client", "standin-qb-secret", refreshToken);
		assertTrue(refreshed.startsWith("Bearer quickbooks-access-") && !refreshed.equals(authorization));
	}

	@Test
	public void quickBooksRefusalsReachTheUser() throws Exception {
		get(new QBOAuth2Servlet(), "error", "access_denied");
		// A refusal from the authorization server sends the user to the error page with the reason
		// URL-encoded.
		verify(response).sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="
				+ URLEncoder.encode("Message from QuickBooks Authorization Server : access_denied", "UTF-8"));

		get(new QBOAuth2Servlet(), "code", "qb-code-2", "realmId", "9130355");
		// The call before already used this code, so this one gets the token endpoint's error body
		// as its page.
		assertEquals("{\"error\":\"invalid_grant\"}", get(new QBOAuth2Servlet(), "code", "qb-code-2", "realmId", "9130355"));
	}

	private static Map<String, Object> zoomRows() throws Exception {
		Map<String, Object> rows = new HashMap<String, Object>();
		// Rows are objects of PARAMETER and PARAMVALUE; a later row with the same name wins.
		JSONArray table = new JSONArray(Files.readString(new File(System.getProperty("data.dir"), "ZoomIntegration.json").toPath()));
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.getJSONObject(i);
			rows.put(row.getString("PARAMETER"), row.get("PARAMVALUE"));
		}
		return rows;
	}

	@Test
	public void zoomCallbackSavesTheTokensEncrypted() throws Exception {
		assertTrue(get(new ZoomOAuth2Servlet(), "code", "zoom-code-1").contains("<strong>Success! </strong><br> Zoom is now connected to Help Desk."));
		Map<String, Object> rows = zoomRows();
		// Stored Base64-encoded, so they are decoded before checking.
		assertTrue(new String(Base64.getDecoder().decode((String) rows.get("access_token"))).startsWith("zoom-access-"));
		assertTrue(new String(Base64.getDecoder().decode((String) rows.get("refresh_token"))).startsWith("zoom-refresh-"));
		assertTrue(((Number) rows.get("expires_at")).longValue() > System.currentTimeMillis());

		// The same code a second time is refused, and the failure page shows the reason.
		assertTrue(get(new ZoomOAuth2Servlet(), "code", "zoom-code-1").contains("<strong>Failure! </strong><br> invalid_grant"));
		// A failed callback clears the stored access token to empty.
		assertEquals("", zoomRows().get("access_token"));
	}

	@Test
	public void zoomCallbackWithoutCodeFails() throws Exception {
		// A request with no code parameter gets the failure page with this message.
		assertTrue(get(new ZoomOAuth2Servlet()).contains("<strong>Failure! </strong><br> Zoom authentication failed: no authorization code was received."));
	}
}
