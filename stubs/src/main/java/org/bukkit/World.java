// Stand-in for the Paper API: a world by name, printing the effects shown in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final String name;
    public final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /**
     * Always a new location at the same fixed point, where Bukkit gives the spawn that the world
     * has set.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, speed, null);
    }

    /**
     * Only records the line and ignores the data's type, where Bukkit throws when the data does
     * not match the particle's data type.
     */
    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double speed, T data) {
        show("particle", particle + " " + count + " at " + at + (data != null ? " with " + data : ""));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("sound", sound + " " + volume + " " + pitch + " at " + at);
    }

    public void dropItemNaturally(Location at, ItemStack item) {
        show("drop", item.getType() + " x" + item.getAmount() + " at " + at);
    }

    public void strikeLightning(Location at) {
        show("lightning", "at " + at);
    }

    private void show(String kind, String text) {
        String line = "[" + name + " " + kind + "] " + text;
        shown.add(line);
        server.show(line);
    }
}
