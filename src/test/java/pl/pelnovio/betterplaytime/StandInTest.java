/*
 * Runs the plug-in on the stand-in server as a server owner does: files written into its folder
 * before the start, then console lines; returns what the server printed, colour codes removed
 * (the last output with them stays in raw).
 */
package pl.pelnovio.betterplaytime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

abstract class StandInTest {

    @TempDir
    File folder;
    String raw;
    private ByteArrayOutputStream bytes;
    private StandInServer server;

    /**
     * Starts the server (stopping a running one), runs the lines before the plug-in loads, then
     * loads it from the build's classes.
     */
    String start(String... before) {
        stop();
        bytes = new ByteArrayOutputStream();
        server = new StandInServer(folder, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        for (String line : before) {
            server.command(line);
        }
        server.load(new File("target/classes"));
        return output();
    }

    String run(String... lines) {
        for (String line : lines) {
            server.command(line);
        }
        return output();
    }

    @AfterEach
    void shutDown() {
        stop();
    }

    String stop() {
        if (server == null) {
            return "";
        }
        server.stop();
        server = null;
        return output();
    }

    void write(String path, String text) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    File file(String path) {
        return new File(folder, "plugins/BetterPlayTime/" + path);
    }

    YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(file(path));
    }

    /**
     * database.yml with each name given the seconds that follow it.
     */
    void players(Object... nameThenSeconds) throws IOException {
        StringBuilder text = new StringBuilder("players:\n");
        for (int i = 0; i < nameThenSeconds.length; i += 2) {
            text.append("  ").append(uuid((String) nameThenSeconds[i])).append(":\n    name: ").append(nameThenSeconds[i])
                    .append("\n    seconds: ").append(nameThenSeconds[i + 1]).append("\n    joins: 3\n");
        }
        write("database.yml", text.toString());
    }

    static UUID uuid(String name) {
        return StandInServer.offlineUuid(name);
    }

    static void pause() throws InterruptedException {
        Thread.sleep(1100);
    }

    private String output() {
        raw = bytes.toString(StandardCharsets.UTF_8);
        bytes.reset();
        return raw.replaceAll("§.", "");
    }
}
