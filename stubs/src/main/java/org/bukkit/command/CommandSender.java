// Stand-in for the Paper API: whoever runs a command; an Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String node);
    String getName();
}
