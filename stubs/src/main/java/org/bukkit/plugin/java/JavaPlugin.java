// Stand-in for the Bukkit API, not the real thing: the base of a plug-in loaded from a jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Server server;
    private ClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Done by the server that loads the plug-in, before onEnable. */
    public final void init(String name, Server server, ClassLoader loader) {
        this.name = name;
        this.server = server;
        this.loader = loader;
        dataFolder = new File(server.folder, "plugins/" + name);
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Copies the jar's config.yml into the data folder when it is missing there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml fehlt im Jar von " + name);
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml, loaded once. */
    public FileConfiguration getConfig() {
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    /** The command of that name from plugin.yml, else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.commands.get(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
