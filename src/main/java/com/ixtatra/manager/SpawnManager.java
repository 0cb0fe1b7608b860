/*
 * Decides whether a player or location lies in a protected spawn area, and lets admins define
 * those areas. Zones are loaded from the main config's spawn.zones section into an in-memory map
 * keyed by name. Query methods read that map, while the create and delete methods update the map
 * and the config together and then save. Cuboid zones are built in two steps: setCorner1 stores a
 * pending location under the zone name, and setCorner2AndCreate consumes it. When no zones exist,
 * the player checks fall back to a circle of spawn.radius around the world spawn, but the
 * location-based TNT and crystal checks do not.
 */
package com.ixtatra.manager;

import com.ixtatra.config.ConfigManager;
import com.ixtatra.config.MessageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SpawnManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final WorldManager worldManager;

    /**
     * Not final because reload swaps in a fresh config object, and the create and delete methods
     * write through it.
     */
    private FileConfiguration cfg;

    // Pending corner1 selections per zone name
    private final Map<String, Location> corner1Pending = new HashMap<>();

    // Current zones
    private final Map<String, SpawnZone> zones = new HashMap<>();

    /**
     * One zone definition: radius zones use x, y, z and radius, and every other type uses the two
     * cuboid corners, which may be stored in any order.
     */
    public static class SpawnZone {
        public final String name;
        public final String world;
        public final String type; // "radius" or "cuboid"
        public double x, y, z;     // radius center
        public double radius;
        public double x1, y1, z1;  // cuboid corner1
        public double x2, y2, z2;  // cuboid corner2

        public SpawnZone(String name, String world, String type) {
            this.name = name;
            this.world = world;
            this.type = type;
        }
    }

    public SpawnManager(JavaPlugin plugin, ConfigManager configManager,
                       MessageManager messageManager, WorldManager worldManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.worldManager = worldManager;
        // cfg must be assigned before loadZones, which reads from it.
        this.cfg = configManager.getMainConfig();
        loadZones();
    }

    private void loadZones() {
        zones.clear();
        // With no section, zones stays empty, which switches isInSafeZone to the world-spawn
        // fallback.
        if (!cfg.isConfigurationSection("spawn.zones")) return;
        for (String key : cfg.getConfigurationSection("spawn.zones").getKeys(false)) {
            String path = "spawn.zones." + key;
            // A zone with no world or type set defaults to world "world" and type "radius".
            String world = cfg.getString(path + ".world", "world");
            String type = cfg.getString(path + ".type", "radius");
            SpawnZone zone = new SpawnZone(key, world, type);
            // The comparison is exact and case-sensitive, so any other value, such as "Cuboid" or
            // a typo, is read as a cuboid.
            if (type.equals("radius")) {
                zone.x = cfg.getDouble(path + ".x");
                zone.y = cfg.getDouble(path + ".y");
                zone.z = cfg.getDouble(path + ".z");
                // Missing coordinates read as 0.0, while a missing radius reads as 50.
                zone.radius = cfg.getDouble(path + ".radius", 50);
            } else {
                zone.x1 = cfg.getDouble(path + ".x1");
                zone.y1 = cfg.getDouble(path + ".y1");
                zone.z1 = cfg.getDouble(path + ".z1");
                zone.x2 = cfg.getDouble(path + ".x2");
                zone.y2 = cfg.getDouble(path + ".y2");
                zone.z2 = cfg.getDouble(path + ".z2");
            }
            zones.put(key, zone);
        }
    }

    // ────────────────────────────────
    // QUERY
    // ────────────────────────────────

    public boolean isInSafeZone(Player player) {
        // Master switch, default true. When it is off, no player is ever in a safe zone, and the
        // PvP, damage and projectile checks all pass.
        if (!cfg.getBoolean("spawn.enabled", true)) return false;
        // Per-world filtering is delegated to WorldManager under the "spawn" feature name.
        if (!worldManager.isFeatureEnabled("spawn", player.getWorld())) return false;

        Location loc = player.getLocation();

        // Check custom zones
        for (SpawnZone zone : zones.values()) {
            // Skipping zones from other worlds also keeps distanceSquared from being given two
            // different worlds, which Bukkit rejects.
            if (!zone.world.equals(player.getWorld().getName())) continue;
            if (isInZone(loc, zone)) return true;
        }

        // Default: use world spawn + radius if no zones defined
        if (zones.isEmpty()) {
            Location spawnLoc = player.getWorld().getSpawnLocation();
            double radius = cfg.getDouble("spawn.radius", 50);
            // Comparing squared values avoids a square root.
            return loc.distanceSquared(spawnLoc) <= (radius * radius);
        }

        return false;
    }

    private boolean isInZone(Location loc, SpawnZone zone) {
        if (zone.type.equals("radius")) {
            // The world is resolved by name on every check, and an unloaded world makes the radius
            // zone match nothing.
            World world = plugin.getServer().getWorld(zone.world);
            if (world == null) return false;
            Location center = new Location(world, zone.x, zone.y, zone.z);
            return loc.distanceSquared(center) <= (zone.radius * zone.radius);
        } else {
            // Min/max normalises the corners, and the bounds are inclusive. Example: x1=10, x2=-5
            // gives the range -5..10, so x=10 counts as inside.
            double minX = Math.min(zone.x1, zone.x2);
            double maxX = Math.max(zone.x1, zone.x2);
            double minY = Math.min(zone.y1, zone.y2);
            double maxY = Math.max(zone.y1, zone.y2);
            double minZ = Math.min(zone.z1, zone.z2);
            double maxZ = Math.max(zone.z1, zone.z2);
            return loc.getX() >= minX && loc.getX() <= maxX
                    && loc.getY() >= minY && loc.getY() <= maxY
                    && loc.getZ() >= minZ && loc.getZ() <= maxZ;
        }
    }

    // ────────────────────────────────
    // PROTECTION CHECKS
    // ────────────────────────────────

    public boolean isPvPBlocked(Player attacker, Player victim) {
        // PvP is blocked when either the attacker or the victim stands in a safe zone.
        if (!cfg.getBoolean("spawn.block-pvp", true)) return false;
        return isInSafeZone(attacker) || isInSafeZone(victim);
    }

    public boolean isDamageBlocked(Player victim) {
        if (!cfg.getBoolean("spawn.block-damage", true)) return false;
        return isInSafeZone(victim);
    }

    public boolean isProjectileBlocked(Player shooter) {
        if (!cfg.getBoolean("spawn.block-projectiles", true)) return false;
        return isInSafeZone(shooter);
    }

    /**
     * Only defined zones count here. spawn.enabled, the world filter and the world-spawn fallback
     * are not consulted, so with no zones this returns false.
     */
    public boolean isTNTBlocked(Location location) {
        if (!cfg.getBoolean("spawn.block-tnt", true)) return false;
        for (SpawnZone zone : zones.values()) {
            if (!zone.world.equals(location.getWorld().getName())) continue;
            if (isInZone(location, zone)) return true;
        }
        return false;
    }

    public boolean isCrystalBlocked(Location location) {
        if (!cfg.getBoolean("spawn.block-crystals", true)) return false;
        // Because this delegates, crystals are blocked only when both spawn.block-crystals and
        // spawn.block-tnt are enabled.
        return isTNTBlocked(location); // same logic
    }

    // ────────────────────────────────
    // ZONE CREATION
    // ────────────────────────────────

    public void setCorner1(Player player, String zoneName) {
        // A clone is stored under the zone name, and calling again for the same name replaces the
        // earlier corner.
        corner1Pending.put(zoneName, player.getLocation().clone());
    }

    public boolean hasCorner1(String zoneName) {
        return corner1Pending.containsKey(zoneName);
    }

    public void setCorner2AndCreate(Player player, String zoneName) {
        // Removing consumes the pending corner, so each corner 1 builds at most one zone. Without
        // a prior setCorner1, the call returns silently.
        Location c1 = corner1Pending.remove(zoneName);
        if (c1 == null) return;

        Location c2 = player.getLocation();
        String worldName = player.getWorld().getName();

        SpawnZone zone = new SpawnZone(zoneName, worldName, "cuboid");
        zone.x1 = c1.getX(); zone.y1 = c1.getY(); zone.z1 = c1.getZ();
        zone.x2 = c2.getX(); zone.y2 = c2.getY(); zone.z2 = c2.getZ();
        // An existing zone with the same name is replaced. If it was a radius zone, its old
        // x/y/z/radius keys remain in the config, but loading ignores them once the type is
        // cuboid.
        zones.put(zoneName, zone);

        // Save to config
        String path = "spawn.zones." + zoneName;
        cfg.set(path + ".world", worldName);
        cfg.set(path + ".type", "cuboid");
        cfg.set(path + ".x1", zone.x1);
        cfg.set(path + ".y1", zone.y1);
        cfg.set(path + ".z1", zone.z1);
        cfg.set(path + ".x2", zone.x2);
        cfg.set(path + ".y2", zone.y2);
        cfg.set(path + ".z2", zone.z2);
        configManager.saveMainConfig();
    }

    /**
     * The center is the player's current position, and the radius is stored exactly as given.
     */
    public void createRadiusZone(Player player, String zoneName, double radius) {
        String worldName = player.getWorld().getName();
        Location loc = player.getLocation();

        SpawnZone zone = new SpawnZone(zoneName, worldName, "radius");
        zone.x = loc.getX(); zone.y = loc.getY(); zone.z = loc.getZ();
        zone.radius = radius;
        zones.put(zoneName, zone);

        String path = "spawn.zones." + zoneName;
        cfg.set(path + ".world", worldName);
        cfg.set(path + ".type", "radius");
        cfg.set(path + ".x", zone.x);
        cfg.set(path + ".y", zone.y);
        cfg.set(path + ".z", zone.z);
        cfg.set(path + ".radius", radius);
        configManager.saveMainConfig();
    }

    public boolean deleteZone(String zoneName) {
        // An unknown name returns false without touching or saving the config.
        if (!zones.containsKey(zoneName)) return false;
        zones.remove(zoneName);
        // Setting the path to null removes the zone's whole section.
        cfg.set("spawn.zones." + zoneName, null);
        configManager.saveMainConfig();
        return true;
    }

    /**
     * This is the live map, so changes made through it alter the active zones but are not saved to
     * the config.
     */
    public Map<String, SpawnZone> getZones() { return zones; }

    public Set<String> getZoneNames() { return zones.keySet(); }

    /**
     * Only the world-spawn fallback radius is returned here, not any zone's radius.
     */
    public double getRadius() { return cfg.getDouble("spawn.radius", 50); }

    /**
     * The zones are rebuilt from the new config object, while pending corner selections are kept.
     */
    public void reload() {
        this.cfg = configManager.getMainConfig();
        loadZones();
    }
}
