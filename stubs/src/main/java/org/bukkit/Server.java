// Stand-in for the Bukkit API, not the real thing: the running server's worlds, players, commands and managers.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    /** The folder the server runs in; plug-ins keep their files in plugins/ below it. */
    public final File folder;
    public final Map<String, World> worlds = new HashMap<>();
    /** The online players by name. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    /** The commands of the loaded plug-ins by label. */
    public final Map<String, PluginCommand> commands = new HashMap<>();
    /** Every line the server printed: messages, logs and what show printed. */
    public final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public void print(String line) {
        System.out.println(line);
        output.add(line);
    }
}
