// Stand-in for the Bukkit API, not the real thing: what the server hands to listeners.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Kept here for the events that are Cancellable. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
