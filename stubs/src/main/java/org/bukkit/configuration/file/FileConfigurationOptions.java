// Stand-in for the Bukkit API's FileConfigurationOptions.
package org.bukkit.configuration.file;

public final class FileConfigurationOptions {

    private final FileConfiguration configuration;

    FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * True copies each default the configuration lacks into it, so the next save writes it;
     * values already set stay.
     */
    public FileConfigurationOptions copyDefaults(boolean value) {
        if (value) {
            configuration.copyDefaults();
        }
        return this;
    }
}
