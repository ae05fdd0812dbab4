/*
 * Points the shared SQL backend at a SQLite file inside the plugin's data folder. The file name
 * comes from sqlite.file and falls back to database.db when that setting is missing or blank.
 * initialize creates the data folder and any parent folders of the file before the base class
 * opens the connection, so the database file can be created there.
 */
package pl.pelnovio.betterplaytime;

import java.io.File;

final class SqliteStorageBackend extends SqlStorageBackend {

    private final File file;

    SqliteStorageBackend(BetterPlayTimePlugin plugin) {
        super(plugin);
        String configuredFile = plugin.getConfig().getString("sqlite.file", "database.db");
        if (configuredFile == null || configuredFile.isBlank()) {
            configuredFile = "database.db";
        }
        // A relative setting such as data/play.db resolves under the data folder, and initialize
        // creates the data/ folder first.
        this.file = new File(plugin.getDataFolder(), configuredFile);
    }

    @Override
    public void initialize() throws Exception {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        super.initialize();
    }

    @Override
    protected String driverClass() {
        return "org.sqlite.JDBC";
    }

    @Override
    protected String jdbcUrl() {
        return "jdbc:sqlite:" + file.getAbsolutePath();
    }

    @Override
    public String getType() {
        return "sqlite";
    }
}
