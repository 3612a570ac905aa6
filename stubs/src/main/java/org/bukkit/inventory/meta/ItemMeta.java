// Stand-in for the Bukkit API, not the real thing: an item's name, lore, enchantments and flags.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta {
    private String displayName;
    /** Null for no lore; an empty list is kept as none. */
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    /** The level is kept as given; returns whether the meta changed. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The flag ignoreLevelRestriction is ignored here, while Bukkit, when it is false, adds
        // nothing and returns false for a level outside the enchantment's range.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public Map<Enchantment, Integer> getEnchants() {
        // Gives a copy that can be changed, while Bukkit gives an immutable map.
        return new LinkedHashMap<>(enchants);
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(Arrays.asList(add));
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && enchants.equals(m.enchants) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags);
    }
}
