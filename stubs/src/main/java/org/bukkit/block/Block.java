// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Block getRelative(BlockFace face);

    Material getType();
}
