// Stand-in for the AntiCheat plug-in: only what the plug-in calls.
package net.h31ix.anticheat.manage;

public class AnticheatManager {
    private final CheckManager checks = new CheckManager();

    public CheckManager getCheckManager() {
        return checks;
    }
}
