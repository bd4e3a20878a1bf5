package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The client start, in process, with what it prints kept for the test to read. */
public final class TestClient implements AutoCloseable {
    private final Printed printed = new Printed();
    public final GameClient game;

    public TestClient(Path gameDir) throws InterruptedException {
        game = GameClient.start(gameDir, printed.stream);
    }

    /** Runs typed lines and returns what was printed meanwhile. */
    public String run(String... lines) throws InterruptedException {
        for (String line : lines) game.line(line);
        return printed();
    }

    /** What was printed since the last call. */
    public String printed() {
        return printed.since();
    }

    /** Starts a whole game in another process, from the launcher's main, with these options for its Java. */
    public static Process start(Path gameDir, String... options) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(options));
        command.addAll(List.of(GameClient.class.getName(), gameDir.toString()));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Plays a whole game in another process, from the launcher's main, with these lines typed; returns what it printed. */
    public static String inAnotherProcess(Path gameDir, String... lines) throws Exception {
        Process game = start(gameDir);
        try (var in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        return printed(game);
    }

    /** What a game in another process printed until it ended; fails when the game failed. */
    public static String printed(Process game) throws InterruptedException, IOException {
        String printed = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (game.waitFor() != 0) throw new AssertionError("the game failed:\n" + printed);
        return printed;
    }

    @Override
    public void close() throws InterruptedException {
        game.stop();
    }
}
