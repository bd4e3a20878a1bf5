// Stand-in host: the dedicated-server launcher. It starts the mod from its common entry, runs the server and
// reads console lines: a command, "as <name> <command or chat>", "run <n> ticks", "stop".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.sollazo.compassminimap.CompassMinimapFabricMain;

public final class DedicatedServer {
    /** The stand-in world's seed. */
    public static final long SEED = 20261217L;

    private final MinecraftServer server;
    private final PrintStream out;
    private final Map<String, RemoteGame> games = new LinkedHashMap<>();

    private DedicatedServer(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** Loads the mod (once per process) and starts a server on the world in the game folder. */
    public static DedicatedServer start(Path gameDir, PrintStream out) throws InterruptedException {
        GameDir.set(gameDir);
        ModLoader.load(CompassMinimapFabricMain.class, () -> new CompassMinimapFabricMain().onInitialize());
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), SEED, Commands.CommandSelection.DEDICATED);
        server.setConsole(out);
        server.start();
        out.println("Server started");
        return new DedicatedServer(server, out);
    }

    public MinecraftServer server() {
        return server;
    }

    /** The game joined under this name, joining it first if it is not online. */
    public RemoteGame game(String name) {
        RemoteGame game = games.get(name);
        if (game == null || game.player() == null || !server.getPlayerList().getPlayers().contains(game.player())) {
            game = new RemoteGame(server, name, out);
            if (game.join() == null) return null;
            games.put(name, game);
        }
        return game;
    }

    /** Runs one console line and waits until the server has handled it. */
    public void line(String line) throws InterruptedException {
        line = line.strip();
        if (line.isEmpty()) return;
        String[] words = line.split(" ");
        if (words.length == 3 && words[0].equals("run") && words[2].equals("ticks")) {
            runTicks(Integer.parseInt(words[1]));
        } else if (words[0].equals("as") && words.length >= 3) {
            RemoteGame game = game(words[1]);
            if (game == null) return;
            String said = line.substring(line.indexOf(words[1], 3) + words[1].length() + 1);
            ServerPlayer player = game.player();
            server.submit(() -> {
                if (said.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), said);
                else server.getPlayerList().broadcastChat(player, said);
                return null;
            }).join();
        } else {
            String command = line;
            server.submit(() -> {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                return null;
            }).join();
        }
    }

    /** Waits while the server runs this many ticks. */
    public void runTicks(int ticks) throws InterruptedException {
        int until = server.getTickCount() + ticks;
        while (server.getTickCount() < until) Thread.sleep(5);
    }

    public void stop() throws InterruptedException {
        server.halt();
        out.println("Server stopped");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        DedicatedServer host = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) host.line(line);
        host.stop();
    }
}
