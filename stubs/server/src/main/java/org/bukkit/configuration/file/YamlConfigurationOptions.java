// Part of the stand-in of the Bukkit server API, written for this project's tests and runs.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    /** Comment lines written at the top of the saved file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** When true, saving writes the defaults too, for paths not set. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }

    String header() {
        return header;
    }

    boolean copyDefaults() {
        return copyDefaults;
    }
}
