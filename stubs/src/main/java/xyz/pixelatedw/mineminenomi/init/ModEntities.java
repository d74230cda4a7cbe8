// Stand-in for xyz.pixelatedw.mineminenomi.init.ModEntities (written from the add-on's calls): the add-on finds Mine Mine
// no Mi's people (marines, pirates, bandits...) only by registry name and handles them as plain mobs, so each is one here:
// a plain fighter that goes for nearby players, strikes back at whoever hurts it, and fights any target it is given.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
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

    /** Their attributes: a monster's, walking at a plain pace and hitting for 4. */
    @SuppressWarnings("unchecked")
    public static void attributes(EntityAttributeCreationEvent event) {
        for (var type : ENTITIES.getEntries())
            event.put((EntityType<Npc>) type.get(), Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22281_, 4.0).m_22265_());
    }

    /** One of Mine Mine no Mi's mobs. */
    public static class Npc extends PathfinderMob {
        public Npc(EntityType<? extends Npc> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_8099_() { // registerGoals
            f_21345_.m_25352_(0, new FloatGoal(this));
            f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
            f_21346_.m_25352_(1, new HurtByTargetGoal(this));
            f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        }
    }
}
