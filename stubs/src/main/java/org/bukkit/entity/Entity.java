// Stand-in for Paper's org.bukkit.entity.Entity: an entity in a World, with a 0.6 x 1.8 box at its feet.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.BoundingBox;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;

    public Entity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    /** Nothing in the stand-in deals damage, so no entity dies. */
    public boolean isDead() { return false; }
    public boolean isValid() { return location.getWorld().getEntities().contains(this); }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    /**
     * Compares feet positions with the half-sizes, where Bukkit tests which boxes meet this
     * entity's box expanded by them.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return location.getWorld().getEntities().stream()
                .filter(other -> other != this
                        && Math.abs(other.location.getX() - location.getX()) <= x
                        && Math.abs(other.location.getY() - location.getY()) <= y
                        && Math.abs(other.location.getZ() - location.getZ()) <= z)
                .toList();
    }
}
