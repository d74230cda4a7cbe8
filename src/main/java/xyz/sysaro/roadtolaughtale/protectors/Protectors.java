package xyz.sysaro.roadtolaughtale.protectors;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphWardenEntity;
import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

/**
 * The protector system: spawns, scales and tags the mobs that guard poneglyph sites.
 */
public final class Protectors {

    /** The tag key under an entity's persistent data that marks a protector. */
    public static final String TAG = "RoadToLaughTaleProtector";

    /** How far a protector may range from its site. */
    public static final int HOME_RADIUS = 20;

    /** The distance within which nearby players' doriki is considered. */
    private static final double SCALE_RADIUS = 96.0;

    /**
     * Fixed ids let a later scale replace this modifier instead of stacking a second one.
     */
    private static final UUID HEALTH_BOOST = UUID.fromString("7c1a3e52-4f0b-4d1e-9a51-2b8f6d0c4e11");
    private static final UUID DAMAGE_BOOST = UUID.fromString("0e6b9d24-8c3f-4a7e-b1d2-5f4a9c3e7b22");

    private static final String STONE_GUARDIAN = "roadtolaughtale:poneglyph_guardian";
    private static final String MARINE_CAPTAIN = "mineminenomi:marine_captain";

    /**
     * Duplicates are deliberate: each entry spawns one mob, so this is three grunts and a sniper.
     */
    private static final List<String> GARRISON = List.of(
            "mineminenomi:marine_grunt",
            "mineminenomi:marine_grunt",
            "mineminenomi:marine_grunt",
            "mineminenomi:marine_sniper");

    /** Which kind of site a protector guards. */
    public enum Kind {
        /** Marine garrison. */
        LORE,
        /** Road Poneglyph wardens. */
        ROAD,
        /** Treasure guards. */
        TREASURE
    }

    private Protectors() {
    }

    // ----- The tag -----

    public static void mark(Entity entity, BlockPos site, Kind kind, boolean boss) {
        CompoundTag tag = new CompoundTag();
        // The site is stored as one packed long and unpacked in siteOf.
        tag.m_128356_("Site", site.m_121878_());
        tag.m_128359_("Kind", kind.name());
        tag.m_128379_("Boss", boss);
        // Overwrites any earlier protector tag on the entity.
        entity.getPersistentData().m_128365_(TAG, tag);
    }

    @Nullable
    public static CompoundTag tagOf(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Only an entry of the checked type under TAG counts. Anything else stored under that key
        // reads as not a protector.
        return data.m_128425_(TAG, 10) ? data.m_128469_(TAG) : null;
    }

    public static boolean isProtector(@Nullable Entity entity) {
        return entity != null && tagOf(entity) != null;
    }

    public static boolean isBoss(Entity entity) {
        CompoundTag tag = tagOf(entity);
        return tag != null && tag.m_128471_("Boss");
    }

    @Nullable
    public static BlockPos siteOf(Entity entity) {
        CompoundTag tag = tagOf(entity);
        return tag == null ? null : BlockPos.m_122022_(tag.m_128454_("Site"));
    }

