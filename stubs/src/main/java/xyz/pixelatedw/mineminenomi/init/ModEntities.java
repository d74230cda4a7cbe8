// Stand-in for xyz.pixelatedw.mineminenomi.init.ModEntities (written from the add-on's calls): the add-on finds Mine Mine
// no Mi's people (marines, pirates, bandits...) only by registry name and handles them as plain mobs, so each is one here.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mineminenomi");

    static {
        for (String id : new String[] {"marine_grunt", "marine_sniper", "marine_brute", "marine_captain", "marine_vice_admiral",
                "pirate_grunt", "pirate_brute", "pirate_captain", "pirate_notorious_captain", "bandit_grunt", "bandit_brute",
                "bandit_sniper", "pacifista", "bananawani"})
            ENTITIES.register(id, () -> EntityType.Builder.<Npc>m_20704_(Npc::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_(id));
    }

    /** One of Mine Mine no Mi's mobs. */
    public static class Npc extends PathfinderMob {
        public Npc(EntityType<? extends Npc> type, Level level) {
            super(type, level);
        }
    }
}
