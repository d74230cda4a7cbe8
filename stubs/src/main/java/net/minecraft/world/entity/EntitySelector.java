// Stand-in for net.minecraft.world.entity.EntitySelector (written from the mod's calls): common entity predicates.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> f_20406_ = e -> !(e instanceof net.minecraft.world.entity.player.Player p) || !p.m_5833_() && !p.m_7500_(); // NO_CREATIVE_OR_SPECTATOR

    private EntitySelector() {
    }
}
