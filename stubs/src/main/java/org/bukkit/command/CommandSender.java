// Stand-in for the Paper API: who runs a command (a player or the console).
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    default String getName() {
        return "CONSOLE";
    }
}
