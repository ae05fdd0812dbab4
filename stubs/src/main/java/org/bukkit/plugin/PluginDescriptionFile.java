/*
 * Stand-in for the server API's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
 */
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Reader reader) {
        Object data = new Yaml().load(reader);
        this.yaml = data instanceof Map<?, ?> map ? map : Map.of();
        if (!(yaml.get("name") instanceof String)) {
            throw new IllegalArgumentException("plugin.yml has no name.");
        }
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /**
     * Each command that plugin.yml declares, with its settings (aliases as one name or a list).
     */
    public Map<?, ?> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> commands ? commands : Map.of();
    }

    /**
     * The default that plugin.yml gives the permission (true, false, op or not op), or null.
     */
    public String getPermissionDefault(String permission) {
        if (yaml.get("permissions") instanceof Map<?, ?> permissions
                && permissions.get(permission) instanceof Map<?, ?> settings
                && settings.get("default") != null) {
            return String.valueOf(settings.get("default"));
        }
        return null;
    }
}
