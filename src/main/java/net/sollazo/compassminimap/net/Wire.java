/*
 * Encodes and decodes messages as compact byte sequences. A Writer appends fields to a byte array
 * that doubles as needed, and a Reader consumes them from a fixed array with a moving cursor, so a
 * message must be read in the same field order and with the same methods it was written with.
 * Integers are little-endian 7-bit varints, with signed values zigzag-mapped first. Fixed ints are
 * big-endian, strings and byte arrays carry a length prefix, and point lists are centimeter
 * deltas. Reader methods throw IllegalArgumentException when data runs out or a length or count
 * exceeds its bound.
 */
package net.sollazo.compassminimap.net;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Compact binary encoding: varints, length-prefixed strings, and points as centimeter deltas.
 * Counts and strings are read against an upper bound.
 */
public final class Wire {

    private Wire() {
    }

    /** Appends primitives to a growable buffer. */
    public static final class Writer {
        private byte[] bytes = new byte[256];
        private int size;

        public Writer() {
        }

        /**
         * Starts a message with its type id.
         */
        public Writer(int packet) {
            varInt(packet);
        }

        private void room(int extra) {
            if (size + extra > bytes.length) {
                // Grows to double the capacity, or straight to the required size if that is
                // larger. For example, size 250 of 256 plus 10 extra bytes gives 512.
                bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, size + extra));
            }
        }

        public Writer raw(byte[] data, int offset, int length) {
            room(length);
            System.arraycopy(data, offset, bytes, size, length);
            size += length;
            return this;
        }

        public Writer bytes(byte[] data) {
            return varInt(data.length).raw(data, 0, data.length);
        }

        public Writer bool(boolean value) {
            room(1);
            bytes[size++] = (byte) (value ? 1 : 0);
            return this;
        }

        public Writer varInt(int value) {
            // The int is widened as unsigned, so -1 becomes 0xFFFFFFFF and takes five bytes
            // instead of ten. Reader.varInt accepts that value and casts it back to -1.
            return varLong(Integer.toUnsignedLong(value));
        }

        public Writer varLong(long value) {
            // A 64-bit value splits into at most ten 7-bit groups, so reserving ten bytes covers
            // any value before the loop writes unchecked.
            room(10);
            while ((value & ~0x7FL) != 0) {
                // Emits the low seven bits with the continuation bit set. For example, 300 becomes
                // 0xAC, then 0x02.
                bytes[size++] = (byte) (value & 0x7F | 0x80);
                value >>>= 7;
            }
            bytes[size++] = (byte) value;
            return this;
        }

        public Writer zigzag(long value) {
            // Maps -1 to 1, 1 to 2 and -2 to 3, so values of small magnitude stay short whatever
            // their sign.
            return varLong(value << 1 ^ value >> 63);
        }

        public Writer i32(int value) {
            room(4);
            for (int shift = 24; shift >= 0; shift -= 8) {
                bytes[size++] = (byte) (value >>> shift);
            }
            return this;
        }

        public Writer f32(float value) {
            return i32(Float.floatToIntBits(value));
        }

        public Writer string(String value) {
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            return bytes(utf8);
        }

        public Writer uuid(UUID value) {
            // Each half is written as an unsigned varLong, so a half with its top bit set takes
            // ten bytes.
            return varLong(value.getMostSignificantBits()).varLong(value.getLeastSignificantBits());
        }

        public Writer optionalUuid(UUID value) {
            bool(value != null);
            return value == null ? this : uuid(value);
        }

        /** Points are rounded to centimeters and stored as deltas from the previous point. */
        public Writer points(double[] points) {
            // The count is pairs. The loop needs both members of a pair, so a trailing unpaired
            // value is neither counted nor written.
            varInt(points.length / 2);
            long lastX = 0;
            long lastZ = 0;
            for (int i = 0; i + 1 < points.length; i += 2) {
                // Deltas are taken between rounded centimeter values. For example, x of 1.5 then
                // 1.25 gives 150 then 125, a delta of -25 that zigzags to 49.
                long x = Math.round(points[i] * 100);
                long z = Math.round(points[i + 1] * 100);
                zigzag(x - lastX);
                zigzag(z - lastZ);
                lastX = x;
                lastZ = z;
            }
            return this;
        }

        public int size() {
            return size;
        }

        public byte[] toBytes() {
            // Returns a copy trimmed to the written size, so later writes do not change it.
            return Arrays.copyOf(bytes, size);
        }
    }

    /** Reads primitives in the order {@link Writer} wrote them. */
    public static final class Reader {
        private final byte[] bytes;
        private int at;

        public Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * Read position, for protocols that split a message across packets.
         */
        public int position() {
            // Callers can compare this with the array length to see what remains.
            return at;
        }

        private void need(int length) {
            if (at + length > bytes.length) throw new IllegalArgumentException("message ends early");
        }

        /**
         * Reads a length-prefixed byte array no longer than the limit.
         */
        public byte[] bytes(int max) {
            // The length is checked against max before any copying, so an oversized prefix fails
            // without allocating.
            int length = count(max);
            need(length);
            byte[] out = Arrays.copyOfRange(bytes, at, at + length);
            at += length;
            return out;
        }

        public boolean bool() {
            need(1);
            return bytes[at++] != 0;
        }

        public long varLong() {
            long value = 0;
            // The shift reaches at most 63, so a tenth byte contributes only its lowest bit. An
            // eleventh continuation byte throws.
            for (int shift = 0; shift < 70; shift += 7) {
                need(1);
                byte next = bytes[at++];
                value |= (long) (next & 0x7F) << shift;
                if ((next & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("number too long");
        }

        public int varInt() {
            long value = varLong();
            // A negative result means bit 63 was set, which no 32-bit value produces.
            if (value < 0 || value > 0xFFFFFFFFL) throw new IllegalArgumentException("number too big");
            return (int) value;
        }

        /**
         * A count read from the message, bounded by what its field allows.
         */
        public int count(int max) {
            int value = varInt();
            // The value is below zero when the encoded number was at least 2^31, for example
            // 0xFFFFFFFF, which is read as -1, so such counts are rejected.
            if (value < 0 || value > max) throw new IllegalArgumentException("count " + value + " over " + max);
            return value;
        }

        public long zigzag() {
            long value = varLong();
            // Inverts the writer's mapping: 1 gives -1 and 2 gives 1.
            return value >>> 1 ^ -(value & 1);
        }

        public int i32() {
            need(4);
            int value = 0;
            for (int i = 0; i < 4; i++) value = value << 8 | (bytes[at++] & 0xFF);
            return value;
        }

        public float f32() {
            return Float.intBitsToFloat(i32());
        }

        public String string(int maxUnits) {
            // A UTF-8 scalar takes at most four bytes, so the byte limit from the character limit
            // never cuts a string short.
            int length = count(maxUnits * 4);
            need(length);
            String value = new String(bytes, at, length, StandardCharsets.UTF_8);
            at += length;
            // The decoded UTF-16 length is checked again, because the byte bound allows up to four
            // times maxUnits bytes.
            if (value.length() > maxUnits) throw new IllegalArgumentException("string over " + maxUnits);
            return value;
        }

        public UUID uuid() {
            return new UUID(varLong(), varLong());
        }

        public UUID optionalUuid() {
            return bool() ? uuid() : null;
        }

        public double[] points(int max) {
            int count = count(max);
            // The count is bounded by max, which also bounds this allocation.
            double[] out = new double[count * 2];
            long x = 0;
            long z = 0;
            for (int i = 0; i < count; i++) {
                // Positions accumulate as whole centimeters and are divided only for output, so
                // decoding adds no drift across many deltas.
                x += zigzag();
                z += zigzag();
                out[i * 2] = x / 100.0;
                out[i * 2 + 1] = z / 100.0;
            }
            return out;
        }

        public boolean done() {
            // True only when every byte was consumed, letting a caller reject trailing data.
            return at == bytes.length;
        }
    }
}
