/*
 * Pages through an HTTP endpoint one batch at a time and turns each response into records.
 * getBatch takes the window from startIndex and batchSize in the default parameters, passes it and
 * the last sync time to the request handler, sends the request, and converts the body with a
 * converter class that is named in configuration and built by reflection. When digDeep is "true",
 * each record triggers a further request to url/key, which is parsed with the detailed converter.
 * Subclasses can rewrite the response in postBatchProcess and can act after each accepted batch in
 * postIntegrationProcess.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RecordHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpDataSourceImpl extends HttpRequestResponseHandler implements
		DataSource {
	/**
	 * By default only HTTP 200 is accepted; subclasses add more codes to allowedStatusCodes.
	 */
	public HttpDataSourceImpl(IntegrationContext context) {
		super(context);
		// This class keeps its own reference to the context for parameter lookups and to pass to
		// converters.
		this.context = context;
		allowedStatusCodes = new ArrayList<Integer>();
		allowedStatusCodes.add(200);
	}

	/**
	 * Holds the body of the latest sendRequest; getBatch puts back the batch's own body after
	 * postBatchProcess.
	 */
	private String rawData = null;
	protected IntegrationContext context = null;
	private static Logger logger = Logger.getLogger(HttpDataSourceImpl.class.getName());

	/**
	 * Resets paging so the next getBatch starts at batch 1 and reads startIndex and batchSize
	 * again.
	 */
	public void initialize() throws Exception {
		super.initialize();
		batchStart = -1L;
		batchEnd = -1L;
		batchSize = -1L;
		batchNumber = 1L;
		hasMoreRecords = true;
	}

	private Converter converter = null;

	protected ArrayList<Integer> allowedStatusCodes = null;

	public String sendRequest() throws Exception {
		rawData = super.sendRequest();
		return rawData;
	}

	public RecordHolder process(String data) throws Exception {
		RecordHolder recordHolder = getConverterRecords(data);

		// Only the exact string "true" turns on detail requests; any other value, or none, returns
		// the list records unchanged.
		Object digDeep = context.getParams("default").get("digDeep");
		if ("true".equals(digDeep)) {
			logger.log(Level.INFO, "Digging Deep@#$$$&&*******");
			return getDetailedRecords(recordHolder);
		}

		return recordHolder;
	}

	/**
	 * Sends one request per list record and merges the results. For example, base URL .../contacts
	 * with key 42 requests .../contacts/42. The handler URL changes for each call and is restored
	 * at the end.
	 */
	private RecordHolder getDetailedRecords(RecordHolder recordHolder)
			throws Exception {

		RecordHolder detailedRecordHolder = new RecordHolder();
		String url = getUrl();
		String uniqueField = context.getParams("default").get("primaryKeyID");

		while (recordHolder.hasNext()) {
			Record rec = recordHolder.next();
			String detailedUrl = url + "/" + rec.getValue(uniqueField);
			setUrl(detailedUrl);
			String data = sendRequest();
			RecordHolder rh = getConverterRecords(data,true);
			detailedRecordHolder.add(rh);
		}

		setUrl(url); // Setting back original URL

		return detailedRecordHolder;
	}

	public RecordHolder getConverterRecords(String stringOutput) throws Exception {
		return getConverterRecords(stringOutput,false);
	}
	
	public RecordHolder getConverterRecords(String stringOutput, boolean detailedConverter)
			throws Exception {
		Converter converter = null;
		
		if(detailedConverter)
			converter = getDetailedConverter();
		else
			converter = getConverter();
		
		return converter.getRecords(stringOutput);
	}
	
	private Converter detailedRecordsConverter = null;
	
	/**
	 * Built once and cached: an empty detailedconverter map falls back to the list converter,
	 * otherwise the named class is built with its own xpath.
	 */
	private Converter getDetailedConverter() throws Exception {
		
		if(detailedRecordsConverter == null)
		{
			HashMap converterMap = context.getParams("detailedconverter");

			if (!converterMap.isEmpty()) {
				String className = (String) converterMap.get("class");
				String xpath = (String) converterMap.get("xpath");
				detailedRecordsConverter = (Converter) getNewInstance(className, xpath);
			}
			else
				detailedRecordsConverter = getConverter();
		}
		
		return detailedRecordsConverter;
	}

	private Converter getConverter() throws Exception {
		if (converter == null) {
			HashMap converterMap = context.getParams("converter","dataSource");

			String className = (String) converterMap.get("class");
			String xpath = (String) converterMap.get("xpath");
			
			converter = (Converter) getNewInstance(className, xpath);
		}

		return converter;
	}

	/**
	 * The converter class must declare a constructor taking (IntegrationContext, String), which
	 * receives this source's context and the configured xpath.
	 */
	private Object getNewInstance(String className, String xpath)
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, ClassNotFoundException {
		Class myClass = Class.forName(className);
		Class[] argTypes = new Class[] { IntegrationContext.class,
				String.class };
		Constructor constructor = myClass.getDeclaredConstructor(argTypes);
		Object[] arguments = new Object[] { context, xpath };

		Object instance = constructor.newInstance(arguments);
		return instance;
	}

	public String getRawDataAsString() throws Exception {
		return rawData;
	}

	public void cleanUp() throws Exception {
	}

	/**
	 * A value of -1 marks the start, end and size as not yet configured; batchNumber counts from
	 * 1.
	 */
	private Long batchStart = -1L;
	private Long batchEnd = -1L;
	private Long batchSize = -1L;
	private Long batchNumber = 1L;

	private boolean hasMoreRecords = true;

	public RecordHolder getBatch() throws Exception {

		{
			HashMap defaultMap = context.getParams("default");
			// startIndex and batchSize are read only while batchStart is negative, that is on the
			// first batch after initialize; later batches reuse the size and the advanced start.
			if ((batchStart < 0) && (defaultMap.containsKey("startIndex"))
					&& (defaultMap.containsKey("batchSize"))) {
				batchStart = Long.parseLong(defaultMap.get("startIndex")
						.toString());
				batchSize = Long
						.parseLong(defaultMap.get("batchSize").toString());
			}
			// startIndex 1 with batchSize 100 gives batch 1 = 1..100, then 101..200; without
			// configuration the end is -1 + -1 - 1 = -3.
			batchEnd = batchStart + batchSize - 1;
		}

		logger.log(Level.INFO, "BatchStart :::::::" + batchStart);
		logger.log(Level.INFO, "BatchEnd :::::::" + batchEnd);

		setBatchStart(batchStart);
		setBatchEnd(batchEnd);
		setBatchSize(batchSize);
		setLastSyncTime(context.getModule().getLastSyncTime());
		setBatchNumber(batchNumber);

		String response = sendRequest();
		// The batch's own status and raw data: postBatchProcess may send requests of its own
		String batchData = rawData;
		int statusCode = getStatusCode();
		response = postBatchProcess(response);
		rawData = batchData;

		RecordHolder recordHolder = new RecordHolder();
		// The status check uses the code captured before postBatchProcess. A code that is not
		// allowed throws and leaves the window, batch number and hasMoreRecords unchanged.
		if (allowedStatusCodes.contains(statusCode)) {
			// A null or empty body gives an empty holder, which counts as a short batch below.
			if ((response != null) && (!response.equals("")))
				recordHolder = process(response);

			// Paging stops when batching is unconfigured, when fewer than batchSize records
			// return, or when hasBatch is false; for example, 37 records with batchSize 100 ends
			// the run.
			if ((batchStart < 0) || ((recordHolder.getSize() < batchSize) || !hasBatch())) {
				hasMoreRecords = false;
			}

			// The window advances even after the last batch, and postIntegrationProcess sees the
			// final hasMoreRecords value for this batch.
			batchStart = batchEnd + 1L;
			batchNumber++;
			postIntegrationProcess();
		} else {
			throw new Exception("StatusCode is" + statusCode
					+ ". Hence not processing");
		}
		return recordHolder;
	}
	
	protected void postIntegrationProcess(){}
	
	/**
	 * The default returns the response unchanged; overrides may rewrite it or send further
	 * requests.
	 */
	protected String postBatchProcess(String response) throws Exception{
		
		return response;
	}

	public boolean hasMoreRecords() {
		return hasMoreRecords;
	}

}
