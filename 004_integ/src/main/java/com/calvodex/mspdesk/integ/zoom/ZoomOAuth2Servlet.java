/*
 * Handles the Zoom OAuth redirect: doGet takes the authorization code, exchanges it at the Zoom
 * token endpoint using the client credentials and redirect URI stored in the ZoomIntegration
 * table, and saves the returned tokens and expiry in that table. The table holds one row per
 * setting, named in the PARAMETER column with its value in PARAMVALUE. Client id and secret are
 * stored encrypted and decrypted before use, and new tokens are encrypted before they are saved.
 * Every outcome renders a small styled HTML message box built from localized strings, and the
 * finally block writes it.
 */
package com.calvodex.mspdesk.integ.zoom;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class ZoomOAuth2Servlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ZoomOAuth2Servlet.class.getName()); // NO I18N

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOGGER.log(Level.INFO, "Processing code from Zoom market place");
		// Set before getWriter is called, since the writer's encoding is fixed when it is
		// obtained.
		response.setCharacterEncoding("UTF-8");//No I18N
		response.setContentType("text/html");//No I18N
		PrintWriter out = null;
		// Filled by whichever branch runs and printed in the finally block, including when an
		// exception is rethrown.
		String respValue = null;
		SDResourceBundle bnd = null;
		try {
			bnd = new SDResourceBundle(request);
			out = response.getWriter();
			String code = request.getParameter("code");//No I18N

			// A missing or empty code skips the exchange and shows the authentication-failed
			// message.
			if (code != null && !"".equals(code)) { //No I18N

				// All ZoomIntegration rows are loaded once, and each setting is picked from that
				// DataObject, so the rows changed below can be saved together with a single
				// update.
				DataObject dObject = DataAccessUtil.getInstance().get("ZoomIntegration", (Criteria) null);
				Row client_id_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "client_id", 2));
				Row client_secret_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "client_secret", 2));
				Row access_token_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "access_token", 2));
				Row refresh_token_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "refresh_token", 2));
				Row expires_at_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "expires_at",
								2));
				Row redirect_uri_row = dObject.getRow("ZoomIntegration",
						new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "redirect_uri", 2));

				LOGGER.log(Level.INFO, "Going to create a access token.");
				String PostUrl = "https://zoom.us/oauth/token";
				PostMethod post = new PostMethod(PostUrl);
				post.setParameter("grant_type", "authorization_code");
				// The redirect URI comes from stored configuration and must match the one used
				// when the code was issued.
				post.setParameter("redirect_uri", (String) redirect_uri_row.get("PARAMVALUE"));
				post.setParameter("code", code);

				// Add authorization Basic <Base64 encoding of Client ID and Client Secret>
				String token = ServiceDeskUtil.getInstance().getDecryptedText((String) client_id_row.get("PARAMVALUE")) + ":"
						+ ServiceDeskUtil.getInstance().getDecryptedText((String) client_secret_row.get("PARAMVALUE"));
				post.setRequestHeader(new Header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(token.getBytes())));

				HttpClient httpclient = new HttpClient();
				// Success is judged from the JSON body rather than the status code: an "error" key
				// selects the failure branch, otherwise the token fields are read.
				httpclient.executeMethod(post);
				String resp = post.getResponseBodyAsString();
				JSONObject responseJSON = new JSONObject(resp);
				// On failure the stored tokens are blanked and expires_at is set to the current
				// time, so no earlier token remains and the stored expiry has already passed.
				if (responseJSON.has("error")) {
					LOGGER.log(Level.INFO, "Access token creation is failed. {0}", responseJSON.getString("error"));
					access_token_row.set("PARAMVALUE", "");
					refresh_token_row.set("PARAMVALUE", "");
					expires_at_row.set("PARAMVALUE", System.currentTimeMillis());
					dObject.updateRow(access_token_row);
					dObject.updateRow(refresh_token_row);
					dObject.updateRow(expires_at_row);
					// Hands the DataObject with its three changed rows to ResourcesUtil to be
					// saved.
					ResourcesUtil.getInstance().update(dObject);
					respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;"
							+ "margin-left: 30%;border: 1px solid transparent;border-radius: 4px;" + "padding: 15px;width: 30%;\">" + "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong>"
							+ "<br> " + responseJSON.getString("error") + "</div>";
				} else {
					LOGGER.log(Level.INFO, "Access token is created successfully. Going to save access token.");
					String access_token = responseJSON.getString("access_token");
					String refresh_token = responseJSON.getString("refresh_token");
					// Converts expires_in seconds to an absolute millisecond time; the 1000L
					// literal keeps the multiplication in long arithmetic, so 3600 gives now +
					// 3,600,000 without int overflow.
					Long expires_at = (responseJSON.getInt("expires_in") * 1000L) + System.currentTimeMillis();
					// Tokens are encrypted before storage, matching how the client credentials are
					// read back through getDecryptedText.
					access_token_row.set("PARAMVALUE", ServiceDeskUtil.getInstance().getEncryptedText(access_token));
					refresh_token_row.set("PARAMVALUE", ServiceDeskUtil.getInstance().getEncryptedText(refresh_token));
					expires_at_row.set("PARAMVALUE", expires_at);

					dObject.updateRow(access_token_row);
					dObject.updateRow(refresh_token_row);
					dObject.updateRow(expires_at_row);
					ResourcesUtil.getInstance().update(dObject);
					respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #3c763d;background-color: #dff0d8;border-color: #d6e9c6;"
							+ "margin-left: 30%;border: 1px solid transparent;border-radius: 4px;" + "padding: 15px;width: 30%;\">" + "<strong>" + bnd.getString("sdp.common.success") + "! </strong>"
							+ "<br> " + bnd.getString("sdp.more.zoom.authenticate.success", new String[] { SDDataManager.getInstance().getProductName(request) }) + "</div>";
				}

			} else {
				respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;"
						+ "margin-left: 30%;border: 1px solid transparent;border-radius: 4px;" + "padding: 15px;width: 30%;\">" + "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong>"
						+ "<br> " + bnd.getString("sdp.more.zoom.authenticate.failed") + "</div>";
			}
		} catch (Exception e) {
			e.printStackTrace();
			respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;"
					+ "margin-left: 30%;border: 1px solid transparent;border-radius: 4px;" + "padding: 15px;width: 30%;\">" + "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong>"
					+ "<br> " + e.getMessage() + "</div>";
			// The error HTML is still printed by the finally block before this exception leaves
			// the method.
			throw new ServletException(e);
		} finally {
			// out stays null if the failure came before getWriter, and then nothing is written.
			if (out != null) {
				out.print(respValue);
				out.close();
			}
		}

	}

}
