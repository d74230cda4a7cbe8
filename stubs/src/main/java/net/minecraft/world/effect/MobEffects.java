// Stand-in for net.minecraft.world.effect.MobEffects (written from the mod's calls): the vanilla status effects.
package net.minecraft.world.effect;

import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    private static final MobEffectCategory GOOD = MobEffectCategory.BENEFICIAL, BAD = MobEffectCategory.HARMFUL;

    public static final MobEffect f_19596_ = reg("speed", GOOD, 0x7CAFC6).m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, Operation.MULTIPLY_TOTAL); // MOVEMENT_SPEED
    public static final MobEffect f_19597_ = reg("slowness", BAD, 0x5A6C81).m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, Operation.MULTIPLY_TOTAL); // MOVEMENT_SLOWDOWN
    /**
     * Mining fatigue carries no attribute modifier in this stub. Minecraft's version lowers attack
     * speed through a MULTIPLY_TOTAL modifier of -0.1.
     */
    public static final MobEffect f_19599_ = reg("mining_fatigue", BAD, 0x4A4217); // DIG_SLOWDOWN
    public static final MobEffect f_19600_ = reg("strength", GOOD, 0x932423).m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, Operation.ADDITION); // DAMAGE_BOOST
    public static final MobEffect f_19603_ = reg("jump_boost", GOOD, 0x22FF4C); // JUMP
    public static final MobEffect f_19604_ = reg("nausea", BAD, 0x551D4A); // CONFUSION
    public static final MobEffect f_19605_ = reg("regeneration", GOOD, 0xCD5CAB); // REGENERATION
    public static final MobEffect f_19606_ = reg("resistance", GOOD, 0x99453A); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = reg("fire_resistance", GOOD, 0xE49A3A); // FIRE_RESISTANCE
    public static final MobEffect f_19608_ = reg("water_breathing", GOOD, 0x2E5299); // WATER_BREATHING
    public static final MobEffect f_19609_ = reg("invisibility", GOOD, 0x7F8392); // INVISIBILITY
    public static final MobEffect f_19610_ = reg("blindness", BAD, 0x1F1F23); // BLINDNESS
    public static final MobEffect f_19612_ = reg("hunger", BAD, 0x587653); // HUNGER
    public static final MobEffect f_19613_ = reg("weakness", BAD, 0x484D48).m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, Operation.ADDITION); // WEAKNESS
    public static final MobEffect f_19614_ = reg("poison", BAD, 0x4E9331); // POISON
    public static final MobEffect f_19615_ = reg("wither", BAD, 0x352A27); // WITHER
    public static final MobEffect f_19616_ = reg("health_boost", GOOD, 0xF87D23).m_19472_(Attributes.f_22276_, "5D6F0BA2-1186-46AC-B896-C61C5CEE99CC", 4.0, Operation.ADDITION); // HEALTH_BOOST
    public static final MobEffect f_19619_ = reg("glowing", MobEffectCategory.NEUTRAL, 0x94A061); // GLOWING
    public static final MobEffect f_19621_ = reg("luck", GOOD, 0x339900).m_19472_(Attributes.f_22286_, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, Operation.ADDITION); // LUCK
    public static final MobEffect f_19591_ = reg("slow_falling", GOOD, 0xFFEFD1); // SLOW_FALLING
    public static final MobEffect f_19592_ = reg("conduit_power", GOOD, 0x1DC2D1); // CONDUIT_POWER
    public static final MobEffect f_216964_ = reg("darkness", BAD, 0x292721); // DARKNESS

    private static MobEffect reg(String name, MobEffectCategory category, int color) {
        return new MobEffect(category, color).withId("minecraft:" + name);
    }
}
