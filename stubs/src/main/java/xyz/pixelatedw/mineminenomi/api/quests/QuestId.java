// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.QuestId (written from the add-on's calls): a registered quest kind.
package xyz.pixelatedw.mineminenomi.api.quests;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;

public class QuestId<T extends Quest> {
    public interface IFactory<T extends Quest> {
        @SuppressWarnings("rawtypes")
        T create(QuestId id);
    }

    private final IFactory<T> factory;
    private final List<RegistryObject<? extends QuestId<? extends Quest>>> requirements;
    private final long repeatCooldown;

    private QuestId(Builder<T> builder) {
        this.factory = builder.factory;
        this.requirements = builder.requirements;
        this.repeatCooldown = builder.repeatCooldown;
    }

    public ResourceLocation getRegistryName() {
        return Registry.of(WyRegistry.Keys.QUESTS).getKey(this);
    }

    public Component getTitle() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "quest.unknown" : "quest." + id.getNamespace() + "." + id.getPath());
    }

    public T createQuest() { return factory.create(this); }
    public boolean isRepeatable() { return repeatCooldown > 0; }
    public long getRepeatCooldown() { return repeatCooldown; }
    public List<RegistryObject<? extends QuestId<? extends Quest>>> getRequirements() { return requirements; }

    public static class Builder<T extends Quest> {
        private final IFactory<T> factory;
        private final List<RegistryObject<? extends QuestId<? extends Quest>>> requirements = new ArrayList<>();
        private long repeatCooldown;

        public Builder(IFactory<T> factory) { this.factory = factory; }

        @SafeVarargs
        public final Builder<T> addRequirements(RegistryObject<? extends QuestId<? extends Quest>>... quests) {
            requirements.addAll(List.of(quests));
            return this;
        }

        public Builder<T> setRepeatCooldown(long ticks) { this.repeatCooldown = ticks; return this; }
        @SuppressWarnings("unchecked")
        public <R extends Quest> QuestId<R> build() { return (QuestId<R>) new QuestId<>(this); }
    }
}
