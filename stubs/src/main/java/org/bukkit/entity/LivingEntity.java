// Stand-in for Paper's org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(UUID uuid, EntityType type, Location location) { super(uuid, type, location); }

    /**
     * A fixed 1.62 above the feet for any entity, unlike Bukkit's per-entity eye height.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
}
