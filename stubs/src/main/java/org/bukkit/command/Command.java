// Stand-in for the Bukkit API, not the real thing: a command a plug-in handles.
package org.bukkit.command;

public abstract class Command {
}
