// Stand-in for the AntiCheat plug-in: only what the plug-in calls.
package net.h31ix.anticheat.manage;

public enum CheckType {
    FLY, SPEED, NOFALL, SPAM
}
