/*
 * Reads MySQL connection settings from the mysql section of the plugin config and hands them to
 * the SQL storage base class through overridden driver, URL and credential methods.
 */
package pl.pelnovio.betterplaytime;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class MysqlStorageBackend extends SqlStorageBackend {
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final boolean useSsl;

    MysqlStorageBackend(BetterPlayTimePlugin plugin) {
        super(plugin);
        this.host = plugin.getConfig().getString("mysql.host", "localhost");
        this.port = plugin.getConfig().getInt("mysql.port", 3306);
        this.database = plugin.getConfig().getString("mysql.database", "betterplaytime");
        this.username = plugin.getConfig().getString("mysql.username", "root");
        this.password = plugin.getConfig().getString("mysql.password", "");
        this.useSsl = plugin.getConfig().getBoolean("mysql.use-ssl", false);
    }

    @Override
    protected String driverClass() {
        return "com.mysql.cj.jdbc.Driver";
    }

    @Override
    protected String jdbcUrl() {
        // The database name is form-encoded, which turns spaces into '+', so '+' is then rewritten
        // as %20: 'play time' becomes 'play%20time'. A literal '+' is already encoded as %2B and
        // is unaffected. The host is inserted unencoded.
        String from = this.database == null ? "betterplaytime" : this.database;
        String db = URLEncoder.encode(from, StandardCharsets.UTF_8).replace("+", "%20");
        return "jdbc:mysql://" +
                (this.host == null ? "localhost" : this.host) +
                ":" + this.port + "/" + db +
                "?useSSL=" + this.useSsl +
                "&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8";
    }

    @Override
    protected String username() {
        // The null guards here and in password() repeat the config defaults for values the config
        // returned as null.
        return this.username == null ? "root" : this.username;
    }

    @Override
    protected String password() {
        return this.password == null ? "" : this.password;
    }

    @Override
    public String getType() {
        return "mysql";
    }
}
