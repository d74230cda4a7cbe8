// Stand-in for net.minecraft.nbt.NbtIo (written from the mod's calls): the NBT binary layout, gzipped for "compressed".
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** Writes a root compound: type byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        int type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) Tag.read(type, in, 0);
    }

    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) { return read(in); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) { write(tag, out); }
    }

    public static CompoundTag readCompressed(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) { return read(in); }
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // Creates missing parent folders, while Minecraft's writeCompressed opens the file
        // directly and fails with an IOException when they are absent.
        if (parent != null) parent.mkdirs();
        writeCompressed(tag, new FileOutputStream(file));
    }

    public static CompoundTag readCompressed(File file) throws IOException { return readCompressed(new FileInputStream(file)); }

    public static CompoundTag m_128937_(File file) throws IOException { return readCompressed(file); } // readCompressed
    public static void m_128944_(CompoundTag tag, File file) throws IOException { writeCompressed(tag, file); } // writeCompressed
}
