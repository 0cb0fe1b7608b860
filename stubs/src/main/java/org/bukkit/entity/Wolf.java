// Stand-in for the Paper API: a wolf, tamed when it has an owner.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wolf extends LivingEntity implements Tameable {

    private final AnimalTamer owner;

    public Wolf(Location location, AnimalTamer owner) {
        super(location);
        this.owner = owner;
    }

    @Override public boolean isTamed() { return owner != null; }
    @Override public AnimalTamer getOwner() { return owner; }
}
