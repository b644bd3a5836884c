/*
 * Reads Zoho CRM records newest key first through COQL queries. When the parameters carry a
 * numeric cvid, it switches to GET requests on the module endpoint, paged by page number and then
 * by page token. Each COQL batch after the first asks for keys below the smallest key of the
 * previous page (minPrimaryID, updated in postBatchProcess) that were modified after the last sync
 * time. For SalesOrders, creator ids are replaced by first names, which are fetched through a
 * nested grouped query and cached in a static map that is cleared once paging ends. The field list
 * is read once at construction from the module's _integ.properties file.
 */
package com.calvodex.integrations.impl;

import com.adventnet.persistence.cache.LRUMap;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.ZohoCRMIntegrationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCRMDataSource extends HttpDataSourceImpl implements DataSource
{
	/**
	 * A static cache from creator id to first name, shared by all instances and cleared by
	 * postIntegrationProcess.
	 */
	private static LRUMap userMapLRU= new LRUMap(4000, null);
	private static Logger logger = Logger.getLogger( ZohoCRMDataSource.class.getName() );
	private IntegrationContext context = null;
	private String fields;
	/**
	 * Smallest primary key from the previous page; the next COQL query asks for keys below it.
	 */
	private Long minPrimaryID;
	private String primaryKeyName;
	private String lastSyncedTime;
	private String apiName;
	/**
	 * True only while the nested request in updateCreatedById runs, which switches getRequestBody
	 * to the creator query.
	 */
	private boolean isUserAPICall = false;
	private boolean isCVID = false;
	/**
	 * Page token from the latest cvid response; it is used once paging reaches 2000 records.
	 */
	private String nextPageToken;

	public ZohoCRMDataSource(IntegrationContext context) throws Exception
	{
		super(context);
		// A 204 reply is accepted and yields an empty, final batch.
		allowedStatusCodes.add(204);
		// The last sync time is resolved once here and placed in quotes in every COQL query.
		lastSyncedTime = getParsedValue("$lastSyncTime");
		HashMap<String,String> defaultMap = context.getParams("default");
		this.context = context;
		this.minPrimaryID = 0L;
		this.apiName = defaultMap.get("apiName");
		isCVID = ZohoCRMIntegrationUtil.isCVID(context.getParams("parameters"));
		this.primaryKeyName = defaultMap.get("primaryKeyID");
		setFields();
	}
	@Override
	protected String postBatchProcess(String response) throws Exception{
		
		// Acts only on an accepted, non-empty response. For cvid, it only stores next_page_token;
		// JSONObject.get throws if the token is absent. Other modules update minPrimaryID, and
		// SalesOrders first has its creator ids replaced.
		if(allowedStatusCodes.contains(getStatusCode()) && response != null && !"".equals(response)){
			if(isCVID){
				nextPageToken = new JSONObject(response).getJSONObject("info").get("next_page_token").toString();
				return response;
			}else if(context.getModuleName().equals("SalesOrders")){
				response = updateCreatedById(response);
			}
			updateSearchCriteriaID(response);
		}
		return response;
	}

    // Replaces the creator ids in the response with the creators' first names, fetching unknown ones first
    private String updateCreatedById(String response) {
    	
       JSONObject responseJSON = new JSONObject(response);
       // Only creator ids that are not yet cached are requested, so no nested request is sent when
       // every id is already known.
       ArrayList userIdList = new ArrayList<>(getAllCreatedByIds(responseJSON));
       if(!userIdList.isEmpty()){
    	   // This flag makes getRequestBody build the grouped creator query for the nested request
    	   // below, and it is cleared after that request. Once the nested request has run,
    	   // getStatusCode() reports its status; getBatch checks the status of the batch's own request.
    	   isUserAPICall = true;
    	   // A failure of the nested request is logged and swallowed, and records whose ids stay
    	   // uncached keep the raw id.
    	   try{
    		   String userJSONs = sendRequest();
    		   if(getStatusCode()!= 200 || userJSONs == null || "".equals(userJSONs.trim()))
    		   {
    			   throw new Exception("Unable to get Created By user id Status Code : "+getStatusCode());
    		   }
    		   JSONArray dataArray = new JSONObject(userJSONs).getJSONArray("data");
        	   for(int i=0 ; i<dataArray.length() ; i++){
        		   
        		   JSONObject userJSON = dataArray.getJSONObject(i);
        		   String userId = userJSON.getString("Parent_Id.Created_By.id");
        		   String userName = userJSON.optString("Parent_Id.Created_By.first_name");
        		   // The first name seen for an id is kept; optString gives an empty name when
        		   // first_name is absent.
        		   if(userMapLRU !=null && !userMapLRU.containsKey(userId)){
        			   userMapLRU.put(userId, userName);
        		   }
        		   
        	   }
    	   }catch(Exception e){
    		   
    		   logger.log(Level.INFO, "Exception "+e);
    		   
    		   e.printStackTrace();
    		   
    	   }
       }
       // Overwrites the Parent_Id.Created_By.id value in place with the cached first name, so this
       // field leaves here holding a name.
       JSONArray respArray = responseJSON.getJSONArray("data");
       for(int i =0 ;i<respArray.length();i++){
    	   
    	   JSONObject obj = respArray.getJSONObject(i);
    	   if(obj.has("Parent_Id.Created_By.id")){
    		   
    		   String userID = obj.getString("Parent_Id.Created_By.id");
    		   if(userMapLRU != null && userMapLRU.containsKey(userID)){
    			   
    			   obj.put("Parent_Id.Created_By.id", userMapLRU.get(userID));
    			   
    		   }
    		   
    	   }
    	   
       }
       isUserAPICall = false;
       return responseJSON.toString();
   }
    /**
     * A HashSet collects each uncached creator id once, even when many records share it.
     */
    private Set getAllCreatedByIds(JSONObject obj){
		
    	JSONArray dataArray = obj.getJSONArray("data");
    	Set userIds = new HashSet();
    	for(int index = 0; index < dataArray.length(); index++)
    	{
    		JSONObject dataJSON = dataArray.getJSONObject(index);
    		if(dataJSON.has("Parent_Id.Created_By.id") && (userMapLRU == null || !userMapLRU.containsKey(dataJSON.get("Parent_Id.Created_By.id")))){
    			
    			userIds.add(dataJSON.get("Parent_Id.Created_By.id"));
    			
    		}
    	}
    	
    	return userIds;
    }
    private void updateSearchCriteriaID(String response) throws Exception {
      
		// Depends on the descending key order from getRequestBody, so the last record holds the
		// page's smallest key.
		this.minPrimaryID = ZohoCRMIntegrationUtil.getLastItemID(response , primaryKeyName);
	}
	@SuppressWarnings("unchecked")
	protected byte[] getRequestBody() {
		
		JSONObject selectQueryJSON = new JSONObject();
		String fields = getFields();
		String comparator;
		
		// Batch 1 uses "> 0" to take every key; later batches use "<" with the previous minimum,
		// so a page ending at key 5000 makes the next query ask for keys below 5000.
		if(getBatchNumber().equals(1L)){
			comparator = ">";
			minPrimaryID = 0L;
			
		}else{
			comparator = "<";
		}
		String selectQuery;
		// The creator query keeps the batch filters but selects and groups only creator id and
		// first name, giving one row per distinct pair.
		if(isUserAPICall){
			selectQuery = ZohoCRMIntegrationUtil.getSalesOrdersSelectQuery("Parent_Id.Created_By.id,Parent_Id.Created_By.first_name", apiName, primaryKeyName, comparator, minPrimaryID.toString(), 2);
			// Passing 2 above opened one bracket, and this call closes it: WHERE (key > 0 AND
			// Modified_Time > 'time').
			selectQuery = ZohoCRMIntegrationUtil.appendConditionSelectQuery(selectQuery,">", "Modified_Time", "'"+lastSyncedTime+"'", 0);
            selectQuery=selectQuery+" GROUP BY Parent_Id.Created_By.id,Parent_Id.Created_By.first_name";
		}
		else{
			selectQuery = ZohoCRMIntegrationUtil.getSalesOrdersSelectQuery(fields, apiName, primaryKeyName, comparator, minPrimaryID.toString(), 2);
			selectQuery = ZohoCRMIntegrationUtil.appendConditionSelectQuery(selectQuery,">", "Modified_Time", "'"+lastSyncedTime+"'", 0);
		}
		selectQuery = ZohoCRMIntegrationUtil.appendOrderBySelectQuery(selectQuery, primaryKeyName + " desc");
		// Final shape: SELECT f FROM api WHERE (key < n AND Modified_Time > 't') order by key desc
		// limit  size, sent as the select_query member.
		selectQuery = ZohoCRMIntegrationUtil.appendLimitSelectQuery(selectQuery, getBatchSize().toString());
		
		selectQueryJSON.put("select_query", selectQuery);
		logger.log(Level.INFO,"Select Query - > {0}",selectQueryJSON.toString());
		
		return selectQueryJSON.toString().getBytes();
	}
	public String getFields()
	{
		return fields;
	}
	public void setFields()
	{
		// Reads <pluginDir>/<product>/<module>/conf/<module>_integ.properties, where each property
		// value names a Zoho field.
		String folder = IntegrationHandler.getPluginDir()+File.separator + context.getProductName()+File.separator+context.getModuleName()+File.separator+"conf";
		String integFileName = folder + File.separator + context.getModuleName() + "_integ.properties";
		String fieldsCommaSeperated = "";
		FileInputStream integFIN = null;
		try{
			integFIN = new FileInputStream(integFileName);
			Properties integProps = new Properties();
			integProps.load(integFIN);
			Set fieldsSet =  integProps.keySet();
			for(Object field : fieldsSet)
			{
				String CRMField = (String) integProps.get(field);
				if(CRMField!=null)
				{
					fieldsCommaSeperated = fieldsCommaSeperated + CRMField + ",";
				}
			}
			// Removes the trailing comma; a missing file or an empty property set is logged and
			// leaves the field list empty.
			fieldsCommaSeperated = fieldsCommaSeperated.substring(0,fieldsCommaSeperated.length()-1);
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Cant access "+integFileName);
			e.printStackTrace();
		}finally{
			if(integFIN!=null)
			{
				try {
					integFIN.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// SalesOrders also selects Parent_Id.id, and Parent_Id.Created_Time unless it is already
		// listed.
		if(context.getModuleName().equals("SalesOrders"))
		{
			fieldsCommaSeperated=fieldsCommaSeperated+",Parent_Id.id";
			if(!fieldsCommaSeperated.contains("Parent_Id.Created_Time")){
				fieldsCommaSeperated=fieldsCommaSeperated+",Parent_Id.Created_Time";
			}
		}
		this.fields = fieldsCommaSeperated;
	}
	@Override
	protected void postIntegrationProcess() {
		// Clears the shared creator cache after the final batch, so the next run looks names up
		// again.
		if ((!hasMoreRecords()))  {
			userMapLRU.clear();
		}
	}
	@Override
	protected String getQueryStringForGet(Map<String, String> parameters,boolean encode) throws Exception {
		
		if(isCVID){
			// Beyond 2000 records paging continues with the page token of the previous response
			if(getBatchNumber()*getBatchSize()>=2000L){
				
				parameters.put("page_token", nextPageToken);
				parameters.remove("page");
			}
			else
				parameters.put("page","$batchNumber");
			parameters.put("per_page", "$batchSize");
			parameters.put("fields", fields);
			logger.log(Level.INFO,"Parameters added page : {0} , per_page : {1} , fields : {2} ",new Object[]{parameters.get("page"),parameters.get("per_page"),parameters.get("fields")});
		}
		return super.getQueryStringForGet(parameters, encode);
	}
	@Override
	public void setHeaders(Map<String, String> headers) throws Exception {
		
		if(isCVID){
			// Cvid requests filter by modification time through this header instead of the COQL
			// Modified_Time condition.
			headers.put("If-Modified-Since", "$lastSyncTime");
			logger.log(Level.INFO,"Headers added If-Modified-Since : {0}",headers.get("If-Modified-Since"));
		}
		super.setHeaders(headers);
	}
	@Override
	protected String getTargetURL() {
		
		String targetURL = super.getTargetURL();
		logger.log(Level.INFO,"targetURL : {0}",targetURL);
		// Cvid calls reuse the configured COQL URL with coql replaced by apiName, e.g.
		// .../crm/v4/coql becomes .../crm/v4/SalesOrders.
		if(isCVID && targetURL.contains("coql")){
				targetURL = targetURL.replace("coql", apiName);
				logger.log(Level.INFO,"URL changed for CVID call : {0}",targetURL);
		}
			return targetURL;
	}
	@Override
	protected String getTargetMethod() {
		String method = super.getTargetMethod();
		logger.log(Level.INFO,"target Method : {0}",method);
		// Cvid calls are forced to GET whatever method is configured.
		if(isCVID && !method.equals("GET")){
			
			method = "GET";
			logger.log(Level.INFO,"Method changed for CVID call : {0}",method);
		}
		return method;
	}
}