    @Nullable
    public static Kind kindOf(Entity entity) {
        CompoundTag tag = tagOf(entity);
        if (tag == null) {
            return null;
        }
        try {
            // A missing or unknown Kind gives null. The entity still counts as a protector through
            // isProtector.
            return Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // ----- Where to stand -----

    /**
     * The center of the structure the clicked block belongs to. It walks down through up
     * to 12 blocks of the same block, then measures up to 8 blocks each way along X and Z
     * and returns the middle at that height.
     */
    public static BlockPos baseCenterOf(ServerLevel level, BlockPos clicked, Block block) {
        net.minecraft.core.BlockPos.MutableBlockPos cursor = clicked.m_122032_();
        // Stops after 12 steps or at the first block below that differs.
        for (int i = 0; i < 12 && level.m_8055_(cursor.m_7495_()).m_60713_(block); i++) {
            cursor.m_122184_(0, -1, 0);
        }
        int y = cursor.m_123342_();
        int minX = extent(level, cursor, block, -1, 0);
        int maxX = extent(level, cursor, block, 1, 0);
        int minZ = extent(level, cursor, block, 0, -1);
        // Each extent stops after 8 steps, so the measured span is at most 17 blocks per axis.
        int maxZ = extent(level, cursor, block, 0, 1);
        // floorDiv, because a platform may legitimately sit at negative coordinates.
        return new BlockPos(Math.floorDiv(minX + maxX, 2), y, Math.floorDiv(minZ + maxZ, 2));
    }

    private static int extent(ServerLevel level, BlockPos from, Block block, int stepX, int stepZ) {
        net.minecraft.core.BlockPos.MutableBlockPos cursor = from.m_122032_();
        for (int i = 0; i < 8 && level.m_8055_(cursor.m_7918_(stepX, 0, stepZ)).m_60713_(block); i++) {
            cursor.m_122184_(stepX, 0, stepZ);
        }
        // Returns the coordinate along the axis that was stepped.
        return stepX != 0 ? cursor.m_123341_() : cursor.m_123343_();
    }

    // ----- The scale -----

    /**
     * The scale factor for a site, based on the strongest player nearby or the triggering
     * player. {@link RTLConfig#protectorMinScale} with no doriki, climbing to
     * {@link RTLConfig#protectorMaxScale} at {@link RTLConfig#dorikiForMaxScale}.
     */
    public static double scaleFor(ServerLevel level, BlockPos site, @Nullable ServerPlayer trigger) {
        // The trigger counts even when it stands outside SCALE_RADIUS. Nearby players can only
        // raise the value.
        double doriki = trigger == null ? 0.0 : doriki(trigger);
        Vec3 center = Vec3.m_82512_(site);
        // The distance is compared against the squared radius.
        for (ServerPlayer player : level.m_8795_(p -> p.m_20238_(center) <= SCALE_RADIUS * SCALE_RADIUS)) {
            doriki = Math.max(doriki, doriki(player));
        }
        // The max(1.0, ...) keeps a zero or negative config from dividing by zero. For example,
        // with min 1.0, max 3.0, dorikiForMaxScale 10000 and doriki 2500, t is 0.25 and the scale
        // is 1.5.
        double t = Mth.m_14008_(doriki / Math.max(1.0, RTLConfig.dorikiForMaxScale()), 0.0, 1.0);
        double min = RTLConfig.protectorMinScale();
        // If the configured max is below min, the result is always min.
        return min + (Math.max(min, RTLConfig.protectorMaxScale()) - min) * t;
    }

    private static double doriki(ServerPlayer player) {
        return EntityStatsCapability.get(player).map(IEntityStats::getDoriki).orElse(0.0);
    }

    // ----- The rebuild -----

    /**
     * Multiplies max health and attack damage by the factor and refills health. Factors
     * close to 1.0 are ignored.
     */
    public static void applyScale(LivingEntity entity, double factor) {
        // Skipping here also skips the refill, so a factor near 1.0 leaves the current health as
        // it is.
        if (Math.abs(factor - 1.0) < 1.0e-3) {
            return;
        }
        boost(entity.m_21051_(Attributes.f_22276_), HEALTH_BOOST, factor);
        boost(entity.m_21051_(Attributes.f_22281_), DAMAGE_BOOST, factor);
        // Refill after the boost so the mob starts at its new, higher max health rather than its
        // old one.
        entity.m_21153_(entity.m_21233_());
    }

    private static void boost(@Nullable AttributeInstance attribute, java.util.UUID id, double factor) {
        if (attribute == null) {
            return;
        }
        // Removing the old modifier first keeps repeated scaling from compounding. A factor of 1.5
        // then 2.0 leaves 2.0, not 3.0.
        attribute.m_22120_(id);
        // MULTIPLY_TOTAL with factor - 1.0 multiplies the total by the factor. For example, 1.5
        // gives an amount of 0.5, and 0.8 gives -0.2, which shrinks the mob.
        attribute.m_22125_(new AttributeModifier(id, "Road to Laugh Tale protector",
                factor - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    // ----- Spawning -----

    /**
     * Spawns the Marine captain (or a poneglyph guardian if it cannot be resolved) and
     * the Marine garrison. Returns everything that actually spawned.
     */
    public static List<LivingEntity> spawnGarrison(ServerLevel level, BlockPos site, @Nullable ServerPlayer trigger) {
        double scale = scaleFor(level, site, trigger);
        List<LivingEntity> spawned = new ArrayList<>();
        // A captain that fails to resolve falls back to the guardian.
        EntityType<?> captain = firstResolved(MARINE_CAPTAIN, STONE_GUARDIAN);
        spawnBoss(level, captain, site, Kind.LORE, scale, trigger, null, spawned);
        for (String id : GARRISON) {
            EntityType<?> type = RTLConfig.resolveEntity(id);
            // Ids that do not resolve are skipped without stopping the rest.
            if (type != null) {
                add(spawned, spawn(level, type, site, Kind.LORE, false, scale, 4, 10, trigger, null));
            }
        }
        return spawned;
    }

    /**
     * Spawns the configured number of bosses for a Road Poneglyph, plus that road's
     * escort. Returns everything that actually spawned.
     */
    public static List<LivingEntity> spawnWardens(ServerLevel level, BlockPos site, RoadPoneglyph road,
            @Nullable ServerPlayer trigger) {
        double scale = scaleFor(level, site, trigger);
        List<LivingEntity> spawned = new ArrayList<>();
        EntityType<?> bossType = RTLConfig.bossFor(road);
        Consumer<LivingEntity> variant = entity -> {
            if (entity instanceof PoneglyphWardenEntity warden) {
                warden.setVariant(PoneglyphWardenEntity.Variant.of(road));
            }
        };
        // Always at least one boss, even if guardianCount is configured as zero or negative.
        for (int i = 0; i < Math.max(1, RTLConfig.guardianCount()); i++) {
            spawnBoss(level, bossType, site, Kind.ROAD, scale, trigger, variant, spawned);
        }
        for (String id : escortFor(road)) {
            EntityType<?> type = RTLConfig.resolveEntity(id);
            if (type != null) {
                add(spawned, spawn(level, type, site, Kind.ROAD, false, scale, 5, 12, trigger, null));
            }
        }
        return spawned;
    }

    /**
     * Spawns a poneglyph guardian as the boss and two of Roger's crew close around it.
     * The crew are scaled like the boss but not marked as bosses.
     */
    public static List<LivingEntity> spawnTreasureGuards(ServerLevel level, BlockPos site,
            @Nullable ServerPlayer trigger) {
        double scale = scaleFor(level, site, trigger);
        List<LivingEntity> spawned = new ArrayList<>();
        spawnBoss(level, RTLEntities.PONEGLYPH_GUARDIAN.get(), site, Kind.TREASURE, scale, trigger, null, spawned);
        // The crew stand 1 to 3 blocks out and are not bosses, so isBoss is false for them.
        for (int i = 0; i < 2; i++) {
            add(spawned, spawn(level, RTLEntities.ROGER_CREW.get(), site, Kind.TREASURE, false, scale, 1, 3,
                    trigger, null));
        }
        return spawned;
    }

    private static void spawnBoss(ServerLevel level, EntityType<?> type, BlockPos site, Kind kind,
            double scale, @Nullable ServerPlayer trigger, @Nullable Consumer<LivingEntity> setup,
            List<LivingEntity> spawned) {
        LivingEntity boss = spawn(level, type, site, kind, true, scale, 2, 6, trigger, setup);
        if (boss == null) {
            // If the close ring finds no spot, try once more over a wider ring from the center
            // out. The boss can still be null, and then nothing is added.
            boss = spawn(level, type, site, kind, true, scale, 0, 12, trigger, setup);
        }
        add(spawned, boss);
    }

    /** The escort mobs spawned alongside each road's wardens. */
    private static List<String> escortFor(RoadPoneglyph road) {
        // The switch has no default. A new road constant will not compile until it gets a case
        // here.
        return switch (road) {
            case ELBAPH -> List.of("mineminenomi:pirate_brute", "mineminenomi:pirate_brute", STONE_GUARDIAN);
            case WANO -> List.of("mineminenomi:bandit_grunt", "mineminenomi:bandit_grunt",
                    "mineminenomi:bandit_sniper", "mineminenomi:bandit_brute");
            case ZOU -> List.of(STONE_GUARDIAN, STONE_GUARDIAN);
            case WHOLE_CAKE -> List.of("mineminenomi:pirate_grunt", "mineminenomi:pirate_grunt",
                    "mineminenomi:pirate_grunt", "mineminenomi:pirate_brute");
        };
    }

    /**
     * Can return null when neither id resolves. spawn treats a null type as nothing spawned.
     */
    private static EntityType<?> firstResolved(String preferred, String fallback) {
        EntityType<?> type = RTLConfig.resolveEntity(preferred);
        return type != null ? type : RTLConfig.resolveEntity(fallback);
    }

    /**
     * Spawns and configures one guard. Returns null if the type is null, no spot was
     * found, or the type does not create a living entity.
     */
    @Nullable
    public static LivingEntity spawn(ServerLevel level, @Nullable EntityType<?> type, BlockPos site, Kind kind,
            boolean boss, double scale, int minDistance, int maxDistance,
            @Nullable ServerPlayer target, @Nullable Consumer<LivingEntity> setup) {
        if (type == null) {
            return null;
        }
        BlockPos spot = findSpot(level, site, minDistance, maxDistance, level.m_213780_());
        if (spot == null) {
            return null;
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof LivingEntity living)) {
            return null;
        }
        living.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360.0f, 0.0f);
        if (living instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
            // Keep the guard from despawning and tie it to its site.
            mob.m_21530_();
            mob.m_21446_(site, HOME_RADIUS);
            if (target != null && !target.m_7500_() && !target.m_5833_()) {
                mob.m_6710_(target);
            }
        }
        if (living instanceof RogerCrewEntity crew) {
            crew.setVariant(RogerCrewEntity.Variant.CREWMATE);
        }
        // Setup runs after the crew variant, so a setup callback can override it.
        if (setup != null) {
            setup.accept(living);
        }
        // The tag and the boosts are set before the entity is added to the level, so it is already
        // a scaled protector when it joins.
        mark(living, site, kind, boss);
        applyScale(living, scale);
        level.m_7967_(living);
        return living;
    }

    /**
     * Tries up to 24 random points in the ring around the center, searching up to 8
     * blocks above and below each for a standable spot.
     */
    @Nullable
    public static BlockPos findSpot(ServerLevel level, BlockPos center, int minDistance, int maxDistance,
            RandomSource random) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // If maxDistance is below minDistance, every point sits exactly at minDistance.
            double distance = minDistance + random.m_188500_() * Math.max(0, maxDistance - minDistance);
            int x = Mth.m_14107_(center.m_123341_() + 0.5 + Math.cos(angle) * distance);
            int z = Mth.m_14107_(center.m_123343_() + 0.5 + Math.sin(angle) * distance);
            // Heights are tried in the order 0, +1, -1, +2, -2 up to ±8. The spot nearest the
            // center's height wins, and above is tried before below.
            for (int offset = 0; offset <= 8; offset++) {
                // Offset 0 is checked once, since +0 and -0 are the same block.
                for (int sign : offset == 0 ? new int[] {0} : new int[] {1, -1}) {
                    BlockPos candidate = new BlockPos(x, center.m_123342_() + sign * offset, z);
                    if (level.m_46749_(candidate) && isStandable(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        // Null after all 24 points fail, which spawn passes on as a skipped guard.
        return null;
    }

    /** A column with two clear blocks over solid ground and no fluid in it or below. */
    private static boolean isStandable(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_7494_()).m_60795_()
                && level.m_8055_(pos.m_7495_()).m_280296_()
                && level.m_6425_(pos).m_76178_()
                && level.m_6425_(pos.m_7495_()).m_76178_();
    }

    /**
     * Drops failed spawns, so the returned lists hold only entities that actually entered the
     * level and may be empty.
     */
    private static void add(List<LivingEntity> spawned, @Nullable LivingEntity entity) {
        if (entity != null) {
            spawned.add(entity);
        }
    }
}
