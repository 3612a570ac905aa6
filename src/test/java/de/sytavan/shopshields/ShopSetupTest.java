/*
 * Tests making a shop and setting it up. Before each test Alex gets two shields, and the server
 * places a chest at 0 64 0, a barrel at 5 64 0 with dirt on its north side and lone dirt at 9 64
 * 0. Right-clicking a container with a shield makes the shop and its wall sign and opens the setup
 * GUI. In that GUI slots 12 to 14 change the quantity, slot 16 asks for the price in chat and slot
 * 26 saves and writes the sign.
 */
package de.sytavan.shopshields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopSetupTest extends ServerTest {
    @BeforeEach
    void alexHasTwoShields() throws Exception {
        start(true);
        lines("join Alex shopshields.give", "Alex /sps give ShopShield", "Alex /sps give ShopShield",
                "block 0 64 0 CHEST", "block 5 64 0 BARREL", "block 5 64 -1 DIRT", "block 9 64 0 DIRT");
    }

    ShopManager.ShopData shop() {
        return manager().getShopByChest(loc(0, 64, 0));
    }

    @Test
    void aShieldOnAChestMakesAShopWithASign() {
        // Dirt is no container, so the shield is refused and not used up.
        lines("Alex rightclick 9 64 0");
        assertEquals(msg("cannot_place"), lastMessage("Alex"));
        assertEquals(2, player("Alex").getInventory().getItem(0).getAmount());

        // On the chest the shield becomes a shop owned by Alex, costs one shield and puts a wall
        // sign on the north side, facing north.
        lines("Alex rightclick 0 64 0");
        assertEquals(player("Alex").getUniqueId(), shop().getOwnerUUID());
        assertEquals(1, player("Alex").getInventory().getItem(0).getAmount());
        assertEquals(msg("shop_created"), lastMessage("Alex"));
        assertEquals(msg("gui_setup_title"), openTitle("Alex"));
        assertEquals(Material.OAK_WALL_SIGN, block(0, 64, -1).getType());
        assertEquals(BlockFace.NORTH, ((WallSign) block(0, 64, -1).getBlockData()).getFacing());

        // A second shield on an existing shop is refused and kept.
        lines("Alex close", "Alex rightclick 0 64 0");
        assertEquals(msg("shop_exists"), lastMessage("Alex"));
        assertEquals(1, player("Alex").getInventory().getItem(0).getAmount());

        // North of the barrel is taken, so the sign goes south and faces south.
        lines("Alex rightclick 5 64 0");
        // The last shield is used, leaving the hand slot empty.
        assertNull(player("Alex").getInventory().getItem(0));
        assertSame(manager().getShop(loc(5, 64, 0)), manager().getShopBySign(loc(5, 64, 1)));
        assertEquals(BlockFace.SOUTH, ((WallSign) block(5, 64, 1).getBlockData()).getFacing());
    }

    @Test
    void theSetupGuiSetsItemAndQuantityAndSaveWritesTheSign() {
        // Clicks 28 and 27 make a single diamond the shop item, while Alex keeps all five of his.
        lines("give Alex DIAMOND 5", "Alex rightclick 0 64 0", "Alex click 28", "Alex click 27");
        assertTrue(new ItemStack(Material.DIAMOND).isSimilar(shop().getShopItem()));
        assertEquals(1, shop().getShopItem().getAmount());
        assertEquals(5, player("Alex").getInventory().getItem(1).getAmount());

        // Slot 14 adds and slot 12 subtracts; on 13 a right click adds and a left click subtracts.
        // Shift makes each step 10, and the quantity stays at least 1. From 1: 2, 12, 13, 23, 13,
        // 12, 2, 1, and then 1 twice.
        String[] clicks = {"14", "14 shift", "13 right", "13 shift right", "13 shift", "13", "12 shift", "12", "12", "13"};
        int[] quantities = {2, 12, 13, 23, 13, 12, 2, 1, 1, 1};
        for (int i = 0; i < clicks.length; i++) {
            lines("Alex click " + clicks[i]);
            assertEquals(quantities[i], shop().getQuantity(), "after click " + clicks[i]);
        }

        lines("Alex click 26");
        assertNull(player("Alex").view);
        assertEquals(List.of("\u00a76\u00a7lDiamond", msg("sign_sell_empty"), "\u00a77-", "\u00a7bAlex"), signLines(0, 64, -1));
        assertTrue(((Sign) block(0, 64, -1).getState()).isWaxed());

        // The owner gets the setup GUI, never the chest; so does an admin, from the sign too.
        lines("join Admin shopshields.admin", "Admin rightclick 0 64 -1", "Alex hold 8", "Alex rightclick 0 64 0");
        assertEquals(msg("gui_setup_title"), openTitle("Admin"));
        assertEquals(msg("gui_setup_title"), openTitle("Alex"));
    }

    @Test
    void thePriceIsTheNextChatLine() {
        // Bob joins only to show whether Alex's price lines reach other players.
        lines("join Bob", "Alex rightclick 0 64 0", "Alex click 16");
        assertNull(player("Alex").view);
        assertEquals(msg("ask_price"), lastMessage("Alex"));

        // A comma works as the decimal point. The line is taken as the price, the setup GUI
        // reopens and the line reaches no one else.
        lines("Alex chat 12,5");
        assertEquals(12.5, shop().getPrice());
        assertEquals(msg("price_set", "{price}", ShopShields.formatPrice(12.5)), lastMessage("Alex"));
        assertEquals(msg("gui_setup_title"), openTitle("Alex"));
        assertTrue(player("Bob").messages.isEmpty());

        // A negative number and a non-number are refused, the old price is kept and the setup GUI
        // still reopens.
        for (String wrong : List.of("-3", "zwölf")) {
            lines("Alex click 16", "Alex chat " + wrong);
            assertEquals(msg("invalid_price"), lastMessage("Alex"));
            assertEquals(12.5, shop().getPrice());
            assertEquals(msg("gui_setup_title"), openTitle("Alex"));
        }

        // A price above max-price is cut to 200. After that, chat is normal again, so Bob sees
        // "hallo".
        ShopShields.getInstance().getConfig().set("shop.max-price", 200.0);
        lines("Alex click 16", "Alex chat 500", "Alex chat hallo");
        assertEquals(200.0, shop().getPrice());
        assertEquals("<Alex> hallo", lastMessage("Bob"));

        // A long name is cut to 15 characters; the chest now holds the quantity.
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("\u00a7bFunkelnder Diamant");
        named.setItemMeta(meta);
        shop().setShopItem(named);
        chest().addItem(named);
        lines("Alex close");
        // "Funkelnder Diamant" has 18 characters without its colour code; the first 13 plus ".."
        // make 15. With one item in the chest the sign shows it for sale at 200.
        assertEquals(List.of("\u00a76\u00a7lFunkelnder Di..", msg("sign_sell"), "\u00a7e" + ShopShields.formatPrice(200),
                "\u00a7bAlex"), signLines(0, 64, -1));
    }

    @Test
    void breakingOnlyTheSignKeepsTheShop() {
        // Breaking only the sign clears the shop's sign location but keeps the shop.
        lines("Alex rightclick 0 64 0", "Alex close", "Alex break 0 64 -1");
        assertEquals(Material.AIR, block(0, 64, -1).getType());
        assertNull(shop().getSignLocation());
        assertFalse(manager().getAllShops().isEmpty());

        // The owner's next setup puts the sign back in the same place, registered to the same
        // shop.
        lines("Alex hold 8", "Alex rightclick 0 64 0", "Alex close");
        assertEquals(Material.OAK_WALL_SIGN, block(0, 64, -1).getType());
        assertSame(shop(), manager().getShopBySign(loc(0, 64, -1)));
    }
}
