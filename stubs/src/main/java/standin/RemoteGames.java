// Stand-in host: the other people on a server, each a game with the mod joined by name from a launcher's console.
package standin;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RemoteGames {
    private final MinecraftServer server;
    private final PrintStream out;
    private final Map<String, RemoteGame> games = new LinkedHashMap<>();

    public RemoteGames(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** The game joined under this name, joining it first if it is not online; null when its login was refused. */
    public RemoteGame game(String name) {
        RemoteGame game = games.get(name);
        if (game == null || game.player() == null || !server.getPlayerList().getPlayers().contains(game.player())) {
            game = new RemoteGame(server, name, out);
            if (game.join() == null) return null;
            games.put(name, game);
        }
        return game;
    }

    /** Runs "as <name> <command or chat>" (or "as <name> sends ...", a mod message, see {@link RemoteGame#sends}) and waits until the server has handled it; false when the line is not one. */
    public boolean run(String line) {
        String[] words = line.split(" ", 3);
        if (words.length < 3 || !words[0].equals("as")) return false;
        RemoteGame game = game(words[1]);
        if (game == null) return true;
        ServerPlayer player = game.player();
        String said = words[2];
        if (said.startsWith("sends ")) {
            game.sends(said.substring(6));
            return true;
        }
        server.submit(() -> {
            if (said.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), said);
            else server.getPlayerList().broadcastChat(player, said);
            return null;
        }).join();
        return true;
    }
}
