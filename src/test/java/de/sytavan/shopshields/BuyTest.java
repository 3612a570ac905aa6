/*
 * Tests buying from a chest shop by feeding the server console lines. diamondShop gives Alex a
 * shop at 0 64 0 with its sign at 0 64 -1, 100 diamonds in stock and Bob 1000 in money, and
 * returns the shop's data. Each test then changes quantity or price and has Bob right-click the
 * chest or sign and click GUI slots. It checks the buy GUI, both inventories, both balances, the
 * last messages and the sign. A fresh server with an economy is started before every test, so no
 * state carries over.
 */
package de.sytavan.shopshields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BuyTest extends ServerTest {
    @BeforeEach
    void startServer() throws Exception {
        // With an economy present the plug-in enables; StartTest shows that without one it turns
        // itself off and handles nothing.
        start(true);
    }

    /**
     * Expected prices go through the plug-in's own formatter because its output depends on the
     * default locale, as ShopLifecycleTest shows.
     */
    String price(double price) {
        return ShopShields.formatPrice(price);
    }

    @Test
    void theBuyGuiShowsTheOfferOrWhyNot() {
        ShopManager.ShopData shop = diamondShop(10, "50");
        // The sign opens the same buy GUI that the chest opens later in this test.
        lines("Bob rightclick 0 64 -1");
        Inventory gui = player("Bob").view.getTopInventory();
        assertEquals(msg("gui_buy_title"), gui.getTitle());
        // Slot 2 shows the offer with the shop quantity as its amount, slot 4 the price and slot 6
        // the buy button.
        assertEquals(10, gui.getItem(2).getAmount());
        assertEquals(List.of("\u00a77Quantity: \u00a7e10", "\u00a77Price: \u00a7e" + price(50), "\u00a77Seller: \u00a7fAlex"),
                gui.getItem(2).getItemMeta().getLore());
        assertEquals("\u00a7e\u00a7l" + price(50), gui.getItem(4).getItemMeta().getDisplayName());
        assertEquals(msg("btn_buy"), gui.getItem(6).getItemMeta().getDisplayName());

        // With 101 wanted and only 100 in the chest, slot 6 becomes the empty button.
        shop.setQuantity(101);
        lines("Bob close", "Bob rightclick 0 64 0");
        assertEquals(msg("btn_empty"), player("Bob").view.getTopInventory().getItem(6).getItemMeta().getDisplayName());

        // Carl joins with no permission, so he gets no_perm and no GUI opens.
        lines("Bob close", "join Carl", "Carl rightclick 0 64 0");
        assertEquals(msg("no_perm"), lastMessage("Carl"));
        assertNull(player("Carl").view);

        // A price of 0 counts as not configured, so even Bob gets no GUI.
        shop.setPrice(0);
        lines("Bob rightclick 0 64 0");
        assertEquals(msg("not_configured"), lastMessage("Bob"));
        assertNull(player("Bob").view);
    }

    @Test
    void buyingMovesTheItemsAndTheMoney() {
        diamondShop(60, "50");
        // The buy moves 60 of the 100 diamonds and 50 from Bob to Alex, then closes the GUI.
        lines("Bob rightclick 0 64 0", "Bob click 6");
        assertNull(player("Bob").view);
        assertEquals(40, count(chest(), Material.DIAMOND));
        assertEquals(60, count(player("Bob").getInventory(), Material.DIAMOND));
        assertEquals(950.0, balance("Bob"));
        assertEquals(50.0, balance("Alex"));
        assertEquals(msg("bought", "{qty}", 60, "{item}", "Diamond", "{price}", price(50)), lastMessage("Bob"));
        assertEquals(msg("sold", "{player}", "Bob", "{qty}", 60, "{item}", "Diamond", "{price}", price(50)),
                lastMessage("Alex"));
        // The 40 left are fewer than the 60 per sale, so the sign switches to its empty text.
        assertEquals(msg("sign_sell_empty"), signLines(0, 64, -1).get(1));
        // The purchase itself writes shops.yml; StartTest shows the file is otherwise only written
        // on stop.
        assertTrue(shopsFile().isFile());
    }

    @Test
    void aRefusedPurchaseChangesNothing() {
        diamondShop(80, "50");
        // A balance of 10 is below the price of 50.
        lines("money Bob 10", "Bob rightclick 0 64 0", "Bob click 6");
        assertEquals(msg("no_money", "{price}", price(50)), lastMessage("Bob"));

        // Ten diamonds of Bob's own and one free slot: 118 of 150 would fit.
        manager().getShopByChest(loc(0, 64, 0)).setQuantity(150);
        // The stock is topped up to 150, and the dirt fills Bob's inventory as the comment above
        // works out.
        lines("money Bob 1000", "put 0 64 0 DIAMOND 50", "give Bob DIAMOND 10", "give Bob DIRT 2176",
                "Bob rightclick 0 64 0", "Bob click 6");
        // A full inventory refuses the whole purchase rather than handing over part of it.
        assertEquals(msg("full_inv"), lastMessage("Bob"));
        assertEquals(10, count(player("Bob").getInventory(), Material.DIAMOND));
        assertEquals(2176, count(player("Bob").getInventory(), Material.DIRT));
        assertEquals(150, count(chest(), Material.DIAMOND));
        assertEquals(1000.0, balance("Bob"));

        // The GUI opens while 150 are in stock, and one is removed before the click, so stock is
        // checked again at click time: 149 are fewer than 150.
        lines("Bob rightclick 0 64 0");
        chest().removeItem(new ItemStack(Material.DIAMOND, 1));
        lines("Bob click 6");
        assertEquals(msg("chest_empty"), lastMessage("Bob"));
        assertEquals(10, count(player("Bob").getInventory(), Material.DIAMOND));
        assertEquals(1000.0, balance("Bob"));
    }

    @Test
    void fromTheThresholdOnAPurchaseIsConfirmed() {
        // The price of 100000 lies at or above the confirm threshold, and Bob can pay it three
        // times.
        diamondShop(10, "100000");
        // Slot 6 opens the confirm GUI; slot 4 there leaves it open.
        lines("money Bob 300000", "Bob rightclick 0 64 0", "Bob click 6", "Bob click 4");
        assertEquals(msg("gui_confirm_title"), openTitle("Bob"));
        // In the confirm GUI slot 6 cancels without charging, and slot 2 confirms.
        lines("Bob click 6");
        assertEquals(msg("cancelled"), lastMessage("Bob"));
        assertNull(player("Bob").view);
        assertEquals(300000.0, balance("Bob"));

        lines("Bob rightclick 0 64 0", "Bob click 6", "Bob click 2");
        assertNull(player("Bob").view);
        assertEquals(200000.0, balance("Bob"));

        // A threshold of 0 turns confirmation off, so one click on slot 6 buys straight away.
        ShopShields.getInstance().getConfig().set("shop.confirm-threshold", 0);
        lines("Bob rightclick 0 64 0", "Bob click 6");
        assertEquals(100000.0, balance("Bob"));
        // Ten from the confirmed purchase plus ten from this one.
        assertEquals(20, count(player("Bob").getInventory(), Material.DIAMOND));
    }
}
