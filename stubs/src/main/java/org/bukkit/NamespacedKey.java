// Stand-in for the Bukkit API, not the real thing: a key such as minecraft:unbreaking.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }
}
