/*
 * Turns a shop-shield item used on a chest, trapped chest or barrel into a shop, and runs the
 * chest-style menus around it: a 27-slot setup menu for the owner or an admin, a 9-slot buy menu
 * for other players, and a 9-slot confirm menu for purchases at or above a configured price. Four
 * per-player maps record which menu, or the chat price prompt, a player is in and for which shop.
 * The click handler dispatches by checking the setup, buy and confirm maps in that order, and the
 * close handler clears them and saves setup edits. A price typed in chat arrives on the async chat
 * thread and is applied back on the player's scheduler, which then reopens the setup menu.
 */
package de.sytavan.shopshields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class ShopListener implements Listener {

    private final ShopShields plugin;
    private final ShopManager manager;

    /**
     * Player UUID to the shop whose setup menu that player has open. An entry exists only between
     * openSetupGui and the next inventory close; on close it is removed, and the shop's sign is
     * updated and saved.
     */
    private final Map<UUID, ShopManager.ShopData> openSetupShops   = new HashMap<>();
    /**
     * Player UUID to the shop whose buy menu is open. It is cleared on close, so a buy click must
     * read it before calling closeInventory.
     */
    private final Map<UUID, ShopManager.ShopData> openBuyShops     = new HashMap<>();
    /**
     * Player UUID to the shop whose high-price purchase waits for a yes or no click in the confirm
     * menu.
     */
    private final Map<UUID, ShopManager.ShopData> pendingConfirm   = new HashMap<>();
    // Read and emptied on the async chat thread, so this one is a concurrent map.
    private final Map<UUID, ShopManager.ShopData> awaitingPrice    = new ConcurrentHashMap<>();

    // Setup GUI slots, in the 27-slot (three-row) setup inventory
    private static final int S_SEL = 10;
    private static final int S_QM  = 12;
    private static final int S_QD  = 13;
    private static final int S_QP  = 14;
    private static final int S_PR  = 16;
    private static final int S_SV  = 26;

    // Buy GUI slots
    private static final int B_ITEM  = 2;
    private static final int B_PRICE = 4;
    private static final int B_BUY   = 6;

    // Confirm GUI slots
    private static final int C_YES  = 2;
    private static final int C_INFO = 4;
    private static final int C_NO   = 6;

    public ShopListener(ShopShields plugin, ShopManager manager) {
        this.plugin  = plugin;
        this.manager = manager;
    }

    // ---------------------------------------------------------------
    // Interact
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // The off hand fires its own event for the same click; only the main hand's counts.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getHand() != EquipmentSlot.HAND) return;
        Block block = e.getClickedBlock();
        if (block == null) return;
        Player player = e.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();

        // Place ShopShield
        if (ShopShields.isShopShield(hand)) {
            e.setCancelled(true);
            Material type = block.getType();
            if (type != Material.CHEST && type != Material.TRAPPED_CHEST && type != Material.BARREL) {
                player.sendMessage(plugin.msg("cannot_place"));
                return;
            }
            Location loc = block.getLocation();
            if (manager.getShopByChest(loc) != null) {
                player.sendMessage(plugin.msg("shop_exists"));
                return;
            }
            // Uses up exactly one shield from the held stack; the last one is replaced by air.
            if (hand.getAmount() > 1) {
                hand.setAmount(hand.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            }
            ShopManager.ShopData shop = manager.createShop(loc, player);
            manager.placeAndUpdateSign(shop);
            player.sendMessage(plugin.msg("shop_created"));
            openSetupGui(player, shop);
            return;
        }

        ShopManager.ShopData shop = manager.getShop(block.getLocation());
        if (shop == null) return;

        e.setCancelled(true);

        // Owners and admins always get the setup menu, so they cannot buy from the shop through
        // this path.
        if (player.getUniqueId().equals(shop.getOwnerUUID()) || player.hasPermission("shopshields.admin")) {
            openSetupGui(player, shop);
        } else {
            if (!player.hasPermission("shopshields.buy")) {
                player.sendMessage(plugin.msg("no_perm")); return;
            }
            if (!shop.isConfigured()) {
                player.sendMessage(plugin.msg("not_configured")); return;
            }
            openBuyGui(player, shop);
        }
    }

    // ---------------------------------------------------------------
    // Block Break
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent e) {
        Block block = e.getBlock();
        Player player = e.getPlayer();

        ShopManager.ShopData shop = manager.getShopByChest(block.getLocation());
        if (shop != null) {
            // With shop.owner-only-break false, the ownership check is skipped and any player who
            // may break the block removes the shop.
            boolean owner = player.getUniqueId().equals(shop.getOwnerUUID());
            boolean admin = player.hasPermission("shopshields.admin");
            if (plugin.getConfig().getBoolean("shop.owner-only-break", true) && !owner && !admin) {
                e.setCancelled(true); return;
            }
            // Menus are closed before removal so that no open menu or pending price prompt keeps
            // acting on a shop that is no longer registered.
            closeOpenGuisForShop(shop);
            manager.removeShop(block.getLocation());
            player.sendMessage(plugin.msg("shop_removed"));
            return;
        }

        ShopManager.ShopData bySign = manager.getShopBySign(block.getLocation());
        // Breaking only the sign keeps the shop but forgets the sign's location, and the block
        // break still goes ahead.
        if (bySign != null) {
            bySign.setSignLocation(null);
            manager.saveShops();
        }
    }

    // ---------------------------------------------------------------
    // Inventory Click
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        UUID uid = player.getUniqueId();

        // At most one of the three maps is expected to hold the player, because each entry is
        // removed on inventory close; clicks by players with no entry are left alone.
        if (openSetupShops.containsKey(uid)) {
            handleSetupClick(e, player, uid);
        } else if (openBuyShops.containsKey(uid)) {
            handleBuyClick(e, player, uid);
        } else if (pendingConfirm.containsKey(uid)) {
            handleConfirmClick(e, player, uid);
        }
    }

    // -- Setup GUI ------------------------------------------------

    private void handleSetupClick(InventoryClickEvent e, Player player, UUID uid) {
        ShopManager.ShopData shop = openSetupShops.get(uid);
        int rawSlot  = e.getRawSlot();
        int topSize  = e.getView().getTopInventory().getSize();

        // Raw slots at or above the top inventory's size (27 here) belong to the player's own
        // inventory. Clicking an item there picks it as the shop item as a one-item copy, so the
        // player's stack is never moved. Shop shields are refused.
        if (rawSlot >= topSize) {
            e.setCancelled(true);
            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;
            if (ShopShields.isShopShield(clicked)) return;
            ItemStack copy = clicked.clone();
            copy.setAmount(1);
            shop.setShopItem(copy);
            refreshSetupGui(e.getView().getTopInventory(), shop);
            return;
        }

        // Every click in the top menu is cancelled so that the panes and buttons cannot be taken
        // out.
        e.setCancelled(true);

        switch (rawSlot) {
            // The raw sum goes to setQuantity without any clamping here; for example, quantity 5
            // with shift-click on minus passes -5.
            case S_QM -> { shop.setQuantity(shop.getQuantity() + (e.isShiftClick() ? -10 : -1)); refreshSetupGui(e.getView().getTopInventory(), shop); }
            case S_QP -> { shop.setQuantity(shop.getQuantity() + (e.isShiftClick() ? 10 : 1)); refreshSetupGui(e.getView().getTopInventory(), shop); }
            // On the display slot, a right-click adds and any other click subtracts: 1, or 10 with shift.
            case S_QD -> { shop.setQuantity(shop.getQuantity() + (e.isRightClick() ? 1 : -1) * (e.isShiftClick() ? 10 : 1)); refreshSetupGui(e.getView().getTopInventory(), shop); }
            // Registers the prompt before closeInventory; the close event then drops the setup
            // entry and saves, so the chat handler alone reopens the menu.
            case S_PR -> { awaitingPrice.put(uid, shop); player.closeInventory(); player.sendMessage(plugin.msg("ask_price")); }
            case S_SV -> { manager.placeAndUpdateSign(shop); manager.saveShops(); player.closeInventory(); }
        }
    }

    // -- Buy GUI --------------------------------------------------

    private void handleBuyClick(InventoryClickEvent e, Player player, UUID uid) {
        e.setCancelled(true);
        ShopManager.ShopData shop = openBuyShops.get(uid);
        // Only the buy button acts; clicks on the item, the price or the filler panes do nothing.
        if (shop == null || e.getRawSlot() != B_BUY) return;

        // closeInventory runs onInventoryClose at once, which removes this player's buy and
        // confirm entries, so the confirm entry below is put only after the close.
        player.closeInventory();

        // Checked again at click time, because the chest can be emptied while the menu is open.
        if (shop.isChestEmpty()) { player.sendMessage(plugin.msg("chest_empty")); return; }

        double threshold = plugin.getConfig().getDouble("shop.confirm-threshold", 100_000.0);
        // A threshold of zero or below turns confirmation off. For example, with the default
        // 100000, a price of 150000 asks for confirmation and a price of 99999 is bought at once.
        if (shop.getPrice() >= threshold && threshold > 0) {
            pendingConfirm.put(uid, shop);
            openConfirmGui(player, shop);
        } else {
            manager.processPurchase(player, shop);
        }
    }

    // -- Confirm GUI ----------------------------------------------

    private void handleConfirmClick(InventoryClickEvent e, Player player, UUID uid) {
        e.setCancelled(true);
        int rawSlot = e.getRawSlot();
        if (rawSlot != C_YES && rawSlot != C_NO) return;

        // The entry is removed before closeInventory, whose close handler would otherwise drop it
        // first and lose the shop.
        ShopManager.ShopData shop = pendingConfirm.remove(uid);
        player.closeInventory();
        // Any path other than yes with a stored shop, including a missing entry, reports the
        // purchase as cancelled.
        if (rawSlot == C_YES && shop != null) manager.processPurchase(player, shop);
        else player.sendMessage(plugin.msg("cancelled"));
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        UUID uid = e.getPlayer().getUniqueId();
        if (openSetupShops.containsKey(uid)) {
            ShopManager.ShopData shop = openSetupShops.remove(uid);
            // Runs on every setup close, including the close for the price prompt, so the quantity
            // and item edits made in the menu are saved then.
            manager.placeAndUpdateSign(shop);
            manager.saveShops();
        }
        openBuyShops.remove(uid);
        pendingConfirm.remove(uid);
    }

    // ---------------------------------------------------------------
    // Price Input
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        UUID uid = e.getPlayer().getUniqueId();
        if (!awaitingPrice.containsKey(uid)) return;

        e.setCancelled(true);
        ShopManager.ShopData shop = awaitingPrice.remove(uid);
        // Gone meanwhile when the shop was removed on the main thread.
        if (shop == null) return;
        // A decimal comma is accepted: "12,5" parses as 12.5. However, "1,000" becomes "1.000" and
        // parses as 1.0.
        String input = e.getMessage().trim().replace(",", ".");

        try {
            double price = Double.parseDouble(input);
            // Negative input, NaN and Infinity go down the same path as unparsable text.
            if (price < 0 || !Double.isFinite(price)) throw new NumberFormatException("Negativ");
            double maxPrice = plugin.getConfig().getDouble("shop.max-price", 0.0);
            // A max-price of zero or below means no cap. Otherwise a larger input is lowered to
            // the cap: with max 5000, an input of 9000 stores 5000.
            if (maxPrice > 0 && price > maxPrice) price = maxPrice;

            // Copied into an effectively final variable so that the lambda can capture it.
            double finalPrice = price;
            Player player = e.getPlayer();
            // The shop and the player's menus are touched only inside the scheduled task, not on
            // the async chat thread.
            scheduleSync(player, () -> {
                shop.setPrice(finalPrice);
                player.sendMessage(plugin.msg("price_set", "{price}", ShopShields.formatPrice(finalPrice)));
                openSetupGui(player, shop);
            });
        } catch (NumberFormatException ex) {
            Player player = e.getPlayer();
            // Invalid input still reopens the setup menu, and the player has to press the price
            // button again to retry.
            scheduleSync(player, () -> {
                player.sendMessage(plugin.msg("invalid_price"));
                openSetupGui(player, shop);
            });
        }
    }

    // ---------------------------------------------------------------
    // GUI Opener
    // ---------------------------------------------------------------

    private void openSetupGui(Player player, ShopManager.ShopData shop) {
        Inventory gui = Bukkit.createInventory(null, 27, plugin.msg("gui_setup_title"));
        // The entry is put before openInventory. It is removed again by the next close of this
        // player's inventory.
        openSetupShops.put(player.getUniqueId(), shop);
        refreshSetupGui(gui, shop);
        player.openInventory(gui);
    }

    /**
     * Redraws all 27 slots from the shop's current state: a gray filler first, then each button
     * over it. It is called on the live top inventory after every change, so nothing is updated by
     * hand.
     */
    private void refreshSetupGui(Inventory gui, ShopManager.ShopData shop) {
        ItemStack gray = makeItem(Material.GRAY_STAINED_GLASS_PANE, "§8 ", null);
        for (int i = 0; i < 27; i++) gui.setItem(i, gray);

        if (shop.getShopItem() != null) {
            ItemStack display = shop.getShopItem().clone();
            ItemMeta m = display.getItemMeta();
            if (m != null) {
                String base = m.hasDisplayName() ? m.getDisplayName()
                        : "§f" + ShopManager.formatMaterialName(display.getType());
                // Any colours in the item's own name are stripped and the name is recoloured
                // yellow. Material-based names come from formatMaterialName.
                m.setDisplayName("§e" + ChatColor.stripColor(base));
                List<String> lore = m.hasLore() ? new ArrayList<>(Objects.requireNonNull(m.getLore())) : new ArrayList<>();
                lore.add(0, "§8▸ §7" + (isGerman() ? "Ausgewähltes Item" : "Selected Item"));
                m.setLore(lore);
                display.setItemMeta(m);
            }
            // The stack size shows the sale quantity, capped at a full stack: a quantity of 100
            // shows 64.
            display.setAmount(Math.min(shop.getQuantity(), 64));
            gui.setItem(S_SEL, display);
        } else {
            // A barrier stands in the selection slot until an item from the player's inventory is
            // clicked.
            gui.setItem(S_SEL, makeItem(Material.BARRIER, plugin.msg("btn_select"), splitLore(plugin.msg("btn_select_lore"))));
        }

        gui.setItem(S_QM, makeItem(Material.RED_STAINED_GLASS_PANE,  plugin.msg("btn_qty_minus"), Collections.singletonList(plugin.msg("btn_qty_minus_l"))));
        gui.setItem(S_QD, makeItem(Material.PAPER,                   plugin.msg("btn_qty_disp", "{qty}", String.valueOf(shop.getQuantity())), splitLore(plugin.msg("btn_qty_disp_l"))));
        gui.setItem(S_QP, makeItem(Material.LIME_STAINED_GLASS_PANE, plugin.msg("btn_qty_plus"),  Collections.singletonList(plugin.msg("btn_qty_plus_l"))));
        gui.setItem(S_PR, makeItem(Material.GOLD_INGOT,              plugin.msg("btn_price"), splitLore(plugin.msg("btn_price_lore", "{price}", ShopShields.formatPrice(shop.getPrice())))));
        gui.setItem(S_SV, makeItem(Material.EMERALD,                 plugin.msg("btn_save"),  Collections.singletonList(plugin.msg("btn_save_lore"))));
    }

    private void openBuyGui(Player player, ShopManager.ShopData shop) {
        // If the shop has no item, slot B_ITEM keeps its gray filler.
        Inventory gui = Bukkit.createInventory(null, 9, plugin.msg("gui_buy_title"));
        openBuyShops.put(player.getUniqueId(), shop);

        ItemStack gray = makeItem(Material.GRAY_STAINED_GLASS_PANE, "§8 ", null);
        for (int i = 0; i < 9; i++) gui.setItem(i, gray);

        if (shop.getShopItem() != null) {
            ItemStack display = shop.getShopItem().clone();
            display.setAmount(Math.min(shop.getQuantity(), 64));
            ItemMeta m = display.getItemMeta();
            if (m != null) {
                String base = m.hasDisplayName() ? m.getDisplayName()
                        : "§f" + ShopManager.formatMaterialName(display.getType());
                m.setDisplayName("§6§l" + ChatColor.stripColor(base));
                List<String> lore = m.hasLore() ? new ArrayList<>(Objects.requireNonNull(m.getLore())) : new ArrayList<>();
                // The shop's info lines come after any lore the item already has, and newlines in
                // the message split them into separate lore lines.
                lore.addAll(splitLore(plugin.msg("item_info",
                        "{qty}",    String.valueOf(shop.getQuantity()),
                        "{price}",  ShopShields.formatPrice(shop.getPrice()),
                        "{seller}", shop.getOwnerName())));
                m.setLore(lore);
                display.setItemMeta(m);
            }
            gui.setItem(B_ITEM, display);
        }

        String priceLabel  = isGerman() ? "Preis"      : "Price";
        String sellerLabel = isGerman() ? "Verkäufer"  : "Seller";
        gui.setItem(B_PRICE, makeItem(Material.PAPER, "§e§l" + ShopShields.formatPrice(shop.getPrice()),
                Arrays.asList("§7" + priceLabel + ": §e" + ShopShields.formatPrice(shop.getPrice()),
                              "§7" + sellerLabel + ": §f" + shop.getOwnerName())));

        // The button shows whether the chest is empty when the menu opens; handleBuyClick checks
        // this again when the button is clicked.
        if (shop.isChestEmpty()) {
            gui.setItem(B_BUY, makeItem(Material.RED_STAINED_GLASS_PANE, plugin.msg("btn_empty"), splitLore(plugin.msg("btn_empty_lore"))));
        } else {
            gui.setItem(B_BUY, makeItem(Material.EMERALD, plugin.msg("btn_buy"), splitLore(plugin.msg("btn_buy_lore", "{price}", ShopShields.formatPrice(shop.getPrice())))));
        }
        player.openInventory(gui);
    }

    /**
     * Builds the menu only. The caller must already have put the player into pendingConfirm, or
     * clicks here are not routed to handleConfirmClick.
     */
    private void openConfirmGui(Player player, ShopManager.ShopData shop) {
        Inventory gui = Bukkit.createInventory(null, 9, plugin.msg("gui_confirm_title"));

        ItemStack gray = makeItem(Material.GRAY_STAINED_GLASS_PANE, "§8 ", null);
        for (int i = 0; i < 9; i++) gui.setItem(i, gray);

        String amountLabel  = isGerman() ? "Menge"  : "Amount";
        String priceLabel   = isGerman() ? "Preis"  : "Price";
        gui.setItem(C_INFO, makeItem(Material.PAPER, "§e§l" + ShopShields.formatPrice(shop.getPrice()),
                Arrays.asList(
                        "§7" + amountLabel + ": §e" + shop.getQuantity() + "x " + ShopManager.getDisplayName(shop.getShopItem()),
                        "§7" + priceLabel  + ": §e" + ShopShields.formatPrice(shop.getPrice()),
                        "",
                        "§c" + (isGerman() ? "Betrag über 100.000 $ – bitte bestätigen!" : "Amount exceeds 100,000 $ – please confirm!")
                )
        ));

        gui.setItem(C_YES, makeItem(Material.EMERALD_BLOCK, plugin.msg("btn_yes"), Collections.singletonList(plugin.msg("btn_yes_lore"))));
        gui.setItem(C_NO,  makeItem(Material.REDSTONE_BLOCK, plugin.msg("btn_no"), Collections.singletonList(plugin.msg("btn_no_lore"))));

        player.openInventory(gui);
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Items without meta, such as air, come back without a name or lore.
        if (meta == null) return item;
        meta.setDisplayName(name);
        // A null or empty list leaves the lore unset, so filler panes show no lore line.
        if (lore != null && !lore.isEmpty()) meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private List<String> splitLore(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        // A message with embedded newlines becomes one lore line per segment: "a\nb" gives two
        // lines.
        return Arrays.asList(text.split("\n"));
    }

    private boolean isGerman() {
        // Reads the language setting, which defaults to "en" and is compared without regard to
        // case, so "DE" also selects German.
        return "de".equalsIgnoreCase(plugin.getConfig().getString("language", "en"));
    }

    private void closeOpenGuisForShop(ShopManager.ShopData shop) {
        for (Map<UUID, ShopManager.ShopData> open : List.of(openSetupShops, openBuyShops, pendingConfirm)) {
            // The keys are copied first because closeInventory fires onInventoryClose, which
            // removes entries from these same maps during the loop.
            for (UUID uid : new HashSet<>(open.keySet())) {
                // Compared by identity, so only menus holding this exact shop object are closed.
                // Players who are offline are skipped.
                if (open.get(uid) == shop) { Player p = Bukkit.getPlayer(uid); if (p != null) p.closeInventory(); }
            }
        }
        // A price typed for the removed shop afterwards is plain chat.
        awaitingPrice.values().removeIf(s -> s == shop);
    }

    private void scheduleSync(Player player, Runnable task) {
        if (ShopShields.IS_FOLIA) {
            try {
                // On Folia, the player's own entity scheduler is found by reflection and its
                // run(plugin, task, retired) method is called with no retired callback.
                Object scheduler = player.getClass().getMethod("getScheduler").invoke(player);
                scheduler.getClass()
                         .getMethod("run", Plugin.class, Consumer.class, Runnable.class)
                         .invoke(scheduler, plugin, (Consumer<Object>) t -> task.run(), null);
                return;
            } catch (Exception ignored) {}
        }
        // Also the fallback whenever the reflective call throws, so the task still runs through
        // the global Bukkit scheduler.
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
