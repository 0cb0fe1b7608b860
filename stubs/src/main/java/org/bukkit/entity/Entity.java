// Stand-in for the Paper API: an entity in a world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private final UUID uuid;
    private Location location;

    public Entity(Location location) { this(location, UUID.randomUUID()); }

    protected Entity(Location location, UUID uuid) {
        this.location = location;
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    /**
     * The server's one scheduler serves every entity, where Paper gives each entity its own.
     */
    public EntityScheduler getScheduler() { return Bukkit.getServer().getScheduler(); }
}
