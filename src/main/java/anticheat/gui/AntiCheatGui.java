/*
 * Builds and handles the chest menus through which staff view anti-cheat status and switch
 * individual checks on or off. Each menu item carries an action and a value in its persistent
 * data, and the click listener reads those tags to open a category menu, toggle a check, go back
 * or close. Every menu is created with a GuiHolder that records its MenuType, which is how the
 * listeners tell these menus apart from other inventories and which category menu to redraw after
 * a toggle. Check state lives in the plugin and is read fresh each time a menu is drawn.
 */
package anticheat.gui;

import anticheat.core.AntiCheatPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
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
import org.bukkit.persistence.PersistentDataType;

public final class AntiCheatGui implements Listener {
    /**
     * Category catalogue. Each path is the key passed to the plugin's isCheckEnabled and
     * toggleCheckEnabled, and list order is slot order in the category menu. MAIN has no entry,
     * which openCheckMenu uses as its fallback signal. The longest list (8) fits well inside the
     * 45 slots above the navigation row.
     */
    private static final Map<MenuType, List<CheckEntry>> CHECKS = Map.of(
            MenuType.COMBAT, List.of(
                    new CheckEntry("combat.reach", "Reach", "Distanza d'attacco eccessiva", "Excessive attack distance", Material.IRON_SWORD),
                    new CheckEntry("combat.kill-aura", "KillAura", "Rotazioni e bersagli sospetti", "Suspicious rotations and targets", Material.DIAMOND_SWORD),
                    new CheckEntry("combat.auto-clicker", "AutoClicker", "CPS e regolarità dei click", "CPS and click regularity", Material.TRIPWIRE_HOOK),
                    new CheckEntry("combat.hitbox", "Hitbox", "Validazione geometrica ray-hitbox", "Ray-to-hitbox geometric validation", Material.TARGET),
                    new CheckEntry("combat.swing", "Swing", "Attacchi senza animazione", "Attacks without animation", Material.STICK)
            ),
            MenuType.MOVEMENT, List.of(
                    new CheckEntry("movement.anti-fly", "AntiFly", "Volo non autorizzato", "Unauthorized flight", Material.FEATHER),
                    new CheckEntry("movement.anti-speed", "AntiSpeed", "Velocità orizzontale eccessiva", "Excessive horizontal speed", Material.SUGAR),
                    new CheckEntry("movement.simulation", "Simulation", "Envelope movimento server-authoritative", "Server-authoritative movement envelope", Material.COMPASS),
                    new CheckEntry("movement.jesus", "Jesus", "Camminata sull'acqua", "Walking on water", Material.LILY_PAD),
                    new CheckEntry("movement.no-fall", "NoFall", "Assenza di danno da caduta", "Missing fall damage", Material.HAY_BLOCK),
                    new CheckEntry("movement.scaffold", "Scaffold", "Posizionamento blocchi anomalo", "Abnormal block placement", Material.SCAFFOLDING),
                    new CheckEntry("movement.advanced-scaffold", "Advanced Scaffold", "Reach e rotazione durante il bridging", "Reach and rotation while bridging", Material.BRICKS),
                    new CheckEntry("movement.xray", "X-Ray", "Pattern di minerali rari non esposti", "Concealed rare-ore mining pattern", Material.DIAMOND_ORE)
            ),
            MenuType.INVENTORY, List.of(
                    new CheckEntry("inventory.auto-armor", "AutoArmor", "Cambi armatura troppo rapidi", "Armor changes too quickly", Material.DIAMOND_CHESTPLATE)
            ),
            MenuType.NETWORK, List.of(
                    new CheckEntry("network.timer", "Timer", "Frequenza pacchetti oltre soglia", "Packet frequency above threshold", Material.CLOCK),
                    new CheckEntry("network.packet-frequency", "Packet Frequency", "Volume pacchetti anomalo", "Abnormal packet volume", Material.REDSTONE),
                    new CheckEntry("network.packet-sequence", "Packet Sequence", "Ordine pacchetti anomalo", "Abnormal packet order", Material.REPEATER),
                    new CheckEntry("network.ping-spoof", "Ping Spoof", "Variazioni ping artificiali", "Artificial ping variation", Material.ENDER_PEARL)
            )
    );

