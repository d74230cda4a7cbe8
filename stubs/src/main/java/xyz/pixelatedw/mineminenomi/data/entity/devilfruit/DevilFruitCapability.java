// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability (written from the add-on's calls):
// the devil fruit an entity ate, kept in its saved data.
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class DevilFruitCapability {
    public interface IDevilFruit {
        boolean hasAnyDevilFruit();
        Item getDevilFruitItem();
        void setDevilFruit(ResourceLocation item);
    }

    public static Optional<IDevilFruit> get(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return Optional.empty();
        return Optional.of(new IDevilFruit() {
            public boolean hasAnyDevilFruit() { return !living.getPersistentData().m_128461_("mineminenomi:fruit").isEmpty(); }
            public Item getDevilFruitItem() {
                String id = living.getPersistentData().m_128461_("mineminenomi:fruit");
                return id.isEmpty() ? null : ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            }
            public void setDevilFruit(ResourceLocation item) { living.getPersistentData().m_128359_("mineminenomi:fruit", item.toString()); }
        });
    }
}
