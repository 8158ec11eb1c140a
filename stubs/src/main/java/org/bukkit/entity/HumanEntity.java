// Stand-in for Paper's org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    public HumanEntity(UUID uuid, EntityType type, Location location) { super(uuid, type, location); }
}
