// Stand-in for net.minecraft.nbt.FloatTag (written from the mod's calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Makes a new tag on every call; Minecraft reuses one tag for zero.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    public static FloatTag m_128566_(float value) { return valueOf(value); } // valueOf

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
}
