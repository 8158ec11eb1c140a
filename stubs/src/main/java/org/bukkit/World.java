// Stand-in for Paper's org.bukkit.World: blocks (stone up to the floor at y=63, air above unless set)
// and the entities in it.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class World {
    public static final int FLOOR_Y = 63;

    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y <= FLOOR_Y ? Material.STONE : Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    /**
     * Returns the live list, unlike Bukkit, which returns a fresh copy.
     */
    public List<Entity> getEntities() { return entities; }
}
