// Stand-in for net.minecraft.core.particles.ParticleTypes (written from the mod's calls): the vanilla particle
// types the mod names, each registered under its "minecraft:" id in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    private static <T extends ParticleType<?>> T register(String name, T type) {
        return BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation("minecraft", name), type);
    }
    private static SimpleParticleType simple(String name) { return register(name, new SimpleParticleType(false)); }

    /**
     * Types with options are built from only the limiter flag in this stub, where Minecraft's
     * ParticleType constructor also takes a deserializer for those options.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false)); // BLOCK
    public static final ParticleType<BlockParticleOption> f_123814_ = register("falling_dust", new ParticleType<>(false)); // FALLING_DUST
    public static final ParticleType<DustParticleOptions> f_123805_ = register("dust", new ParticleType<>(false)); // DUST
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false)); // ITEM
    public static final SimpleParticleType f_123744_ = simple("flame"); // FLAME
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame"); // SOUL_FIRE_FLAME
    public static final SimpleParticleType f_123746_ = simple("soul"); // SOUL
    public static final SimpleParticleType f_123747_ = simple("flash"); // FLASH
    public static final SimpleParticleType f_123748_ = simple("happy_villager"); // HAPPY_VILLAGER
    public static final SimpleParticleType f_123750_ = simple("heart"); // HEART
    public static final SimpleParticleType f_123754_ = simple("item_snowball"); // ITEM_SNOWBALL
    public static final SimpleParticleType f_123755_ = simple("large_smoke"); // LARGE_SMOKE
    public static final SimpleParticleType f_123756_ = simple("lava"); // LAVA
    public static final SimpleParticleType f_123758_ = simple("note"); // NOTE
    public static final SimpleParticleType f_123759_ = simple("poof"); // POOF
    public static final SimpleParticleType f_123760_ = simple("portal"); // PORTAL
    public static final SimpleParticleType f_123762_ = simple("smoke"); // SMOKE
    public static final SimpleParticleType f_123763_ = simple("sneeze"); // SNEEZE
    public static final SimpleParticleType f_123765_ = simple("squid_ink"); // SQUID_INK
    public static final SimpleParticleType f_123766_ = simple("sweep_attack"); // SWEEP_ATTACK
    public static final SimpleParticleType f_123767_ = simple("totem_of_undying"); // TOTEM_OF_UNDYING
    public static final SimpleParticleType f_123769_ = simple("splash"); // SPLASH
    public static final SimpleParticleType f_123772_ = simple("bubble_pop"); // BUBBLE_POP
    public static final SimpleParticleType f_123774_ = simple("bubble_column_up"); // BUBBLE_COLUMN_UP
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke"); // CAMPFIRE_COSY_SMOKE
    public static final SimpleParticleType f_123778_ = simple("campfire_signal_smoke"); // CAMPFIRE_SIGNAL_SMOKE
    public static final SimpleParticleType f_123780_ = simple("falling_honey"); // FALLING_HONEY
    public static final SimpleParticleType f_123783_ = simple("ash"); // ASH
    public static final SimpleParticleType f_123784_ = simple("crimson_spore"); // CRIMSON_SPORE
    public static final SimpleParticleType f_123789_ = simple("reverse_portal"); // REVERSE_PORTAL
    public static final SimpleParticleType f_123790_ = simple("white_ash"); // WHITE_ASH
    public static final SimpleParticleType f_123792_ = simple("angry_villager"); // ANGRY_VILLAGER
    public static final SimpleParticleType f_123795_ = simple("bubble"); // BUBBLE
    public static final SimpleParticleType f_123796_ = simple("cloud"); // CLOUD
    public static final SimpleParticleType f_123797_ = simple("crit"); // CRIT
    public static final SimpleParticleType f_123798_ = simple("damage_indicator"); // DAMAGE_INDICATOR
    public static final SimpleParticleType f_123799_ = simple("dragon_breath"); // DRAGON_BREATH
    public static final SimpleParticleType f_123801_ = simple("falling_lava"); // FALLING_LAVA
    public static final SimpleParticleType f_123804_ = simple("falling_water"); // FALLING_WATER
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit"); // ENCHANTED_HIT
    public static final SimpleParticleType f_123809_ = simple("enchant"); // ENCHANT
    public static final SimpleParticleType f_123810_ = simple("end_rod"); // END_ROD
    /**
     * Registered with the limiter override off in this stub, where Minecraft registers the
     * explosion emitter with it on.
     */
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter"); // EXPLOSION_EMITTER
    public static final SimpleParticleType f_123813_ = simple("explosion"); // EXPLOSION
    public static final SimpleParticleType f_123815_ = simple("firework"); // FIREWORK
    public static final SimpleParticleType f_123816_ = simple("fishing"); // FISHING
    public static final SimpleParticleType f_175821_ = simple("snowflake"); // SNOWFLAKE
    public static final SimpleParticleType f_175827_ = simple("glow"); // GLOW
    public static final SimpleParticleType f_175828_ = simple("wax_on"); // WAX_ON
    public static final SimpleParticleType f_175830_ = simple("electric_spark"); // ELECTRIC_SPARK
    public static final SimpleParticleType f_175834_ = simple("small_flame"); // SMALL_FLAME
    public static final SimpleParticleType f_235898_ = simple("sculk_soul"); // SCULK_SOUL
    public static final SimpleParticleType f_235902_ = simple("sonic_boom"); // SONIC_BOOM
    public static final SimpleParticleType f_276452_ = simple("cherry_leaves"); // CHERRY_LEAVES

    public static final SimpleParticleType SNOWFLAKE = f_175821_;
    public static final SimpleParticleType HAPPY_VILLAGER = f_123748_;
    public static final SimpleParticleType END_ROD = f_123810_;
    public static final SimpleParticleType CHERRY_LEAVES = f_276452_;
    public static final SimpleParticleType BUBBLE_POP = f_123772_;
}
