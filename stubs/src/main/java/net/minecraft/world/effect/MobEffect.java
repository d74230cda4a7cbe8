// Stand-in for net.minecraft.world.effect.MobEffect: a status effect. Plain behaviour: attribute modifiers while
// active (speed, strength...) and a per-tick action for the few periodic effects (regeneration, poison, wither).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    /** Effects by id, for loading saved effect instances. */
    public static final Map<String, MobEffect> BY_ID = new LinkedHashMap<>();

    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();
    @Nullable private String id;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Names this effect (e.g. "minecraft:speed") so saved instances can find it again. */
    public MobEffect withId(String id) {
        this.id = id;
        // Effects are looked up through this map, filled by withId, rather than through the game's
        // effect registry as in Minecraft.
        BY_ID.put(id, this);
        return this;
    }

    @Nullable public String id() { return id; }

    public String m_19481_() { return id == null ? "effect.unknown" : "effect." + id.replace(':', '.'); } // getDescriptionId

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) { // addAttributeModifier
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), m_19481_(), amount, op));
        return this;
    }

    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) { // addAttributeModifiers
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = map.m_22146_(e.getKey());
            AttributeModifier m = e.getValue();
            inst.m_22120_(m.m_22209_());
            inst.m_22125_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) { // removeAttributeModifiers
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) map.m_22146_(e.getKey()).m_22120_(e.getValue().m_22209_());
    }

    /** isDurationEffectTick: whether applyEffectTick runs this tick (regeneration every 50 >> amp ticks, ...). */
    public boolean m_6584_(int duration, int amplifier) {
        int every = this == MobEffects.f_19605_ ? 50 : this == MobEffects.f_19614_ ? 25 : this == MobEffects.f_19615_ ? 40 : 0;
        // Hunger never ticks in this stub. In Minecraft, hunger ticks every tick, and
        // applyEffectTick adds food exhaustion to players.
        if (every == 0) return false;
        int k = every >> amplifier;
        return k <= 0 || duration % k == 0;
    }

    public void m_6742_(LivingEntity entity, int amplifier) { // applyEffectTick
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        }
    }

    @Override public String toString() { return id == null ? super.toString() : id; }
}
