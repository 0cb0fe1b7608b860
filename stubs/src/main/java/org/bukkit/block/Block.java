// Stand-in for the Paper API: a block at a location.
package org.bukkit.block;

import org.bukkit.Location;

public record Block(Location location) {
    public Location getLocation() { return location.clone(); }
}
