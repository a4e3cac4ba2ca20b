// Stand-in for the jConnect driver class com.sybase.jdbc2.jdbc.SybDriver and the control server it reaches, handing on to PostgreSQL.
package com.sybase.jdbc2.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Takes jdbc:sybase:Tds:host:port. The control server at host:port is the PostgreSQL control
 * database that the setting SYBASE_STUB_host_port names (a system property, else an environment
 * variable; characters other than letters, digits and '_' in host become '_'), as a PostgreSQL
 * JDBC URL with its credentials, e.g.
 * SYBASE_STUB_localhost_4100=jdbc:postgresql://localhost:55432/asap?user=asap&password=asap.
 * The login (USER, PASSWORD) is not a database user; APPLICATIONNAME becomes the session's
 * application_name. A language command given to Statement.execute is lines split on "\n": the
 * first names a function of the control schema, the others are its string arguments, and the
 * function's rows are the result set. Calls such as "{call log_event(?,?,?,?,?,?)}" are handed
 * on as they are.
 */
public class SybDriver implements com.sybase.jdbcx.SybDriver {
	public static final String URL_PREFIX = "jdbc:sybase:Tds:";
	public static final String SETTING_PREFIX = "SYBASE_STUB_";

	private int version;

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if ( !acceptsURL(url) )
			return null;
		String address = url.substring(URL_PREFIX.length());
		String setting = SETTING_PREFIX + address.replaceAll("[^A-Za-z0-9_]", "_");
		String pgUrl = System.getProperty(setting, System.getenv(setting));
		if ( pgUrl == null )
			throw new SQLException("No control server at " + address + ": " + setting + " is not set");
		Properties props = new Properties();
		if ( info != null && info.getProperty("APPLICATIONNAME") != null )
			props.setProperty("ApplicationName", info.getProperty("APPLICATIONNAME"));
		Connection pg = new org.postgresql.Driver().connect(pgUrl, props);
		if ( pg == null )
			throw new SQLException(setting + " is no PostgreSQL URL: " + pgUrl);
		return (Connection) Proxy.newProxyInstance(SybDriver.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new Handler(pg, pg));
	}

	/** Runs a language command: "name\narg1\narg2..." as select * from name(?, ?...). */
	static PreparedStatement languageCommand(Connection pg, String text) throws SQLException {
		if ( text.endsWith("\n") )
			text = text.substring(0, text.length() - 1);
		String[] lines = text.split("\n", -1);
		String name = lines[0].trim();
		if ( !name.matches("[A-Za-z_][A-Za-z0-9_]*") )
			throw new SQLException("Unknown language command '" + name + "'");
		StringBuilder sql = new StringBuilder("select * from ").append(name).append('(');
		for ( int i = 1; i < lines.length; i++ )
			sql.append(i > 1 ? ", ?" : "?");
		PreparedStatement ps = pg.prepareStatement(sql.append(')').toString());
		for ( int i = 1; i < lines.length; i++ )
			ps.setString(i, lines[i]);
		ps.execute();
		return ps;
	}

	/**
	 * Hands every call on to the PostgreSQL object. Statements from createStatement run
	 * execute(String) as a language command, whose result getResultSet then answers.
	 */
	private static class Handler implements InvocationHandler {
		private final Connection pg;
		private final Object target;
		private PreparedStatement command;

		Handler(Connection pg, Object target) {
			this.pg = pg;
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			Object on = target;
			if ( target instanceof Statement ) {
				if ( name.equals("execute") && args.length == 1 ) {
					closeCommand();
					command = languageCommand(pg, (String) args[0]);
					return command.getResultSet() != null;
				}
				if ( command != null && (name.equals("getResultSet") || name.equals("getUpdateCount")) )
					on = command;
				if ( name.equals("close") )
					closeCommand();
			}
			Object result;
			try {
				result = method.invoke(on, args);
			} catch ( InvocationTargetException e ) {
				throw e.getCause();
			}
			if ( name.equals("createStatement") )
				return Proxy.newProxyInstance(SybDriver.class.getClassLoader(),
						new Class<?>[] { Statement.class }, new Handler(pg, result));
			return result;
		}

		private void closeCommand() throws SQLException {
			if ( command != null )
				command.close();
			command = null;
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return version;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
