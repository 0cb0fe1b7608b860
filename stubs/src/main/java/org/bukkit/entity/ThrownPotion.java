// Stand-in for the Paper API: a thrown splash potion.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class ThrownPotion extends Projectile {
    public ThrownPotion(Location location, ProjectileSource shooter) { super(location, shooter); }
}
