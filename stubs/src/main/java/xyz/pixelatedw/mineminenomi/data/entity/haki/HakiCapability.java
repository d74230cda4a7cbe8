// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability (written from the add-on's calls):
// each living entity's haki experience, kept in a compound of its saved data.
package xyz.pixelatedw.mineminenomi.data.entity.haki;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;

public class HakiCapability {
    public interface IHakiData {
        float getBusoshokuHakiExp();
        float getKenbunshokuHakiExp();
        void setBusoshokuHakiExp(float exp);
        void setKenbunshokuHakiExp(float exp);
        float getTotalHakiExp();
        float getMaxHakiExp();
    }

    public static Optional<IHakiData> get(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return Optional.empty();
        return Optional.of(new IHakiData() {
            private CompoundTag tag() {
                CompoundTag root = living.getPersistentData();
                if (!root.m_128441_("mineminenomi:haki")) root.m_128365_("mineminenomi:haki", new CompoundTag());
                return root.m_128469_("mineminenomi:haki");
            }
            public float getBusoshokuHakiExp() { return tag().m_128457_("buso"); }
            public float getKenbunshokuHakiExp() { return tag().m_128457_("kenbun"); }
            public void setBusoshokuHakiExp(float exp) { tag().m_128350_("buso", Math.min(exp, ServerConfig.getHakiExpLimit())); }
            public void setKenbunshokuHakiExp(float exp) { tag().m_128350_("kenbun", Math.min(exp, ServerConfig.getHakiExpLimit())); }
            public float getTotalHakiExp() { return getBusoshokuHakiExp() + getKenbunshokuHakiExp(); }
            public float getMaxHakiExp() { return 2 * ServerConfig.getHakiExpLimit(); }
        });
    }
}
