package de.sytavan.shopshields;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Runs the plug-in in a stand-in server, as it loads it, and drives it with console lines. */
abstract class ServerTest {
    @TempDir
    File folder;
    StandInServer server;

    void start(boolean withVault) throws Exception {
        server = new StandInServer(folder, withVault);
        server.load(getClass().getClassLoader());
    }

    void lines(String... lines) {
        for (String line : lines) server.line(line);
    }

    /**
     * Alex (with every permission) makes a shop on a chest at 0 64 0 that sells diamonds for the
     * price, with 100 in stock; Bob may buy and has 1000.
     */
    ShopManager.ShopData diamondShop(int quantity, String price) {
        lines("join Alex *", "join Bob shopshields.buy", "money Bob 1000", "Alex /sps give ShopShield",
                "give Alex DIAMOND", "block 0 64 0 CHEST", "Alex rightclick 0 64 0", "Alex click 28",
                "Alex click 16", "Alex chat " + price, "Alex close", "put 0 64 0 DIAMOND 100");
        ShopManager.ShopData shop = manager().getShopByChest(loc(0, 64, 0));
        shop.setQuantity(quantity);
        return shop;
    }

    File shopsFile() {
        return new File(folder, "plugins/ShopShields/shops.yml");
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    String lastMessage(String name) {
        List<String> messages = player(name).messages;
        return messages.get(messages.size() - 1);
    }

    /** The title of what the player has open, or null. */
    String openTitle(String name) {
        return player(name).view == null ? null : player(name).view.getTopInventory().getTitle();
    }

    double balance(String name) {
        return server.economy.getBalance(player(name));
    }

    static String msg(String key, Object... args) {
        return ShopShields.getInstance().msg(key, args);
    }

    static ShopManager manager() {
        return ShopShields.getInstance().getShopManager();
    }

    static Location loc(int x, int y, int z) {
        return new Location(Bukkit.getWorld("world"), x, y, z);
    }

    static Block block(int x, int y, int z) {
        return loc(x, y, z).getBlock();
    }

    /** The inventory of the chest at 0 64 0. */
    static Inventory chest() {
        return ((Container) block(0, 64, 0).getState()).getInventory();
    }

    static List<String> signLines(int x, int y, int z) {
        Sign sign = (Sign) block(x, y, z).getState();
        return List.of(sign.getLine(0), sign.getLine(1), sign.getLine(2), sign.getLine(3));
    }

    static int count(Inventory inventory, Material type) {
        return Stream.of(inventory.getContents()).filter(i -> i != null && i.getType() == type)
                .mapToInt(i -> i.getAmount()).sum();
    }
}
