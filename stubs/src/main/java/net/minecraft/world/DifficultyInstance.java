// Stand-in for net.minecraft.world.DifficultyInstance (written from the mod's calls): the local difficulty at a spot.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = base == Difficulty.PEACEFUL ? 0.0F : base.ordinal() * 0.75F + Math.min(1.0F, dayTime / 1_440_000.0F);
    }
}
