// Stand-in for the Paper API: a human entity, the one who clicks in an inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(Location location, UUID uuid) { super(location, uuid); }
    public abstract String getName();
}
