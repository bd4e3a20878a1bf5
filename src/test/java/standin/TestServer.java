package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/** The dedicated-server start, in process, with what it prints kept for the test to read. */
public final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final DedicatedServer host;
    private int read;

    public TestServer(Path gameDir) throws InterruptedException {
        host = DedicatedServer.start(gameDir, new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /** Runs console lines and returns what was printed meanwhile. */
    public String run(String... lines) throws InterruptedException {
        for (String line : lines) host.line(line);
        return printed();
    }

    /** What was printed since the last call. */
    public synchronized String printed() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String since = all.substring(read);
        read = all.length();
        return since;
    }

    public List<String> lines() {
        return printed().lines().toList();
    }

    @Override
    public void close() throws InterruptedException {
        host.stop();
    }
}
