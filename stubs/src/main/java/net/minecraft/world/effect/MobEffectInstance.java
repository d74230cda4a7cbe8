// Stand-in for net.minecraft.world.effect.MobEffectInstance (written from the mod's calls): an effect on an entity
// with its remaining duration (ticks) and amplifier.
package net.minecraft.world.effect;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() { return effect; } // getEffect
    public int m_19557_() { return duration; } // getDuration
    public int m_19564_() { return amplifier; } // getAmplifier
    public boolean m_267577_() { return duration == INFINITE_DURATION; } // isInfiniteDuration

    /** update: merges a newer instance of the same effect (stronger or longer wins); true when something changed. */
    public boolean m_19558_(MobEffectInstance other) {
        boolean changed = false;
        // A stronger effect simply replaces this one here. Minecraft keeps the weaker, longer
        // instance as a hidden effect and restores it when the stronger one runs out.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.duration > duration || other.m_267577_()) && !m_267577_()) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** tick: applies the effect's periodic action and counts down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onChange) {
        // onChange is never run here. Minecraft calls it when a hidden effect takes over, and this
        // stub never holds one.
        if (duration > 0 || m_267577_()) {
            if (effect.m_6584_(duration, amplifier)) effect.m_6742_(entity, amplifier);
            if (!m_267577_()) duration--;
        }
        return duration > 0 || m_267577_();
    }

    public CompoundTag m_19555_(CompoundTag tag) { // save
        tag.m_128359_("id", String.valueOf(effect.id()));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    @Nullable
    public static MobEffectInstance m_19560_(CompoundTag tag) { // load
        MobEffect effect = MobEffect.BY_ID.get(tag.m_128461_("id"));
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"),
                tag.m_128471_("Ambient"), tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"));
    }

    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }
    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
