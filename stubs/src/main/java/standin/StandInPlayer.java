// Stand-in for a Minecraft server's player, not the real thing: what a joined player holds, gets and sees.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    /** Made from the name, as an offline-mode server does, so it is the same after a restart. */
    private final UUID id;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Every message the player got. */
    public final List<String> messages = new ArrayList<>();
    /** The open view, or null. */
    public InventoryView view;

    StandInPlayer(StandInServer server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = permissions;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Granted on join; * grants every permission. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains("*") || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + message);
    }

    @Override
    public void openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(top, inventory);
        server.print("[" + name + "] opens " + top.getTitle());
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this));
    }
}
