/*
 * Entry points for running a module. sync() builds the module's data source from its
 * "default.class" param, drains it batch by batch into one holder and saves when the sync began.
 * send() builds the module's receiver the same way and passes it fields. main maps command-line
 * words to these calls or to the token setup.
 */
package com.calvodex.integrations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The calls the help desk makes: sync a module through its data source, and hand fields to a
 * module's data receiver. main plays them from the command line.
 */
public class IntegrationHandler {
	private static Logger logger = Logger.getLogger(IntegrationHandler.class.getName());

	public static String getPluginDir() {
		// Root of all settings files: the "plugin.dir" system property, else "plugins" under the
		// working directory.
		return System.getProperty("plugin.dir", "plugins");
	}

	/**
	 * Reads all batches of the module and saves the sync's start time as its last sync time.
	 */
	public static RecordHolder sync(String product, String module) throws Exception {
		// Taken before reading, so a record changed while batches are read is newer than the saved
		// time and is read again next sync.
		long syncTime = System.currentTimeMillis();
		DataSource dataSource = (DataSource) newInstance(new IntegrationContext(product, module, "dataSource"));
		RecordHolder records = new RecordHolder();
		dataSource.initialize();
		while (dataSource.hasMoreRecords()) {
			records.add(dataSource.getBatch());
		}
		// Reached only when every batch was read; an exception before here leaves the saved sync
		// time unchanged.
		dataSource.cleanUp();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("lastSyncTime", String.valueOf(syncTime));
		IntegrationUtil.updateDataSourceParam(product, module, param);
		logger.info(records.getSize() + " records of " + product + " " + module + " synced");
		return records;
	}

	/**
	 * Hands the fields to the module's receiver for the operation and returns the reply.
	 */
	public static String send(String product, String module, String operation, HashMap fields) throws Exception {
		// The receiver's class must extend RestJsonReceiver, or this cast fails.
		RestJsonReceiver receiver = (RestJsonReceiver) newInstance(new IntegrationContext(product, module, "DataReceiver"));
		receiver.initialize(operation);
		return receiver.receive(fields);
	}

	private static Object newInstance(IntegrationContext context) throws Exception {
		// The named class needs a public constructor taking an IntegrationContext.
		return Class.forName(context.getParams("default").get("class")).getConstructor(IntegrationContext.class).newInstance(context);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && "authorize".equals(args[0])) {
			ZohoCRMIntegrationUtil.accessTokenGenerator(args[1]);
		} else if (args.length == 3 && "sync".equals(args[0])) {
			for (Record record : sync(args[1], args[2]).getAllRecords()) {
				System.out.println(record);
			}
		} else if (args.length == 5 && "send".equals(args[0])) {
			JSONObject fields = new JSONObject(Files.readString(Path.of(args[4])));
			// The JSON file's top-level object becomes the field map.
			System.out.println(send(args[1], args[2], args[3], new HashMap<String, Object>(fields.toMap())));
		} else {
			System.err.println("usage: authorize <product> | sync <product> <module> | send <product> <module> <operation> <fields.json>");
			// Exit status 2 marks wrong usage.
			System.exit(2);
		}
	}
}
