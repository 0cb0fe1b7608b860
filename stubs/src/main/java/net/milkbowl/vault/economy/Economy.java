// Stand-in for Vault: an economy holding a balance per player.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public void depositPlayer(OfflinePlayer player, double amount) { balances.merge(player.getUniqueId(), amount, Double::sum); }

    /**
     * Returns nothing, where Vault's withdraw gives an EconomyResponse, and nothing stops the
     * balance from going below zero.
     */
    public void withdrawPlayer(OfflinePlayer player, double amount) { balances.merge(player.getUniqueId(), -amount, Double::sum); }
}
