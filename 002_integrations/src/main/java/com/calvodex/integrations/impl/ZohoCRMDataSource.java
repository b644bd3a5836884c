/*
 * Pages through a Zoho module with select queries posted as JSON, newest key first. For
 * SalesOrders it also swaps each creator id in the result for the creator's first name.
 * getRequestBody builds each batch's query from the batch number, the smallest key seen so far and
 * the last sync time. postBatchProcess then records the new smallest key, so the next batch asks
 * for keys below it. Creator names come from a second request on the same instance, steered by the
 * isUserAPICall flag. They are cached in a static map shared by every instance until a run has no
 * more records.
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
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCRMDataSource extends HttpDataSourceImpl implements DataSource {


    /**
     * Static, so names cached by one instance are seen by every other ZohoCRMDataSource until
     * postIntegrationProcess clears the map.
     */
    private static LRUMap userMapLRU = new LRUMap(4000,null);

    private static Logger logger = Logger.getLogger(ZohoCRMDataSource.class.getName());
    private IntegrationContext context = null;
    private String fields;
    /**
     * Smallest primary key of the last processed page, and the bound for the next batch's "<"
     * condition.
     */
    private Long minPrimaryID;
    private String primaryKeyName;
    private String lastSyncedTime;
    private String apiName;
    /**
     * While true, getRequestBody builds the creator lookup query in place of the record query.
     */
    private boolean isUserAPICall = false;

    public ZohoCRMDataSource(IntegrationContext context) throws Exception {
        super(context);
        // 204 is accepted, so an empty no-content reply counts as allowed. postBatchProcess then
        // leaves it unparsed.
        allowedStatusCodes.add(204);
        lastSyncedTime = getParsedValue("$lastSyncTime");
        HashMap<String, String> defaultMap = context.getParams("default");

        this.context = context;
        minPrimaryID = 0L;
        apiName = defaultMap.get("apiName");
        primaryKeyName = defaultMap.get("primaryKeyID");

        setFields();
    }

    @Override
    protected String postBatchProcess(String response) throws Exception {

        /*
         * For sales orders, an unexpected status or an empty response leaves
         * nothing to process, hence it is returned as is.
         */
        if(context.getModuleName().equals("SalesOrders")) {
            if (!allowedStatusCodes.contains(getStatusCode()) || response.equals("")) {
                return response;
            }
            // Names must be swapped before updateSearchCriteriaID moves minPrimaryID. This way the
            // creator lookup query covers the same key range as the page just fetched.
            response = updateCreatedById(response);
        }
        if (!response.equals("")) {
            // An empty response has no data to read, so minPrimaryID keeps its previous value.
            updateSearchCriteriaID(response);
        }
        return response;
    }



    private String updateCreatedById(String response) {

        JSONObject responseJSON = new JSONObject(response);
        ArrayList userIdList = new ArrayList(getAllCreatedByIds(responseJSON));
        /*
         * If the response object has no uncached created by users, there is no
         * user lookup to make, hence it is skipped.
         */
        if(!userIdList.isEmpty()) {
            //Enable the flag for user api call
            isUserAPICall = true;
            try  {
                // The flag set above makes getRequestBody build the grouped creator query for this
                // request.
                String userJSONs = sendRequest();
                if(getStatusCode()!=200){
                    throw new Exception("Unable to get Created By user id");
                }
                JSONArray dataArray = new JSONObject(userJSONs).getJSONArray("data");
                for(int i = 0;i<dataArray.length();i++){
                    JSONObject userJSON = dataArray.getJSONObject(i);
                    String userId = userJSON.getString("Parent_Id.Created_By.id");
                    String userName = userJSON.optString("Parent_Id.Created_By.first_name");
                    // A name that is already cached is kept. optString yields an empty name when
                    // first_name is absent.
                    if(userMapLRU!=null&&!(userMapLRU.containsKey(userId))){
                        userMapLRU.put(userId, userName);
                    }
                }
            } catch (Exception e) {
                // Any failure of the lookup is logged and swallowed. Records then keep raw ids for
                // creators who are not yet cached.
                logger.log(Level.INFO,"Exception "+ e);
                e.printStackTrace();
            }
        }
        /*
         * User names are cached in the LRU map against their ids to avoid
         * repeated API calls for the same creator.
         * The following part finds the names and sets them in the response payload.
         */

        JSONArray respArray = responseJSON.getJSONArray("data");
        for(int i=0;i<respArray.length();i++){
            JSONObject obj = respArray.getJSONObject(i);
            if(obj.has("Parent_Id.Created_By.id")){
                String userID = obj.getString("Parent_Id.Created_By.id");
                if(userMapLRU!=null&&userMapLRU.containsKey(userID)){
                    // The id field is overwritten with the name, so later steps see the first name
                    // under Parent_Id.Created_By.id. Ids with no cached name stay as ids.
                    obj.put("Parent_Id.Created_By.id",userMapLRU.get(userID));
                }
            }
        }
        // Reset so that the next getRequestBody builds the record query again. This line is
        // reached even when the lookup failed, because the exception is caught above.
        isUserAPICall = false;
        return responseJSON.toString();
    }

    private Set getAllCreatedByIds(JSONObject obj){
        JSONArray dataArray = obj.getJSONArray("data");
        Set userIds = new HashSet();
        for(int index = 0;index<dataArray.length();index++){
            JSONObject dataJSON = dataArray.getJSONObject(index);
            // Only uncached ids are collected, so an empty set means every creator on the page is
            // already known.
            if(dataJSON.has("Parent_Id.Created_By.id")
                    && (userMapLRU==null || !(userMapLRU.containsKey(dataJSON.get("Parent_Id.Created_By.id"))))){
                //We need unique ids - hence using a set
                userIds.add(dataJSON.get("Parent_Id.Created_By.id"));
            }
        }
        return userIds;
    }

    private void updateSearchCriteriaID(String response){
        minPrimaryID = ZohoCRMIntegrationUtil.getLastItemID(response,primaryKeyName);
    }

    @Override
    protected byte[] getRequestBody() {
        JSONObject selectQueryJSON = new JSONObject();
        String fields = getFields();
        String comparator;
        // Batch 1 always starts over from key 0 with ">", which with descending order returns the
        // newest keys. Later batches use "<" with the smallest key of the previous page. Trace
        // with batch size 200: batch 1 returns keys 900 down to 701, minPrimaryID becomes 701, and
        // batch 2 asks for keys below 701.
        if(getBatchNumber().equals(1L)){
            comparator = ">";
            minPrimaryID = 0L;
        }
        else{
            comparator = "<";
        }
        String selectQuery;
        if(isUserAPICall) {
            selectQuery = ZohoCRMIntegrationUtil.getSalesOrdersSelectQuery("Parent_Id.Created_By.id,Parent_Id.Created_By.first_name",apiName, primaryKeyName, comparator, minPrimaryID.toString(),2);
            // Passing 0 opens no bracket. Because a WHERE already exists, this call closes the one
            // opened above, giving "WHERE (key > 0 AND Modified_Time > 'time')".
            selectQuery = ZohoCRMIntegrationUtil.appendConditionSelectQuery(selectQuery, ">", "Modified_Time", "'"+lastSyncedTime+"'",0);
            //To avoid getting duplicate entries, grouping by id
            selectQuery = selectQuery + " GROUP BY Parent_Id.Created_By.id,Parent_Id.Created_By.first_name";
        }else {
            selectQuery = ZohoCRMIntegrationUtil.getSalesOrdersSelectQuery(fields,apiName, primaryKeyName, comparator, minPrimaryID.toString(),2);
            selectQuery = ZohoCRMIntegrationUtil.appendConditionSelectQuery(selectQuery, ">", "Modified_Time", "'"+lastSyncedTime+"'",0);
        }
        // Descending order by key makes the last row of each page its smallest key, which is the
        // row getLastItemID reads.
        selectQuery = ZohoCRMIntegrationUtil.appendOrderBySelectQuery(selectQuery, primaryKeyName+" desc");
        selectQuery = ZohoCRMIntegrationUtil.appendLimitSelectQuery(selectQuery, getBatchSize().toString());
        selectQueryJSON.put("select_query", selectQuery);

        logger.log(Level.INFO, "Select Query - > {0}", selectQueryJSON.toString());
        // The bytes use the platform default charset.
        return selectQueryJSON.toString().getBytes();
    }

    public String getFields(){
        return fields;
    }

    public void setFields() {

        // The file is read from the plugin dir, then product, then module, then conf, and is named
        // <module>_integ.properties.
        String folder = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + context.getModuleName() + File.separator + "conf";

        String integFileName = folder + File.separator + context.getModuleName() + "_integ.properties";

        String fieldsCommaSeperated = "";
        FileInputStream integFIN = null;
        try {

            integFIN = new FileInputStream(integFileName);
            Properties integProps = new Properties();
            integProps.load(integFIN);

            Set fieldsSet = integProps.keySet();
            // Only the property values become query fields, and the keys are ignored. Their order
            // follows the key set iteration, not the order in the file.
            for (Object field : fieldsSet) {
                String CRMField = (String) integProps.get(field);
                if (CRMField != null) {
                    fieldsCommaSeperated = fieldsCommaSeperated + CRMField + ",";
                }
            }
            // Drops the trailing comma. If no values were read, substring(0, -1) throws, the catch
            // below logs it, and fields stays empty.
            fieldsCommaSeperated = fieldsCommaSeperated.substring(0, fieldsCommaSeperated.length() - 1);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cant access " + integFileName);
            e.printStackTrace();
        } finally {
            if (integFIN != null) {
                try {
                    integFIN.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //Sales orders always need their primary key and created time in the query
        if(context.getModuleName().equals("SalesOrders")) {
            // Parent_Id.id is appended even if already listed. Parent_Id.Created_Time is added
            // only when no substring match is found.
            fieldsCommaSeperated = fieldsCommaSeperated + ",Parent_Id.id";
            if(!fieldsCommaSeperated.contains("Parent_Id.Created_Time")){
                fieldsCommaSeperated = fieldsCommaSeperated + ",Parent_Id.Created_Time";
            }
        }

        this.fields = fieldsCommaSeperated;

    }

    @Override
    protected void postIntegrationProcess() {
        // The shared cache is cleared only after the final batch, so names are reused across all
        // batches of a run.
        if(!hasMoreRecords()) {
            userMapLRU.clear();
        }
    }
}
