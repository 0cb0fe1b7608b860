// Stand-in for the Paper API: colour code translation, done by Adventure's legacy serializer.
package org.bukkit;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class ChatColor {

    private ChatColor() {}

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return LegacyComponentSerializer.legacySection().serialize(
                LegacyComponentSerializer.legacy(altColorChar).deserialize(text));
    }
}
