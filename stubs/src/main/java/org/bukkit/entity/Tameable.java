// Stand-in for the Paper API: an animal that can be tamed.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
    AnimalTamer getOwner();
}
