// Stand-in for the host server (Paper): loads the plugin named by plugin.yml, enables it, runs its
// scheduler one tick at a time, dispatches events to its listeners and packets to its ProtocolLib
// listeners, holds the players, entities and blocks of one world, and disables the plugin on stop.
// Run as a program, it starts CloudStandIn too and plays typed lines from standard input, one a tick,
// printing what players are shown.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import io.papermc.paper.ban.BanListType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final Path directory;
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();
    private final Map<String, Entity> entities = new ConcurrentHashMap<>();
    private CloudStandIn cloud;
    private long waitUntilMillis;
    private JavaPlugin plugin;
    private volatile double tps = 20.0;

    /** The plugin's data folder goes under directory/plugins. */
    public StandInServer(Path directory) {
        this.directory = directory;
        Bukkit.setServer(this);
    }

    /** Loads the plugin that the loader's plugin.yml names and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, directory.resolve("plugins").resolve(description.getName()).toFile());
        System.out.println("[server] enabling " + description.getName() + " " + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        System.out.println("[server] disabling " + plugin.getName());
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll();
    }

    /**
     * Only the scheduler advances; no world, entity or player state ticks as it would on Paper.
     */
    public void tick() { scheduler.tick(); }

    @Override public String getName() { return "StandInServer"; }
    /**
     * A fixed value here; Paper reports the version it actually runs.
     */
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    /**
     * All three slots share the one value set by setTps; Paper gives separate averages over the
     * last 1, 5 and 15 minutes.
     */
    @Override public double[] getTPS() { return new double[] {tps, tps, tps}; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(players.values()); }
    @Override public OfflinePlayer getOfflinePlayer(UUID uuid) { return new OfflinePlayer(uuid); }
    @Override public BanList getBanList(BanListType type) { return new BanList(banned); }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Player player(String name) { return players.get(name); }
    public World world() { return world; }
    public void setTps(double tps) { this.tps = tps; }
    public boolean isBanned(UUID uuid) { return banned.contains(uuid); }

    /** The id an offline-mode server gives the name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins at (0.5, 64, 0.5) on the floor; banned players are refused. */
    public Player join(String name) {
        UUID uuid = uuidOf(name);
        // The refusal fires no event; Paper fires PlayerLoginEvent with a KICK_BANNED result,
        // which a plugin may allow.
        if (banned.contains(uuid)) {
            System.out.println("[server] " + name + " is banned and cannot join");
            return null;
        }
        Player player = new Player(uuid, name, new Location(world, 0.5, World.FLOOR_Y + 1, 0.5, 0, 0));
        players.put(name, player);
        world.getEntities().add(player);
        System.out.println("[server] " + name + " joined (" + uuid + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (players.remove(player.getName()) == null) return;
        world.getEntities().remove(player);
        player.setOnline(false);
        System.out.println("[server] " + player.getName() + " left");
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    public void ban(UUID uuid, String reason) {
        // Only the id is kept; the reason is printed, not stored, and bans never expire or carry a
        // source as they do on Paper's ban list.
        banned.add(uuid);
        System.out.println("[server] banned " + uuid + ": " + reason);
        Player online = getPlayer(uuid);
        if (online != null) online.kickPlayer(reason);
    }

    public PlayerMoveEvent move(Player player, double x, double y, double z, float yaw, float pitch) {
        Location to = new Location(world, x, y, z, yaw, pitch);
        PlayerMoveEvent event = pluginManager.callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
        if (!event.isCancelled()) player.setLocation(to);
        return event;
    }

    public LivingEntity spawn(EntityType type, double x, double y, double z) {
        // No spawn event fires here, unlike Paper's EntitySpawnEvent.
        LivingEntity entity = new LivingEntity(UUID.randomUUID(), type, new Location(world, x, y, z, 0, 0));
        world.getEntities().add(entity);
        return entity;
    }

    public void attack(Player attacker, Entity target) {
        // Only the event fires; no damage is applied even when it is not cancelled, whereas Paper
        // then damages the target.
        pluginManager.callEvent(new EntityDamageByEntityEvent(attacker, target));
    }

    public void swing(Player player) { pluginManager.callEvent(new PlayerAnimationEvent(player)); }

    public void setBlock(int x, int y, int z, Material type) { world.setTypeAt(x, y, z, type); }

    public void breakBlock(Player player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        // The block turns to air without drops, where Paper would drop its items.
        if (!pluginManager.callEvent(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR);
    }

    public void place(Player player, int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        // Handlers see the block's old type; on Paper the block already holds the placed type when
        // BlockPlaceEvent fires and is reverted on cancel.
        if (!pluginManager.callEvent(new BlockPlaceEvent(block, player)).isCancelled()) block.setType(type);
    }

    public void teleport(Player player, double x, double y, double z) {
        if (!pluginManager.callEvent(new PlayerTeleportEvent(player)).isCancelled()) {
            player.setLocation(new Location(world, x, y, z, player.getLocation().getYaw(), player.getLocation().getPitch()));
        }
    }

    /** Respawns at the join point. */
    public void respawn(Player player) {
        // The player is moved before the event and handlers cannot choose the spot; Paper fires
        // PlayerRespawnEvent first and moves the player to its respawn location.
        player.setLocation(new Location(world, 0.5, World.FLOOR_Y + 1, 0.5, 0, 0));
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    /** The player is pushed, as by knockback. */
    public void velocity(Player player) { pluginManager.callEvent(new PlayerVelocityEvent(player)); }

    /** Sends count client packets of the named type; its first int field (a block action's sequence number) defaults to 0. */
    public void packet(Player player, String type, int count, Integer sequence) throws ReflectiveOperationException {
        PacketContainer packet = new PacketContainer(PacketType.fromName(type), List.of(sequence == null ? 0 : sequence));
        for (int i = 0; i < count; i++) ProtocolLibrary.getProtocolManager().receiveClientPacket(player, packet);
    }

    public void command(Player player, String line) {
        String[] words = line.trim().split("\\s+");
        // Only names listed under commands in plugin.yml match; aliases, permission checks and
        // PlayerCommandPreprocessEvent are skipped, unlike Paper.
        if (plugin == null || !plugin.getDescription().getCommands().contains(words[0])) {
            player.sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The result is ignored; Bukkit sends the command's usage text from plugin.yml when
        // onCommand returns false.
        plugin.onCommand(player, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Clicks a raw slot of the open view, on the given item or else on what the slot holds. */
    public InventoryClickEvent click(Player player, int rawSlot, Material item) {
        Inventory top = player.getOpenInventory().getTopInventory();
        ItemStack current = item != null ? new ItemStack(item)
                : rawSlot >= 0 && rawSlot < top.getSize() ? top.getItem(rawSlot) : null;
        // No item moves whether or not the click is cancelled; Paper moves items for an allowed
        // click.
        return pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, current));
    }

    public InventoryDragEvent drag(Player player, Set<Integer> rawSlots) {
        return pluginManager.callEvent(new InventoryDragEvent(player.getOpenInventory(), rawSlots));
    }

    public void swap(Player player, Material offHand) {
        // Only the event fires; the hands are never swapped, while Paper swaps them when the event
        // is not cancelled.
        pluginManager.callEvent(new PlayerSwapHandItemsEvent(player, new ItemStack(offHand)));
    }

    /** Usage: StandInServer PLUGIN_JAR, with lines on standard input; the cloud listens on 8085. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("."));
        server.cloud = new CloudStandIn(8085, "local-dev-key");
        server.load(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long tickStart = System.nanoTime();
            String line = System.currentTimeMillis() >= server.waitUntilMillis ? lines.poll() : null;
            if (line != null && line.trim().equals("stop")) break;
            if (line != null) {
                System.out.println("> " + line);
                try {
                    server.execute(line);
                } catch (Exception e) {
                    System.out.println("[server] cannot run '" + line + "': " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - tickStart) / 1_000_000));
        }
        server.stop();
        server.cloud.stop();
        System.exit(0);
    }

    /** Runs one console line; see README for the lines. */
    public void execute(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        List<String> rest = Arrays.asList(w).subList(Math.min(2, w.length), w.length);
        switch (w[0]) {
            case "", "#" -> { }
            case "join" -> join(w[1]);
            case "quit" -> quit(players.get(w[1]));
            case "move" -> {
                Player player = players.get(w[1]);
                Location at = player.getLocation();
                move(player, coordinate(w[2], at.getX()), coordinate(w[3], at.getY()), coordinate(w[4], at.getZ()),
                        (float) (w.length > 5 ? coordinate(w[5], at.getYaw()) : at.getYaw()),
                        (float) (w.length > 6 ? coordinate(w[6], at.getPitch()) : at.getPitch()));
            }
            case "set" -> set(players.get(w[1]), w[2], w[3]);
            case "spawn" -> entities.put(w[1], spawn(EntityType.valueOf(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), Double.parseDouble(w[5])));
            case "attack" -> attack(players.get(w[1]), entities.containsKey(w[2]) ? entities.get(w[2]) : players.get(w[2]));
            case "swing" -> swing(players.get(w[1]));
            case "block" -> setBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Material.valueOf(w[4]));
            case "break" -> breakBlock(players.get(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "place" -> place(players.get(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Material.valueOf(w[5]));
            case "teleport" -> teleport(players.get(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "respawn" -> respawn(players.get(w[1]));
            case "velocity" -> velocity(players.get(w[1]));
            case "packet" -> packet(players.get(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1,
                    w.length > 4 ? Integer.valueOf(w[4]) : null);
            case "cmd" -> command(players.get(w[1]), String.join(" ", rest));
            case "click" -> System.out.println("[server] click " + (click(players.get(w[1]), Integer.parseInt(w[2]),
                    w.length > 3 ? Material.valueOf(w[3]) : null).isCancelled() ? "cancelled" : "allowed"));
            case "drag" -> System.out.println("[server] drag " + (drag(players.get(w[1]), rest.stream()
                    .map(Integer::valueOf).collect(Collectors.toSet())).isCancelled() ? "cancelled" : "allowed"));
            case "swap" -> swap(players.get(w[1]), Material.valueOf(w[2]));
            case "tps" -> setTps(Double.parseDouble(w[1]));
            case "repeat" -> {
                for (int i = Integer.parseInt(w[1]); i > 0; i--) execute(String.join(" ", rest));
            }
            case "wait" -> waitUntilMillis = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
            case "cloud" -> cloud(w[1], rest);
            default -> System.out.println("[server] unknown line: " + line);
        }
    }

    /** "~" is the current value, "~N" the current value plus N. */
    private static double coordinate(String text, double current) {
        return text.startsWith("~") ? current + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0) : Double.parseDouble(text);
    }

    private static void set(Player player, String key, String value) {
        switch (key) {
            case "ping" -> player.ping = Integer.parseInt(value);
            case "brand" -> player.brand = value;
            case "ground" -> player.onGround = Boolean.parseBoolean(value);
            case "sneaking" -> player.sneaking = Boolean.parseBoolean(value);
            case "sprinting" -> player.sprinting = Boolean.parseBoolean(value);
            case "gliding" -> player.gliding = Boolean.parseBoolean(value);
            case "flying" -> player.flying = Boolean.parseBoolean(value);
            case "vehicle" -> player.insideVehicle = Boolean.parseBoolean(value);
            case "walkspeed" -> player.walkSpeed = Float.parseFloat(value);
            case "gamemode" -> player.gameMode = GameMode.valueOf(value);
            case "boots" -> {
                ItemStack boots = new ItemStack(Material.DIAMOND_BOOTS);
                boots.addUnsafeEnchantment(Enchantment.DEPTH_STRIDER, Integer.parseInt(value));
                player.getInventory().setBoots(boots);
            }
            default -> player.setEffect(PotionEffectType.valueOf(key.replace("effect.", "")), Integer.parseInt(value));
        }
    }

    private void cloud(String what, List<String> args) {
        switch (what) {
            case "staff" -> cloud.staff(uuidOf(args.get(0)));
            case "exempt" -> cloud.exempt(uuidOf(args.get(0)), args.subList(1, args.size()));
            case "language" -> cloud.language(args.get(0));
            case "ores" -> cloud.rareOres(args);
            case "punish" -> cloud.punish(uuidOf(args.get(0)), args.get(1), String.join(" ", args.subList(2, args.size())));
            case "status" -> cloud.status(Integer.parseInt(args.get(0)), args.size() > 1 ? args.get(1) : null);
            default -> System.out.println("[server] unknown cloud line: " + what);
        }
    }
}
