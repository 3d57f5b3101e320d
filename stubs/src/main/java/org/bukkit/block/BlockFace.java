// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.block;

public enum BlockFace {
    UP, DOWN, NORTH, SOUTH, EAST, WEST
}
