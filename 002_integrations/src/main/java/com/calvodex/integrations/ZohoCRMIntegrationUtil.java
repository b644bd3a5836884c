/*
 * Exchanges a Zoho authorization code for OAuth tokens, stores them as product parameters, and
 * points the product's module URLs at the matching Zoho endpoints. It also builds select query
 * strings in steps. getSalesOrdersSelectQuery opens the SELECT with its first WHERE condition,
 * appendConditionSelectQuery adds more conditions, and the order by and limit helpers finish the
 * string. getLastItemID reads the last row of a returned page so that callers can page downward by
 * key.
 */
package com.calvodex.integrations;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCRMIntegrationUtil extends IntegrationUtil {

    /**
     * Created eagerly, and the same instance is always returned by getInstance.
     */
    private static ZohoCRMIntegrationUtil integUtil = new ZohoCRMIntegrationUtil();

    public static ZohoCRMIntegrationUtil getInstance() {
        return integUtil;
    }

    private static Logger logger = Logger.getLogger(ZohoCRMIntegrationUtil.class.getName());

    /**
     * Sets down the access token and refresh token.
     */
    public static void accessTokenGenerator(String product) throws Exception {

        logger.info("Generating Auth Token for "+ product);

        String clientId = getParam(product, "consumer_key");
        String clientSecret = getParam(product, "consumer_secret");
        String domain = getParam(product, "domainCRM");
        String grantCode = getParam(product, "grantCodeCRM");
        String environment = "https://accounts.zoho."+domain;
        String redirectURI = "http://localhost:8080/servlet/DebugServlet";
        String tokenUrl = environment+"/oauth/v2/token";
        // The token request parameters travel in the URL query string of the POST rather than in a
        // request body.
        String content="grant_type=authorization_code&client_id="+clientId+"&client_secret="+clientSecret+"&redirect_uri="+redirectURI+"&code="+grantCode;
        tokenUrl=tokenUrl+"?"+content;
        HttpURLConnection urlConnection = getHttpURLConnection("POST", tokenUrl, "application/json");
        urlConnection.connect();

        String response = getResponseBodyAsString(urlConnection);
        // A reply without access_token, such as an error JSON for an expired or reused code, stops
        // here before any parameter is saved.
        if (response.indexOf("access_token") == -1) {
            throw new Exception("Failed to generate Access Token. Try regenerating Authorization Code.");
        }
        JSONObject authResponse = new JSONObject(response);
        String accessToken = authResponse.getString("access_token");
        String refreshToken = authResponse.getString("refresh_token");
        Long expires_in = authResponse.getLong("expires_in");
        Object bearerObj = getParam(product, "bearer");
        // The optional bearer parameter overrides the default prefix, so the saved Authorization
        // value has the form "Bearer <token>".
        String bearer = bearerObj == null ? "Bearer" : bearerObj.toString();
        String instanceUrl = authResponse.getString("api_domain");
        saveParam(product, "Authorization", bearer + " " + accessToken);
        saveParam(product, "refresh_token", refreshToken);
        // Expiry is stored as absolute epoch milliseconds: expires_in 3600 at current time T gives
        // T + 3,600,000.
        saveParam(product, "expires_at", String.valueOf(System.currentTimeMillis() + (expires_in * 1000)));
        saveParam(product, "refreshURL","https://accounts.zoho."+domain+"/oauth/v2/token");
        HashMap<String, String> param = new HashMap<>();

        // For ZohoCRM all four modules share one endpoint on the api_domain returned by the token
        // call. Books and Invoice instead use a fixed host on the configured domain.
        if ("ZohoCRM".equals(product)) {
            param.put("URL",instanceUrl+"/crm/v4/coql");
            updateDataSourceParam(product, "Account", param);
            updateDataSourceParam(product, "Requester", param);
            updateDataSourceParam(product, "Product", param);
            updateDataSourceParam(product, "SalesOrders", param);
        } else if ("ZohoBooks".equals(product) || "ZohoInvoice".equals(product)) {
            String url="https://books.zoho.";
            if("ZohoInvoice".equals(product)){
                url="https://invoice.zoho.";
            }
            // The same map is reused, so each put replaces URL before the next update call, and
            // each put must stay directly before its own update call.
            param.put("URL" , url+domain+"/api/v3/contacts");
            updateDataSourceParam(product,"Account",param);
            param.put("URL" , url+domain+"/api/v3/contacts/contactpersons");
            updateDataSourceParam(product,"Requester",param);
            param.put("URL" , url+domain+"/api/v3/invoices");
            updateDataSourceorReceiverParam(product, "WorkLog", param, "DataReceiver");
        }

        logger.info("Authorization for Zoho CRM is success.");
    }

    public static Long getLastItemID(String response, String keyName) {
        JSONObject responseJSON = new JSONObject(response);
        JSONObject infoJSON = responseJSON.getJSONObject("info");
        JSONArray dataJSON = responseJSON.getJSONArray("data");

        int count = infoJSON.getInt("count");

        // count - 1 indexes the last element of data. With results ordered by key descending, this
        // is the smallest key on the page. A count of zero gives index -1, and getJSONObject
        // throws.
        JSONObject minDataJSON = dataJSON.getJSONObject(count - 1);
        return minDataJSON.getLong(keyName);
    }

    public static String getSalesOrdersSelectQuery(String fields,String apiName, String keyName, String comparator, String value,int numberOfConditions){
        String selectQuery = "SELECT "+fields+" FROM "+apiName;
        // numberOfConditions says how many conditions the WHERE will hold, so that the brackets
        // can be opened up front.
        selectQuery = appendConditionSelectQuery(selectQuery, comparator, keyName, value.toString(),numberOfConditions);

        return selectQuery;
    }

    /**
     * Append order by part of the query.
     */
    public static String appendOrderBySelectQuery(String selectQuery,String orderby){
        selectQuery = selectQuery + " order by "+orderby ;
        return selectQuery;
    }

    public static String appendLimitSelectQuery(String selectQuery,String limit){
        selectQuery = selectQuery+" limit  "+limit;
        return selectQuery;
    }

    /**
     * Automatically appends brackets for extra AND conditions.
     */
    public static String appendConditionSelectQuery(String selectQuery,String comparator, String keyName, String value,int numberOfConditions ){
        String brackets="";
        // Once a WHERE exists, each added condition closes one bracket that was opened at the
        // start. Trace: with numberOfConditions 2 the first call gives "SELECT f FROM X WHERE (id
        // > 0", and a second call gives "... WHERE (id > 0 AND Modified_Time > 't')". The check is
        // case-sensitive and matches anywhere in the string.
        if(selectQuery.contains("WHERE")){
            selectQuery = selectQuery +" AND " +keyName+" "+comparator+" "+ value+")" ;
        }else {
            // Runs numberOfConditions - 1 times, so a value of 0 or 1 opens no bracket.
            for(int condition=1 ; condition<numberOfConditions ;condition++){
                brackets=brackets+"(";
            }
            selectQuery = selectQuery+ " WHERE "+ brackets+  keyName+" "+comparator+" "+value;
        }
        return selectQuery;
    }



}
