/*
 * Exchanges a stored grant code for Zoho OAuth tokens, and builds the COQL queries and JSON reads
 * that ZohoCRMDataSource uses while paging. accessTokenGenerator saves the Authorization header,
 * refresh token, expiry and refresh URL as product parameters, then points the product's data
 * sources at the matching API endpoints. The query helpers work by string concatenation and are
 * applied in the order: first condition, extra condition, order by, limit. getLastItemID reads the
 * cursor key from a page, and isCVID decides whether a parameter map switches the data source to
 * list requests.
 */
package com.calvodex.integrations;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCRMIntegrationUtil extends IntegrationUtil
{
	/**
	 * Eagerly created singleton returned by getInstance; the other shown members are static and do
	 * not use it.
	 */
	private static ZohoCRMIntegrationUtil integUtil = new ZohoCRMIntegrationUtil();
	private static Logger logger = Logger.getLogger( ZohoCRMIntegrationUtil.class.getName() );
	public static ZohoCRMIntegrationUtil getInstance()
	{
		return integUtil ;
	}
	public static void accessTokenGenerator(String product) throws Exception {
		
		logger.info("Generating Auth Token for " + product);
		
		String clientId = getParam(product, "consumer_key");
		String clientSecret = getParam(product, "consumer_secret");
		String domain = getParam(product,"domainCRM");
		String grantCode = getParam(product, "grantCodeCRM");
		String environment = "https://accounts.zoho."+domain;
		String redirectURI = "http://localhost:8080/servlet/DebugServlet";
		String tokenUrl = environment+"/oauth/v2/token";
		
		String content = "grant_type=authorization_code&client_id="+clientId+"&client_secret="+clientSecret+"&redirect_uri="+redirectURI+"&code="+grantCode;
		// The token request parameters are appended to the token URL as its query string.
		tokenUrl += ("?" + content);
		
		HttpURLConnection urlConnection = getHttpURLConnection("POST",tokenUrl,"application/json");
		urlConnection.connect();
	
		String response = getResponseBodyAsString(urlConnection);
		
		// A plain substring test gates the JSON parse, so any reply without access_token aborts
		// before any parameter is saved.
		if(response.indexOf("access_token") == -1){
			throw new Exception("Failed to generate Access Token. Try regenerating Authorization Code.");
		}
		JSONObject authResponse = new JSONObject(response);
		String accessToken = authResponse.getString("access_token");
		String refreshToken = authResponse.getString("refresh_token");
		Long expires_in = authResponse.getLong("expires_in");
		// A configured bearer prefix replaces the default "Bearer"; the Authorization value is the
		// prefix, a space, then the token.
		Object bearerObj = getParam(product, "bearer");
		String bearer = bearerObj == null ? "Bearer" : bearerObj.toString();
		String instanceUrl = authResponse.getString("api_domain");
		saveParam(product, "Authorization", bearer + " " + accessToken);
		saveParam(product, "refresh_token", refreshToken);
		// expires_at is an absolute epoch-millisecond time: expires_in 3600 at time T is saved as
		// T + 3,600,000.
		saveParam(product, "expires_at", String.valueOf(System.currentTimeMillis()+(expires_in*1000)));
		saveParam(product, "refreshURL", "https://accounts.zoho." +domain+"/oauth/v2/token");
		
		// One map is reused for every data source update, and its URL entry is overwritten before
		// each call.
		HashMap<String,String> param = new HashMap<String, String>();
		if("ZohoCRM".equals(product)){
			// All four CRM data sources share the COQL endpoint on the api_domain returned with
			// the token; ZohoCRMDataSource rewrites this URL for cvid requests.
			param.put("URL", instanceUrl+"/crm/v4/coql");
			updateDataSourceParam(product, "Account", param);
			updateDataSourceParam(product, "Requester", param);
			updateDataSourceParam(product, "Product", param);
			updateDataSourceParam(product, "SalesOrders", param);
		}
		else if("ZohoBooks".equals(product) || "ZohoInvoice".equals(product)){
			
			String url = "https://books.zoho.";
			if("ZohoInvoice".equals(product)){
				url = "https://invoice.zoho.";
			}
			param.put("URL", url+domain+"/api/v3/contacts");
			updateDataSourceParam(product, "Account", param);
			param.put("URL", url+domain+"/api/v3/contacts/contactpersons");
			updateDataSourceParam(product, "Requester", param);
			param.put("URL", url+domain+"/api/v3/invoices");
			updateDataSourceorReceiverParam(product, "WorkLog", param, "DataReceiver");
			
		}
		
		logger.info("Authorization for Zoho CRM is success.");
		
	}
	
	/**
	 * Returns the keyName field of the record at index info.count - 1 as a long. With the
	 * descending order that the data source requests, this is the smallest key on the page. A
	 * count of 0 or one beyond the array fails, and every failure is logged and rethrown wrapped.
	 */
	public static Long getLastItemID(String response ,String keyName)
			throws Exception {
		Long primaryID = null;
		try {
			JSONObject responseJSON = new JSONObject(response);
			JSONObject infoJSON = responseJSON.getJSONObject("info");
			JSONArray dataJSON = responseJSON.getJSONArray("data");
			int count = infoJSON.getInt("count");
			JSONObject minDataJSON = dataJSON.getJSONObject(count-1);
			primaryID = minDataJSON.getLong(keyName);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
					"Exception occured while getting the last Item ID  {0}", ex);
			 ex.printStackTrace();
			throw new Exception(ex);
		}
		return primaryID;
   }
	
	/**
	 * Builds "SELECT fields FROM apiName" plus its first WHERE condition; numberOfConditions sets
	 * how many opening brackets come before that condition.
	 */
	public static String getSalesOrdersSelectQuery(String fields, String apiName, String keyName, String comparator, String value,int numberOfConditions){
		
		String selectQuery = "SELECT "+fields+" FROM "+apiName;
		selectQuery = appendConditionSelectQuery(selectQuery, comparator, keyName, value.toString(), numberOfConditions);
		return selectQuery;
	}
	
	public static String appendOrderBySelectQuery(String selectQuery, String orderby){
		
		selectQuery = selectQuery+ " order by " + orderby;
		return selectQuery;
	}
	
	public static String appendLimitSelectQuery( String selectQuery,String limit){
		
		selectQuery= selectQuery+" limit  "+limit;
		return selectQuery;
	}
	
	/**
	 * With no WHERE yet, numberOfConditions - 1 brackets are opened; each later call adds AND, the
	 * condition and one closing bracket. With 2, the first call gives "WHERE (id > 0" and the next
	 * adds " AND Modified_Time > 't')".
	 */
	public static String appendConditionSelectQuery(String selectQuery, String comparator, String keyName, String value, int numberOfConditions){
		
		if(selectQuery.contains("WHERE")){
			
			selectQuery = selectQuery + " AND " + keyName +" "+comparator+" "+value+")";
			
		}else{
			String brackets = "";
			for(int condition=1;condition<numberOfConditions;condition++){
				
				brackets = brackets + "(";
				
			}
			selectQuery = selectQuery + " WHERE "+brackets+keyName +" "+comparator+" "+value;
		}
		return selectQuery;
	}
	
	
	/**
	 * True only when cvid is a String that parses as a long; a missing key, a non-String value or
	 * non-numeric text all reach the catch and give false.
	 */
	public static boolean isCVID(HashMap map){
		try{
			Long.parseLong((String)map.get("cvid"));
			logger.log(Level.INFO,"CVID : true");
			return true;
		}catch(Exception e){
			
			logger.log(Level.INFO,"CVID : false");
			return false;
			
		}
	}
}
