// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability (written from the add-on's calls):
// each entity's unlocked abilities and its combat bar, kept while its server runs.
package xyz.pixelatedw.mineminenomi.data.entity.ability;

import java.util.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityUnlock;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class AbilityCapability {
    /**
     * Memory only: lost at restart, unlike the base mod, which saves abilities with the player.
     */
    private static final Map<Object, Map<UUID, IAbilityData>> DATA = new WeakHashMap<>(); // per server: a new world starts empty

    public static Optional<IAbilityData> get(Entity entity) {
        if (!(entity instanceof LivingEntity)) return Optional.empty();
        return Optional.of(DATA.computeIfAbsent(entity.m_20194_(), server -> new HashMap<>()).computeIfAbsent(entity.m_20148_(), id -> new Data()));
    }

    private static class Data implements IAbilityData {
        private final Map<AbilityCore<?>, AbilityUnlock> unlocked = new LinkedHashMap<>();
        private final IAbility[] bar = new IAbility[8];

        public void addUnlockedAbility(AbilityCore<?> core, AbilityUnlock unlock) { unlocked.put(core, unlock); }
        public boolean hasUnlockedAbility(AbilityCore<?> core) { return unlocked.containsKey(core); }

        public boolean hasEquippedAbility(AbilityCore<?> core) {
            for (IAbility a : bar) if (a != null && a.getCore() == core) return true;
            return false;
        }

        /** Seats an unlocked ability on a free slot of the bar. */
        public boolean setEquippedAbility(int slot, IAbility ability) {
            if (slot < 0 || slot >= bar.length || bar[slot] != null || !hasUnlockedAbility(ability.getCore())) return false;
            bar[slot] = ability;
            return true;
        }
    }
}
