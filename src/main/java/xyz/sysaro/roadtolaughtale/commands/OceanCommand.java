package xyz.sysaro.roadtolaughtale.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanBiasFunction;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * /rtl ocean et /rtl oceanstats
 *
 * ocean     Etat de la part de mer verrouillee et du placement des iles.
 * ocean relock [pourcentage]
 *           Change la part de mer de l'addon pour les chunks generes a partir de maintenant, sans
 *           retoucher aux chunks deja generes (coutures possibles a leur bord). Sans argument : la
 *           valeur de la gamerule rtlOceanPercent.
 *           ATTENTION : les iles de l'addon pas encore generees peuvent changer de place (leur
 *           emplacement depend du terrain). Utilise /rtl islands pour les revoir.
 *
 * oceanstats [rayon] [offset|percent valeur]
 *           Mesure la part de mer autour de l'origine. Lancee sans offset ni percent, elle trace aussi
 *           le spawn (SPAWN) et l'etat des iles (ISLAND).
 *           offset / percent : mesure avec cet ecart (ou celui du pourcentage) comme apercu.
 *
 * Avec ompworld, la part de mer de l'addon est desactivee et l'addon n'a pas de controle sur les iles.
 */
public final class OceanCommand {

    private OceanCommand() {}

    public static void addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.m_82127_("ocean")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("relock")
                        // Sans argument : la valeur actuelle de la gamerule.
                        .executes(ctx -> relock(ctx.getSource(), ctx.getSource().m_81377_().m_129900_().m_46215_(RTLGameRules.OCEAN_PERCENT)))
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> relock(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "percent"))))));

        root.then(Commands.m_82127_("oceanstats")
                .executes(ctx -> stats(ctx.getSource(), 2048, null))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(256, 32768))
                        .executes(ctx -> stats(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"), null))
                        .then(Commands.m_82127_("offset")
                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-1.5, 1.5))
                                        .executes(ctx -> stats(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"),
                                                DoubleArgumentType.getDouble(ctx, "value")))))
                        .then(Commands.m_82127_("percent")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> stats(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius"),
                                                OceanWorldgen.offsetFor(IntegerArgumentType.getInteger(ctx, "value"))))))));
    }

    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        // ompworld installe : le verrouillage de la part de mer de l'addon est inactif.
        if (OceanWorldgen.disabled()) {
            source.m_288197_(() -> {
                return Component.m_237113_("ompworld est installe : la part de mer de l'addon est desactivee.");
            }, false);
            return 0;
        }

        // The gamerule value is only compared here. It never changes the active setting.
        int rule = server.m_129900_().m_46215_(RTLGameRules.OCEAN_PERCENT);
        int locked = OceanWorldgen.lockedPercent();

        source.m_288197_(() -> {
            return Component.m_237113_("Part de mer verrouillee : " + OceanWorldgen.describe(locked) + " (ecart de continentalite " + String.format("%.3f", new Object[] { OceanBiasFunction.offset() }) + ")");
        }, false);
        source.m_288197_(() -> {
            return Component.m_237113_("Placement des iles : " + (OceanWorldgen.strictIslands() ? "strict (ile + " + OceanWorldgen.seaMargin() + " blocs en biome d'ocean)" : "ancien (monde d'avant la part de mer)"));
        }, false);

        // Si la gamerule vaut autre chose que la valeur verrouillee, le dire : c'est seulement la
        // valeur de repli du prochain /rtl ocean relock, pas le reglage actif.
        if (OceanWorldgen.clampPercent(rule) != locked) {
            source.m_288197_(() -> {
                return Component.m_237113_("La gamerule rtlOceanPercent vaut " + rule + " : sans effet tant que tu ne lances pas /rtl ocean relock.").m_130940_(ChatFormatting.YELLOW);
            }, false);
        }

        // The command result is the locked percentage. It is 0 when the addon's sea share is
        // disabled.
        return locked;
    }

    private static int relock(CommandSourceStack source, int percent) {
        if (OceanWorldgen.disabled()) {
            source.m_81352_(Component.m_237113_("ompworld est installe : la part de mer de l'addon est desactivee."));
            return 0;
        }

        // Both values are read from OceanWorldgen around the relock, rather than taking the
        // argument, so the message shows what was actually stored.
        int before = OceanWorldgen.lockedPercent();
        OceanWorldgen.relock(source.m_81377_(), percent);
        int after = OceanWorldgen.lockedPercent();

        // Message public : la part de mer de la map change pour tous.
        source.m_288197_(() -> {
            return Component.m_237113_("Part de mer : " + OceanWorldgen.describe(before) + " -> " + OceanWorldgen.describe(after) + " (ecart " + String.format("%.3f", new Object[] { OceanBiasFunction.offset() }) + "). Applique aux chunks generes a partir de maintenant.").m_130940_(ChatFormatting.GOLD);
        }, true);
        source.m_288197_(() -> {
            return Component.m_237113_("ATTENTION : les chunks deja generes ne changent pas. Il y aura des coutures (falaises droites, murs d'eau) a leur bord, et les iles de l'addon pas encore generees peuvent changer de place (leur emplacement depend du terrain). /rtl islands pour les revoir.").m_130940_(ChatFormatting.RED);
        }, true);

        // The command result is the new locked percentage.
        return after;
    }

    private static int stats(CommandSourceStack source, int radius, @Nullable Double offset) {
        ServerLevel level = source.m_81377_().m_129783_();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState randomState = level.m_7726_().m_214994_();
        int seaLevel = generator.m_6337_();
        // ~2/64 du rayon en pas, au moins 64 : 2048 -> 64 (4225 points), 8192 -> 256.
        int step = Math.max(64, (2 * radius) / 64);

        // 0=total 1=ocean 2=deep 3=mushroom 4=river 5=seaFloor (fond sous le niveau de la mer)
        long[] counts = new long[6];

        long start = System.nanoTime();
        // The sampling is wrapped in a Runnable so the same loop can run directly or be handed to
        // OceanBiasFunction.probe with a preview offset.
        Runnable task = () -> {
            for (int x = -radius; x <= radius; x += step) {
                for (int z = -radius; z <= radius; z += step) {
                    Holder<Biome> biome = OceanWorldgen.surfaceBiome(generator, randomState, x, z);
                    counts[0] = counts[0] + 1L;
                    if (OceanWorldgen.isOcean(biome))      counts[1] = counts[1] + 1L;
                    if (OceanWorldgen.isDeepOcean(biome))  counts[2] = counts[2] + 1L;
                    if (biome.m_203565_(Biomes.f_48215_))  counts[3] = counts[3] + 1L;
                    if (biome.m_203656_(BiomeTags.f_207605_)) counts[4] = counts[4] + 1L;
                    // Fond du terrain sous le niveau de la mer : compte comme eau
                    if (generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState) < seaLevel) counts[5] = counts[5] + 1L;
                }
            }
        };

        // With an offset, the loop runs through probe with that preview value instead of the
        // locked one.
        if (offset != null) {
            OceanBiasFunction.probe(offset, task);
        } else {
            task.run();
        }
        // The timing covers the whole sampling, including the probe call when there is one.
        long ms = (System.nanoTime() - start) / 1_000_000L;

        // The reported offset is whichever one the sampling actually used: the preview value, or
        // the current one.
        double used = offset != null ? offset : OceanBiasFunction.offset();

        final String line = String.format(
                "OCEANSTATS seed=%d radius=%d step=%d samples=%d offset=%.3f ocean=%.1f%% deep=%.1f%% mushroom=%.2f%% river=%.1f%% water=%.1f%% (%d ms)",
                new Object[] { level.m_7328_(), radius, step, counts[0], used,
                        pct(counts[1], counts[0]), pct(counts[2], counts[0]),
                        pct(counts[3], counts[0]), pct(counts[4], counts[0]), pct(counts[5], counts[0]), ms });
        send(source, line);

        // Sans offset ni percent : trace aussi le spawn et les iles.
        if (offset == null) {
            BlockPos spawn = level.m_220360_();
            Holder<Biome> spawnBiome = OceanWorldgen.surfaceBiome(generator, randomState, spawn.m_123341_(), spawn.m_123343_());
            int ground = generator.m_214096_(spawn.m_123341_(), spawn.m_123343_(), Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            send(source, String.format("SPAWN %d %d %d biome=%s ground=%d %s",
                    spawn.m_123341_(), spawn.m_123342_(), spawn.m_123343_(),
                    name(spawnBiome), ground, ground >= seaLevel ? "land" : "UNDER_WATER"));

            for (String island : islandReport(level, radius)) {
                send(source, island);
            }
        }

        // The command result is the rounded ocean percentage. It is 0 when there were no samples.
        return (int) Math.round(pct(counts[1], counts[0]));
    }

    /**
     * Etat de chaque ile dans "oceanstats" : centre, part d'ocean dans le disque rayon + marge, biome
     * du centre et note de mer. Avec ompworld, une seule ligne : l'addon n'a pas de controle.
     */
    private static List<String> islandReport(ServerLevel level, int radius) {
        List<String> lines = new ArrayList<>();

        // With ompworld available, only one line is returned and no island is measured.
        if (OmpWorldCompat.isAvailable()) {
            lines.add("ISLANDS ompworld : iles d'ompworld, pas de controle");
            return lines;
        }

        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState randomState = level.m_7726_().m_214994_();
        int margin = OceanWorldgen.seaMargin();
        lines.add("ISLANDS placement=" + (OceanWorldgen.strictIslands() ? "strict" : "legacy")
                + " margin=" + margin + " open=" + RoadIslandLayout.openScore());

        for (StoryIslandLayout.Placed placed : StoryIslandLayout.all(level)) {
            lines.add(islandLine(level, generator, randomState, placed.island().getId(), placed.x(), placed.z(), placed.radius(), margin));
        }
        if (RTLConfig.spawnOhara()) {
            int[] ohara = OharaLayout.center(level);
            lines.add(islandLine(level, generator, randomState, "ohara", ohara[0], ohara[1], 54, margin));
        }
        if (RTLConfig.spawnRoadIslands()) {
            // En mode disperse, seulement les iles dans le rayon mesure ; sinon toutes.
            int search = RTLConfig.islands().mode() == RTLConfig.IslandMode.SCATTERED ? radius : Integer.MAX_VALUE;
            for (RoadIslandLayout.Island island : RoadIslandLayout.islandsNear(level, 0, 0, search)) {
                lines.add(islandLine(level, generator, randomState, island.road().getId(), island.x(), island.z(), island.radius(), margin));
            }
        }
        return lines;
    }

    private static String islandLine(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                                     String id, int cx, int cz, int radius, int margin) {
        // Part d'ocean dans le disque rayon + marge, un point tous les 16 blocs.
        int reach = radius + margin;
        int total = 0;
        int ocean = 0;
        for (int dx = -reach; dx <= reach; dx += 16) {
            for (int dz = -reach; dz <= reach; dz += 16) {
                // Points outside the disc are skipped. The centre point (0, 0) always passes, so
                // total is at least 1 whenever reach is not negative.
                if (dx * dx + dz * dz > reach * reach) continue;
                total++;
                if (OceanWorldgen.isOcean(OceanWorldgen.surfaceBiome(generator, randomState, cx + dx, cz + dz))) ocean++;
            }
        }
        // Note de mer de l'emplacement, affichee face a openScore().
        int score = RoadIslandLayout.seaScore(generator, randomState, level, cx, cz, radius, radius);
        return String.format("ISLAND %s %d %d r=%d ocean(r+%d)=%.1f%% center=%s score=%d/%d",
                id, cx, cz, radius, margin, pct(ocean, total),
                name(OceanWorldgen.surfaceBiome(generator, randomState, cx, cz)),
                score, RoadIslandLayout.openScore());
    }

    /** Ligne dans la console ET dans le chat. */
    private static void send(CommandSourceStack source, String line) {
        // False here keeps the line with the caller only. The logger call below sends it to the
        // console as well.
        source.m_288197_(() -> {
            return Component.m_237113_(line);
        }, false);
        RoadToLaughTale.LOGGER.info(line);
    }

    private static String name(Holder<Biome> biome) {
        return biome.m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("?");
    }

    private static double pct(long part, long total) {
        // A total of zero gives 0 instead of dividing by zero and producing NaN.
        return total == 0L ? 0.0D : 100.0D * part / total;
    }
}
