// Stand-in for the Paper API: a velocity.
package org.bukkit.util;

public record Vector(double x, double y, double z) {
    public double getY() { return y; }
}
