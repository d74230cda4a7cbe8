package xyz.sysaro.roadtolaughtale.campaign;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import xyz.sysaro.roadtolaughtale.compat.SkyIslandCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * « Où est l'objectif ? » — la cible de navigation de l'étape en cours de la
 * campagne : dimension, position et libellé.
 *
 * Sur l'île de l'étape, la cible est le PNJ ou le lieu précis quand il se
 * résout ; ailleurs, c'est l'île entière.
 */
public final class CampaignNavigation {

    /** Cible : dimension, position et libellé affiché. */
    public record Target(ResourceKey<Level> dimension, BlockPos pos, Component label) {
    }

    /** Délai entre deux recherches de structure réelles. */
    private static final long LOCATE_EVERY = 1200L; // 60 s

    /** Rayon de recherche en chunks (100 chunks = 1600 blocs) pour les recherches Sky Island. */
    private static final int LOCATE_RADIUS_CHUNKS = 100;

    /** Mémo de la dernière recherche de structure d'un joueur. */
    private record Cached(ResourceKey<Structure> structure, ResourceKey<Level> dimension,
                          BlockPos from, @Nullable BlockPos found, long at) {
    }

    /**
     * Holds one entry per player for the last structure searched. Asking for a different structure
     * or dimension forces a new search.
     */
    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    private CampaignNavigation() {
    }

    /** Cible de l'étape en cours, ou {@code null} si rien n'est à trouver. */
    @Nullable
    public static Target target(ServerPlayer player) {
        CampaignQuests.Def def = Campaign.current(player);
        if (def == null) return null;
        // Null when every step of the quest is done. In that case there is no target.
        CampaignQuests.Step step = firstUndone(player, def);
        if (step == null) return null;
        ServerLevel overworld = player.f_8924_.m_129783_();
        // Mode ciel : on vise les structures du monde céleste.
        if (def.act() == CampaignQuests.Act.SKYPIEA && Campaign.skyMode()) {
            return skyTarget(player, step);
        }
        // Acte d'Ohara, ou visite sans île désignée : on vise Ohara.
        boolean oharaAct = def.act() == CampaignQuests.Act.OHARA
                || (step.kind() == CampaignQuests.Kind.VISIT && step.island() == null);
        if (oharaAct) {
            // LORE_COUNT steps never have a target, whether in the Ohara act or in any other.
            if (step.kind() == CampaignQuests.Kind.LORE_COUNT) return null;
            if (step.role() == NpcRole.HISTORIAN) {
                BlockPos spot = NpcSpawner.historianSpot(overworld);
                // If the historian has no spot, the target falls back to Ohara's centre.
                if (spot != null) return new Target(Level.f_46428_, spot, NpcRole.HISTORIAN.getName());
            }
            return ohara(overworld);
        }
        if (step.kind() == CampaignQuests.Kind.LORE_COUNT) return null;

        StoryIsland island = islandOf(step, def);
        if (island == null) return null;
        // Dans le royaume céleste : le lieu de l'étape, sinon au-dessus de l'île.
        if (island == StoryIsland.SKYPIEA && SkyRealm.is(player.m_9236_())) {
            String where = spotOf(step);
            // A step with no spot leaves pos null, and the target falls back to Y 206 above the
            // island's centre.
            BlockPos pos = where == null ? null : Campaign.spot(overworld, island, where);
            NpcRole role = NpcRole.byId(where);
            StoryIslandLayout.Placed sky = StoryIslandLayout.placedOf(overworld, island);
            return new Target(SkyRealm.DIMENSION,
                    pos != null ? pos : new BlockPos(sky.x(), 206, sky.z()),
                    role != null ? role.getName() : island.getName());
        }
        // Dans le royaume des hommes-poissons : le lieu de l'étape, sinon la porte.
        if (island == StoryIsland.FISHMAN_ISLAND && FishmanRealm.is(player.m_9236_())) {
            String where = spotOf(step);
            // If the realm knows no spot for the step, the target falls back to the gate.
            BlockPos pos = FishmanRealm.spot(where);
            NpcRole role = NpcRole.byId(where);
            return new Target(FishmanRealm.DIMENSION,
                    pos != null ? pos : FishmanRealm.spot("gate"),
                    role != null ? role.getName() : island.getName());
        }
        StoryIslandLayout.Placed placed = StoryIslandLayout.of(overworld, island);
        if (placed == null) return null;

        String spot = spotOf(step);
        // The precise spot is used only while standing inside the island's area in the Overworld.
        // Elsewhere the island's centre at sea level is the target.
        boolean onIsland = player.m_9236_().m_46472_().equals(Level.f_46428_)
                && placed.contains(player.m_146903_(), player.m_146907_());
        if (spot != null && onIsland) {
            BlockPos pos = Campaign.spot(overworld, island, spot);
            // A spot that does not resolve also falls back to the island's centre.
            if (pos != null) {
                NpcRole role = NpcRole.byId(spot);
                return new Target(Level.f_46428_, pos, role != null ? role.getName() : island.getName());
            }
        }
        return new Target(Level.f_46428_,
                new BlockPos(placed.x(), overworld.m_5736_(), placed.z()), island.getName());
    }

