// Stand-in for the game server's API: only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
}
