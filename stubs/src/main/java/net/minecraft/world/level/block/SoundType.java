// Stand-in for net.minecraft.world.level.block.SoundType (written from the mod's calls): the sounds of a block
// material (break, step, place, hit, fall), named "block.<material>.<action>".
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1f, 1f);
    public static final SoundType GRAVEL = new SoundType("gravel", 1f, 1f);
    public static final SoundType GRASS = new SoundType("grass", 1f, 1f);
    public static final SoundType STONE = new SoundType("stone", 1f, 1f);
    public static final SoundType METAL = new SoundType("metal", 1f, 1.5f);
    public static final SoundType GLASS = new SoundType("glass", 1f, 1f);
    public static final SoundType WOOL = new SoundType("wool", 1f, 1f);
    public static final SoundType SAND = new SoundType("sand", 1f, 1f);
    public static final SoundType SNOW = new SoundType("snow", 1f, 1f);
    public static final SoundType LADDER = new SoundType("ladder", 1f, 1f);
    public static final SoundType ANVIL = new SoundType("anvil", 0.3f, 1f);
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block", 1f, 1f);
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block", 1f, 1f);
    public static final SoundType VINE = new SoundType("vine", 1f, 1f);
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding", 1f, 1f);
    public static final SoundType BAMBOO = new SoundType("bamboo", 1f, 1f);
    public static final SoundType NETHERRACK = new SoundType("netherrack", 1f, 1f);
    public static final SoundType LANTERN = new SoundType("lantern", 1f, 1f);
    public static final SoundType CHAIN = new SoundType("chain", 1f, 1f);
    public static final SoundType MUD = new SoundType("mud", 1f, 1f);
    public static final SoundType POLISHED_DEEPSLATE = new SoundType("polished_deepslate", 1f, 1f);

    public static final SoundType f_56736_ = WOOD; // WOOD
    public static final SoundType f_56742_ = STONE; // STONE
    public static final SoundType f_56745_ = WOOL; // WOOL
    public static final SoundType f_56750_ = SLIME_BLOCK; // SLIME_BLOCK
    public static final SoundType f_154680_ = POLISHED_DEEPSLATE; // POLISHED_DEEPSLATE

    private final String material;
    private final float volume, pitch;
    private SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    /**
     * The game's SoundType takes its five SoundEvents in the constructor; here they are built from
     * the material name on first use, only break and place have getters, and volume and pitch
     * cannot be read.
     */
    public SoundType(String material, float volume, float pitch) {
        this.material = material;
        this.volume = volume;
        this.pitch = pitch;
    }

    private SoundEvent event(String action) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + "." + action));
    }

    public SoundEvent getBreakSound() { if (breakSound == null) breakSound = event("break"); return breakSound; }
    public SoundEvent m_56775_() { return getBreakSound(); } // getBreakSound
    public SoundEvent getPlaceSound() { if (placeSound == null) placeSound = event("place"); return placeSound; }
    public SoundEvent m_56777_() { return getPlaceSound(); } // getPlaceSound

    @Override public String toString() { return "SoundType{" + material + "}"; }
}
