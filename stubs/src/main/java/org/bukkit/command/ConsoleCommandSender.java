// Stand-in for the Paper API: the server console, which holds every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public boolean hasPermission(String node) { return true; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(Component message) { server.show("[console] " + Server.plain(message)); }
}
