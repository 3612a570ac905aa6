// Stand-in for the economy plug-in behind Vault (a billing service, not rebuilt): a balance per player.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public void setBalance(UUID id, double amount) {
        balances.put(id, amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /**
     * Allows negative balances and returns nothing, unlike Vault, whose withdrawPlayer returns an
     * EconomyResponse.
     */
    @Override
    public void withdrawPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), -amount, Double::sum);
    }

    @Override
    public void depositPlayer(OfflinePlayer player, double amount) {
        balances.merge(player.getUniqueId(), amount, Double::sum);
    }
}
