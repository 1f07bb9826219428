package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;

/**
 * Performance logs for the support file.
 */
public class PerformanceDebug {

	/**
	 * Writes a dump of the server's threads to logs/threaddump0.txt. The two flags ask for
	 * further collections, none of which this server takes.
	 */
	public static void collectPerformanceLogs(boolean flag1, boolean flag2) throws Exception {
		StringBuilder dump = new StringBuilder();
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			dump.append(info);
		}
		File logs = new File(SDDataManager.getInstance().getRootDir() + "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "threaddump0.txt").toPath(), dump);
	}
}
