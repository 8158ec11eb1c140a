// Stand-in for Paper's org.bukkit.block.Block: one block position of a World.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() { return y; }
    public Material getType() { return world.typeAt(x, y, z); }
    /**
     * Stores the type only, with none of the physics update Bukkit's setType applies.
     */
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }
}
