// Stand-in for the Bukkit API, not the real thing: the game's registered enchantments.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public final class Registry<T> {
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>();

    static {
        Enchantment unbreaking = new Enchantment(NamespacedKey.minecraft("unbreaking"));
        ENCHANTMENT.entries.put(unbreaking.key(), unbreaking);
    }

    private final Map<NamespacedKey, T> entries = new HashMap<>();

    private Registry() {
    }

    /** The registered entry, or null. */
    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}
