/*
 * Converts a JSON response into a RecordHolder. When the parameters mark it as isCVID, the parent
 * template converter does the parsing; otherwise each object in the array at the configured
 * JsonPath becomes a RecordImpl of string values. For the Requester module, the constructor also
 * loads an account-id mapping file and an excluded-account set from the product's Account conf
 * directory. getRecords then filters every record through handleRecordForcontacts, which rewrites
 * or drops records by account id.
 */
package com.calvodex.integrations.impl;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ReadContext;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationUtil;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;
import com.calvodex.integrations.ZohoCRMIntegrationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minidev.json.JSONArray;

public class ZohoCRMJSONToRecordConverter extends HttpJSONTemplateConverter
{
    private static Logger logger = Logger.getLogger(ZohoCRMJSONToRecordConverter.class.getName());

    /**
     * Fixed at construction and chooses between the parent parser and the JsonPath array parsing
     * below.
     */
    private boolean isCVID = false;
    /**
     * Maps a CRM account id to the MSP account id; set only for the Requester module, the only
     * module whose records reach handleRecordForcontacts.
     */
    private Properties props = null;
    private Set excludedAccIds = null;

    public ZohoCRMJSONToRecordConverter(IntegrationContext context,
        String xpath) throws Exception {
        this.relPathOfGet = xpath;
        this.context = context;
        this.isCVID = ZohoCRMIntegrationUtil.isCVID(context.getParams("parameters"));
        if(this.context.getModuleName().equals("Requester")) {
            String filePath = IntegrationHandler.getPluginDir() + File.separator + this.context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + this.context.getProductName() + "_MSP.properties";
            this.props = new Properties();
            File file = new File(filePath);
            FileInputStream fis = null;
            // A missing mapping file leaves props empty, so every contact with a non-null account
            // id later fails the mapping lookup and is dropped.
            if(file.exists()) {
                try {
                    fis = new FileInputStream(file);
                    this.props.load(fis);
                }
                finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            getExcludedList();
        }
    }

    private void getExcludedList() throws Exception {
        String filePath = IntegrationHandler.getPluginDir() + File.separator + this.context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "InitialSyncExcludedList.ser";
        File initialfile = new File(filePath);
        HashMap accountInitialSyncMap = (HashMap)IntegrationUtil.getInstance().deserialize(initialfile);
        // If the deserialized map has no "<product>_Account" entry, productMap is null and keySet
        // throws, so construction fails.
        HashMap productMap = (HashMap)accountInitialSyncMap.get(this.context.getProductName()+"_Account");
        this.excludedAccIds = productMap.keySet();
    }

    @Override
    public RecordHolder getRecords(String stringOutput) throws Exception {
        RecordHolder records = new RecordHolder();
        if(this.isCVID) {
            records = super.getRecords(stringOutput);
        }
        else {
            ReadContext ctx = JsonPath.parse(stringOutput);
            Object respObj = null;
            try {
                respObj = ctx.read(this.relPathOfGet);
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Caution!!!!!!!!!!!!!!!");
                logger.log(Level.WARNING, "Cannot parse output with path " + this.relPathOfGet);
                logger.log(Level.WARNING, e.getMessage());
                throw e;
            }
            // The path must select a JSON array of objects; any other result fails this cast with
            // a ClassCastException.
            JSONArray respArray = (JSONArray)respObj;
            for(int arrayIndex = 0; arrayIndex < respArray.size(); arrayIndex++) {
                LinkedHashMap<String, String> dataMap = (LinkedHashMap)respArray.get(arrayIndex);

                RecordImpl rec = new RecordImpl();
                for(String key : dataMap.keySet()) {
                    Object value = dataMap.get(key);
                    // Null fields are left out, so the record lacks that key rather than holding
                    // "null"; numbers and booleans become their string form.
                    if (value != null) {
                        rec.put(key, String.valueOf(value));
                    }
                }
                records.add(rec);
            }

        }


        if(this.context.getModuleName().equals("Requester")) {
            // Filtering builds a new holder rather than removing records from the one being
            // iterated.
            RecordHolder finalRecords = new RecordHolder();
            boolean ignore = false;
            for (Record record : records.getAllRecords()) {
                ignore = handleRecordForcontacts((RecordImpl) record);
                if (!ignore) {
                    finalRecords.add(record);
                }
            }
            records = finalRecords;
        }
                return records;
    }

    private boolean handleRecordForcontacts(RecordImpl record) {
        boolean ignore = false;

        try {
            String crmAccountId = record.getValue("Account_Name.id");
            String mspAccountId = this.props.getProperty(crmAccountId);
            // A record is kept only if its id is not excluded and is either null or mapped.
            // Example: id "A" mapped to "7" is rewritten to "7"; a null id is kept with a null
            // value; an unmapped or excluded id is dropped.
            if((!this.excludedAccIds.contains(crmAccountId)) && ((crmAccountId == null) || (mspAccountId != null))) {
                record.put("Account_Name.id", mspAccountId);
            }
            else {
                ignore = true;
                logger.log(Level.INFO, "Dropping contacts with crm account id-{0} ", crmAccountId);
            }
        }
        catch (Exception e) {
            // Any exception here leaves ignore false, so the record is kept unchanged.
            e.printStackTrace();
        }
        return ignore;
    }
}
