/*
 * Keeps chest shops in memory, keyed by the block position of their chest, together with their
 * wall signs, and stores them in shops.yml in the plugin's data folder. ShopData holds one shop's
 * owner, item, quantity and price, and counts or removes stock straight from the chest inventory.
 * A purchase checks setup, stock, balance and inventory space, moves items from chest to buyer,
 * moves money through the economy, redraws the sign and saves. Shops are loaded once on
 * construction. Saving rewrites the file from the map and carries over the entries of worlds that
 * are not loaded.
 */
package de.sytavan.shopshields;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopManager {

    // ---------------------------------------------------------------
    // Inner class: ShopData
    // ---------------------------------------------------------------

    public static class ShopData {

        /**
         * Random UUID without hyphens, used only as the YAML key. A new one is drawn whenever a
         * ShopData is built, including in loadShops, so a shop's key in the file changes after a
         * reload.
         */
        private final String shopId;
        private final Location chestLocation;
        /**
         * Stays null until a sign is placed or loaded, and is reset to null by placeAndUpdateSign
         * when the block there is no longer a sign.
         */
        private Location signLocation;
        private final UUID ownerUUID;
        private final String ownerName;
        private ItemStack shopItem;   // null = no item set yet
        private int quantity;         // items per purchase
        /**
         * Price for one purchase of quantity items, not per item; 0 marks the shop as
         * unconfigured.
         */
        private double price;

        /**
         * Starts with no item and price 0, so isConfigured is false until both an item and a
         * positive price are set.
         */
        public ShopData(Location chestLocation, UUID ownerUUID, String ownerName) {
            this.shopId       = UUID.randomUUID().toString().replace("-", "");
            this.chestLocation = chestLocation;
            this.ownerUUID    = ownerUUID;
            this.ownerName    = ownerName;
            this.shopItem     = null;
            this.quantity     = 1;
            this.price        = 0.0;
        }

        // ----- Getters -----

        public String getShopId()         { return shopId; }
        public Location getChestLocation() { return chestLocation; }
        public Location getSignLocation()  { return signLocation; }
        public UUID getOwnerUUID()        { return ownerUUID; }
        public String getOwnerName()      { return ownerName; }
        public ItemStack getShopItem()    { return shopItem; }
        public int getQuantity()          { return quantity; }
        public double getPrice()          { return price; }

        // ----- Setters -----

        public void setSignLocation(Location loc) { this.signLocation = loc; }
        /**
         * Cloned so that later changes to the caller's stack do not alter the shop's item; null
         * clears it.
         */
        public void setShopItem(ItemStack item)   { this.shopItem = item == null ? null : item.clone(); }
        /**
         * Clamped to at least 1, so 0 or -5 both become 1.
         */
        public void setQuantity(int qty)          { this.quantity = Math.max(1, qty); }
        /**
         * Negative prices become 0, which leaves the shop unconfigured.
         */
        public void setPrice(double p)            { this.price = Math.max(0, p); }

        // ----- Helpers -----

        public boolean isConfigured() {
            // processPurchase refuses any shop for which this is false.
            return shopItem != null && price > 0;
        }

        /**
         * Returns true if the linked chest does NOT contain at least {@code quantity}
         * items matching {@link #shopItem}.
         */
        public boolean isChestEmpty() {
            // A shop with no item counts as empty, so its sign shows the empty sell line.
            if (shopItem == null) return true;
            Block b = chestLocation.getBlock();
            // If the chest was broken or replaced by a block with no inventory, the shop reads as
            // empty instead of failing.
            if (!(b.getState() instanceof Container)) return true;
            Container container = (Container) b.getState();
            int found = 0;
            // Sums matching stacks until the quantity is reached. isSimilar compares type and meta
            // but not amount. Example: quantity 20 with stacks of 16 and 8 gives 16, then 24, so
            // it returns false on the second stack.
            for (ItemStack stack : container.getInventory().getContents()) {
                if (stack != null && stack.isSimilar(shopItem)) {
                    found += stack.getAmount();
                    if (found >= quantity) return false;
                }
            }
            return true;
        }

        /**
         * Removes {@code quantity} items matching {@link #shopItem} from the chest.
         * Does NOT add them to the buyer – caller is responsible for that.
         *
         * @return true if the required amount was available and removed.
         */
        public boolean takeItemsFromChest() {
            // Same guards as isChestEmpty; with no item or no container, nothing is removed.
            if (shopItem == null) return false;
            Block b = chestLocation.getBlock();
            if (!(b.getState() instanceof Container)) return false;
            Container container = (Container) b.getState();
            Inventory inv = container.getInventory();

            int needed = quantity;
            int found  = 0;

            // First pass: count
            for (ItemStack stack : inv.getContents()) {
                if (stack != null && stack.isSimilar(shopItem)) {
                    found += stack.getAmount();
                }
            }
            // Counting comes first so that nothing is taken when the stock is short, and a failed
            // call never removes only part of the items.
            if (found < needed) return false;

            // Second pass: remove
            int remaining = needed;
            // Clears whole matching stacks slot by slot until what is left fits in one stack, then
            // shrinks that stack. Example: quantity 20 with 16 in slot 0 and 8 in slot 3 clears
            // slot 0 (4 left) and leaves 4 in slot 3.
            for (int i = 0; i < inv.getSize() && remaining > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack != null && stack.isSimilar(shopItem)) {
                    int stackAmt = stack.getAmount();
                    if (stackAmt <= remaining) {
                        remaining -= stackAmt;
                        inv.setItem(i, null);
                    } else {
                        stack.setAmount(stackAmt - remaining);
                        remaining = 0;
                    }
                }
            }
            return true;
        }
    }

    // ---------------------------------------------------------------
    // ShopManager fields
    // ---------------------------------------------------------------

    private final ShopShields plugin;

    // Key: locKey(chestLocation)
    private final Map<String, ShopData> shops = new HashMap<>();

    /**
     * Fixed to shops.yml in the plugin's data folder.
     */
    private File dataFile;
    /**
     * Last configuration loaded or saved. saveShops reads it to carry over entries of worlds that
     * are not loaded.
     */
    private FileConfiguration dataConfig;

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    public ShopManager(ShopShields plugin) {
        this.plugin   = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "shops.yml");
        // Set even when the file is absent (an empty configuration), so saveShops always has
        // something to read.
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Loading happens right away, so any world that is not loaded yet causes its shops to be
        // skipped; saveShops keeps them in the file.
        loadShops();
    }

    // ---------------------------------------------------------------
    // Shop lifecycle
    // ---------------------------------------------------------------

    public ShopData createShop(Location chestLoc, Player owner) {
        // Replaces any shop already registered on the same chest block. The new shop is not
        // written to disk here; that waits for the next saveShops call.
        ShopData data = new ShopData(chestLoc, owner.getUniqueId(), owner.getName());
        shops.put(locKey(chestLoc), data);
        return data;
    }

    public void removeShop(Location chestLoc) {
        // Looks up by chest block only. The file is saved even when no shop was registered there.
        ShopData data = shops.remove(locKey(chestLoc));
        if (data != null) {
            removeSign(data);
        }
        saveShops();
    }

    // ---------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------

    public ShopData getShopByChest(Location loc) {
        // The key uses block coordinates, so any location inside the chest block finds the shop.
        return shops.get(locKey(loc));
    }

    /** Finds a shop by its sign location. */
    public ShopData getShopBySign(Location loc) {
        // Linear scan over all shops, since the map is keyed by chest position only; the first
        // shop whose sign is on the same block is returned.
        String key = locKey(loc);
        for (ShopData d : shops.values()) {
            if (d.getSignLocation() != null && locKey(d.getSignLocation()).equals(key)) {
                return d;
            }
        }
        return null;
    }

    /** Returns the shop for any registered chest OR sign block at {@code loc}, or null. */
    public ShopData getShop(Location loc) {
        // A chest match wins over a sign match at the same position.
        ShopData d = getShopByChest(loc);
        return d != null ? d : getShopBySign(loc);
    }

    public Collection<ShopData> getAllShops() {
        // A read-only live view: later changes to the map show through it.
        return Collections.unmodifiableCollection(shops.values());
    }

    // ---------------------------------------------------------------
    // Sign management
    // ---------------------------------------------------------------

    /**
     * Tries to place a wall sign on any free adjacent face of the chest.
     * If a valid location is found, saves it in {@code shop.signLocation}.
     *
     * @param shop      The ShopData to create a sign for.
     */
    public void placeAndUpdateSign(ShopData shop) {
        // If the sign still exists, just update its text
        if (shop.getSignLocation() != null) {
            Block existing = shop.getSignLocation().getBlock();
            // Any material whose name contains SIGN counts as the shop's sign, so only the text is
            // redrawn and nothing is saved.
            if (existing.getType().name().contains("SIGN")) {
                updateSignText(shop, existing);
                return;
            }
            // Old sign broken – clear ref
            shop.setSignLocation(null);
        }

        Block chest = shop.getChestLocation().getBlock();
        // Only the four horizontal faces are tried, in this fixed order; the first plain AIR block
        // gets the sign. If none is free, no sign is placed and signLocation stays null.
        BlockFace[] faces = { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST };
        for (BlockFace face : faces) {
            Block adj = chest.getRelative(face);
            if (adj.getType() != Material.AIR) continue;

            // Place wall sign on this face
            adj.setType(Material.OAK_WALL_SIGN);
            WallSign ws = (WallSign) adj.getBlockData();
            // The sign faces the same direction as the chest side it is placed on, so it hangs on
            // that side and points away from the chest.
            ws.setFacing(face);
            adj.setBlockData(ws);

            shop.setSignLocation(adj.getLocation());
            updateSignText(shop, adj);
            break;
        }
        // Saves after a new sign is placed, and also when no free face was found.
        saveShops();
    }

    /**
     * Writes up-to-date content to the sign of the given shop.
     */
    public void updateSignText(ShopData shop, Block signBlock) {
        // Does nothing when the block is missing or no longer holds sign state.
        if (signBlock == null || !(signBlock.getState() instanceof Sign)) return;
        Sign sign = (Sign) signBlock.getState();

        String itemName;
        if (shop.getShopItem() != null) {
            ItemMeta meta = shop.getShopItem().getItemMeta();
            // A custom name is used with its colour codes stripped, so the length limit below
            // counts only visible characters; otherwise the material name is formatted.
            itemName = (meta != null && meta.hasDisplayName())
                    ? ChatColor.stripColor(meta.getDisplayName())
                    : formatMaterialName(shop.getShopItem().getType());
        } else {
            itemName = "?";
        }
        // Truncate long item names to 15 chars
        if (itemName.length() > 15) itemName = itemName.substring(0, 13) + "..";

        // The sell line changes with stock, so callers redraw the sign after stock changes.
        boolean empty = shop.isChestEmpty();
        String sellLine  = empty ? plugin.msg("sign_sell_empty") : plugin.msg("sign_sell");
        // Formatted price in yellow, or a grey dash while the price is 0.
        String priceLine = shop.getPrice() > 0
                ? "§e" + ShopShields.formatPrice(shop.getPrice())
                : "§7-";
        String sellerLine = "§b" + shop.getOwnerName();
        // Length includes the two-character colour code, so a 20-letter name (22 characters) is
        // cut to the code plus 12 letters, followed by "..".
        if (sellerLine.length() > 16) sellerLine = sellerLine.substring(0, 14) + "..";

        sign.setLine(0, "§6§l" + itemName);
        sign.setLine(1, sellLine);
        sign.setLine(2, priceLine);
        sign.setLine(3, sellerLine);

        // Wax the sign; ignored where not supported
        try { sign.setWaxed(true); } catch (Exception ignored) {}
        // Forced update, so the text is applied even if the block's type changed since the state
        // was read.
        sign.update(true);
    }

    /**
     * Clears the block only while it is still a sign, so another block placed there is left alone.
     */
    private void removeSign(ShopData shop) {
        if (shop.getSignLocation() == null) return;
        Block b = shop.getSignLocation().getBlock();
        if (b.getType().name().contains("SIGN")) {
            b.setType(Material.AIR);
        }
    }

    /** Refreshes the text of all shop signs. */
    public void refreshAllSigns() {
        // Shops without a sign are skipped; updateSignText ignores blocks that are no longer
        // signs.
        for (ShopData d : shops.values()) {
            if (d.getSignLocation() != null) {
                updateSignText(d, d.getSignLocation().getBlock());
            }
        }
    }

    // ---------------------------------------------------------------
    // Purchase logic
    // ---------------------------------------------------------------

    /**
     * Processes a purchase by {@code buyer} from {@code shop}.
     *
     * @return true if the purchase succeeded.
     */
    public boolean processPurchase(Player buyer, ShopData shop) {
        // Checks run from cheapest to most involved; each failure sends its own message and leaves
        // chest, inventory and balances untouched.
        if (!shop.isConfigured()) {
            buyer.sendMessage(plugin.msg("not_configured"));
            return false;
        }
        if (shop.isChestEmpty()) {
            buyer.sendMessage(plugin.msg("chest_empty"));
            return false;
        }

        // The whole price is charged once per purchase, whatever the quantity.
        double totalPrice = shop.getPrice();

        // Check balance
        if (plugin.getEconomy().getBalance(buyer) < totalPrice) {
            buyer.sendMessage(plugin.msg("no_money", "{price}", ShopShields.formatPrice(totalPrice)));
            return false;
        }

        // Create the items the buyer will receive
        ItemStack toGive = shop.getShopItem().clone();
        // Quantity may exceed a stack's maximum size; addItem then spreads it over several slots.
        toGive.setAmount(shop.getQuantity());

        // Check buyer inventory space
        Map<Integer, ItemStack> overflow = buyer.getInventory().addItem(toGive);
        // addItem returns whatever did not fit, so a non-empty map means the full quantity could
        // not be placed; the part that did fit is taken back then. Otherwise the stack is removed
        // again and only re-added after the chest has given up its items.
        if (!overflow.isEmpty()) {
            // addItem keys leftovers by argument index, and only one stack is passed, so index 0
            // holds the remainder. Example: quantity 64 with room for 40 leaves 24 over, so 40 are
            // removed again.
            ItemStack fitted = toGive.clone();
            fitted.setAmount(toGive.getAmount() - overflow.get(0).getAmount());
            buyer.getInventory().removeItem(fitted);
            buyer.sendMessage(plugin.msg("full_inv"));
            return false;
        }
        // Undo the test-add (we'll do the real one after removing from chest)
        buyer.getInventory().removeItem(toGive);

        // Remove from chest
        if (!shop.takeItemsFromChest()) {
            // Removal checks the stock again and can still fail, for example if the chest block is
            // no longer a container.
            buyer.sendMessage(plugin.msg("chest_empty"));
            return false;
        }

        // Give items to buyer
        buyer.getInventory().addItem(toGive);

        // Transfer money
        plugin.getEconomy().withdrawPlayer(buyer, totalPrice);
        // The owner is looked up by UUID, so payment reaches owners who are offline.
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwnerUUID());
        // The owner receives the full amount withdrawn from the buyer.
        plugin.getEconomy().depositPlayer(owner, totalPrice);

        // Notify
        String itemName = getDisplayName(shop.getShopItem());
        // msg receives placeholder and value pairs.
        buyer.sendMessage(plugin.msg("bought",
                "{qty}", String.valueOf(shop.getQuantity()),
                "{item}", itemName,
                "{price}", ShopShields.formatPrice(totalPrice)));

        // Notify owner if online
        Player ownerOnline = Bukkit.getPlayer(shop.getOwnerUUID());
        // Only an online owner is told about the sale.
        if (ownerOnline != null) {
            ownerOnline.sendMessage(plugin.msg("sold",
                    "{player}", buyer.getName(),
                    "{qty}", String.valueOf(shop.getQuantity()),
                    "{item}", itemName,
                    "{price}", ShopShields.formatPrice(totalPrice)));
        }

        // Refresh sign
        if (shop.getSignLocation() != null) {
            // Redrawn so the sign shows the empty sell line once stock falls below one purchase.
            updateSignText(shop, shop.getSignLocation().getBlock());
        }

        // Saves after every successful purchase.
        saveShops();
        return true;
    }

    // ---------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------

    public void saveShops() {
        // A fresh configuration is built each time, so the file holds exactly the shops currently
        // in the map, plus the entries of worlds that are not loaded, carried over as they are.
        FileConfiguration cfg = new YamlConfiguration();
        // Taken from the configuration last loaded or saved, not re-read from disk.
        ConfigurationSection old = dataConfig.getConfigurationSection("shops");
        if (old != null) {
            for (String id : old.getKeys(false)) {
                String worldName = old.getString(id + ".world");
                // Only entries whose world is not loaded are copied. Entries for loaded worlds
                // come from the map, so removed shops disappear from the file.
                if (worldName != null && Bukkit.getWorld(worldName) == null) cfg.set("shops." + id, old.get(id));
            }
        }
        for (ShopData d : shops.values()) {
            String base = "shops." + d.getShopId();
            cfg.set(base + ".world",     d.getChestLocation().getWorld().getName());
            cfg.set(base + ".x",         d.getChestLocation().getBlockX());
            cfg.set(base + ".y",         d.getChestLocation().getBlockY());
            cfg.set(base + ".z",         d.getChestLocation().getBlockZ());
            cfg.set(base + ".owner",     d.getOwnerUUID().toString());
            cfg.set(base + ".ownerName", d.getOwnerName());
            cfg.set(base + ".quantity",  d.getQuantity());
            cfg.set(base + ".price",     d.getPrice());

            if (d.getShopItem() != null) {
                // The item is written through Bukkit's ItemStack serialization; a shop without an
                // item simply has no item key.
                cfg.set(base + ".item", d.getShopItem());
            }
            if (d.getSignLocation() != null) {
                cfg.set(base + ".signWorld", d.getSignLocation().getWorld().getName());
                cfg.set(base + ".signX",     d.getSignLocation().getBlockX());
                cfg.set(base + ".signY",     d.getSignLocation().getBlockY());
                cfg.set(base + ".signZ",     d.getSignLocation().getBlockZ());
            }
        }
        try {
            cfg.save(dataFile);
        } catch (IOException e) {
            // Failure is only logged; the map stays as it was.
            plugin.getLogger().severe("Fehler beim Speichern von shops.yml: " + e.getMessage());
        }
        // Replaced even if writing failed, so the next save carries over from this configuration.
        this.dataConfig = cfg;
    }

    public void loadShops() {
        // Cleared first, so a missing file or missing section leaves no shops at all.
        shops.clear();
        if (!dataFile.exists()) return;
        // Re-read so that dataConfig matches the file on disk.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = dataConfig.getConfigurationSection("shops");
        if (section == null) return;

        int loaded = 0;
        for (String id : section.getKeys(false)) {
            String base = "shops." + id;
            try {
                String worldName = dataConfig.getString(base + ".world");
                if (worldName == null) continue;
                World world = Bukkit.getWorld(worldName);
                // Shops in worlds that are not loaded are skipped here but stay in dataConfig,
                // where saveShops keeps them.
                if (world == null) continue;

                int x = dataConfig.getInt(base + ".x");
                int y = dataConfig.getInt(base + ".y");
                int z = dataConfig.getInt(base + ".z");
                Location chestLoc = new Location(world, x, y, z);

                String uuidStr = dataConfig.getString(base + ".owner");
                if (uuidStr == null) continue;
                // A malformed UUID throws, which the catch below turns into a warning for this
                // shop only.
                UUID ownerUUID = UUID.fromString(uuidStr);
                // Entries without an owner name load as "Unknown".
                String ownerName = dataConfig.getString(base + ".ownerName", "Unknown");

                ShopData d = new ShopData(chestLoc, ownerUUID, ownerName);
                // Loaded values pass through the setters, so stored quantities below 1 and
                // negative prices are clamped.
                d.setQuantity(dataConfig.getInt(base + ".quantity", 1));
                d.setPrice(dataConfig.getDouble(base + ".price", 0.0));

                // Item
                ItemStack item = dataConfig.getItemStack(base + ".item");
                // A missing item gives null, so the shop loads unconfigured.
                d.setShopItem(item);

                // Sign
                String signWorldName = dataConfig.getString(base + ".signWorld");
                if (signWorldName != null) {
                    World sw = Bukkit.getWorld(signWorldName);
                    // If the sign's world is not loaded, the shop loads without a sign, and
                    // placeAndUpdateSign will place a new one.
                    if (sw != null) {
                        d.setSignLocation(new Location(sw,
                                dataConfig.getInt(base + ".signX"),
                                dataConfig.getInt(base + ".signY"),
                                dataConfig.getInt(base + ".signZ")));
                    }
                }

                // Two entries on the same chest block overwrite each other here, yet both add to
                // the count.
                shops.put(locKey(chestLoc), d);
                loaded++;
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Laden von Shop '" + id + "': " + e.getMessage());
            }
        }
        plugin.getLogger().info(loaded + " Shop(s) geladen.");
    }

    // ---------------------------------------------------------------
    // Static helpers
    // ---------------------------------------------------------------

    public static String locKey(Location loc) {
        // Needs a location with a world. Block coordinates are floored, so world "world" at 10.7,
        // 64, -3.2 gives "world|10|64|-4".
        return loc.getWorld().getName()
                + "|" + loc.getBlockX()
                + "|" + loc.getBlockY()
                + "|" + loc.getBlockZ();
    }

    /** Returns the custom display name or a formatted material name. */
    public static String getDisplayName(ItemStack item) {
        if (item == null) return "?";
        ItemMeta meta = item.getItemMeta();
        // Unlike the sign text, colour codes in the custom name are kept here.
        if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        return formatMaterialName(item.getType());
    }

    /** Converts e.g. IRON_INGOT → "Iron Ingot". */
    public static String formatMaterialName(Material mat) {
        StringBuilder sb = new StringBuilder();
        // OAK_WALL_SIGN becomes "oak wall sign" and then "Oak Wall Sign". Empty pieces from
        // doubled underscores are skipped, and the final trim drops the trailing space.
        for (String word : mat.name().replace("_", " ").toLowerCase(Locale.ROOT).split(" ")) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(' ');
            }
        }
        return sb.toString().trim();
    }
}
