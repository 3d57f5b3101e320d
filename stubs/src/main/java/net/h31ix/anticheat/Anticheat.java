// Stand-in for the AntiCheat plug-in: only what the plug-in calls.
package net.h31ix.anticheat;

import net.h31ix.anticheat.manage.AnticheatManager;

public class Anticheat {
    private static final AnticheatManager MANAGER = new AnticheatManager();

    public static AnticheatManager getManager() {
        return MANAGER;
    }
}
