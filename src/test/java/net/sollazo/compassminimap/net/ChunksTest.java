/*
 * Tests Chunks.split and Chunks.Assembler on a generated Wire message. A 65,000-byte message
 * splits into three parts that reassemble byte for byte and still decode field by field. An
 * assembler capped below that size returns null for all of its parts, yet delivers the next small
 * message whole.
 */
package net.sollazo.compassminimap.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChunksTest {
    private static byte[] message(int size) {
        // Opens with message id 7, a string and a zigzag value, then appends varInts until the
        // size reaches the target, so the result can overshoot it by a few bytes.
        Wire.Writer writer = new Wire.Writer(7).string("wall").zigzag(-3);
        while (writer.size() < size) writer.varInt(writer.size());
        return writer.toBytes();
    }

    @Test
    void splitPartsReassembleIntoTheMessage() {
        byte[] message = message(65_000);
        List<byte[]> parts = Chunks.split(message);
        assertEquals(3, parts.size());
        // In this three-part split, the first part begins with the varInt 2.
        assertEquals(2, new Wire.Reader(parts.get(0)).varInt());

        Chunks.Assembler assembler = new Chunks.Assembler(100_000);
        assertNull(assembler.add(parts.get(0)));
        assertNull(assembler.add(parts.get(1)));
        byte[] whole = assembler.add(parts.get(2));
        assertArrayEquals(message, whole);

        Wire.Reader reader = new Wire.Reader(whole);
        assertEquals(7, reader.varInt());
        assertEquals("wall", reader.string(16));
        assertEquals(-3, reader.zigzag());
    }

    @Test
    void aMessageOverTheCapIsDroppedAndTheNextOneStartsClean() {
        Chunks.Assembler assembler = new Chunks.Assembler(40_000);
        // Every part of the oversized message yields null, and the small message that follows
        // comes back from its single part, so nothing left over from the dropped message mixes
        // into it.
        for (byte[] part : Chunks.split(message(65_000))) assertNull(assembler.add(part));
        byte[] small = message(10);
        assertArrayEquals(small, assembler.add(Chunks.split(small).get(0)));
    }
}
