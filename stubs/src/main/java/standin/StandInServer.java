// Stand-in game server: runs a plug-in on the stand-in API, driven by console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.milkbowl.vault.permission.Permission;
import net.minecraft.server.v1_5_R2.EntityPlayer;
import net.minecraft.server.v1_5_R2.Packet;
import net.minecraft.server.v1_5_R2.Packet204LocaleAndViewDistance;
import net.minecraft.server.v1_5_R2.Packet250CustomPayload;
import net.minecraft.server.v1_5_R2.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_5_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

// The server is its own plug-in manager, services manager, messenger and scheduler.
public class StandInServer implements Server, PluginManager, ServicesManager, Messenger, BukkitScheduler {
    private static final long TICK_NANOS = 50000000L;
    private static final List<String> PLAYER_VERBS = Arrays.asList("quit", "move", "place", "break", "interact", "chat", "command",
            "damage", "payload", "settings");
    private final File workDir;
    private final List<String> lines = new ArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private final ExecutorService async;
    private final AtomicInteger taskIds = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> grants = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groups = new ConcurrentHashMap<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private volatile boolean running = true;
    private volatile long tick;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("console: " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]));
        server.load(new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while (!server.stopped.get() && (line = in.readLine()) != null) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    public StandInServer(File workDir) {
        this.workDir = workDir;
        workDir.mkdirs();
        Bukkit.setServer(this);
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Async task");
            t.setDaemon(true);
            return t;
        });
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        try {
            // the other plug-ins, found by name
            for (String name : new String[] {"Vault", "NoCheatPlus", "AntiCheat", "FAntiXRay"}) {
                create(name, new HashMap<>(), () -> new JavaPlugin() {
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        register(Permission.class, new Permission(groups), plugins.get("Vault"));
    }

    public Plugin load(File jar) {
        try {
            return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Plugin load(final ClassLoader loader) {
        final Plugin[] plugin = new Plugin[1];
        onMain(() -> {
            try {
                plugin[0] = enable(loader);
            } catch (Exception e) {
                throw new IllegalStateException("cannot load the plug-in", e);
            }
        });
        return plugin[0];
    }

    public void console(final String line) {
        onMain(() -> {
            try {
                handle(line.trim());
            } catch (Throwable e) {
                report(e);
            }
        });
    }

    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        onMain(() -> {
            List<Plugin> list = new ArrayList<>(plugins.values());
            Collections.reverse(list);
            for (Plugin p : list) {
                if (p instanceof JavaPlugin && p.isEnabled()) {
                    try {
                        ((JavaPlugin) p).onDisable();
                    } catch (Throwable e) {
                        report(e);
                    }
                    setEnabled((JavaPlugin) p, false);
                }
            }
            for (Task t : tasks.values()) {
                t.cancel();
            }
            running = false;
        });
        async.shutdown();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
            if (Thread.currentThread() != mainThread) {
                mainThread.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
        for (StandInPlayer p : players) {
            p.client.close();
        }
    }

    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public boolean await(String fragment, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.contains(fragment)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void clearOutput() {
        synchronized (lines) {
            lines.clear();
        }
    }

    // Prints a line with its colour codes stripped and keeps it for output() and await().
    public void print(String line) {
        line = line.replaceAll("\u00a7.", "");
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
            lines.notifyAll();
        }
    }

    private void report(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        print(trace.toString().trim());
    }

    // Runs r on the main thread and waits for it; exceptions reach the caller.
    private void onMain(Runnable r) {
        if (Thread.currentThread() == mainThread) {
            r.run();
            return;
        }
        FutureTask<Void> job = new FutureTask<>(r, null);
        jobs.add(job);
        try {
            while (mainThread.isAlive()) {
                try {
                    job.get(100, TimeUnit.MILLISECONDS);
                    return;
                } catch (TimeoutException e) {
                    // still running
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now - next >= 0) {
                tick();
                next = Math.max(next + TICK_NANOS, now);
                continue;
            }
            try {
                Runnable job = jobs.poll(next - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    private void tick() {
        long now = ++tick;
        for (Task t : tasks.values()) {
            if (t.async || t.due > now) {
                continue;
            }
            if (t.period > 0) {
                t.due += t.period;
            } else {
                tasks.remove(t.id);
            }
            t.run();
        }
        for (StandInPlayer p : players) {
            Packet packet;
            while ((packet = p.handle.playerConnection.networkManager.inboundQueue.poll()) != null) {
                if (packet instanceof Packet250CustomPayload) {
                    Packet250CustomPayload payload = (Packet250CustomPayload) packet;
                    for (PluginMessageListener l : incoming.getOrDefault(payload.tag, Collections.emptyList())) {
                        try {
                            l.onPluginMessageReceived(payload.tag, p, payload.data);
                        } catch (Throwable e) {
                            report(e);
                        }
                    }
                } else if (packet instanceof Packet204LocaleAndViewDistance) {
                    print("server got client settings from " + p.name);
                }
            }
        }
    }

    private Plugin enable(ClassLoader loader) throws Exception {
        URL url = loader instanceof URLClassLoader ? ((URLClassLoader) loader).findResource("plugin.yml") : null;
        if (url == null) {
            url = loader.getResource("plugin.yml");
        }
        Map<String, Object> yml;
        try (InputStream in = url.openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> own = new HashMap<>();
        if (yml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) yml.get("commands")).entrySet()) {
                PluginCommand command = new PluginCommand(String.valueOf(e.getKey()));
                own.put(command.getName().toLowerCase(), command);
                commands.put(command.getName().toLowerCase(), command);
                Object aliases = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("aliases") : null;
                for (Object alias : aliases instanceof List ? (List<?>) aliases : aliases == null ? Collections.emptyList() : Arrays.asList(aliases)) {
                    commands.put(String.valueOf(alias).toLowerCase(), command);
                }
            }
        }
        new File(new File(workDir, "plugins"), name).mkdirs();
        JavaPlugin plugin = create(name, own, () -> Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance());
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            report(e);
        }
        return plugin;
    }

    // Builds a plug-in with JavaPlugin's fields set before its constructor runs, and marks it enabled.
    private JavaPlugin create(String name, Map<String, PluginCommand> own, Callable<Object> constructor) throws Exception {
        Field next = JavaPlugin.class.getDeclaredField("next");
        next.setAccessible(true);
        next.set(null, new Object[] {name, new File(new File(workDir, "plugins"), name), own});
        try {
            JavaPlugin plugin = (JavaPlugin) constructor.call();
            plugins.put(name, plugin);
            setEnabled(plugin, true);
            return plugin;
        } finally {
            next.set(null, null);
        }
    }

    private static void setEnabled(JavaPlugin plugin, boolean enabled) {
        try {
            Field field = JavaPlugin.class.getDeclaredField("enabled");
            field.setAccessible(true);
            field.set(plugin, enabled);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(String line) throws Exception {
        String[] w = line.split(" +");
        StandInPlayer p = w.length > 1 ? find(w[1]) : null;
        if (PLAYER_VERBS.contains(w[0]) && p == null) {
            print(w[1] + " is not online");
            return;
        }
        switch (w[0]) {
            case "":
                break;
            case "stop":
                stop();
                break;
            case "join":
                join(w[1], w.length > 2 ? rest(line, 2) : null);
                break;
            case "op":
                ops.add(w[1]);
                break;
            case "perm":
                grants.computeIfAbsent(w[1], k -> ConcurrentHashMap.newKeySet()).add(w[2]);
                break;
            case "group":
                groups.computeIfAbsent(w[1], k -> new CopyOnWriteArrayList<>()).add(w[2]);
                print("Vault: " + w[1] + " added to group " + w[2]);
                break;
            case "quit":
                callEvent(new PlayerQuitEvent(p));
                p.leave();
                print(p.name + " left");
                break;
            case "move":
                Location from = p.location;
                PlayerMoveEvent move = new PlayerMoveEvent(p, from, new Location(from.getX() + 1, from.getY(), from.getZ()));
                int teleports = p.teleports;
                verdict(w[0], p, fire(move));
                if (!move.isCancelled() && p.teleports == teleports) {
                    p.location = move.getTo();
                }
                break;
            case "place":
                verdict(w[0], p, fire(new BlockPlaceEvent(p)));
                break;
            case "break":
                verdict(w[0], p, fire(new BlockBreakEvent(p)));
                break;
            case "interact":
                verdict(w[0], p, fire(new PlayerInteractEvent(p)));
                break;
            case "damage":
                verdict(w[0], p, fire(new EntityDamageEvent(p)));
                break;
            case "chat":
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(p);
                async.submit(() -> callEvent(chat)).get();
                verdict(w[0], p, chat);
                break;
            case "command":
                PlayerCommandPreprocessEvent command = fire(new PlayerCommandPreprocessEvent(p, rest(line, 2)));
                verdict(w[0], p, command);
                if (!command.isCancelled() && command.getMessage().startsWith("/")) {
                    dispatch(p, command.getMessage().substring(1));
                }
                break;
            case "payload":
                p.client.payload(w[2], rest(line, 3));
                break;
            case "settings":
                p.client.settings();
                break;
            default:
                dispatch(console, line);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private <E extends Event> E fire(E event) {
        callEvent(event);
        return event;
    }

    private void verdict(String verb, Player player, Cancellable event) {
        print(verb + " " + player.getName() + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    private void dispatch(CommandSender sender, String text) {
        String[] w = text.trim().split(" +");
        PluginCommand command = commands.get(w[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            print("Unknown command");
            return;
        }
        command.getExecutor().onCommand(sender, command, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    private void join(String name, String gameDir) {
        if (find(name) != null) {
            print(name + " is already online");
            return;
        }
        StandInPlayer p = new StandInPlayer(name, gameDir);
        players.add(p);
        print(name + " joined");
        callEvent(new PlayerJoinEvent(p));
    }

    private StandInPlayer find(String name) {
        for (StandInPlayer p : players) {
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public Player[] getOnlinePlayers() {
        return players.toArray(new Player[0]);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Player getPlayerExact(String name) {
        return find(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterTypes().length == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, info, plugin));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : handlers) {
                if (h.info.priority() != priority || !h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)
                        || h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                    continue;
                }
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    report(e.getCause());
                } catch (Exception e) {
                    report(e);
                }
            }
        }
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, provider);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public void cancelTask(int id) {
        Task t = tasks.get(id);
        if (t != null) {
            t.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean isAsync) {
        Task t = new Task(plugin, body, tick + Math.max(1, delay), period, isAsync);
        tasks.put(t.id, t);
        if (isAsync) {
            async.execute(t);
        }
        return t;
    }

    private final class Task implements BukkitTask, Runnable {
        final int id = taskIds.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period, boolean async) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable e) {
                report(e);
            } finally {
                if (async) {
                    tasks.remove(id);
                }
            }
        }
    }

    private static final class Handler {
        final Listener listener;
        final Method method;
        final EventHandler info;
        final Plugin plugin;

        Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.info = info;
            this.plugin = plugin;
        }
    }

    private final class StandInPlayer extends CraftPlayer {
        final String name;
        final EntityPlayer handle = new EntityPlayer();
        final StandInClient client;
        volatile Location location = new Location(0.5, 65, 0.5);
        volatile boolean online = true;
        volatile int teleports;

        StandInPlayer(String name, String gameDir) {
            this.name = name;
            client = new StandInClient(StandInServer.this, name, gameDir, handle);
            handle.playerConnection = new PlayerConnection(new net.minecraft.server.v1_5_R2.NetworkManager(), client);
        }

        @Override
        public EntityPlayer getHandle() {
            return handle;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            print("to " + name + ": " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            Set<String> nodes = grants.get(name);
            return isOp() || nodes != null && nodes.contains(node);
        }

        @Override
        public boolean isOp() {
            return ops.contains(name);
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean teleport(Location to) {
            print("teleport " + name + ": " + to.getX() + " " + to.getY() + " " + to.getZ());
            location = to;
            teleports++;
            return true;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public boolean getAllowFlight() {
            return false;
        }

        @Override
        public void kickPlayer(final String reason) {
            if (Thread.currentThread() != mainThread) {
                jobs.add(() -> kickPlayer(reason));
                return;
            }
            if (!online) {
                return;
            }
            callEvent(new PlayerKickEvent(this));
            print("kick " + name + ": " + reason);
            leave();
        }

        void leave() {
            online = false;
            players.remove(this);
            client.close();
        }
    }
}
