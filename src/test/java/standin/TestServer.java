package standin;

import java.nio.file.Path;

/** The dedicated-server start, in process, with what it prints kept for the test to read. */
public final class TestServer implements AutoCloseable {
    private final Printed printed = new Printed();
    public final DedicatedServer host;

    public TestServer(Path gameDir) throws InterruptedException {
        host = DedicatedServer.start(gameDir, printed.stream);
    }

    /** Runs console lines and returns what was printed meanwhile. */
    public String run(String... lines) throws InterruptedException {
        for (String line : lines) host.line(line);
        return printed();
    }

    /** What was printed since the last call. */
    public String printed() {
        return printed.since();
    }

    @Override
    public void close() throws InterruptedException {
        host.stop();
    }
}
