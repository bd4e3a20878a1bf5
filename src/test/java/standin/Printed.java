package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** What a launcher prints, kept for a test to read piece by piece. */
public final class Printed {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final PrintStream stream = new PrintStream(buffer, true, StandardCharsets.UTF_8);
    private int read;

    /** What was printed since the last call. */
    public synchronized String since() {
        String all = buffer.toString(StandardCharsets.UTF_8);
        String since = all.substring(read);
        read = all.length();
        return since;
    }
}
