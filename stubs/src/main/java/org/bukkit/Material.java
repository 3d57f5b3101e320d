// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
