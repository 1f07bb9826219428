// Stand-in for the outside persistence framework: database connections (settings, first-use schema set-up) and SQL text of queries.
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelationalAPI {
	private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static final Pattern CREATE_TABLE = Pattern.compile("(?is)^\\s*CREATE\\s+(UNLOGGED\\s+)?TABLE\\b.*");
	private static final Pattern TABLE_OF = Pattern.compile("(?i)\\b(?:TABLE|INTO|UPDATE|ON)\\s+(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+|ONLY\\s+|TABLE\\s+)*(\\w+)");
	private final Set<String> initialised = ConcurrentHashMap.newKeySet();
	private Properties file;

	static {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			LOG.log(Level.SEVERE, "PostgreSQL JDBC driver missing", e);
		}
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/** SQL text of the query with its values written as SQL literals. */
	public String getSelectSQL(SelectQuery query) {
		return ((SelectQueryImpl) query).toSQL(null, null);
	}

	/**
	 * A new connection from the settings (system properties db.url, db.user, db.password, else
	 * url, user, password of server.dir/conf/database.properties). The first connection to a
	 * database creates the tables of schema.sql that are missing and loads their rows of data.sql.
	 */
	public Connection getConnection() throws SQLException {
		String url = setting("url", "jdbc:postgresql://127.0.0.1:5432/helpdesk");
		Connection c = DriverManager.getConnection(url, setting("user", "helpdesk"), setting("password", "helpdesk"));
		if (!initialised.contains(url)) {
			synchronized (this) {
				try {
					if (!initialised.contains(url)) {
						initialise(c);
						initialised.add(url);
					}
				} catch (SQLException | IOException e) {
					c.close();
					throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
				}
			}
		}
		return c;
	}

	private synchronized String setting(String key, String fallback) {
		if (file == null) {
			file = new Properties();
			File f = new File(System.getProperty("server.dir", ".."), "conf/database.properties");
			if (f.isFile()) {
				try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
					file.load(r);
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Cannot read " + f, e);
				}
			}
		}
		return System.getProperty("db." + key, file.getProperty(key, fallback));
	}

	private void initialise(Connection c) throws SQLException, IOException {
		List<String> schema = statements("schema.sql");
		List<String> data = statements("data.sql");
		Set<String> created = new LinkedHashSet<>();
		c.setAutoCommit(false);
		try (Statement st = c.createStatement()) {
			for (String sql : schema) {
				String table = tableOf(sql);
				boolean create = CREATE_TABLE.matcher(sql).matches();
				if (create ? !exists(st, table) : table == null ? !created.isEmpty() : created.contains(table)) {
					if (create) {
						created.add(table);
					}
					run(st, sql);
				}
			}
			int rows = 0;
			for (String sql : data) {
				String table = tableOf(sql);
				if (table == null ? !created.isEmpty() : created.contains(table)) {
					run(st, sql);
					rows += Math.max(st.getUpdateCount(), 0);
				}
			}
			// Seed rows carry explicit ids: generated keys continue after the highest one.
			for (String table : created) {
				List<String> generated = new ArrayList<>();
				try (ResultSet rs = st.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_schema = current_schema()"
						+ " AND table_name = '" + table + "' AND (is_identity = 'YES' OR column_default LIKE 'nextval(%')")) {
					while (rs.next()) {
						generated.add(rs.getString(1));
					}
				}
				for (String col : generated) {
					run(st, "SELECT setval(pg_get_serial_sequence('" + table + "', '" + col + "'), COALESCE(MAX(" + col + "), 0) + 1, false) FROM " + table);
				}
			}
			c.commit();
			if (!created.isEmpty()) {
				LOG.info("Created tables " + created + " and loaded " + rows + " seed rows");
			}
		} catch (SQLException e) {
			c.rollback();
			throw e;
		} finally {
			c.setAutoCommit(true);
		}
	}

	private static void run(Statement st, String sql) throws SQLException {
		try {
			st.execute(sql);
		} catch (SQLException e) {
			throw new SQLException("Database set-up failed at: " + sql, e.getSQLState(), e);
		}
	}

	private static boolean exists(Statement st, String table) throws SQLException {
		try (ResultSet rs = st.executeQuery("SELECT to_regclass('" + table + "') IS NOT NULL")) {
			return rs.next() && rs.getBoolean(1);
		}
	}

	private static String tableOf(String sql) {
		Matcher m = TABLE_OF.matcher(sql);
		return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : null;
	}

	/** Statements of a classpath resource, split on a ';' that ends a line; comment lines dropped. */
	private static List<String> statements(String resource) throws IOException {
		List<String> list = new ArrayList<>();
		InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			return list;
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				String t = line.trim();
				if (t.startsWith("--")) {
					continue;
				}
				sb.append(line).append('\n');
				if (t.endsWith(";")) {
					String sql = sb.substring(0, sb.lastIndexOf(";"));
					if (!sql.isBlank()) {
						list.add(sql);
					}
					sb.setLength(0);
				}
			}
			if (!sb.toString().isBlank()) {
				list.add(sb.toString());
			}
		}
		return list;
	}
}
