// Stand-in for net.minecraft.network.FriendlyByteBuf (written from the mod's calls): a growable byte buffer
// with separate read and write positions; values are written big-endian and read back in the same order.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() { this(new byte[64], 0); }

    private FriendlyByteBuf(byte[] data, int writerIndex) {
        this.data = data;
        this.writerIndex = writerIndex;
    }

    public int readableBytes() { return writerIndex - readerIndex; }
    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private void need(int n) {
        if (readableBytes() < n)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    // ---- primitives ----
    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public FriendlyByteBuf writeLong(long v) { for (int s = 56; s >= 0; s -= 8) writeByte((int) (v >>> s)); return this; }
    public long readLong() { long v = 0; for (int i = 0; i < 8; i++) v = v << 8 | readByte() & 0xFF; return v; }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public FriendlyByteBuf writeBytes(byte[] bytes) { ensure(bytes.length); System.arraycopy(bytes, 0, data, writerIndex, bytes.length); writerIndex += bytes.length; return this; }
    /**
     * Returns a byte array, while Netty's readBytes(int) returns a new ByteBuf.
     */
    public byte[] readBytes(int n) { need(n); byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return out; }

    // ---- variable-length numbers (7 bits a byte, high bit = more follows) ----
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }

    public long readVarLong() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    // ---- strings and objects ----
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Checks only the character count, while Minecraft also rejects encodings longer than
        // three bytes per allowed character and throws EncoderException instead.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }

    public String readUtf(int maxLength) {
        int n = readVarInt();
        // Minecraft throws DecoderException here and also rejects a negative length.
        if (n > maxLength * 4) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 4 + ")");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public String readUtf() { return readUtf(32767); }

    /** A compound, or null (written as a single TAG_END byte). */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(Tag.TAG_END);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) {
            // Minecraft wraps this failure in an EncoderException.
            throw new RuntimeException(e);
        }
    }

    public CompoundTag readNbt() {
        need(1);
        if (data[readerIndex] == Tag.TAG_END) { readerIndex++; return null; }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data, readerIndex, readableBytes());
            // Reads with no size cap, while Minecraft limits the tag through an NBT accounter of
            // 2097152 bytes and throws past it.
            CompoundTag tag = NbtIo.read(new DataInputStream(in));
            readerIndex = writerIndex - in.available();
            return tag;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public FriendlyByteBuf writeComponent(Component c) { return writeUtf(Component.Serializer.toJson(c), 262144); }
    public Component readComponent() { return Component.Serializer.fromJson(readUtf(262144)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return new ResourceLocation(readUtf(32767)); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf m_130130_(int v) { return writeVarInt(v); } // writeVarInt
    public int m_130242_() { return readVarInt(); } // readVarInt
    public FriendlyByteBuf m_130103_(long v) { return writeVarLong(v); } // writeVarLong
    public long m_130258_() { return readVarLong(); } // readVarLong
    public FriendlyByteBuf m_130072_(String s, int maxLength) { return writeUtf(s, maxLength); } // writeUtf(String, int)
    public FriendlyByteBuf m_130070_(String s) { return writeUtf(s); } // writeUtf
    public String m_130136_(int maxLength) { return readUtf(maxLength); } // readUtf(int)
    public String m_130277_() { return readUtf(); } // readUtf
    public FriendlyByteBuf m_130079_(CompoundTag tag) { return writeNbt(tag); } // writeNbt
    public CompoundTag m_130260_() { return readNbt(); } // readNbt
    public FriendlyByteBuf m_130083_(Component c) { return writeComponent(c); } // writeComponent
    public Component m_130238_() { return readComponent(); } // readComponent
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return writeResourceLocation(id); } // writeResourceLocation
    public ResourceLocation m_130281_() { return readResourceLocation(); } // readResourceLocation
    public FriendlyByteBuf m_130068_(Enum<?> value) { return writeEnum(value); } // writeEnum
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return readEnum(type); } // readEnum
}
