/*
 * Stand-in for the server API's FileConfiguration: a configuration that can be written to a file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /**
     * Writes this configuration to file, creating the file and its folders.
     */
    public abstract void save(File file) throws IOException;
}
