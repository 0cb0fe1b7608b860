// Stand-in for the Paper API: a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
