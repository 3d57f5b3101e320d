package me.TalneVex.LockClient.core;

public class Core {

    /** The server thread: the one that built the plug-in (see CorePlugin). */
    public static Thread main_thread;

}