    /** Première étape non accomplie de la quête. */
    @Nullable
    private static CampaignQuests.Step firstUndone(ServerPlayer player, CampaignQuests.Def def) {
        // Steps are taken in the order Campaign.steps returns. Done steps are skipped.
        for (CampaignQuests.Step step : Campaign.steps(def)) {
            if (!Campaign.isDone(player, step)) return step;
        }
        return null;
    }

    private static Target ohara(ServerLevel overworld) {
        int[] center = OharaLayout.center(overworld);
        return new Target(Level.f_46428_, new BlockPos(center[0], OharaLayout.coreY(), center[1]),
                Component.m_237115_("roadtolaughtale.campaign.place.ohara"));
    }

    /** Île où se déroule l'étape. */
    @Nullable
    private static StoryIsland islandOf(CampaignQuests.Step step, CampaignQuests.Def def) {
        // Precedence is explicit island, then the lore's island, then the flag, then the act's
        // island.
        if (step.island() != null) return step.island();
        if (step.lore() != null) {
            StoryIsland island = Campaign.islandOf(step.lore());
            if (island != null) return island;
        }
        // Flags not listed here, including the sky-mode structure flags, fall back to the act's
        // island.
        if (step.flag() != null) switch (step.flag()) {
            case "wg_flag_burned", "gates_of_justice" -> { return StoryIsland.ENIES_LOBBY; }
            case "coated" -> { return StoryIsland.SABAODY; }
            case "dome" -> { return StoryIsland.FISHMAN_ISLAND; }
            case "sky_reached", "shandora" -> { return StoryIsland.SKYPIEA; }
            case "bell" -> { return StoryIsland.SKYPIEA; }
            case "w7_night" -> { return StoryIsland.WATER_7; }
            case "franky" -> { return StoryIsland.WATER_7; }
            default -> {
            }
        }
        return Campaign.islandOf(def.act());
    }

    /** Lieu (spot) où se trouve ce que l'étape montre. */
    @Nullable
    private static String spotOf(CampaignQuests.Step step) {
        if (step.spot() != null) return step.spot();
        // A step with lore never falls through to its flag. Lore without a listed spot returns
        // null.
        if (step.lore() != null) return switch (step.lore()) {
            case PLUTON, TWENTY_KINGS -> "cobra";
            case VOICE_OF_ALL_THINGS, URANUS -> "shandora";
            case POSEIDON, JOY_BOY -> "neptune";
            default -> null;
        };
        if (step.flag() == null) return null;
        return switch (step.flag()) {
            case "sky_reached" -> "knock_up";
            case "wg_flag_burned" -> "flag";
            case "gates_of_justice" -> "gates";
            case "coated" -> "coater";
            case "bell" -> "shandora";
            case "shandora" -> "shandora";
            case "dome" -> "neptune";
            case "w7_night" -> "iceburg";
            case "franky" -> "franky";
            default -> null;
        };
    }

