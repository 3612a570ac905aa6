// Stand-in for the Bukkit API, not the real thing: an online player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    boolean hasPermission(String name);
}
