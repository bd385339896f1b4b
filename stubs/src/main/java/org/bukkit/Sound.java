/* Stand-in for Bukkit's Sound: only the name NovaJoin uses. */
package org.bukkit;

public enum Sound {
    LEVEL_UP
}
