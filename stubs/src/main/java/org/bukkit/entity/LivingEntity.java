// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    public LivingEntity(Location location) { super(location); }
    protected LivingEntity(Location location, UUID uuid) { super(location, uuid); }
}
