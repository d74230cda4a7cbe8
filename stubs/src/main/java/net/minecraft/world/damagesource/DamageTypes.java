// Stand-in for net.minecraft.world.damagesource.DamageTypes (written from the mod's calls): the vanilla damage type
// keys, each with its DamageType (message id and the vanilla damage-type tags it is in).
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    public static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("damage_type"));
    /** Each key's DamageType. */
    public static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    private static final String BYPASS_ARMOR = "bypasses_armor", FIRE = "is_fire", PROJECTILE = "is_projectile",
            EXPLOSION = "is_explosion", IS_FALL = "is_fall", DROWNING = "is_drowning", FREEZING = "is_freezing",
            LIGHTNING = "is_lightning", NO_ANGER = "no_anger", BYPASS_INVUL = "bypasses_invulnerability",
            BYPASS_EFFECTS = "bypasses_effects", BYPASS_RESISTANCE = "bypasses_resistance", BYPASS_ENCHANT = "bypasses_enchantments";

    public static final ResourceKey<DamageType> IN_FIRE = reg("in_fire", "inFire", FIRE, BYPASS_ARMOR);
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = reg("lightning_bolt", "lightningBolt", LIGHTNING);
    public static final ResourceKey<DamageType> ON_FIRE = reg("on_fire", "onFire", FIRE, BYPASS_ARMOR);
    public static final ResourceKey<DamageType> LAVA = reg("lava", "lava", FIRE);
    public static final ResourceKey<DamageType> HOT_FLOOR = reg("hot_floor", "hotFloor", FIRE);
    public static final ResourceKey<DamageType> f_268612_ = reg("in_wall", "inWall", BYPASS_ARMOR); // IN_WALL
    public static final ResourceKey<DamageType> DROWN = reg("drown", "drown", DROWNING, BYPASS_ARMOR);
    public static final ResourceKey<DamageType> f_268585_ = reg("cactus", "cactus"); // CACTUS
    public static final ResourceKey<DamageType> FALL = reg("fall", "fall", IS_FALL, BYPASS_ARMOR);
    public static final ResourceKey<DamageType> f_268724_ = reg("fell_out_of_world", "outOfWorld", BYPASS_ARMOR, BYPASS_INVUL, BYPASS_EFFECTS, BYPASS_RESISTANCE); // FELL_OUT_OF_WORLD
    public static final ResourceKey<DamageType> GENERIC = reg("generic", "generic", BYPASS_ARMOR);
    public static final ResourceKey<DamageType> MAGIC = reg("magic", "magic", BYPASS_ARMOR);
    public static final ResourceKey<DamageType> WITHER = reg("wither", "wither", BYPASS_ARMOR);
    public static final ResourceKey<DamageType> f_268469_ = reg("sweet_berry_bush", "sweetBerryBush"); // SWEET_BERRY_BUSH
    public static final ResourceKey<DamageType> FREEZE = reg("freeze", "freeze", FREEZING, BYPASS_ARMOR);
    public static final ResourceKey<DamageType> FALLING_ANVIL = reg("falling_anvil", "anvil");
    public static final ResourceKey<DamageType> MOB_ATTACK = reg("mob_attack", "mob");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = reg("mob_attack_no_aggro", "mob", NO_ANGER);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = reg("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = reg("arrow", "arrow", PROJECTILE);
    public static final ResourceKey<DamageType> TRIDENT = reg("trident", "trident", PROJECTILE);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = reg("mob_projectile", "mob", PROJECTILE);
    public static final ResourceKey<DamageType> FIREWORKS = reg("fireworks", "fireworks", EXPLOSION);
    public static final ResourceKey<DamageType> THROWN = reg("thrown", "thrown", PROJECTILE);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = reg("indirect_magic", "indirectMagic", BYPASS_ARMOR);
    /**
     * Minecraft names this key EXPLOSION; here that name is taken by the tag string above.
     */
    public static final ResourceKey<DamageType> EXPLOSION_KEY = reg("explosion", "explosion", EXPLOSION);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = reg("player_explosion", "explosion.player", EXPLOSION);
    public static final ResourceKey<DamageType> f_286979_ = reg("generic_kill", "genericKill", BYPASS_ARMOR, BYPASS_INVUL, BYPASS_EFFECTS, BYPASS_RESISTANCE); // GENERIC_KILL

    private static ResourceKey<DamageType> reg(String name, String msgId, String... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", name));
        // Every type here gets exhaustion 0.1 and a tag set fixed in this code. In Minecraft, each
        // type's exhaustion (0.0 for several, such as generic and magic) and its tags come from
        // data loaded into the registry.
        TYPES.put(key, new DamageType(msgId, 0.1F, Set.of(tags)));
        return key;
    }
}
