/*
 * Tests what starting and stopping the plug-in does: the log lines, the config.yml that gets
 * written, and shops.yml appearing only after stop. It covers the plug-in turning itself off when
 * no economy is found, and the give command's checks of permission, arguments and sender.
 */
package de.sytavan.shopshields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {
    @Test
    void startEnablesThePluginAndStopSavesTheShops() throws Exception {
        start(true);
        assertTrue(server.output.contains("[INFO] [ShopShields] ShopShields v1.0 von Erik Mustermann wurde aktiviert!"));
        assertTrue(new File(folder, "plugins/ShopShields/config.yml").isFile());
        // With no shops and no purchase, shops.yml is only written when the server stops.
        assertFalse(shopsFile().exists());
        server.stop();
        assertTrue(shopsFile().isFile());
    }

    @Test
    void withoutAnEconomyThePluginIsDisabledAndHandlesNothing() throws Exception {
        start(false);
        assertTrue(server.output.contains(
                "[SEVERE] [ShopShields] Vault / Economy-Provider nicht gefunden! ShopShields wird deaktiviert."));
        lines("join Alex *", "Alex /sps give ShopShield", "block 0 64 0 CHEST");
        assertNull(player("Alex").getInventory().getItem(0));
        // Once disabled, give hands out nothing. Even a shield set directly in the hand makes no
        // shop, so the right-click opens the chest's own inventory, which the test server titles
        // with its material name.
        player("Alex").getInventory().setItemInMainHand(ShopShields.createShopShield());
        lines("Alex rightclick 0 64 0");
        assertEquals("CHEST", openTitle("Alex"));
        server.stop();
        // When disabled, the plug-in saves nothing on stop, and its disable line is printed only
        // once.
        assertFalse(shopsFile().exists());
        assertEquals(1, server.output.stream().filter(l -> l.endsWith("ShopShields wurde deaktiviert.")).count());
    }

    @Test
    void giveHandsOutAShopShieldOnlyWithThePermission() throws Exception {
        start(true);
        // The subcommand and item name are matched without regard to case. Bob lacks the
        // permission, give without an item prints the usage line, and a line with no player name
        // comes from the console.
        lines("join Alex shopshields.give", "join Bob", "Alex /sps GIVE shopshield", "Bob /sps give ShopShield",
                "Alex /sps give", "/sps give ShopShield");
        ItemStack shield = player("Alex").getInventory().getItem(0);
        ItemMeta meta = shield.getItemMeta();
        assertEquals(Material.OAK_SIGN, shield.getType());
        assertEquals("\u00a76\u00a7lShopShield", meta.getDisplayName());
        assertEquals(4, meta.getLore().size());
        assertEquals(Map.of(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking")), 1), meta.getEnchants());
        assertEquals(Set.of(ItemFlag.HIDE_ENCHANTS), meta.getItemFlags());
        // Alex gets just the give reply and the usage line; the console call only prints a
        // players-only refusal.
        assertEquals(List.of(msg("given"), "\u00a7cVerwendung: \u00a7e/sps give ShopShield"), player("Alex").messages);
        assertEquals(List.of(msg("no_perm")), player("Bob").messages);
        assertNull(player("Bob").getInventory().getItem(0));
        assertTrue(server.output.contains("\u00a7cNur Spieler k\u00f6nnen diesen Befehl ausf\u00fchren!"));
    }
}