    // ---- Mode ciel ----------------------------------------------------------

    /**
     * Cible d'une étape en mode ciel : dans l'Overworld, le Knock Up Stream le
     * plus proche ; à Skypiea, la structure liée à l'étape (Shandora par défaut).
     */
    @Nullable
    private static Target skyTarget(ServerPlayer player, CampaignQuests.Step step) {
        ServerLevel level = player.m_284548_();
        // In the Overworld, the target is the Knock Up Stream whatever the step is.
        if (level.m_46472_().equals(Level.f_46428_)) {
            BlockPos found = locate(player, level, SkyIslandCompat.KNOCK_UP_STREAM);
            return found == null ? null : new Target(Level.f_46428_, found,
                    Component.m_237115_("roadtolaughtale.campaign.place.knock_up_stream"));
        }
        // Outside the Overworld and Skypiea there is no sky target.
        if (!SkyIslandCompat.isSkypiea(level)) return null;
        ResourceKey<Structure> structure = SkyIslandCompat.SHANDORA;
        String label = "shandora";
        // Flags not listed here keep Shandora.
        if (step.flag() != null) switch (step.flag()) {
            case "heaven_gate" -> { structure = SkyIslandCompat.HEAVEN_GATE; label = "heaven_gate"; }
            case "sky_village" -> { structure = SkyIslandCompat.VILLAGE; label = "sky_village"; }
            case "shandia_camp" -> { structure = SkyIslandCompat.SHANDIA_CAMP; label = "shandia_camp"; }
            case "bell" -> { structure = SkyIslandCompat.GIANT_JACK; label = "giant_jack"; }
            default -> { }
        }
        BlockPos found = locate(player, level, structure);
        return found == null ? null
                : new Target(level.m_46472_(), found, Component.m_237115_("roadtolaughtale.campaign.place." + label));
    }

    /**
     * Recherche de structure mise en cache : le résultat est réutilisé pendant
     * {@link #LOCATE_EVERY} ticks, ou tant que le joueur reste à moins de 256
     * blocs du point de la dernière recherche réussie.
     */
    @Nullable
    private static BlockPos locate(ServerPlayer player, ServerLevel level,
                                   ResourceKey<Structure> structure) {
        long now = level.m_46467_();
        Cached cached = CACHE.get(player.m_20148_());
        BlockPos here = player.m_20183_();
        // Within 1200 ticks, the same structure in the same dimension reuses the stored result,
        // even a null one. A clock that has gone backwards (now < at) forces a new search.
        if (cached != null && cached.structure().equals(structure)
                && cached.dimension().equals(level.m_46472_())
                && now - cached.at() < LOCATE_EVERY && now >= cached.at()) {
            return cached.found();
        }
        // 65536 is 256 squared. A successful result is reused while the player stays within 256
        // blocks of where that search ran. For example, moving 200 blocks gives 40000, so the
        // result is reused.
        if (cached != null && cached.structure().equals(structure)
                && cached.dimension().equals(level.m_46472_())
                && cached.found() != null && cached.from().m_123331_(here) < 65536.0) {
            // Only the timestamp is refreshed. The origin stays at the first search point, so the
            // 256 blocks never move with the player.
            CACHE.put(player.m_20148_(),
                    new Cached(structure, level.m_46472_(), cached.from(), cached.found(), now));
            return cached.found();
        }
        // Searches 100 chunks (1600 blocks) around the player. A null result is also cached until
        // the timer runs out.
        BlockPos found = SkyIslandCompat.locate(level, here, structure, LOCATE_RADIUS_CHUNKS);
        CACHE.put(player.m_20148_(), new Cached(structure, level.m_46472_(), here, found, now));
        return found;
    }

    /** Déconnexion : on relâche le mémo du joueur. */
    public static void forget(UUID playerId) {
        CACHE.remove(playerId);
    }

    /** Précision des indications, selon la configuration. */
    public static boolean precise() {
        return RTLConfig.eternalPosePrecise();
    }
}
