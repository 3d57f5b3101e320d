// Stand-in for the NoCheatPlus plug-in: only what the plug-in calls.
package fr.neatmonster.nocheatplus.hooks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class NCPExemptionManager {
    private static final Set<String> EXEMPT = ConcurrentHashMap.newKeySet();

    public static void exemptPermanently(Player player) {
        // Logs each call to the console, which NoCheatPlus itself does not.
        EXEMPT.add(player.getName());
        ((StandInServer) Bukkit.getServer()).print("NoCheatPlus: exempt " + player.getName());
    }

    public static void unexempt(Player player) {
        EXEMPT.remove(player.getName());
        ((StandInServer) Bukkit.getServer()).print("NoCheatPlus: unexempt " + player.getName());
    }
}
