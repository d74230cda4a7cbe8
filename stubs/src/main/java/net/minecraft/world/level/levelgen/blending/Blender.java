// Stand-in for net.minecraft.world.level.levelgen.blending.Blender (written from the mod's calls): blending with
// old chunks (never needed here: one empty blender).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender m_190153_() { return EMPTY; } // empty
}
