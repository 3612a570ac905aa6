/*
 * Bootstraps a Bukkit plugin that turns a specially named oak sign into a shop-creating item. On
 * enable it writes the default config, builds the message table, looks up a Vault economy
 * provider, then creates the shop manager and listener and binds the sps command. The message
 * table is filled once from the config's language setting and read through msg, with placeholders
 * substituted by literal text replacement. Static helpers create and recognise the shield item and
 * format prices, and the static instance plus getters let other classes reach the economy and the
 * manager. On disable, shops are saved if a manager was ever created.
 */
package de.sytavan.shopshields;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ShopShields extends JavaPlugin implements CommandExecutor {

    /**
     * Set first in onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static ShopShields instance;
    /**
     * Stays null when setupEconomy fails, but in that case the plugin disables itself before the
     * manager or listener exists.
     */
    private Economy economy;
    /**
     * Remains null when enabling stopped at the economy check, which is why onDisable tests it
     * before saving.
     */
    private ShopManager shopManager;
    private ShopListener shopListener;
    /**
     * Filled once by loadMessages before the manager and listener are constructed, so the text is
     * present whenever those objects receive this plugin.
     */
    private final Map<String, String> messages = new HashMap<>();

    /** True when running on Folia. */
    public static final boolean IS_FOLIA;
    /**
     * Runs once at class load, so the flag is fixed for the lifetime of the JVM.
     */
    static
    {
        boolean folia;
        try
        {
            // Only whether the lookup succeeds matters: the class resolves on Folia and throws
            // ClassNotFoundException elsewhere.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        }
        catch (ClassNotFoundException e)
        {
            folia = false;
        }
        IS_FOLIA = folia;
    }

    @Override
    public void onEnable()
    {
        instance = this;
        // Writes the bundled config.yml only when no config file exists yet, so the language key
        // read in loadMessages has a source.
        saveDefaultConfig();
        loadMessages();

        // Without an economy no purchase could be charged, so the plugin disables itself and
        // returns before the manager, listener or command are set up, leaving shopManager null.
        if (!setupEconomy())
        {
            getLogger().severe("Vault / Economy-Provider nicht gefunden! ShopShields wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The manager is built first because the listener takes it as a constructor argument.
        shopManager = new ShopManager(this);
        shopListener = new ShopListener(this, shopManager);

        getServer().getPluginManager().registerEvents(shopListener, this);

        PluginCommand cmd = getCommand("sps");
        // getCommand yields null when sps is not declared in plugin.yml; the command is then left
        // unbound instead of throwing.
        if (cmd != null) cmd.setExecutor(this);

        getLogger().info("ShopShields v1.0 von Erik Mustermann wurde aktiviert!"
                + (IS_FOLIA ? " [Folia-Modus]" : ""));
    }

    @Override
    public void onDisable()
    {
        // The null check covers the early return in onEnable, so disabling after a failed economy
        // lookup neither throws nor saves anything.
        if (shopManager != null) shopManager.saveShops();
        getLogger().info("ShopShields wurde deaktiviert.");
    }

    // ─── Economy ───

    private boolean setupEconomy()
    {
        // Each link is required in turn: the Vault plugin, then a registered Economy service, then
        // a non-null provider; any missing link yields false.
        if (getServer().getPluginManager().getPlugin("Vault") == null) return false;
        // getRegistration returns the registered provider with the highest priority when several
        // economy plugins register one.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager()
                .getRegistration(Economy.class);
        if (rsp == null) return false;
        economy = rsp.getProvider();
        return economy != null;
    }

    // ─── Messages ───

    private void loadMessages()
    {
        // Only "de" in any letter case selects German; a missing key defaults to "en", and any
        // other value such as "fr" also falls to English.
        boolean isGerman = "de".equalsIgnoreCase(getConfig().getString("language", "en"));
        if (isGerman)
        {
            // The German and English branches define the same set of keys, so every lookup
            // resolves in either language.
            messages.put("no_perm",          "\u00a7cDu hast keine Berechtigung!");
            messages.put("given",            "\u00a7aDu hast ein \u00a76ShopShield \u00a7aerhalten!");
            messages.put("cannot_place",     "\u00a7cDu kannst das hier nicht platzieren! Nur auf Kisten oder F\u00e4ssern.");
            messages.put("shop_created",     "\u00a7aShop erstellt! Konfiguriere ihn \u00fcber das Men\u00fc.");
            messages.put("shop_exists",      "\u00a7cAuf dieser Kiste existiert bereits ein Shop!");
            messages.put("shop_removed",     "\u00a7cDer Shop wurde entfernt.");
            messages.put("not_configured",   "\u00a7cDieser Shop ist noch nicht eingerichtet!");
            messages.put("cancelled",        "\u00a7cAbgebrochen.");
            messages.put("full_inv",         "\u00a7cDein Inventar ist voll!");
            messages.put("chest_empty",      "\u00a7cDie Shop-Kiste ist leer!");
            // Tokens in braces such as {price} stay literal here and are only filled in when a
            // caller passes them to msg(key, args).
            messages.put("no_money",         "\u00a7cNicht genug Geld! Ben\u00f6tigt: \u00a7e{price}");
            messages.put("bought",           "\u00a7aDu hast \u00a7e{qty}x {item} \u00a7af\u00fcr \u00a7e{price} \u00a7agekauft!");
            messages.put("sold",             "\u00a7a{player} \u00a7ahat \u00a7e{qty}x {item} \u00a7af\u00fcr \u00a7e{price} \u00a7agekauft!");
            messages.put("ask_price",        "\u00a7eGib den Preis ein \u00a77(nur Zahlen, Enter zum Best\u00e4tigen)\u00a7e:");
            messages.put("invalid_price",    "\u00a7cUng\u00fcltiger Preis! Bitte eine positive Zahl eingeben.");
            messages.put("price_set",        "\u00a7aPreis erfolgreich auf \u00a7e{price} \u00a7agesetzt!");
            messages.put("no_item",          "\u00a7cBitte zuerst ein Item ausw\u00e4hlen!");

            messages.put("gui_setup_title",      "\u00a78ShopShield \u00a77\u25b8 \u00a7eEinrichtung");
            messages.put("gui_buy_title",         "\u00a78ShopShield \u00a77\u25b8 \u00a76Shop");
            messages.put("gui_confirm_title",    "\u00a78\u00a7lKauf best\u00e4tigen?");

            messages.put("btn_select",            "\u00a7e\u00a7lItem ausw\u00e4hlen");
            messages.put("btn_select_lore",       "\u00a77Klicke ein Item in deinem\n\u00a77Inventar zum Ausw\u00e4hlen an.");
            messages.put("btn_qty_minus",         "\u00a7c\u00a7l\u25c0  Menge verringern");
            messages.put("btn_qty_minus_l",       "\u00a77Links: \u00a7f-1   \u00a77Shift+Links: \u00a7f-10");
            messages.put("btn_qty_disp",          "\u00a7b\u00a7lMenge: \u00a7f{qty}");
            messages.put("btn_qty_disp_l",        "\u00a77Links: \u00a7f-1 \u00a77| Rechts: \u00a7f+1\n\u00a77Shift+L: \u00a7f-10 \u00a77| Shift+R: \u00a7f+10");
            messages.put("btn_qty_plus",          "\u00a7a\u00a7lMenge erh\u00f6hen  \u25b6");
            messages.put("btn_qty_plus_l",        "\u00a77Rechts: \u00a7f+1   \u00a77Shift+Rechts: \u00a7f+10");
            messages.put("btn_price",             "\u00a7e\u00a7lPreis festlegen");
            messages.put("btn_price_lore",        "\u00a77Aktuell: \u00a7f{price}\n\u00a77Klicke zum \u00c4ndern.");
            messages.put("btn_save",              "\u00a7a\u00a7l\u2714  Speichern");
            messages.put("btn_save_lore",         "\u00a77Shop speichern und schlie\u00dfen.");

            messages.put("btn_buy",               "\u00a7a\u00a7lKaufen");
            messages.put("btn_buy_lore",          "\u00a77Klicken um zu kaufen.\n\u00a77Preis: \u00a7e{price}");
            messages.put("btn_empty",             "\u00a7c\u00a7lLager leer");
            messages.put("btn_empty_lore",        "\u00a77Die Shop-Kiste enth\u00e4lt keine\n\u00a77passenden Items mehr.");
            messages.put("btn_yes",               "\u00a7a\u00a7l\u2714  Best\u00e4tigen");
            messages.put("btn_yes_lore",          "\u00a77Kauf jetzt abschlie\u00dfen.");
            messages.put("btn_no",                "\u00a7c\u00a7l\u2718  Abbrechen");
            messages.put("btn_no_lore",           "\u00a77Kauf abbrechen.");

            // Sign texts
            messages.put("sign_sell",             "\u00a72Verkauf");
            messages.put("sign_sell_empty",       "\u00a7c\u00a7mVerkauf");
            messages.put("sign_by",               "von");
            messages.put("item_info",             "\u00a77Menge: \u00a7e{qty}\n\u00a77Preis: \u00a7e{price}\n\u00a77Verk\u00e4ufer: \u00a7f{seller}");
        }
        else
        {
            messages.put("no_perm",          "\u00a7cYou don't have permission!");
            messages.put("given",            "\u00a7aYou received a \u00a76ShopShield\u00a7a!");
            messages.put("cannot_place",     "\u00a7cYou can't place that here! Only on chests or barrels.");
            messages.put("shop_created",     "\u00a7aShop created! Configure it via the menu.");
            messages.put("shop_exists",      "\u00a7cA shop already exists on this chest!");
            messages.put("shop_removed",     "\u00a7cThe shop has been removed.");
            messages.put("not_configured",   "\u00a7cThis shop is not configured yet!");
            messages.put("cancelled",        "\u00a7cCancelled.");
            messages.put("full_inv",         "\u00a7cYour inventory is full!");
            messages.put("chest_empty",      "\u00a7cThe shop chest is empty!");
            messages.put("no_money",         "\u00a7cNot enough money! Required: \u00a7e{price}");
            messages.put("bought",           "\u00a7aYou bought \u00a7e{qty}x {item} \u00a7afor \u00a7e{price}\u00a7a!");
            messages.put("sold",             "\u00a7a{player} \u00a7abought \u00a7e{qty}x {item} \u00a7afor \u00a7e{price}\u00a7a!");
            messages.put("ask_price",        "\u00a7eEnter the price \u00a77(numbers only, press Enter)\u00a7e:");
            messages.put("invalid_price",    "\u00a7cInvalid price! Please enter a positive number.");
            messages.put("price_set",        "\u00a7aPrice successfully set to \u00a7e{price}\u00a7a!");
            messages.put("no_item",          "\u00a7cPlease select an item first!");

            messages.put("gui_setup_title",      "\u00a78ShopShield \u00a77\u25b8 \u00a7eSetup");
            messages.put("gui_buy_title",         "\u00a78ShopShield \u00a77\u25b8 \u00a76Shop");
            messages.put("gui_confirm_title",    "\u00a78\u00a7lConfirm Purchase?");

            messages.put("btn_select",            "\u00a7e\u00a7lSelect Item");
            messages.put("btn_select_lore",       "\u00a77Click an item in your\n\u00a77inventory to select it.");
            messages.put("btn_qty_minus",         "\u00a7c\u00a7l\u25c0  Decrease Quantity");
            messages.put("btn_qty_minus_l",       "\u00a77Left: \u00a7f-1   \u00a77Shift+Left: \u00a7f-10");
            messages.put("btn_qty_disp",          "\u00a7b\u00a7lQuantity: \u00a7f{qty}");
            messages.put("btn_qty_disp_l",        "\u00a77Left: \u00a7f-1 \u00a77| Right: \u00a7f+1\n\u00a77Shift+L: \u00a7f-10 \u00a77| Shift+R: \u00a7f+10");
            messages.put("btn_qty_plus",          "\u00a7a\u00a7lIncrease Quantity  \u25b6");
            messages.put("btn_qty_plus_l",        "\u00a77Right: \u00a7f+1   \u00a77Shift+Right: \u00a7f+10");
            messages.put("btn_price",             "\u00a7e\u00a7lSet Price");
            messages.put("btn_price_lore",        "\u00a77Current: \u00a7f{price}\n\u00a77Click to change.");
            messages.put("btn_save",              "\u00a7a\u00a7l\u2714  Save");
            messages.put("btn_save_lore",         "\u00a77Save and close the shop.");

            messages.put("btn_buy",               "\u00a7a\u00a7lBuy");
            messages.put("btn_buy_lore",          "\u00a77Click to purchase.\n\u00a77Price: \u00a7e{price}");
            messages.put("btn_empty",             "\u00a7c\u00a7lOut of Stock");
            messages.put("btn_empty_lore",        "\u00a77The shop chest contains no\n\u00a77matching items anymore.");
            messages.put("btn_yes",               "\u00a7a\u00a7l\u2714  Confirm");
            messages.put("btn_yes_lore",          "\u00a77Complete the purchase now.");
            messages.put("btn_no",                "\u00a7c\u00a7l\u2718  Cancel");
            messages.put("btn_no_lore",           "\u00a77Cancel the purchase.");

            // Sign texts
            messages.put("sign_sell",             "\u00a72Selling");
            messages.put("sign_sell_empty",       "\u00a7c\u00a7mSelling");
            messages.put("sign_by",               "by");
            messages.put("item_info",             "\u00a77Quantity: \u00a7e{qty}\n\u00a77Price: \u00a7e{price}\n\u00a77Seller: \u00a7f{seller}");
        }
    }

    /**
     * An unknown key returns a visible marker instead of null, for example msg("foo") gives a red
     * "[?foo?]" in chat.
     */
    public String msg(String key)
    {
        return messages.getOrDefault(key, "\u00a7c[?" + key + "?]");
    }

    /** Replaces placeholders given as pairs: placeholder1, value1, placeholder2, value2, ... */
    public String msg(String key, Object... args)
    {
        // Arguments are read as placeholder/value pairs. For example, msg("no_money", "{price}",
        // "12.50 $") yields the no_money text ending in "12.50 $". An odd trailing argument is
        // skipped by the i + 1 bound.
        String m = msg(key);
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            // String.replace is literal and replaces every occurrence, and it runs pair by pair. A
            // value inserted by an earlier pair can therefore be matched by a later placeholder.
            m = m.replace(String.valueOf(args[i]), String.valueOf(args[i + 1]));
        }
        return m;
    }

    // ─── Command ───

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        // Returning true on every path means Bukkit never prints the usage text from plugin.yml,
        // so each branch sends its own message instead.
        if (sender instanceof Player player)
        {
            // Both words compare case-insensitively, and words after the second are ignored, so
            // "/sps GIVE shopshield extra" also gives the item.
            if (args.length >= 2 && args[0].equalsIgnoreCase("give")
                    && args[1].equalsIgnoreCase("ShopShield"))
            {
                if (!player.hasPermission("shopshields.give"))
                {
                    player.sendMessage(msg("no_perm"));
                    return true;
                }
                // A full inventory gets no shield, and is told so.
                if (!player.getInventory().addItem(createShopShield()).isEmpty())
                {
                    // addItem returns the stacks that did not fit, so a non-empty result means the
                    // shield was not added.
                    player.sendMessage(msg("full_inv"));
                    return true;
                }
                player.sendMessage(msg("given"));
            }
            else
            {
                player.sendMessage("\u00a7cVerwendung: \u00a7e/sps give ShopShield");
            }
        }
        else
        {
            sender.sendMessage("\u00a7cNur Spieler k\u00f6nnen diesen Befehl ausf\u00fchren!");
        }
        return true;
    }

    // ─── Static helpers ───

    public static ItemStack createShopShield()
    {
        // A shield is identified only by its material plus its exact display name, which
        // isShopShield compares; the lore and enchantment do not take part in matching.
        ItemStack item = new ItemStack(Material.OAK_SIGN);
        ItemMeta meta = item.getItemMeta();
        // Without meta the plain sign is returned, and isShopShield will not recognise it.
        if (meta == null) return item;

        meta.setDisplayName("\u00a76\u00a7lShopShield");
        meta.setLore(Arrays.asList(
                "\u00a77Platziere auf einer \u00a7fKiste \u00a77oder",
                "\u00a77einem \u00a7fFass \u00a77um einen Shop zu erstellen.",
                "",
                "\u00a78[ShopShields v1.0]"
        ));
        // Enchant glow (no actual visible enchantment)
        Enchantment unbreaking = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking"));
        // The registry lookup can return null; the item then still counts as a shield, only
        // without the glint.
        if (unbreaking != null)
        {
            // Passing true lets the meta accept the enchantment without level restriction checks,
            // and HIDE_ENCHANTS removes its tooltip line.
            meta.addEnchant(unbreaking, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        // getItemMeta hands out a copy, so none of the changes above reach the stack until the
        // meta is written back here.
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isShopShield(ItemStack item)
    {
        // Null or any material other than an oak sign is rejected before the meta is read.
        if (item == null || item.getType() != Material.OAK_SIGN) return false;
        ItemMeta meta = item.getItemMeta();
        // The name must match exactly, including its formatting codes; a sign renamed to plain
        // "ShopShield" does not match.
        return meta != null && meta.hasDisplayName()
                && "\u00a76\u00a7lShopShield".equals(meta.getDisplayName());
    }

    public static String formatPrice(double price)
    {
        // A new DecimalFormat is built on each call, so there is no shared instance across
        // threads. Grouping and decimal symbols come from the default locale, for example 1234.5
        // gives "1,234.50 $" in an English locale. The default rounding is half-even, so 0.125
        // gives "0.12 $".
        return new DecimalFormat("#,##0.00").format(price) + " $";
    }

    // ─── Getters ───

    public static ShopShields getInstance() { return instance; }
    /**
     * Non-null only after a successful enable.
     */
    public Economy getEconomy()             { return economy;  }
    /**
     * Null when the economy lookup failed during enable.
     */
    public ShopManager getShopManager()     { return shopManager; }
}
