// Stand-in for Minecraft's server: the levels, players and commands, run on a server thread at 20 ticks a second.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import standin.Remote;
import standin.Terrain;

public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands.CommandSelection selection;
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Commands commands;
    private Thread thread;
    private volatile boolean running;
    private int tickCount;
    private volatile java.io.PrintStream console = System.out;

    public MinecraftServer(Path worldPath, long seed, Commands.CommandSelection selection) {
        this(worldPath, seed, false, selection);
    }

    /** A server whose overworld is flat when {@code flat} is set. */
    public MinecraftServer(Path worldPath, long seed, boolean flat, Commands.CommandSelection selection) {
        this.worldPath = worldPath;
        this.selection = selection;
        // Only an overworld and a nether exist here; the game also has the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD,
                new DimensionType(-64, 384, false, true), new Terrain(seed, false, flat)));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER,
                new DimensionType(0, 128, true, false), new Terrain(seed, true)));
    }

    /** Starts the server thread and waits until the server has started. */
    public void start() throws InterruptedException {
        running = true;
        thread = new Thread(this::run, "Server thread");
        thread.start();
        started.await();
    }

    private void run() {
        commands = new Commands(selection);
        // Only SERVER_STARTED and SERVER_STOPPING are fired here; Fabric also fires
        // SERVER_STARTING before start and SERVER_STOPPED after shutdown.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        started.countDown();
        try {
            long next = System.nanoTime();
            while (running) {
                runTasksUntil(next);
                next += 50_000_000L;
                tick();
            }
            runTasksUntil(System.nanoTime());
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player, Component.literal("Server closed"));
            // Only the levels' map data is written here; the game also saves chunks and player
            // data.
            for (ServerLevel level : levels.values()) level.save();
        } finally {
            stopped.countDown();
        }
    }

    private void runTasksUntil(long deadline) {
        try {
            for (long wait; (wait = deadline - System.nanoTime()) > 0 || !tasks.isEmpty(); ) {
                Runnable task = tasks.poll(Math.max(0, wait), TimeUnit.NANOSECONDS);
                if (task != null) task.run();
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    private void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : playerList.getPlayers()) player.tick();
    }

    /** Asks the server to stop and waits until it has. */
    public void halt() throws InterruptedException {
        running = false;
        stopped.await();
    }

    public boolean isRunning() {
        return running;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The game runs the task at once when called on the server thread; this stub always queues it,
     * so from the server thread the result completes only after the current task returns.
     */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Logs a player in on the server thread; null when the login was refused. */
    public ServerPlayer join(GameProfile profile, Remote remote) {
        return submit(() -> playerList.join(profile, remote)).join();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    /** Where the console's replies are printed. */
    public java.io.PrintStream console() {
        return console;
    }

    public void setConsole(java.io.PrintStream console) {
        this.console = console;
    }

    /** The server console as a command source, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }
}
