// Stand-in for the Paper API: an end crystal.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderCrystal extends Entity {
    public EnderCrystal(Location location) { super(location); }
}
