// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class Location {
    // x, y, z steps of UP, DOWN, NORTH, SOUTH, EAST, WEST
    private static final int[][] STEPS = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}};
    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return blockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    // The stand-in world: stone below y 65, air above.
    private static Block blockAt(final int x, final int y, final int z) {
        return new Block() {
            @Override
            public Block getRelative(BlockFace face) {
                int[] s = STEPS[face.ordinal()];
                return blockAt(x + s[0], y + s[1], z + s[2]);
            }

            @Override
            public Material getType() {
                return y < 65 ? Material.STONE : Material.AIR;
            }
        };
    }
}
