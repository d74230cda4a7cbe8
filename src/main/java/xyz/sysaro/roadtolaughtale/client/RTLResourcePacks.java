/*
 * Registers a French resource pack shipped inside the mod's own jar as a built-in client pack.
 * When the pack-finder event fires for client resources, the mod file is looked up, its
 * "packs/french" folder is located, and a repository source is added that builds the pack from
 * that folder at the top of the pack order.
 */
package xyz.sysaro.roadtolaughtale.client;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.locating.IModFile;

@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RTLResourcePacks {
    private RTLResourcePacks() {
    }

    @SubscribeEvent
    public static void onAddPackFinders(final AddPackFindersEvent event) {
        // The event also fires for server data packs; this pack holds client resources only, so
        // every other pack type is ignored.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        addBuiltin(event, "french", "Road to Laugh Tale - Français");
    }

    private static void addBuiltin(final AddPackFindersEvent event, final String folder, final String title) {
        // Either lookup can come back null, and in that case no pack is registered rather than
        // failing during startup.
        if (ModList.get() == null || ModList.get().getModFileById("roadtolaughtale") == null) return;
        final IModFile modFile = ModList.get().getModFileById("roadtolaughtale").getFile();
        final Path path = modFile.findResource("packs/" + folder);
        // A jar without this folder simply gets no extra pack.
        if (path == null) return;
        final String id = "builtin/roadtolaughtale_" + folder;
        // The lambda runs later, when the pack repository scans its sources, and reuses the path
        // and id captured here.
        event.addRepositorySource(consumer -> {
            Pack pack = Pack.m_245429_(
                    id,
                    Component.m_237113_(title),
                    false,
                    name -> new PathPackResources(name, path, false),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_
            );
            // The factory may return null, and only a built pack is handed to the consumer.
            if (pack != null) {
                consumer.accept(pack);
            }
        });
    }
}
