/* Stand-in for Bukkit's Command: NovaJoin reads nothing from it. */
package org.bukkit.command;

public class Command {
}
