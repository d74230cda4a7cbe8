// Stand-in for net.minecraft.nbt.CompoundTag (written from the mod's calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map from names to tags; getters give 0 / "" / empty values for missing or mistyped keys. */
public class CompoundTag implements Tag {
    /**
     * Entries keep insertion order in this stub; Minecraft's compound keeps them in a HashMap, so
     * its key order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() { }

    // ---- put ----
    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    public Tag m_128365_(String key, Tag value) { return put(key, value); } // put
    public void m_128344_(String key, byte v) { putByte(key, v); } // putByte
    public void m_128405_(String key, int v) { putInt(key, v); } // putInt
    public void m_128356_(String key, long v) { putLong(key, v); } // putLong
    public void m_128350_(String key, float v) { putFloat(key, v); } // putFloat
    public void m_128347_(String key, double v) { putDouble(key, v); } // putDouble
    public void m_128359_(String key, String v) { putString(key, v); } // putString
    public void m_128379_(String key, boolean v) { putBoolean(key, v); } // putBoolean
    public void m_128385_(String key, int[] v) { putIntArray(key, v); } // putIntArray
    public void m_128388_(String key, long[] v) { putLongArray(key, v); } // putLongArray
    public void m_128362_(String key, UUID id) { putUUID(key, id); } // putUUID

    // ---- get ----
    public Tag get(String key) { return tags.get(key); }
    public int getTagType(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        int t = getTagType(key);
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }
    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }
    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0d : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag a ? a.getAsArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }
    public boolean hasUUID(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsArray().length == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public void remove(String key) { tags.remove(key); }

    /** Copies every entry of {@code other} into this tag, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    public Tag m_128423_(String key) { return get(key); } // get
    public boolean m_128441_(String key) { return contains(key); } // contains
    public boolean m_128425_(String key, int type) { return contains(key, type); } // contains(key, type)
    public byte m_128445_(String key) { return getByte(key); } // getByte
    public int m_128451_(String key) { return getInt(key); } // getInt
    public long m_128454_(String key) { return getLong(key); } // getLong
    public float m_128457_(String key) { return getFloat(key); } // getFloat
    public double m_128459_(String key) { return getDouble(key); } // getDouble
    public boolean m_128471_(String key) { return getBoolean(key); } // getBoolean
    public String m_128461_(String key) { return getString(key); } // getString
    public long[] m_128467_(String key) { return getLongArray(key); } // getLongArray
    public CompoundTag m_128469_(String key) { return getCompound(key); } // getCompound
    public ListTag m_128437_(String key, int type) { return getList(key, type); } // getList
    public boolean m_128403_(String key) { return hasUUID(key); } // hasUUID
    public UUID m_128342_(String key) { return getUUID(key); } // getUUID
    public Set<String> m_128431_() { return getAllKeys(); } // getAllKeys
    public int m_128440_() { return size(); } // size
    public boolean m_128456_() { return isEmpty(); } // isEmpty
    public void m_128473_(String key) { remove(key); } // remove
    public CompoundTag m_128391_(CompoundTag other) { return merge(other); } // merge

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    @Override public CompoundTag m_6426_() { return copy(); } // copy

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Keys are written unquoted here; Minecraft quotes any key with characters outside
        // letters, digits and ._+- so the text parses back.
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
