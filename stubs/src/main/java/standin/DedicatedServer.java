// Stand-in host: the dedicated-server launcher. It starts the mod from its common entry, runs the server and
// reads console lines: a command, "as <name> <command or chat>", "run <n> ticks", "stop".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.sollazo.compassminimap.CompassMinimapFabricMain;

public final class DedicatedServer {
    /** The stand-in world's seed. */
    public static final long SEED = 20261217L;

    private final MinecraftServer server;
    private final PrintStream out;
    private final RemoteGames games;

    private DedicatedServer(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
        this.games = new RemoteGames(server, out);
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
        return games.game(name);
    }

    /** Runs one console line and waits until the server has handled it. */
    public void line(String line) throws InterruptedException {
        line = line.strip();
        if (line.isEmpty()) return;
        String[] words = line.split(" ");
        if (words.length == 3 && words[0].equals("run") && words[2].equals("ticks")) {
            runTicks(Integer.parseInt(words[1]));
        } else if (!games.run(line)) {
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
