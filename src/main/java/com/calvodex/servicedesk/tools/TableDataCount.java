/*
 * Counts the rows of every table in the connection's schema and writes the counts as an HTML table
 * into the logs folder under the server root. The metadata listing and one reused Statement run on
 * a single connection.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The number of rows of each table, for the support file.
 */
public class TableDataCount {

	/**
	 * Writes logs/TableDataCount.html: each table of the database with its row count.
	 */
	public void process() throws Exception {
		StringBuilder html = new StringBuilder("<html><body><table border='1'><tr><td>table</td><td>rows</td></tr>");
		// The "%" pattern matches every table name, and the type filter TABLE leaves views out;
		// all three resources close when the block ends.
		try (Connection connection = DBUtilities.getInstance().getConnection("table data count");
				ResultSet tables = connection.getMetaData().getTables(null, connection.getSchema(), "%", new String[] {"TABLE"});
				Statement statement = connection.createStatement()) {
			while (tables.next()) {
				String table = tables.getString("TABLE_NAME");
				// The name is quoted as an identifier with inner double quotes doubled, e.g.
				// my"tab becomes "my""tab". Each count's result set closes before the reused
				// statement runs the next query.
				try (ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"")) {
					// COUNT(*) always returns exactly one row, so one next() reaches the count.
					count.next();
					html.append("<tr><td>").append(table).append("</td><td>").append(count.getLong(1)).append("</td></tr>");
				}
			}
		}
		// The file is written only after every table was counted; a failing count throws before
		// anything is written. No separator is added between the root dir and logs.
		File logs = new File(SDDataManager.getInstance().getRootDir() + "logs");
		logs.mkdirs();
		Files.writeString(new File(logs, "TableDataCount.html").toPath(), html.append("</table></body></html>"));
	}
}