    private final AntiCheatPlugin plugin;
    /**
     * Both keys are namespaced by the plugin, so tags written by actionItem can't clash with other
     * plugins' data on the same item.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey valueKey;

    public AntiCheatGui(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "gui_action");
        this.valueKey = new NamespacedKey(plugin, "gui_value");
    }

    /**
     * The 27-slot (three-row) main menu. The border is filled first, so the status item at slot 4
     * and close at 22, both in border rows, overwrite filler panes, while the category buttons sit
     * in the unfilled middle row.
     */
    public void openMainMenu(Player player) {
        Inventory inventory = createInventory(MenuType.MAIN, 27, Component.text(m("gui.main.title"), NamedTextColor.DARK_AQUA));
        fillBorder(inventory);

        // These figures are a snapshot taken when the menu opens. Returning through "back"
        // rebuilds the menu, so a count changed by toggles is refreshed then.
        boolean cloudConfigured = plugin.isCloudConfigured();
        int enabled = countEnabledChecks();
        int total = CHECKS.values().stream().mapToInt(List::size).sum();
        // Action "none" leaves the status item untagged, so clicking it ends at the null-action
        // return in onInventoryClick.
        inventory.setItem(4, actionItem(Material.SHIELD, Component.text(m("gui.agent.status"), cloudConfigured ? NamedTextColor.GREEN : NamedTextColor.RED), List.of(
                Component.text(m(cloudConfigured ? "gui.cloud.configured" : "gui.cloud.unconfigured"), NamedTextColor.GRAY),
                Component.text(m("gui.checks.active", Map.of("enabled", enabled, "total", total)), NamedTextColor.AQUA),
                Component.text(m("gui.staff.synced", Map.of("count", plugin.getSyncedGuiStaffCount())), NamedTextColor.GRAY),
                Component.text(m("gui.players.online", Map.of("count", Bukkit.getOnlinePlayers().size())), NamedTextColor.GRAY)
        ), "none", ""));

        inventory.setItem(10, actionItem(Material.DIAMOND_SWORD, Component.text(m("gui.combat"), NamedTextColor.RED), List.of(
                Component.text(m("gui.combat.description"), NamedTextColor.GRAY),
                Component.text(m("gui.click.manage"), NamedTextColor.YELLOW)
        ), "open", MenuType.COMBAT.name()));
        inventory.setItem(11, actionItem(Material.FEATHER, Component.text(m("gui.movement"), NamedTextColor.GREEN), List.of(
                Component.text(m("gui.movement.description"), NamedTextColor.GRAY),
                Component.text(m("gui.click.manage"), NamedTextColor.YELLOW)
        ), "open", MenuType.MOVEMENT.name()));
        inventory.setItem(13, actionItem(Material.DIAMOND_CHESTPLATE, Component.text(m("gui.inventory"), NamedTextColor.GOLD), List.of(
                Component.text(m("gui.inventory.description"), NamedTextColor.GRAY),
                Component.text(m("gui.click.manage"), NamedTextColor.YELLOW)
        ), "open", MenuType.INVENTORY.name()));
        inventory.setItem(15, actionItem(Material.REDSTONE, Component.text(m("gui.network"), NamedTextColor.LIGHT_PURPLE), List.of(
                Component.text(m("gui.network.description"), NamedTextColor.GRAY),
                Component.text(m("gui.network.protocol"), NamedTextColor.DARK_GRAY),
                Component.text(m("gui.click.manage"), NamedTextColor.YELLOW)
        ), "open", MenuType.NETWORK.name()));
        inventory.setItem(22, actionItem(Material.BARRIER, Component.text(m("gui.close"), NamedTextColor.RED), List.of(
                Component.text(m("gui.close.description"), NamedTextColor.GRAY)
        ), "close", ""));

        player.openInventory(inventory);
    }

