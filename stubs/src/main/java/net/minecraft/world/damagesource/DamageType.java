// Stand-in for net.minecraft.world.damagesource.DamageType: a kind of damage (its message id, exhaustion) and,
// here, the damage-type tags it belongs to (vanilla keeps those in data/minecraft/tags/damage_type).
package net.minecraft.world.damagesource;

import java.util.Set;

public record DamageType(String msgId, float exhaustion, Set<String> tags) {
}
