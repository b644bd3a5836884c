/*
 * Turns a JSON response into a RecordHolder by reading an array of objects at a JsonPath and
 * copying each non-null value as a string. For the Requester module it also filters and rewrites
 * contacts by their account. The constructor loads the Account module's crm-to-MSP id mapping and
 * the set of accounts excluded from initial sync. getRecords then passes each record through
 * handleRecordForcontacts and keeps only the records it does not flag.
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;

public class ZohoCRMJSONToRecordConverter implements Converter {

    private static Logger logger = Logger.getLogger(ZohoCRMJSONToRecordConverter.class.getName());
    private String relPathOfGet;
    private IntegrationContext context = null;
    private Properties props = null;
    /**
     * Keys of the product's _Account map from the serialized excluded list. Set only for
     * Requester.
     */
    private Set excludedAccIds = null;

    public ZohoCRMJSONToRecordConverter(IntegrationContext context, String xpath) throws Exception {
        this.relPathOfGet = xpath;
        this.context = context;
        //For the Requester module, the Account's unique mapping properties file is loaded
        //along with the accounts excluded from the initial sync.
        //For other modules props stays null.
        if (context.getModuleName().equals("Requester")) {
            // A missing mapping file leaves props empty, so every record that has an account id is
            // dropped later.
            String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
            props = new Properties();
            File file = new File(filePath);
            FileInputStream fis = null;
            if (file.exists()) {
                try {
                    fis = new FileInputStream(file);
                    // A load failure propagates out of the constructor, and the finally block
                    // still closes the stream.
                    props.load(fis);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            getExcludedList();
        }
    }


    /**
     * Reads the excluded list from InitialSyncExcludedList.ser and stores the excluded account ids in excludedAccIds
     */
    private void getExcludedList() throws Exception {
        String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "InitialSyncExcludedList.ser";
        File initialfile = new File(filePath);
        // The file must hold a HashMap with an entry named product + "_Account", for example
        // "ZohoCRM_Account". Without that entry productMap is null, keySet throws, and
        // construction fails.
        HashMap accountInitialSyncMap = (HashMap) IntegrationUtil.getInstance().deserialize(initialfile);
        HashMap productMap = (HashMap) accountInitialSyncMap.get(context.getProductName() + "_Account");
        excludedAccIds = productMap.keySet();
    }


    @Override
    public RecordHolder getRecords(String stringOutput) throws Exception {
        RecordHolder records = new RecordHolder();

        ReadContext ctx = JsonPath.parse(stringOutput);

        Object respObj = null;
        try {
            // The path is expected to select an array of objects. A read failure is logged and
            // thrown.
            respObj = ctx.read(relPathOfGet);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caution!!!!!!!!!!!!!!!");
            logger.log(Level.WARNING, "Cannot parse output with path " + relPathOfGet);
            logger.log(Level.WARNING, e.getMessage());
            throw e;
        }
        // The path must select an array whose elements are maps. A single value or object makes
        // the cast throw ClassCastException.
        JSONArray respArray = (JSONArray) respObj;
        for (int arrayIndex = 0; arrayIndex < respArray.size(); arrayIndex++) {
            LinkedHashMap<String, String> dataMap = ((LinkedHashMap) (respArray.get(arrayIndex)));
            RecordImpl rec = new RecordImpl();
            for (String key : dataMap.keySet()) {
                Object value = dataMap.get(key);
                if (value != null) {
                    // String.valueOf turns numbers and nested structures into text. Keys with null
                    // values are left out of the record rather than stored empty.
                    rec.put(key, String.valueOf(value));
                }
            }
            records.add(rec);
        }


        if (context.getModuleName().equals("Requester")) {
            RecordHolder finalRecords = new RecordHolder();
            boolean ignore = false;

            // Record order is kept. A new holder is built rather than removing records in place.
            for (Record record : records.getAllRecords()) {
                ignore = this.handleRecordForcontacts((RecordImpl) record);
                if (!ignore) {
                    finalRecords.add(record);
                }
            }
            records = finalRecords;
        }
        return records;
    }


    /**
     * Flags records whose crm account id is excluded or has no mapped MSP account id,
     * and replaces the crm account id with the mapped MSP account id otherwise.
     */

    private boolean handleRecordForcontacts(RecordImpl record) {
        boolean ignore = false;
        try {

            String crmAccountId = record.getValue("Account_Name.id");
            // A record with no account id makes getProperty throw on the null key. The catch below
            // then keeps the record unchanged.
            String mspAccountId = props.getProperty(crmAccountId);
            // Example: crm id "A1" mapped to "7" and not excluded is kept with Account_Name.id
            // "7". If "A1" is excluded or unmapped, the record is dropped.
            if ((excludedAccIds.contains(crmAccountId) || ((crmAccountId != null) && (mspAccountId == null)))) {
                ignore = true; //drop contacts whose account is excluded or has no MSP mapping
                logger.log(Level.INFO, "Dropping contacts with crm account id-{0} ",crmAccountId );
            } else {
                record.put("Account_Name.id", mspAccountId);
            }
        } catch (Exception e) {
            // Any exception leaves ignore false, so the record is kept as it is.
            e.printStackTrace();
        }
        return ignore;
    }
}
