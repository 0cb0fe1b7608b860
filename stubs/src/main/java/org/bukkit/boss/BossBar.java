// Stand-in for the Paper API: a boss bar, shown to its players as "[Name boss bar] <title> <progress>".
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BossBar {

    private String title;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public void addPlayer(Player player) {
        players.add(player);
        // A bar made without a title gets one before it is first drawn.
        if (!title.isEmpty()) show(player);
    }

    public void removeAll() { players.clear(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        if (visible) players.forEach(this::show);
    }

    private void show(Player player) {
        player.show("boss bar", Server.plain(title) + " " + String.format(Locale.ROOT, "%.2f", progress));
    }
}
