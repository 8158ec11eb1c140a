// Stand-in for Paper's org.bukkit.entity.Player: the state a client would report, set by the host, and
// what the player is shown (chat, menus, kicks) printed to the console.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private InventoryView view;
    private boolean online = true;
    public int ping = 30;
    public String brand = "vanilla";
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean sneaking;
    public boolean sprinting;
    public boolean gliding;
    public boolean flying;
    public boolean insideVehicle;
    public float walkSpeed = 0.2f;

    public Player(UUID uuid, String name, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
        this.view = new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
    }

    public String getName() { return name; }
    public int getPing() { return ping; }
    public String getClientBrandName() { return brand; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isSneaking() { return sneaking; }
    public boolean isSprinting() { return sprinting; }
    public boolean isGliding() { return gliding; }
    public boolean isFlying() { return flying; }
    public boolean isInsideVehicle() { return insideVehicle; }
    public float getWalkSpeed() { return walkSpeed; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return view; }

    /** The on-ground flag a modified client sends whatever its height; null for an honest client. */
    public Boolean onGround;

    /** Client-reported in a real server; here onGround, else the block just under the feet, decides. */
    public boolean isOnGround() { return onGround != null ? onGround : getLocation().subtract(0, 0.05, 0).getBlock().getType().isSolid(); }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    /** A negative amplifier removes the effect. */
    public void setEffect(PotionEffectType type, int amplifier) {
        if (amplifier < 0) effects.remove(type);
        else effects.put(type, new PotionEffect(amplifier));
    }

    /** Everything this player has been shown, as plain text, oldest first. */
    public List<String> shown() { return shown; }

    public void sendMessage(String message) { show("chat: " + message); }

    @Override
    public void sendMessage(Component message) { sendMessage(plain(message)); }

    /**
     * Empty body: no sound is played, where Bukkit sends the sound to the player's client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    /**
     * Returns nothing and fires no open event, where Bukkit returns the opened InventoryView.
     */
    public void openInventory(Inventory inventory) {
        view = new InventoryView(this, inventory);
        StringBuilder menu = new StringBuilder("menu: " + plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE) {
                menu.append(" | ").append(slot).append(' ').append(item.getType())
                        .append(' ').append(plain(item.getItemMeta().displayName()));
            }
        }
        show(menu.toString());
    }

    /**
     * Fires no close event, where Bukkit raises InventoryCloseEvent when an open menu is closed.
     */
    public void closeInventory() {
        view = new InventoryView(this, new Inventory(null, 5, Component.text("Crafting")));
        show("menu closed");
    }

    /**
     * Fires no PlayerKickEvent as Bukkit's kick does; the player is only removed through the host
     * server.
     */
    public void kickPlayer(String reason) {
        show("kicked: " + reason);
        ((StandInServer) org.bukkit.Bukkit.getServer()).quit(this);
    }

    public void banPlayer(String reason) { new OfflinePlayer(getUniqueId()).banPlayer(reason); }

    private void show(String line) {
        shown.add(line);
        System.out.println("[" + name + "] " + line);
    }

    public static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }
}
