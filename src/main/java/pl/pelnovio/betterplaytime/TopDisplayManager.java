/*
 * Shows the top playtime ranking either as chat lines or as a chest GUI of player heads, chosen by
 * top-display and by whether the sender is a player. The GUI reads its size, title, player slots,
 * decorations, item settings and open sound from top-gui in the config. It lays decorations down
 * first, then places heads over them in slot order. Each GUI inventory gets a private holder type,
 * and the click and drag listeners cancel events in any inventory with that holder so items cannot
 * be taken. Bad config values are logged as warnings and then replaced or skipped.
 */
package pl.pelnovio.betterplaytime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class TopDisplayManager implements Listener {

    /**
     * Chat shows at most ten entries. The GUI shows at most thirty, and no more than the number of
     * usable slots.
     */
    private static final int CHAT_LIMIT = 10;
    private static final int GUI_LIMIT = 30;
    /**
     * Four rows of nine slots, used when top-gui.size is invalid.
     */
    private static final int DEFAULT_GUI_SIZE = 36;

    private final BetterPlayTimePlugin plugin;
    private final PlayTimeManager playTimeManager;
    private final MessageManager messages;
    private final TimeFormatter formatter;

    public TopDisplayManager(
            BetterPlayTimePlugin plugin,
            PlayTimeManager playTimeManager,
            MessageManager messages,
            TimeFormatter formatter
    ) {
        this.plugin = plugin;
        this.playTimeManager = playTimeManager;
        this.messages = messages;
        this.formatter = formatter;
    }

    public void show(CommandSender sender) {
        if (!sender.hasPermission("betterplaytime.use")) {
            sender.sendMessage(messages.get("no-permission"));
            return;
        }

        String displayMode = plugin.getConfig().getString("top-display", "chat");
        // Only players can open an inventory, so the console always gets the chat list, even in
        // gui mode.
        if (displayMode != null && displayMode.equalsIgnoreCase("gui") && sender instanceof Player player) {
            openGui(player);
            return;
        }

        showChat(sender);
    }

    public void showChat(CommandSender sender) {
        List<PlayTimeManager.PlayTimeEntry> top = playTimeManager.getTop(CHAT_LIMIT);
        sender.sendMessage(messages.get("top-header"));

        if (top.isEmpty()) {
            sender.sendMessage(messages.get("top-empty"));
            return;
        }

        // Positions start at 1, so the first entry is shown as #1.
        for (int index = 0; index < top.size(); index++) {
            PlayTimeManager.PlayTimeEntry entry = top.get(index);
            sender.sendMessage(messages.get(
                    "top-entry",
                    "%position%", String.valueOf(index + 1),
                    "%player%", entry.name(),
                    "%time%", formatter.format(entry.seconds())
            ));
        }
    }

    public void openGui(Player player) {
        int size = normalizeGuiSize(plugin.getConfig().getInt("top-gui.size", DEFAULT_GUI_SIZE));
        List<Integer> playerSlots = getPlayerSlots(size);
        // Example: a 9-slot inventory with no configured slots gives slots 0 to 8, so only nine
        // players are fetched.
        int playerLimit = Math.min(GUI_LIMIT, playerSlots.size());
        List<PlayTimeManager.PlayTimeEntry> top = playTimeManager.getTop(playerLimit);

        // The holder is created before the inventory and handed it afterwards. createInventory
        // needs the holder, and the holder must be able to return the inventory.
        TopInventoryHolder holder = new TopInventoryHolder();
        String configuredTitle = plugin.getConfig().getString("top-gui.title");
        String title = configuredTitle == null || configuredTitle.isBlank()
                ? messages.get("gui-title")
                : colorLegacy(configuredTitle);

        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inventory);

        // Decorations go in first, so a player head placed next replaces any decoration in the
        // same slot.
        applyDecorations(inventory, size);

        for (int index = 0; index < top.size() && index < playerLimit; index++) {
            inventory.setItem(playerSlots.get(index), createPlayerHead(top.get(index), index + 1));
        }

        player.openInventory(inventory);
        playOpenSound(player);
    }

    private void playOpenSound(Player player) {
        ConfigurationSection soundSection = plugin.getConfig().getConfigurationSection("top-gui.open-sound");
        // A missing open-sound section turns the sound off. A section with no enabled key counts
        // as enabled.
        if (soundSection == null || !soundSection.getBoolean("enabled", true)) {
            return;
        }

        String rawSound = soundSection.getString("sound", "UI_BUTTON_CLICK");
        if (rawSound == null || rawSound.isBlank()) {
            return;
        }

        float volume = (float) soundSection.getDouble("volume", 1.0D);
        float pitch = (float) soundSection.getDouble("pitch", 1.0D);

        try {
            // The name is matched against the Sound constants without regard to case. An unknown
            // name is logged, and the GUI stays open without sound.
            Sound sound = Sound.valueOf(rawSound.trim().toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid TOP GUI open sound '" + rawSound
                    + "' in top-gui.open-sound.sound. GUI opened without sound.");
        }
    }

    private ItemStack createPlayerHead(PlayTimeManager.PlayTimeEntry entry, int position) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();

        // Both branches set the same name, lore and item settings. The skull branch also sets the
        // owning player so the head shows that player.
        if (meta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.uuid()));
            skullMeta.setDisplayName(messages.get(
                    "gui-player-name",
                    "%position%", String.valueOf(position),
                    "%player%", entry.name()
            ));
            skullMeta.setLore(Collections.singletonList(messages.get(
                    "gui-player-time",
                    "%time%", formatter.format(entry.seconds())
            )));
            applyItemSettings(skullMeta, plugin.getConfig().getConfigurationSection("top-gui.player-head-settings"), "top-gui.player-head-settings");
            head.setItemMeta(skullMeta);
        } else if (meta != null) {
            meta.setDisplayName(messages.get(
                    "gui-player-name",
                    "%position%", String.valueOf(position),
                    "%player%", entry.name()
            ));
            meta.setLore(Collections.singletonList(messages.get(
                    "gui-player-time",
                    "%time%", formatter.format(entry.seconds())
            )));
            applyItemSettings(meta, plugin.getConfig().getConfigurationSection("top-gui.player-head-settings"), "top-gui.player-head-settings");
            head.setItemMeta(meta);
        }

        return head;
    }

    private List<Integer> getPlayerSlots(int size) {
        List<Integer> configuredSlots = plugin.getConfig().getIntegerList("top-gui.player-slots");
        List<Integer> result = new ArrayList<>();

        // With no configured list, the first min(30, size) slots are used, for example 0 to 29 in
        // a 36-slot GUI.
        if (configuredSlots == null || configuredSlots.isEmpty()) {
            for (int slot = 0; slot < Math.min(GUI_LIMIT, size); slot++) {
                result.add(slot);
            }
            return result;
        }

        // Configured slots are filtered: nulls, slots outside 0 to size-1 and duplicates are
        // dropped, and at most thirty are kept in config order.
        for (Integer slot : configuredSlots) {
            if (slot == null) {
                continue;
            }
            if (slot < 0 || slot >= size) {
                continue;
            }
            if (!result.contains(slot)) {
                result.add(slot);
            }

            if (result.size() >= GUI_LIMIT) {
                break;
            }
        }

        // Fall back to the first slots when no configured slot fits the inventory.
        if (result.isEmpty()) {
            for (int slot = 0; slot < Math.min(GUI_LIMIT, size); slot++) {
                result.add(slot);
            }
        }

        return result;
    }

    private void applyDecorations(Inventory inventory, int size) {
        ConfigurationSection decorations = plugin.getConfig().getConfigurationSection("top-gui.decorations");
        if (decorations == null) {
            return;
        }

        for (String key : decorations.getKeys(false)) {
            ConfigurationSection decorationSection = decorations.getConfigurationSection(key);
            if (decorationSection == null) {
                continue;
            }

            String materialName = decorationSection.getString("material", "GRAY_STAINED_GLASS_PANE");
            // matchMaterial is given the trimmed name. If it returns null, the decoration is
            // logged and skipped.
            Material material = materialName == null ? null : Material.matchMaterial(materialName.trim());
            if (material == null) {
                plugin.getLogger().warning("Invalid GUI decoration material '" + materialName + "' in top-gui.decorations." + key + ". Skipping it.");
                continue;
            }

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Defaults to a single space instead of leaving the material's own name.
                String name = decorationSection.getString("name", " ");
                if (name != null) {
                    meta.setDisplayName(colorLegacy(name));
                }

                List<String> rawLore = decorationSection.getStringList("lore");
                if (rawLore != null && !rawLore.isEmpty()) {
                    List<String> coloredLore = new ArrayList<>(rawLore.size());
                    for (String line : rawLore) {
                        coloredLore.add(colorLegacy(line));
                    }
                    meta.setLore(coloredLore);
                }
                applyItemSettings(meta, decorationSection, "top-gui.decorations." + key);
                item.setItemMeta(meta);
            }

            // The same ItemStack goes into every listed slot. Slots outside the inventory are
            // ignored.
            for (Integer slot : decorationSection.getIntegerList("slots")) {
                if (slot == null || slot < 0 || slot >= size) {
                    continue;
                }
                inventory.setItem(slot, item);
            }
        }
    }

    private void applyItemSettings(ItemMeta meta, ConfigurationSection section, String path) {
        if (meta == null || section == null) {
            return;
        }

        // Glow is applied before the flags. A missing or empty item-flags list ends the method
        // right after the glow step.
        if (section.getBoolean("glow", false)) {
            applyGlow(meta, path);
        }

        List<String> flags = section.getStringList("item-flags");
        if (flags == null || flags.isEmpty()) {
            return;
        }

        for (String flagName : flags) {
            if (flagName == null || flagName.isBlank()) {
                continue;
            }

            String normalized = flagName.trim().toUpperCase(Locale.ROOT);
            // HIDE_ITEM_SPECIFICS is mapped to HIDE_ADDITIONAL_TOOLTIP, so either name in the
            // config selects that flag.
            if (normalized.equals("HIDE_ITEM_SPECIFICS")) {
                normalized = "HIDE_ADDITIONAL_TOOLTIP";
            }

            try {
                // A name this server's ItemFlag enum does not know is logged, and the rest of the
                // flags are still applied.
                meta.addItemFlags(ItemFlag.valueOf(normalized));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Unsupported GUI item flag '" + flagName + "' in " + path + ". It may not exist on this server version.");
            }
        }
    }

    // Looked up reflectively because the glint override is missing on older server versions.
    private void applyGlow(ItemMeta meta, String path) {
        try {
            // The method is looked up with a Boolean parameter type. Any failure to find or call
            // it only logs a warning.
            Method method = meta.getClass().getMethod("setEnchantmentGlintOverride", Boolean.class);
            method.invoke(meta, Boolean.TRUE);
        } catch (ReflectiveOperationException | SecurityException exception) {
            plugin.getLogger().warning("Could not enable GUI item glow in " + path + " on this server version.");
        }
    }

    private String colorLegacy(String text) {
        if (text == null) {
            return "";
        }
        // Turns & color codes into chat colors, so &aTop becomes green Top.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private int normalizeGuiSize(int size) {
        // Only multiples of 9 from 9 to 54 are kept. A size of 40, for example, is logged and
        // replaced by 36.
        if (size < 9 || size > 54 || size % 9 != 0) {
            plugin.getLogger().warning("Invalid top-gui.size: " + size + ". Using " + DEFAULT_GUI_SIZE + " instead.");
            return DEFAULT_GUI_SIZE;
        }
        return size;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getInventory returns the top inventory of the view. So every click is cancelled while a
        // top GUI is open, including clicks in the player's own inventory below it.
        if (event.getInventory().getHolder() instanceof TopInventoryHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags are cancelled as well, because a drag across slots raises a drag event rather than
        // a click event.
        if (event.getInventory().getHolder() instanceof TopInventoryHolder) {
            event.setCancelled(true);
        }
    }

    private static final class TopInventoryHolder implements InventoryHolder {

        /**
         * Set once, right after the inventory is created. getInventory returns null until then.
         */
        private Inventory inventory;

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