    /**
     * Falls back to the main menu for any type without a catalogue entry, including MAIN.
     */
    private void openCheckMenu(Player player, MenuType type) {
        List<CheckEntry> entries = CHECKS.get(type);
        if (entries == null) {
            openMainMenu(player);
            return;
        }

        Component title = switch (type) {
            case COMBAT -> Component.text(m("gui.combat.title"), NamedTextColor.RED);
            case MOVEMENT -> Component.text(m("gui.movement.title"), NamedTextColor.GREEN);
            case INVENTORY -> Component.text(m("gui.inventory.title"), NamedTextColor.GOLD);
            case NETWORK -> Component.text(m("gui.network.title"), NamedTextColor.LIGHT_PURPLE);
            default -> Component.text(m("gui.main.title"), NamedTextColor.DARK_AQUA);
        };
        // 54 slots (six rows). Checks fill from slot 0 with slot index equal to list index, and
        // the bottom row 45–53 is reserved for filler and navigation.
        Inventory inventory = createInventory(type, 54, title);

        for (int slot = 0; slot < entries.size(); slot++) {
            CheckEntry entry = entries.get(slot);
            boolean enabled = plugin.isCheckEnabled(entry.path());
            inventory.setItem(slot, toggleItem(entry, enabled));
        }

        // The filler goes in before back (49) and close (53) so those two replace panes instead of
        // being replaced.
        fillBottomRow(inventory);
        inventory.setItem(49, actionItem(Material.ARROW, Component.text(m("gui.back"), NamedTextColor.YELLOW), List.of(
                Component.text(m("gui.back.description"), NamedTextColor.GRAY)
        ), "back", ""));
        inventory.setItem(53, actionItem(Material.BARRIER, Component.text(m("gui.close"), NamedTextColor.RED), List.of(
                Component.text(m("gui.close.description"), NamedTextColor.GRAY)
        ), "close", ""));

        player.openInventory(inventory);
    }

    /**
     * With ignoreCancelled, the handler is skipped when another listener has already cancelled the
     * click.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only inventories made by createInventory have a GuiHolder on top, so clicks in any other
        // view pass through untouched.
        if (!(event.getView().getTopInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        // The menu is server-owned. Cancel every click, including player-inventory clicks,
        // before any slot handling so an invalid slot class can never move items.
        event.setCancelled(true);
        // Raw slots from 0 to top size minus one are menu slots. Clicks in the player's own
        // inventory or outside the window stay cancelled but trigger no action.
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getRawSlot() < 0
                || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        // Permission is checked again on each click, so staff who lose access while a menu is open
        // are removed from it on their next click.
        if (!plugin.canManageGui(player)) {
            player.closeInventory();
            player.sendMessage(Component.text(m("gui.access.revoked"), NamedTextColor.RED));
            return;
        }

        ItemStack item = event.getCurrentItem();
        // Filler panes have meta but no action tag, so they end at the null-action check below.
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        String value = meta.getPersistentDataContainer().get(valueKey, PersistentDataType.STRING);
        if (action == null) {
            return;
        }

        switch (action) {
            case "open" -> {
                try {
                    // The value is a MenuType name. An unrecognised name makes valueOf throw
                    // IllegalArgumentException, which reopens the main menu instead of failing.
                    openCheckMenu(player, MenuType.valueOf(value));
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.1f);
                } catch (IllegalArgumentException ignored) {
                    openMainMenu(player);
                }
            }
            case "toggle" -> {
                // The value is the check path. The returned new state drives the message, sound
                // and colour. For example, clicking an enabled Reach returns false, so the player
                // sees the inactive status in red and hears the bass note at pitch 0.8.
                boolean enabled = plugin.toggleCheckEnabled(value);
                player.sendMessage(Component.text(m("gui.check.toggled", Map.of("check", value, "status", m(enabled ? "gui.active" : "gui.inactive"))),
                        enabled ? NamedTextColor.GREEN : NamedTextColor.RED));
                player.playSound(player.getLocation(), enabled ? Sound.BLOCK_NOTE_BLOCK_PLING : Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, enabled ? 1.2f : 0.8f);
                // Reopening the category stored in the holder redraws every item so the clicked
                // one shows its new state.
                openCheckMenu(player, holder.type());
            }
            case "back" -> {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 0.9f);
                openMainMenu(player);
            }
            case "close" -> player.closeInventory();
            default -> {
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof GuiHolder)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // Cancels only if the drag touches a menu slot. With a 54-slot menu, a drag over raw slots
        // 60 and 61 lies wholly in the player inventory and is allowed.
        if (event.getRawSlots().stream().anyMatch(slot -> slot < topSize)) {
            event.setCancelled(true);
        }
    }

    /**
     * Lets other code recognise these menus. Returns false for null.
     */
    public static boolean isAntiCheatGui(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof GuiHolder;
    }

