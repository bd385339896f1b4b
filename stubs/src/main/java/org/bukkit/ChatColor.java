/* Stand-in for Bukkit's ChatColor: only the translation of colour codes. */
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

    // The given character before a colour or format code becomes the section sign.
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9A-FK-ORa-fk-or])", "\u00A7");
    }
}
