// Stand-in for net.minecraft.nbt.ListTag (written from the mod's calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A list of tags of one type (the type of the first element). */
public class ListTag extends java.util.ArrayList<net.minecraft.nbt.Tag> implements net.minecraft.nbt.Tag {
    public ListTag() { }

    /** The type id of the elements, {@link #TAG_END} when empty. */
    public int getElementType() { return isEmpty() ? TAG_END : get(0).getId(); }

    @Override public boolean add(Tag tag) {
        // Returns false on a type mismatch, where Minecraft's ListTag throws
        // UnsupportedOperationException.
        if (!isEmpty() && tag.getId() != getElementType()) return false;
        return super.add(tag);
    }

    @Override public void add(int index, Tag tag) {
        if (!isEmpty() && tag.getId() != getElementType()) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
        super.add(index, tag);
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag m_128728_(int i) { return getCompound(i); } // getCompound

    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    public String m_128778_(int i) { return getString(i); } // getString

    /**
     * Accepts any numeric tag, while Minecraft gives 0 unless the element is a float tag (a double
     * tag for getDouble).
     */
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsFloat() : 0f; }

    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0d; }

    @Override public byte getId() { return TAG_LIST; }

    @Override public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) out.add(t.copy());
        return out;
    }

    @Override public ListTag m_6426_() { return copy(); } // copy

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(size());
        for (Tag t : this) t.write(out);
    }
}
