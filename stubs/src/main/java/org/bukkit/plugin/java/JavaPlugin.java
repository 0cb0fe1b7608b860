// Stand-in for the Paper API: the base class of a plugin, given its server, description, data
// folder, logger and commands by the loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.show("[" + description.getName() + "] " + level + record.getMessage());
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { flush(); }
        });
    }

    public abstract void onEnable();
    public abstract void onDisable();

    @Override public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The command of that name when this plugin's plugin.yml declares it, else null. */
    public PluginCommand getCommand(String name) {
        // Paper lowercases the name and also tries the form pluginname:name; this stub looks up
        // the name exactly as given.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies a file out of the plugin's own jar (or classes folder) into its data folder. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        // Paper logs a warning when the file already exists; this stub returns silently.
        if (out.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Paper logs a write failure instead of throwing.
            throw new UncheckedIOException(e);
        }
    }
}
