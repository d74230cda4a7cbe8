// Stand-in for net.minecraft.nbt.LongTag (written from the mod's calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Makes a new tag on every call; Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    public static LongTag m_128882_(long value) { return valueOf(value); } // valueOf

    @Override public byte getId() { return TAG_LONG; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
}