    /**
     * A disabled check shows grey dye in red text, and its lore names the opposite action (enable
     * when disabled, disable when enabled).
     */
    private ItemStack toggleItem(CheckEntry entry, boolean enabled) {
        return actionItem(enabled ? entry.material() : Material.GRAY_DYE, Component.text(entry.label(), enabled ? NamedTextColor.GREEN : NamedTextColor.RED), List.of(
                Component.text(tr(entry.italianDescription(), entry.englishDescription()), NamedTextColor.GRAY),
                Component.text(m("gui.status", Map.of("status", m(enabled ? "gui.active" : "gui.inactive"))), enabled ? NamedTextColor.GREEN : NamedTextColor.RED),
                Component.text(m("gui.click.toggle", Map.of("action", m(enabled ? "gui.disable" : "gui.enable"))), NamedTextColor.YELLOW)
        ), "toggle", entry.path());
    }

    private String m(String key) {
        return plugin.messages().text(key);
    }

    private String m(String key, Map<String, ?> arguments) {
        return plugin.messages().text(key, arguments);
    }

    /**
     * Check descriptions are stored in both languages on the entry rather than as message keys, so
     * the choice follows the messages' current language setting.
     */
    private String tr(String italian, String english) {
        return plugin.messages().isEnglish() ? english : italian;
    }

    /**
     * The holder records the menu type that the click handler later uses for redraws.
     */
    private Inventory createInventory(MenuType type, int size, Component title) {
        return Bukkit.createInventory(new GuiHolder(type), size, title);
    }

    /**
     * The literal "none" means no tags are written, making the item inert. Any other action is
     * stored along with its value, even an empty one, as for "back" and "close".
     */
    private ItemStack actionItem(Material material, Component name, List<Component> lore, String action, String value) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        // Comparing from the literal side keeps a null action from throwing. A null action is
        // written as a tag.
        if (!"none".equals(action)) {
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            meta.getPersistentDataContainer().set(valueKey, PersistentDataType.STRING, value);
        }
        item.setItemMeta(meta);
        return item;
    }

    private void fillBorder(Inventory inventory) {
        ItemStack filler = actionItem(Material.BLACK_STAINED_GLASS_PANE, Component.text(" "), List.of(), "none", "");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Selects the top row (0–8), every slot past the second row (above 17) and the left
            // and right columns. In the 27-slot menu that leaves only slots 10–16 empty.
            if (slot < 9 || slot > 17 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, filler);
            }
        }
    }

    private void fillBottomRow(Inventory inventory) {
        ItemStack filler = actionItem(Material.BLACK_STAINED_GLASS_PANE, Component.text(" "), List.of(), "none", "");
        // Fixed to 45–53, the last row of the 54-slot category menus.
        for (int slot = 45; slot < 54; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Asks the plugin for each catalogue entry on every call, so the result reflects toggles made
     * from anywhere.
     */
    private int countEnabledChecks() {
        return CHECKS.values().stream()
                .flatMap(Collection::stream)
                .mapToInt(entry -> plugin.isCheckEnabled(entry.path()) ? 1 : 0)
                .sum();
    }

    private enum MenuType { MAIN, COMBAT, MOVEMENT, INVENTORY, NETWORK }
    private record CheckEntry(String path, String label, String italianDescription, String englishDescription, Material material) {}
    /**
     * Used as a marker carrying the menu type. Only type() is read in this class, and getInventory
     * returns null.
     */
    private record GuiHolder(MenuType type) implements InventoryHolder { @Override public Inventory getInventory() { return null; } }
}
