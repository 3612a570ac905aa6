// Stand-in for the Bukkit API, not the real thing: colour code handling.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {
    }

    /** The text without its colour and format codes (a section sign and the character after it). */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
