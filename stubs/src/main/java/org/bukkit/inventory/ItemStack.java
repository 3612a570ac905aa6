// Stand-in for the Bukkit API, not the real thing: a stack of one material with its meta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    /** Null while no meta was set; AIR never has one. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
    }

    /** Same type and equal meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The stack as a map of its type, amount, display name, lore, enchantments and flags. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        ItemMeta m = getItemMeta();
        if (m == null) return map;
        if (m.hasDisplayName()) map.put("name", m.getDisplayName());
        if (m.hasLore()) map.put("lore", m.getLore());
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        m.getEnchants().forEach((enchantment, level) -> enchantments.put(enchantment.key().key(), level));
        if (!enchantments.isEmpty()) map.put("enchantments", enchantments);
        if (!m.getItemFlags().isEmpty()) map.put("flags", m.getItemFlags().stream().map(Enum::name).toList());
        return map;
    }

    /** The stack back from its map; an unknown material or enchantment throws. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), (Integer) map.get("amount"));
        ItemMeta m = item.getItemMeta();
        if (m == null) return item;
        m.setDisplayName((String) map.get("name"));
        m.setLore((List<String>) map.get("lore"));
        if (map.get("enchantments") instanceof Map<?, ?> enchantments) {
            enchantments.forEach((key, level) -> m.addEnchant(Objects.requireNonNull(
                    Registry.ENCHANTMENT.get(NamespacedKey.minecraft((String) key)), "Verzauberung " + key),
                    (Integer) level, true));
        }
        if (map.get("flags") instanceof List<?> flags) {
            flags.forEach(flag -> m.addItemFlags(ItemFlag.valueOf((String) flag)));
        }
        item.setItemMeta(m);
        return item;
    }
}
