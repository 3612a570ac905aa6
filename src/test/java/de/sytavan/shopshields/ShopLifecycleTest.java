/*
 * Tests a shop after its setup: who may break it, how breaking it ends open GUIs and pending price
 * input, and reloading it from shops.yml after a restart. It also covers choosing the message
 * language from config.yml at start, and the calls other plug-ins use. Each test starts the server
 * itself, because some of them write files first or restart in the middle.
 */
package de.sytavan.shopshields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ShopLifecycleTest extends ServerTest {
    @Test
    void onlyTheOwnerOrAnAdminRemovesAShop() throws Exception {
        start(true);
        diamondShop(10, "50");
        // Bob is not the owner, so his break leaves the chest, the sign and the shop in place.
        lines("Bob rightclick 0 64 0", "Bob break 0 64 0");
        assertEquals(Material.CHEST, block(0, 64, 0).getType());
        assertEquals(Material.OAK_WALL_SIGN, block(0, 64, -1).getType());
        assertEquals(1, manager().getAllShops().size());

        // Carl is asked to confirm and Alex to type a price when the shop goes.
        ShopShields.getInstance().getConfig().set("shop.confirm-threshold", 50.0);
        // At the threshold of 50 Carl's click opens a confirm GUI, and Alex's click on 16 waits
        // for a chat price. Then Alex, the owner, breaks the chest.
        lines("join Carl shopshields.buy", "Carl rightclick 0 64 0", "Carl click 6", "Alex rightclick 0 64 0",
                "Alex click 16", "Alex break 0 64 0");
        // Removing the shop closes every GUI still open on it: Bob's buy GUI and Carl's confirm
        // GUI.
        assertNull(player("Bob").view);
        assertNull(player("Carl").view);
        assertTrue(manager().getAllShops().isEmpty());
        assertEquals(Material.AIR, block(0, 64, -1).getType());
        assertEquals(msg("shop_removed"), lastMessage("Alex"));
        // shops.yml is rewritten at once and no longer holds the shop's world.
        assertFalse(Files.readString(shopsFile().toPath()).contains("world"));
        // The pending price input was dropped, so this chat line opens no GUI and brings no sign
        // back.
        lines("Alex chat 5");
        assertNull(player("Alex").view);
        assertEquals(Material.AIR, block(0, 64, -1).getType());

        // With owner-only-break off, Bob may remove a shop Alex has just made on a newly placed
        // chest.
        ShopShields.getInstance().getConfig().set("shop.owner-only-break", false);
        lines("Alex /sps give ShopShield", "block 0 64 0 CHEST", "Alex rightclick 0 64 0", "Alex close",
                "Bob break 0 64 0");
        assertTrue(manager().getAllShops().isEmpty());
    }

    @Test
    void shopsAreBackAfterARestart() throws Exception {
        start(true);
        ShopManager.ShopData before = diamondShop(10, "50");
        // A custom name and lore show whether the item's meta survives saving and loading.
        ItemStack gem = new ItemStack(Material.DIAMOND);
        ItemMeta meta = gem.getItemMeta();
        meta.setDisplayName("\u00a7bEdelstein");
        meta.setLore(List.of("\u00a77selten"));
        gem.setItemMeta(meta);
        before.setShopItem(gem);
        // Stopping saves the shop. Then two extra entries are appended: one in a world the server
        // lacks, and one whose owner is not a UUID.
        server.stop();
        Files.writeString(shopsFile().toPath(), "  elsewhere:\n    world: nether\n    owner: " + before.getOwnerUUID()
                + "\n  broken:\n    world: world\n    owner: kaputt\n", StandardOpenOption.APPEND);

        start(true);
        // The bad owner gives a warning naming 'broken'. The count of 1 shows that the entry in
        // the missing world is not loaded, yet it does not fail either.
        assertTrue(server.output.stream().anyMatch(l -> l.startsWith("[WARNING] [ShopShields] Fehler beim Laden von Shop 'broken'")));
        assertTrue(server.output.contains("[INFO] [ShopShields] 1 Shop(s) geladen."));
        ShopManager.ShopData after = manager().getShopByChest(loc(0, 64, 0));
        // isSimilar compares type and meta but not amount.
        assertTrue(gem.isSimilar(after.getShopItem()));
        assertEquals(10, after.getQuantity());
        assertEquals(50.0, after.getPrice());
        assertEquals(before.getOwnerUUID(), after.getOwnerUUID());
        // The sign lookup returns the very object the chest lookup gave.
        assertSame(after, manager().getShopBySign(loc(0, 64, -1)));

        gem.setAmount(10);
        // The new server's world starts blank, so the chest is placed again and then stocked with
        // ten of the named gems.
        lines("block 0 64 0 CHEST", "join Bob shopshields.buy", "money Bob 100");
        chest().addItem(gem);
        lines("Bob rightclick 0 64 0", "Bob click 6");
        // Bob pays the loaded price of 50 from his 100.
        assertEquals(50.0, balance("Bob"));
        assertTrue(gem.isSimilar(player("Bob").getInventory().getItem(0)));
        // The unloaded entry stays in the file even through the save after this purchase.
        assertTrue(Files.readString(shopsFile().toPath()).contains("elsewhere"));
    }

    @Test
    void germanFromTheNextStartWhenTheConfigSaysDe() throws Exception {
        // The config is written before the start, so the plug-in reads language DE instead of
        // writing its defaults.
        File config = new File(folder, "plugins/ShopShields/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "language: DE\n");
        start(true);
        lines("join Alex *", "Alex /sps give ShopShield", "block 0 64 0 CHEST", "Alex rightclick 0 64 0");
        // The first message Alex gets is the reply to give, now in German.
        assertEquals("\u00a7aDu hast ein \u00a76ShopShield \u00a7aerhalten!", player("Alex").messages.get(0));
        assertEquals("\u00a78ShopShield \u00a77\u25b8 \u00a7eEinrichtung", openTitle("Alex"));
        lines("Alex close");
        // The German empty-stock text appears on the sign once setup closes with no stock or
        // price.
        assertEquals("\u00a7c\u00a7mVerkauf", signLines(0, 64, -1).get(1));
        server.stop();

        // After a restart with an unknown language code, messages are in English.
        Files.writeString(config.toPath(), "language: fr\n");
        start(true);
        assertEquals("\u00a7aYou received a \u00a76ShopShield\u00a7a!", msg("given"));
    }

    @Test
    void publicCallsForOtherPlugins() throws Exception {
        start(true);
        ShopManager.ShopData shop = diamondShop(10, "50");
        ShopManager manager = ShopShields.getInstance().getShopManager();
        // getShop finds a shop by its chest or by its sign; any other block gives null.
        assertSame(shop, manager.getShop(loc(0, 64, 0)));
        assertSame(shop, manager.getShop(loc(0, 64, -1)));
        assertNull(manager.getShop(loc(1, 64, 0)));
        assertEquals(List.of(shop), List.copyOf(manager.getAllShops()));

        // Placing the chest again empties it, and refreshAllSigns rewrites the sign to match.
        lines("block 0 64 0 CHEST");
        manager.refreshAllSigns();
        assertEquals(msg("sign_sell_empty"), signLines(0, 64, -1).get(1));

        assertTrue(ShopShields.isShopShield(ShopShields.createShopShield()));
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = ShopShields.createShopShield().getItemMeta();
        named.setItemMeta(meta);
        // A diamond carrying the shield's exact meta is rejected, so the check also needs the sign
        // material, and a plain oak sign fails too.
        assertFalse(ShopShields.isShopShield(named));
        assertFalse(ShopShields.isShopShield(new ItemStack(Material.OAK_SIGN)));

        // formatPrice follows the default locale, with grouping and two decimals: 1234.5 gives
        // "1.234,50 $" in Germany. The finally block restores the locale for later tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.234,50 $", ShopShields.formatPrice(1234.5));
            Locale.setDefault(Locale.US);
            assertEquals("1,234.50 $", ShopShields.formatPrice(1234.5));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
