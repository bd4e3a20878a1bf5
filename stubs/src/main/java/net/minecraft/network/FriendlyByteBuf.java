// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with varints and length-prefixed arrays.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this(new byte[64], 0);
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] data) {
        this(data.clone(), data.length);
    }

    private FriendlyByteBuf(byte[] bytes, int writerIndex) {
        this.bytes = bytes;
        this.writerIndex = writerIndex;
    }

    public boolean isReadable() {
        return readerIndex < writerIndex;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2 + 1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (!isReadable()) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] data) {
        writeVarInt(data.length);
        for (byte b : data) writeByte(b);
        return this;
    }

    /**
     * The game throws Netty's DecoderException for a bad length; this stub throws
     * IllegalStateException.
     */
    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        if (length > readableBytes()) throw new IndexOutOfBoundsException("ByteArray of " + length + " with only " + readableBytes() + " bytes left");
        byte[] out = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    /** The bytes written so far. */
    public byte[] array() {
        // Netty's array() gives the whole backing array, spare capacity included; this stub gives
        // a copy of only the written bytes.
        return Arrays.copyOf(bytes, writerIndex);
    }
}
