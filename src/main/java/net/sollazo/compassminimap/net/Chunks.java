package net.sollazo.compassminimap.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splitting a message too big for one custom-payload packet into several, and
 * putting it back together.
 *
 * <p><b>The stream.</b> A message is sliced into parts of at most {@link #PART}
 * bytes. Every part begins with a <b>varint header</b>: the number of parts
 * that remain <em>after</em> it. The last part therefore reads {@code 0},
 * telling the assembler to finish.
 */
public final class Chunks {

    /**
     * Bytes of message per part; with its header a part stays within
     * {@link ModChannel#MAX_PACKET}.
     */
    public static final int PART = 30000;

    private Chunks() {
    }

    /** Split one encoded message into the parts to send, in order. */
    public static List<byte[]> split(byte[] message) {
        // Rounds up and never yields fewer than one part, so an empty message still sends one part
        // whose header is 0. For example, 65,000 bytes become parts of 30,000, 30,000 and 5,000
        // bytes, with headers 2, 1 and 0.
        int parts = Math.max(1, (message.length + PART - 1) / PART);
        List<byte[]> result = new ArrayList<>(parts);

        for (int i = 0; i < parts; i++) {
            int from = i * PART;
            // Only the last part can be shorter than PART.
            int length = Math.min(PART, message.length - from);

            result.add(new Wire.Writer()
                .varInt(parts - 1 - i)
                .raw(message, from, length)
                .toBytes()
            );
        }

        return result;
    }

    /**
     * Reassembles a stream of parts back into messages. Not thread-safe.
     *
     * <p>The cap is on what is <em>accumulated</em>, checked as each part
     * arrives: once a message exceeds it, its remaining parts are dropped up
     * to the last one, and the message is discarded.
     */
    public static final class Assembler {

        private final int maxSize;

        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /** Set when the pending message is already known to exceed the cap. */
        private boolean overflow;

        public Assembler(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Take one part. Returns the finished message, or {@code null} while
         * more parts are wanted or when the message exceeded the cap.
         */
        public byte[] add(byte[] part) {
            Wire.Reader reader = new Wire.Reader(part);
            int remaining = reader.varInt();
            int header = reader.position();

            if (!overflow) {
                // The cap counts message bytes only, never the headers. On overflow the collected
                // bytes are dropped at once instead of being held to the end.
                if (buffer.size() + part.length - header > maxSize) {
                    overflow = true;
                    buffer = new ByteArrayOutputStream();
                } else {
                    // Parts are appended in arrival order, so they must arrive in the order split
                    // produced them.
                    buffer.write(part, header, part.length - header);
                }
            }

            // Even after an overflow, parts are consumed until the header reads 0, so the next
            // message starts on a clean buffer.
            if (remaining != 0) {
                return null;
            }

            byte[] message = overflow ? null : buffer.toByteArray();
            // Reset before returning, leaving the assembler ready for the next message.
            reset();
            return message;
        }

        /** Discard a half-finished message. */
        public void reset() {
            buffer = new ByteArrayOutputStream();
            overflow = false;
        }
    }
}
