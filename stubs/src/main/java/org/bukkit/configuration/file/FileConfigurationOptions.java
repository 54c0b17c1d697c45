// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    /** Whether saving writes the defaults that the file lacks. */
    public boolean copyDefaults() {
        return this.copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return this.header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
