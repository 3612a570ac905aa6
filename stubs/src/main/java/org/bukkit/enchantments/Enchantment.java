// Stand-in for the Bukkit API, not the real thing: an enchantment, known by its key.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public record Enchantment(NamespacedKey key) {
}
