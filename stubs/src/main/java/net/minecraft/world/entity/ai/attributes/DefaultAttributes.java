// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes: the AttributeSupplier of each living
// entity type. The mod's suppliers arrive through EntityAttributeCreationEvent.put, which calls put() here.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();
    /** For a living type nobody registered (vanilla mobs, players): the mob attributes plus attack damage and luck. */
    private static final AttributeSupplier FALLBACK = Mob.m_21552_().m_22268_(Attributes.f_22281_, 1.0)
            .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22265_();

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier m_22297_(EntityType<?> type) { // getSupplier
        AttributeSupplier s = type == null ? null : SUPPLIERS.get(type);
        return s != null ? s : FALLBACK;
    }
}
