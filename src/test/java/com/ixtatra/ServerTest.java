package com.ixtatra;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;

import standin.Host;

/**
 * Loads IxtaTra from target/classes through the stand-in server, as a server loads it from
 * plugin.yml, in a fresh server folder, and drives it with the console host's actions.
 */
public abstract class ServerTest {

    /** Under target/, since storage writes may still run when a test ends. */
    protected final File dir = new File("target/servers/" + UUID.randomUUID());
    protected Host host;
    private boolean running;

    /** Starts the server with the given stand-in plugins, config.yml holding the given values. */
    protected void start(Map<String, Object> config, String... plugins) {
        try {
            File file = new File(dir, "plugins/IxtaTra/config.yml");
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
            config.forEach(yaml::set);
            yaml.save(file);
            host = new Host(new File("target/classes"), dir, List.of(plugins));
            running = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void start(String... plugins) { start(Map.of(), plugins); }

    protected void restart(Map<String, Object> config) {
        stop();
        start(config);
    }

    @AfterEach
    protected void stop() {
        if (running) host.stop();
        running = false;
    }

    protected void run(String... lines) {
        try {
            for (String line : lines) host.run(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected Server server() { return host.server; }
    protected Player player(String name) { return host.player(name); }
    protected IxtaTra plugin() { return (IxtaTra) host.plugin; }

    /** Lines shown since the last clear: to a player, or with "server" all of them. */
    protected List<String> shown(String who) {
        synchronized (server().lines) {
            return new ArrayList<>(who.equals("server") ? server().lines : server().player(who).shown);
        }
    }

    protected boolean saw(String who, String text) {
        return shown(who).stream().anyMatch(line -> line.contains(text));
    }

    protected void assertSaw(String who, String text) {
        assertTrue(saw(who, text), who + " was not shown \"" + text + "\" in " + shown(who));
    }

    protected void clear() {
        server().lines.clear();
        server().getOnlinePlayers().forEach(p -> p.shown.clear());
    }

    /** The plain text of a message in the shipped messages.yml, up to its first placeholder. */
    protected static String message(String key) {
        String text = YamlConfiguration.loadConfiguration(new File("target/classes/messages.yml")).getString(key);
        return Server.plain(text.replace('&', '§')).split("%")[0];
    }

    /** Waits (up to 5 s) for work done off the main thread, such as storage writes. */
    protected static void eventually(Runnable assertion) {
        for (int i = 0; ; i++) {
            try {
                assertion.run();
                return;
            } catch (AssertionError e) {
                if (i >= 50) throw e;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }
}
