// Stand-in for the FAntiXRay plug-in: only what the plug-in calls.
package me.TalneVex.FAntiXRay;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

import standin.StandInServer;

public class FAntiXRay {
    private static final Set<String> EXEMPT = ConcurrentHashMap.newKeySet();

    public static void exempt(String name) {
        EXEMPT.add(name);
        ((StandInServer) Bukkit.getServer()).print("FAntiXRay: exempt " + name);
    }

    public static void unexempt(String name) {
        EXEMPT.remove(name);
        ((StandInServer) Bukkit.getServer()).print("FAntiXRay: unexempt " + name);
    }
}
