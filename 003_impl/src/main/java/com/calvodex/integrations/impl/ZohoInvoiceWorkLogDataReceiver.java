/*
 * Builds the JSON request body for one work-log record, made of a customer id and a list of line
 * items. getJSONString first stores the record's field map in detailsMap, and getLineItems then
 * reads that map, so it must only run after that assignment. The customer id comes from a
 * properties file read once per instance and cached in inverted form, keyed by account id. Each
 * work-log entry becomes one line item, plus a second item when it carries a non-zero OtherCharge.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoInvoiceWorkLogDataReceiver extends RestJsonReceiver{
private static Logger logger = Logger.getLogger(ZohoInvoiceWorkLogDataReceiver.class.getName());
private IntegrationContext context = null;
private String operation = null;
private static String pluginDir = IntegrationHandler.getPluginDir();

public ZohoInvoiceWorkLogDataReceiver(IntegrationContext context) {
	super(context);
	this.context = context;
}

private HashMap detailsMap = null;
private Record record = null;

@Override
public void initialize(String operation) throws Exception {
	this.operation = operation;
	super.initialize(operation);
}

@Override
public String getJSONString()
{
	// detailsMap must be set here before getLineItems runs, because that method reads
	// WorkLogDetails from it.
	detailsMap=getFieldMap();
	JSONObject outputJSON = new JSONObject();
	try {
		outputJSON.put("customer_id",getCustomerId(detailsMap.get("AccountId").toString()));
		outputJSON.put("line_items",getLineItems());
	}catch ( Exception e1 ) {
	    e1.printStackTrace();
	    // Any failure, such as an unmapped account or malformed work-log JSON, is rethrown
	    // unchecked, so no partial body is ever returned.
	    throw new RuntimeException(e1);
	}
	logger.log(Level.INFO, "OUTPUTJSON received");
	return outputJSON.toString();
}
private Properties customerIdMappingProps = null;
private String getCustomerId(String accountId) throws Exception{
	// The file is loaded at most once per instance. If it does not exist, the mapping stays empty
	// and every lookup throws below.
	if(customerIdMappingProps == null){
		String filepath = pluginDir+File.separator+context.getProductName()+File.separator+"Account"+File.separator+"conf"+File.separator;
		File uniquemappingfile = new File(filepath+"uniquemapping_" + context.getProductName() + "_MSP.properties");
		customerIdMappingProps = new Properties();
		FileInputStream fis = null;
		if(uniquemappingfile.exists()){
			try{
				fis = new FileInputStream(uniquemappingfile);
				customerIdMappingProps.load(fis);
			}
			finally{
				if(fis != null)
					fis.close();
			}
		}
		// The file's values are account ids, so the map is inverted to look up by account id. For
		// example, "C1=A9" becomes A9 -> C1.
		customerIdMappingProps = getReverse(customerIdMappingProps);
	}
	String customerId = null;
	if(customerIdMappingProps.containsKey(accountId)){
		customerId = customerIdMappingProps.get(accountId).toString();
	}
		logger.log(Level.INFO, "Customer ID####"+customerIdMappingProps);
		logger.log(Level.INFO, "Customer ID####"+customerId+"accountid is"+accountId);
		if(customerId == null)
			throw new Exception("Check if Account sync is done!, Customer id is not present for MSP-AccountID"+accountId);

	return customerId;
}

private JSONArray getLineItems() throws JSONException
{
	String worklogdetails=(String)detailsMap.get("WorkLogDetails");
	JSONArray workLogdetailsArray=new JSONArray(worklogdetails);
	JSONArray lineItemsArray=new JSONArray();
	for(int i=0;i<workLogdetailsArray.length();i++)
	{
		JSONObject worklogDetail=workLogdetailsArray.getJSONObject(i);
		String name=worklogDetail.getString("WorkLogType");
		String description=worklogDetail.getString("WorkLogDescription");
		String quantity=worklogDetail.get("Quantity").toString();
		JSONObject lineItemJSON=new JSONObject();
		lineItemJSON.put("name",name);
		lineItemJSON.put("quantity",quantity);
		lineItemJSON.put("description",description);
		// Rate is a per-unit price: TotalCharge 50 with quantity "4" gives rate "12.5". No rate is
		// set when TotalCharge is absent or zero.
		if(worklogDetail.has("TotalCharge") && worklogDetail.optDouble("TotalCharge", 0) != 0){
		lineItemJSON.put("rate", String.valueOf(worklogDetail.getDouble("TotalCharge")/Float.parseFloat(quantity)));
		}
		lineItemsArray.put(lineItemJSON);
		
		if(worklogDetail.has("OtherCharge") && worklogDetail.optDouble("OtherCharge", 0) != 0){
			// The line item is copied so that changing quantity and rate does not alter the item
			// already added. The extra item keeps the name and description but becomes quantity 1
			// at the OtherCharge rate.
			JSONObject clonedLineItemJSON = new JSONObject(lineItemJSON.toString());
			JSONObject otherChargeLineItem =  getOtherChargeLineItem(clonedLineItemJSON,worklogDetail.getDouble("OtherCharge"));
			lineItemsArray.put(otherChargeLineItem);
		}
	}
	return lineItemsArray;
}

private JSONObject getOtherChargeLineItem(JSONObject lineItem , Double othercharge){
	lineItem.put("quantity",1);
	lineItem.put("rate",othercharge);
	return lineItem;
}

/**
 * If two keys share a value, only the one enumerated last survives as the key for that value.
 */
private Properties getReverse(Properties prop) {
	Properties revprops=new Properties();
	Enumeration<String> propertyNames=(Enumeration<String>)prop.propertyNames();
	while(propertyNames.hasMoreElements()){
		String key = propertyNames.nextElement();
		String value = prop.getProperty(key);
		revprops.put(value, key);
	}
	return revprops;
}
}
