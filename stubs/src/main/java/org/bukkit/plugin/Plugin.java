// Stand-in for the Paper API: a loaded plugin, known by name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
