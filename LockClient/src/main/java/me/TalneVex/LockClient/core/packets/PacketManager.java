/*
 * Keeps static registries of packet handlers, one synchronized list per packet id, and dispatches
 * events to the handlers in registration order. register and unregister pick the list from the id:
 * -250 selects the outbound custom payload list, 250, 204, 15 and 14 the inbound lists, and 56 and
 * 51 the outbound chunk lists. Inbound custom payload and client settings let a handler veto by
 * returning false, outbound payload and chunk calls pass an object through the handlers in turn,
 * and block place and break only notify. Each dispatch holds the list's lock for the whole loop.
 */
package me.TalneVex.LockClient.core.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

public class PacketManager {

    /**
     * Lists are shared by all threads; Collections.synchronizedList locks only single calls, so
     * iteration must hold the list's own monitor, as every dispatch method here does.
     */
    private static final List<IPacketQueue> inn250 = Collections.synchronizedList(new ArrayList<IPacketQueue>());
    private static final List<IPacketQueue> inn204 = Collections.synchronizedList(new ArrayList<IPacketQueue>());
    private static final List<IPacketQueue> inn015 = Collections.synchronizedList(new ArrayList<IPacketQueue>());
    private static final List<IPacketQueue> inn014 = Collections.synchronizedList(new ArrayList<IPacketQueue>());

    private static final List<IPacketQueue> out250 = Collections.synchronizedList(new ArrayList<IPacketQueue>());
    private static final List<IPacketQueue> out056 = Collections.synchronizedList(new ArrayList<IPacketQueue>());
    private static final List<IPacketQueue> out051 = Collections.synchronizedList(new ArrayList<IPacketQueue>());

    /**
     * Returns true only when the handler was newly added; a handler already in the list, or an id
     * with no list, gives false. contains and add run under one lock, so two threads cannot both
     * add the same handler.
     */
    public static boolean register(IPacketQueue handler, int packetId) {
        if (packetId == -250) {
            synchronized (out250) {
                if (out250.contains(handler)) {
                    return false;
                }

                return out250.add(handler);
            }
        }

        if (packetId == 250) {
            synchronized (inn250) {
                if (inn250.contains(handler)) {
                    return false;
                }

                return inn250.add(handler);
            }
        }

        if (packetId == 204) {
            synchronized (inn204) {
                if (inn204.contains(handler)) {
                    return false;
                }

                return inn204.add(handler);
            }
        }

        if (packetId == 56) {
            synchronized (out056) {
                if (out056.contains(handler)) {
                    return false;
                }

                return out056.add(handler);
            }
        }

        if (packetId == 51) {
            synchronized (out051) {
                if (out051.contains(handler)) {
                    return false;
                }

                return out051.add(handler);
            }
        }

        if (packetId == 15) {
            synchronized (inn015) {
                if (inn015.contains(handler)) {
                    return false;
                }

                return inn015.add(handler);
            }
        }

        if (packetId == 14) {
            synchronized (inn014) {
                if (inn014.contains(handler)) {
                    return false;
                }

                return inn014.add(handler);
            }
        }

        return false;
    }

    /**
     * Returns whether the handler was present; an id with no list gives false.
     */
    public static boolean unregister(IPacketQueue handler, int packetId) {
        if (packetId == -250) {
            synchronized (out250) {
                return out250.remove(handler);
            }
        }

        if (packetId == 250) {
            synchronized (inn250) {
                return inn250.remove(handler);
            }
        }

        if (packetId == 204) {
            synchronized (inn204) {
                return inn204.remove(handler);
            }
        }

        if (packetId == 56) {
            synchronized (out056) {
                return out056.remove(handler);
            }
        }

        if (packetId == 51) {
            synchronized (out051) {
                return out051.remove(handler);
            }
        }

        if (packetId == 15) {
            synchronized (inn015) {
                return inn015.remove(handler);
            }
        }

        if (packetId == 14) {
            synchronized (inn014) {
                return inn014.remove(handler);
            }
        }

        return false;
    }

    /**
     * Stops at the first handler that returns false and returns false, so later handlers never see
     * that payload; an empty list returns true. A handler must not register or unregister on this
     * id while it is being called, because the loop's iterator would then throw
     * ConcurrentModificationException.
     */
    public static boolean callAsyncCustomPayload(Player player, byte[] bytedata, int len, String channel) {

        synchronized (inn250) {
            for (IPacketQueue pqueue : inn250) {
                if (!pqueue.handleAsyncCustomPayload(player, channel, len, bytedata)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Chains handlers: each gets the previous handler's result, but a null result makes the next
     * handler receive the original object again. With handlers A, B and C, where A returns X and B
     * returns null, C gets object rather than X; if C also returns null, the method returns
     * object. An empty list returns object unchanged.
     */
    public static Object callOutAsyncCustomPayload(Player player, Object object) {

        synchronized (out250) {
            Object tmp = null;
            for (IPacketQueue pqueue : out250) {
                tmp = pqueue.handleAndSetAsyncCustomPayload(player, tmp == null ? object : tmp);
            }

            return tmp == null ? object : tmp;
        }
    }

    /**
     * Same veto rule as the inbound custom payload call: the first false ends both the loop and
     * the method.
     */
    public static boolean callAsyncClientSettings(Player player) {
        synchronized (inn204) {
            for (IPacketQueue pqueue : inn204) {
                if (!pqueue.handleAsyncClientSettings(player)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same null-fallback chaining as the outbound payload call, over the id 51 list.
     */
    public static Object callAsyncMapChunk(Player player, Object object) {

        synchronized (out051) {
            Object tmp = null;
            for (IPacketQueue pqueue : out051) {
                tmp = pqueue.handleAsyncMapChunk(player, tmp == null ? object : tmp);
            }

            return tmp == null ? object : tmp;
        }
    }

    public static Object callAsyncMapChunkBulk(Player player, Object object) {

        synchronized (out056) {
            Object tmp = null;
            for (IPacketQueue pqueue : out056) {
                tmp = pqueue.handleAsyncMapChunkBulk(player, tmp == null ? object : tmp);
            }

            return tmp == null ? object : tmp;
        }
    }

    /**
     * Notification only: every handler is called and nothing is returned, so no handler can stop
     * the others.
     */
    public static void callAsyncBlockPlace(Player player, int id, int x, int y, int z) {
        synchronized (inn015) {
            for (IPacketQueue pqueue : inn015) {
                pqueue.handleAsyncBlockPlace(player, id, x, y, z);
            }
        }
    }

    public static void callAsyncBlockBreak(Player player, int x, int y, int z) {
        synchronized (inn014) {
            for (IPacketQueue pqueue : inn014) {
                pqueue.handleAsyncBlockBreak(player, x, y, z);
            }
        }
    }

}
