/* Stand-in for Bukkit's Player: only the members NovaJoin calls directly. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    String getName();

    String getDisplayName();

    boolean hasPlayedBefore();

    boolean isOp();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
