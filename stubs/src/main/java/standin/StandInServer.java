// Stand-in for a Minecraft server, not the real thing: loads the plug-in and turns console lines into players' actions.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private final World world = new World("world");
    /** The economy behind Vault; null without Vault. */
    public final StandInEconomy economy;
    private final CommandSender console = this::print;

    /** Makes world "world" and, with Vault, registers the "Vault" plug-in and the economy. */
    public StandInServer(File folder, boolean withVault) {
        super(folder);
        worlds.put(world.getName(), world);
        economy = withVault ? new StandInEconomy() : null;
        if (withVault) {
            JavaPlugin vault = new JavaPlugin() {
            };
            vault.init("Vault", this, StandInServer.class.getClassLoader());
            getPluginManager().enablePlugin(vault);
            getServicesManager().register(Economy.class, economy);
        }
    }

    // ─── Start ───

    /** Usage: java -jar standin-1.0.jar PLUGIN.jar [--without-vault]; reads lines until stop. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String jar = options.stream().filter(a -> !a.startsWith("--")).findFirst().orElse(null);
        if (jar == null) {
            System.err.println("Aufruf: java -jar standin-1.0.jar PLUGIN.jar [--without-vault]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), !options.contains("--without-vault"));
        server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()},
                StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.line(line);
        }
        server.stop();
    }

    /** Loads the plug-in that the loader's plugin.yml names, registers its commands and enables it. */
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(Objects.requireNonNull(in, "plugin.yml fehlt"));
        }
        // Reads only main, name and commands from plugin.yml; Bukkit also requires a version and
        // loads plugins listed under depend first.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), this, loader);
        if (description.get("commands") instanceof Map<?, ?> names) {
            // Registers only the command names; Bukkit also registers their aliases and a
            // plugin-name prefix for each.
            names.keySet().forEach(name -> commands.put((String) name, new PluginCommand(plugin)));
        }
        getPluginManager().enablePlugin(plugin);
    }

    public void stop() {
        getPluginManager().disablePlugins();
    }

    // ─── Console ───

    /** Runs one console line, then ticks; a line that fails gets one line saying so. */
    public void line(String text) {
        String[] w = text.trim().split("\\s+");
        try {
            if (!w[0].isEmpty()) run(w, text.trim());
        } catch (RuntimeException e) {
            print("Zeile nicht ausführbar: " + text.trim() + " (" + e + ")");
        }
        // One scheduler tick per console line, so tasks queued with runTask run after that line;
        // Bukkit ticks on its own about twenty times a second.
        getScheduler().tick();
    }

    public StandInPlayer player(String name) {
        return (StandInPlayer) Objects.requireNonNull(players.get(name), "kein Spieler " + name);
    }

    private void run(String[] w, String text) {
        switch (w[0]) {
            case "join" -> players.put(w[1], new StandInPlayer(this, w[1], Set.of(Arrays.copyOfRange(w, 2, w.length))));
            case "money" -> Objects.requireNonNull(economy, "ohne Vault").setBalance(player(w[1]).getUniqueId(),
                    Double.parseDouble(w[2]));
            case "give" -> player(w[1]).getInventory().addItem(new ItemStack(material(w[2]),
                    w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "block" -> block(w, 1).setType(material(w[4]));
            case "put" -> ((Container) block(w, 1).getState()).getInventory()
                    .addItem(new ItemStack(material(w[4]), Integer.parseInt(w[5])));
            case "show" -> show(w);
            default -> {
                if (w[0].startsWith("/")) command(console, text);
                else act(player(w[0]), w, text);
            }
        }
    }

    /** NAME hold, rightclick, break, click, close, chat or /command. */
    private void act(StandInPlayer player, String[] w, String text) {
        switch (w[1]) {
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "rightclick" -> {
                Block block = block(w, 2);
                if (call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND))
                        && block.getState() instanceof Container container) {
                    player.openInventory(container.getInventory());
                } else {
                    // The off hand gets an event of its own when the main hand's opened nothing.
                    call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.OFF_HAND));
                }
            }
            case "break" -> {
                Block block = block(w, 2);
                // Breaking only sets air, with no drops, unlike a real server, which drops the
                // block's items unless the event turns drops off.
                if (call(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
            }
            case "click" -> {
                List<String> how = Arrays.asList(w).subList(3, w.length);
                // Only fires the event; unlike a real server, no items move afterwards, whether it
                // was cancelled or not.
                call(new InventoryClickEvent(Objects.requireNonNull(player.view, "nichts offen"),
                        Integer.parseInt(w[2]), player, how.contains("shift"), how.contains("right")));
            }
            case "close" -> player.closeInventory();
            case "chat" -> {
                String message = text.split("\\s+", 3)[2];
                // Fires the event on the calling thread and sends the original message to every
                // player, unlike Bukkit, which fires it asynchronously and sends the event's
                // possibly changed message and format to its recipients.
                if (call(new AsyncPlayerChatEvent(player, message))) {
                    players.values().forEach(p -> p.sendMessage("<" + player.getName() + "> " + message));
                }
            }
            default -> {
                if (!w[1].startsWith("/")) throw new IllegalArgumentException("unbekannte Aktion " + w[1]);
                command(player, text.split("\\s+", 2)[1]);
            }
        }
    }

    /** Delivers the event; true when it was not cancelled. */
    private boolean call(Event event) {
        getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.substring(1).split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !getPluginManager().isPluginEnabled(command.getPlugin())) {
            sender.sendMessage("Unbekannter Befehl: /" + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ─── Show ───

    private void show(String[] w) {
        if (w.length == 4) {
            Block block = block(w, 1);
            print(block.getType().name());
            if (block.getBlockData() instanceof WallSign sign) print("facing " + sign.getFacing());
            BlockState state = block.getState();
            if (state instanceof Sign sign) {
                for (int i = 0; i < 4; i++) print("line " + i + ": " + sign.getLine(i));
                print("waxed " + sign.isWaxed());
            }
            if (state instanceof Container container) items(container.getInventory());
            return;
        }
        StandInPlayer player = player(w[1]);
        if (economy != null) print("balance " + economy.getBalance(player));
        items(player.getInventory());
        if (player.view != null) {
            print("open " + player.view.getTopInventory().getTitle());
            items(player.view.getTopInventory());
        }
    }

    /** One item a line: slot, type, amount, display name and lore. */
    private void items(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            print("  " + slot + " " + item.getType() + " x" + item.getAmount()
                    + (meta.hasDisplayName() ? " " + meta.getDisplayName() : "")
                    + (meta.hasLore() ? " " + meta.getLore() : ""));
        }
    }

    private Block block(String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }
}
