package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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

    /** Plays a whole game in another process, from the launcher's main, with these lines typed; returns what it printed. */
    public static String inAnotherProcess(Path gameDir, String... lines) throws Exception {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GameClient.class.getName(), gameDir.toString())
                .redirectErrorStream(true).start();
        try (var in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String printed = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (game.waitFor() != 0) throw new AssertionError("the game failed:\n" + printed);
        return printed;
    }

    @Override
    public void close() throws InterruptedException {
        game.stop();
    }
}
