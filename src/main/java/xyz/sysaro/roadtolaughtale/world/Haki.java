package xyz.sysaro.roadtolaughtale.world;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.items.RogerSwordItem;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.pixelatedw.mineminenomi.abilities.haki.BusoshokuHakiHardeningAbility;
import xyz.pixelatedw.mineminenomi.abilities.haki.HakiHelper;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityUnlock;
import xyz.pixelatedw.mineminenomi.api.damagesources.IDamageSourceHandler;
import xyz.pixelatedw.mineminenomi.api.events.ability.HakiKnockoutEvent;
import xyz.pixelatedw.mineminenomi.api.helpers.ItemsHelper;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.ability.AbilityCapability;
import xyz.pixelatedw.mineminenomi.data.entity.ability.IAbilityData;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModEffects;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncAbilityDataPacket;

/**
 * Haki des rois (ondes d'assommement mesurées volonté contre force), haki de l'armement,
 * porteurs de logia et réduction des coups des mini-boss selon la volonté du joueur.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Haki {

    private Haki() {}

    /** Instant (en ticks de jeu) jusqu'auquel un joueur assommé ne peut plus retomber. */
    private static final String TAG_GUARD = "RoadToLaughTaleHakiGuard";
    /** Délai de protection après une chute, en plus de sa durée (≈ une minute). */
    private static final long GUARD_TICKS = 20L * 60;

    /**
     * Vrai si l'entité porte le haki des rois : joueurs, Gol D. Roger, et mini-boss ou entités
     * marqués du bit 4.
     */
    public static boolean king(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof Player || entity instanceof GolDRogerEntity) return true;
        CompoundTag tag = entity.getPersistentData();
        return Legends.has(tag.m_128461_("RoadToLaughTaleMiniBoss"), 4)
                || (tag.m_128451_("RoadToLaughTaleHaki") & 4) != 0;
    }

    /**
     * Force d'une volonté, en points.
     *
     * @param impact vrai pour la pleine force, faux pour une force réduite
     */
    public static double force(@Nullable LivingEntity entity, boolean impact) {
        // Source inconnue : valeurs fixes.
        if (entity == null) return impact ? 85.0 : 50.0;

        if (entity instanceof GolDRogerEntity) return 100.0;

        // Un joueur : 100 en pleine force, sinon sa volonté avec un plancher de 70.
        if (entity instanceof Player player) {
            return impact ? 100.0 : Math.max(70.0, will(player));
        }

        // Sans prime, la force suit les PV max ; avec une prime, elle s'étalonne sur son logarithme.
        double prowess = Mth.m_14008_(entity.m_21233_() / 12.0, 20.0, 80.0);
        long bounty = bounty(entity);
        if (bounty > 0) {
            // A bounty of 10^8.625 gives (8.625 - 7.5) / 2.25 = 0.5, so 20 + 80 * 0.5 = 60.
            // Bounties up to 10^7.5 give 20 and those from 10^9.75 give 100, whatever the max
            // health.
            prowess = 20.0 + 80.0 * Mth.m_14008_((Math.log10(bounty) - 7.5) / 2.25, 0.0, 1.0);
        }
        // Sans haki des rois, la force est fortement réduite.
        if (!king(entity)) prowess *= 0.45;
        return impact ? prowess : prowess * 0.85;
    }

    private static long bounty(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // A rival's bounty can only be looked up with a server at hand. Otherwise, or if the rival
        // is unknown, the mini-boss definition is used.
        if (tag.m_128441_("RoadToLaughTaleRival") && entity.m_20194_() != null) {
            Rivals.Rival rival = Rivals.byId(entity.m_20194_(), tag.m_128461_("RoadToLaughTaleRival"));
            if (rival != null) return rival.bounty;
        }
        MiniBosses.Def def = MiniBosses.byId(tag.m_128461_("RoadToLaughTaleMiniBoss"));
        // No mini-boss definition means a bounty of 0, so force falls back to the health-based
        // value.
        return def == null ? 0 : Legends.bounty(def);
    }

    /**
     * Une volonté, à la même échelle que {@link #force(LivingEntity, boolean) force} pour le
     * joueur : Doriki et haki à parts égales, plus un bonus de renommée selon la prime. Hors
     * joueur, PV max / 3.
     */
    public static double will(LivingEntity victim) {
        if (victim instanceof Player player) {
            double doriki = EntityStatsCapability.get(player).map(IEntityStats::getDoriki).orElse(0.0);
            double haki = HakiCapability.get(player)
                    .map(data -> data.getMaxHakiExp() > 0
                            ? (double) (data.getTotalHakiExp() / data.getMaxHakiExp()) : 0.0)
                    .orElse(0.0);
            // The divisor is at least 1, so a zero or negative doriki limit cannot divide by zero.
            double doriLimit = Math.max(1.0, ServerConfig.getDorikiLimit());
            long bounty = EntityStatsCapability.get(player).map(IEntityStats::getBounty).orElse(0L);
            // Renown is 0 up to a bounty of 10^7 and reaches its cap of 20 at 10^9.5.
            double renown = bounty <= 0 ? 0
                    : 8 * Mth.m_14008_(Math.log10(bounty) - 7.0, 0.0, 2.5);
            // Half the doriki limit, a full haki gauge and a bounty of 10^8 give 8 + 23 + 46 + 8 =
            // 85. The ceiling is 8 + 46 + 46 + 20 = 120.
            return 8 + 46 * Mth.m_14008_(doriki / doriLimit, 0.0, 1.0)
                    + 46 * Mth.m_14008_(haki, 0.0, 1.0) + renown;
        }
        // A non-player with 60 max health has a will of 20.
        return victim.m_21233_() / 3.0;
    }

    /** Résumé chiffré du haki du joueur et du mini-boss le plus proche. */
    public static String describe(ServerPlayer player) {
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT,
                "Volonte %.1f ; haki de l'armement %s",
                will(player), armed(player) ? "ACTIF" : "inactif"));
        // Le mini-boss vivant le plus proche dans un rayon de 48 blocs, s'il en est.
        LivingEntity nearest = null;
        for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(48), e -> e.m_6084_() && e != player
                        && e.getPersistentData().m_128441_("RoadToLaughTaleMiniBoss"))) {
            // Comparing squared distances is enough to find the nearest entity.
            if (nearest == null || entity.m_20280_(player) < nearest.m_20280_(player)) nearest = entity;
        }
        if (nearest != null) {
            double force = force(nearest, true);
            text.append(String.format(Locale.ROOT,
                    " ; %s : force %.1f, %s ; a bout portant tu tomberais %.1f s ; ses coups x%.2f%s",
                    nearest.getPersistentData().m_128461_("RoadToLaughTaleMiniBoss"), force,
                    king(nearest) ? "haki des rois" : "simple rage",
                    king(nearest) ? ticks(force, will(player), true) / 20.0 : 0,
                    taken(player, nearest), logia(nearest) ? " ; logia (haki, granit marin ou eau)" : ""));
        }
        return text.toString();
    }

    /**
     * Durée d'assommement en ticks selon l'écart entre force et volonté : 0 sans écart ; pour un
     * joueur, bornée entre 40 et 220.
     */
    public static int ticks(double force, double will, boolean player) {
        double gap = force - will;
        if (gap <= 0) return 0;
        // A player-side gap of 20 gives 30 + 44 = 74 ticks. Gaps below about 4.5 are raised to the
        // 40-tick floor, and gaps from about 86.4 hit the 220-tick cap. A non-player gap of 10
        // gives 80 + 90 = 170 ticks, with no cap.
        return player ? (int) Mth.m_14008_(30 + 2.2 * gap, 40, 20 * 11)
                : (int) Math.round(80 + 9.0 * gap);
    }

    /**
     * Le porteur le plus proche du centre (joueur, capitaine, Gol D. Roger ou mini-boss), dans
     * une boîte de 3 blocs de côté et 4 de haut autour de lui.
     */
    @Nullable
    public static LivingEntity bearer(ServerLevel level, Vec3 center) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        AABB box = new AABB(center.f_82479_ - 3, center.f_82480_ - 4, center.f_82481_ - 3,
                center.f_82479_ + 3, center.f_82480_ + 4, center.f_82481_ + 3);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            if (!(entity instanceof Player) && !(entity instanceof CaptainEntity)
                    && !(entity instanceof GolDRogerEntity)
                    && !entity.getPersistentData().m_128441_("RoadToLaughTaleMiniBoss")) continue;
            // This is a squared distance, so bestDistance holds a squared value too.
            double distance = entity.m_20238_(center);
            if (distance < bestDistance) { bestDistance = distance; best = entity; }
        }
        return best;
    }

    /**
     * Applique la volonté ressentie autour d'un centre.
     *
     * @param source porteur de l'onde, à ne pas toucher ; {@code null} : anonyme
     * @return le nombre d'entités mises à terre
     */
    public static int sweep(ServerLevel level, Vec3 center, double radius, boolean outbound,
                            @Nullable LivingEntity source) {
        double force = force(source, outbound);
        boolean king = king(source);
        // Beyond a radius of 16, the box reaches only half the radius up and down. Entities higher
        // than that are never listed, even inside the sphere.
        double tall = Math.max(8, radius * 0.5);   // portée verticale d'au moins 8 blocs
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - tall, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + tall, center.f_82481_ + radius);
        int count = 0;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            double distance3D = Math.sqrt(victim.m_20238_(center));
            // The box is a cuboid, so this distance test trims it down to a sphere of the given
            // radius. The source never hits itself.
            if (victim == source || distance3D > radius || victim instanceof ArmorStand) continue;
            // At the edge the felt force is 65% of the full force. With force 100 and radius 20, a
            // victim 10 blocks away feels 82.5.
            double felt = force * (1.0 - 0.35 * distance3D / radius); // l'écrasement s'estompe au bord

            if (victim instanceof Player player) {
                // Seul le haki des rois fait tomber un joueur.
                if (king && player instanceof ServerPlayer sp) {
                    if (strike(level, sp, felt, source)) count++;
                }
                continue;
            }
            // Le capitaine et Gol D. Roger restent debout.
            if (victim instanceof CaptainEntity) continue;
            if (victim instanceof GolDRogerEntity) continue;
            if (BossMoves.out(victim)) continue;
            // L'équipage et les animaux du joueur qui lance l'onde sont épargnés.
            if (mine(source, victim)) continue;

            int ticks = ticks(felt, will(victim), false);
            if (ticks <= 0) continue;
            // A random 0 to 39 extra ticks are added on top of the computed duration.
            BossMoves.knock(level, victim, ticks + level.f_46441_.m_188503_(40));
            count++;
        }

        // The sound plays only when at least one entity went down.
        if (count > 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    SoundEvents.f_12276_, SoundSource.HOSTILE, 1.6f, 0.6f);
        }
        RoadToLaughTale.LOGGER.debug("Haki : onde de {} (force {}, rayon {}, haki des rois : {}), {} a terre",
                source == null ? "personne" : source.m_7755_().getString(), Math.round(force), Math.round(radius), king, count);
        return count;
    }

    /** Vrai si la victime est un membre d'équipage ou un animal apprivoisé du joueur source. */
    private static boolean mine(@Nullable LivingEntity source, LivingEntity victim) {
        // An anonymous or non-player source spares nobody.
        if (!(source instanceof Player player)) return false;
        if (victim instanceof TownsfolkEntity npc && Crew.of(npc, player)) return true;
        // The pet counts only when its owner UUID equals the source player's UUID.
        return victim instanceof OwnableEntity pet
                && player.m_20148_().equals(pet.m_21805_());
    }

    /**
     * Débloque le haki de l'armement du joueur, remplit ses jauges de haki et pose la capacité
     * sur la case 1 de la barre de combat.
     */
    public static String debugArm(ServerPlayer player) {
        try {
            AbilityCore<?> core = BusoshokuHakiHardeningAbility.INSTANCE.get();
            // Jauges d'armement et d'observation remplies jusqu'à la limite du serveur.
            HakiCapability.get(player).ifPresent(haki -> {
                float limit = ServerConfig.getHakiExpLimit();
                haki.setBusoshokuHakiExp(limit);
                haki.setKenbunshokuHakiExp(limit);
            });
            // Déblocage par commande, puis pose sur la première case si elle n'est pas déjà équipée.
            IAbilityData ability = AbilityCapability.get(player).orElse(null);
            if (ability == null) return "pas de donnees de pouvoirs";
            ability.addUnlockedAbility(core, AbilityUnlock.COMMAND);
            // If the ability is already equipped, the call short-circuits and the ability is not
            // placed a second time.
            boolean seated = ability.hasEquippedAbility(core)
                    || ability.setEquippedAbility(0, core.createAbility());
            // The updated ability data is sent to the player's client.
            ModNetwork.sendTo(new SSyncAbilityDataPacket(player, ability), player);
            return "haki de l'armement : debloque, "
                    + (seated ? "pose sur la case 1 de la barre de combat" : "impossible a poser sur la barre");
        } catch (RuntimeException | LinkageError e) {
            return "le mod de base ne repond pas : " + e;
        }
    }

    /** Vrai si le joueur a une forme de haki de l'armement active ; faux si le mod de base échoue. */
    public static boolean armed(Player player) {
        try {
            return HakiHelper.hasHardeningActive(player) || HakiHelper.hasImbuingActive(player)
                    || HakiHelper.hasAdvancedBusoActive(player) || HakiHelper.hasBusoFullbodyActive(player);
        } catch (RuntimeException | LinkageError e) {
            // A failure in the base mod counts as "not armed".
            return false;
        }
    }

    // -------- Porteurs de logia --------

    /** Les fruits logia, d'après le tag mineminenomi:logia. */
    private static final TagKey<Item> LOGIA_FRUITS =
            TagKey.m_203882_(
                    Registries.f_256913_,
                    new ResourceLocation("mineminenomi", "logia"));

    private static final String TAG_WET = "RoadToLaughTaleWetUntil"; // mouillé jusqu'à ce tick
    private static final String TAG_TOLD = "RoadToLaughTaleLogiaTold"; // dernier message de chat au joueur

    /**
     * Vrai pour un mini-boss ou rival (hors joueur) dont le fruit porte le tag logia, sauf le
     * Yami Yami.
     */
    public static boolean logia(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Players are never treated as logia, whatever their tags say.
        if (entity instanceof Player) return false;
        if (!tag.m_128441_("RoadToLaughTaleMiniBoss") && !tag.m_128441_("RoadToLaughTaleRival")) return false;
        try {
            return DevilFruitCapability.get(entity).map(cap -> {
                Item fruit = cap.hasAnyDevilFruit() ? cap.getDevilFruitItem() : null;
                var key = fruit == null ? null
                        : ForgeRegistries.ITEMS.getKey(fruit);
                return fruit != null
                        && new ItemStack(fruit).m_204117_(LOGIA_FRUITS)
                        && (key == null || !key.m_135815_().startsWith("yami_yami")); // Yami Yami exclu
            }).orElse(false);
        } catch (RuntimeException | LinkageError e) {
            // A failure in the base mod makes the entity non-logia, so hits land normally.
            return false;
        }
    }

    /**
     * Vrai si le coup touche le logia : dégâts qui ignorent l'invulnérabilité, source non vivante,
     * cible dans l'eau ou mouillée, attaquant non joueur, épée de Roger, haki de l'armement,
     * arme en granit marin ou dégât qui contourne le logia.
     */
    private static boolean pierces(DamageSource source, LivingEntity target) {
        if (source.m_269533_(DamageTypeTags.f_268738_)) return true;
        // Only a hit from a living player can be blocked. A non-living source, a non-player
        // attacker or a wet target always lands.
        if (!(source.m_7639_() instanceof LivingEntity attacker)) return true;
        if (target.m_20071_()) return true;
        // While the stored tick is later than the current game tick, the target counts as wet.
        if (target.getPersistentData().m_128454_(TAG_WET) > target.m_9236_().m_46467_()) return true;
        if (!(attacker instanceof Player)) return true;
        if (attacker.m_21205_().m_41720_() instanceof RogerSwordItem) return true;
        try {
            return HakiHelper.hasHardeningActive(attacker) || HakiHelper.hasImbuingActive(attacker)
                    || HakiHelper.hasAdvancedBusoActive(attacker) || HakiHelper.hasBusoFullbodyActive(attacker)
                    || ItemsHelper.isKairosekiWeapon(attacker.m_21205_())
                    || IDamageSourceHandler.getHandler(source).isBypassingLogia();
        } catch (RuntimeException | LinkageError e) {
            // If the base mod fails, the hit lands.
            return true;
        }
    }

    /** Un coup qui ne perce pas le logia passe au travers sans effet. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // The check runs only on the server.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity victim = event.getEntity();
        if (!logia(victim) || !RTLGameRules.bool(level, RTLGameRules.LOGIA)
                || pierces(event.getSource(), victim)) return;

        event.setCanceled(true);
        level.m_8767_(ParticleTypes.f_123796_, victim.m_20185_(),
                victim.m_20186_() + victim.m_20206_() * 0.6, victim.m_20189_(), 10, 0.3, 0.4, 0.3, 0.03);
        level.m_5594_(null, victim.m_20183_(), RTLSounds.LOGIA_PASS.get(), SoundSource.HOSTILE, 0.9f, 1.2f);

        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            long now = level.m_46467_();
            CompoundTag data = player.getPersistentData();
            // Message de chat au plus toutes les 100 ticks.
            if (now - data.m_128454_(TAG_TOLD) > 100 || now < data.m_128454_(TAG_TOLD)) {
                data.m_128356_(TAG_TOLD, now);
                player.m_213846_(Component.m_237110_("roadtolaughtale.logia.pass", victim.m_5446_())
                        .m_130940_(ChatFormatting.AQUA));
            }
            // Et à chaque coup, en barre d'action.
            player.m_5661_(Component.m_237115_("roadtolaughtale.logia.pass.short")
                    .m_130940_(ChatFormatting.AQUA), true);
        }
    }

    /** Une fiole d'eau lancée mouille les logia proches pendant dix secondes. */
    @SubscribeEvent
    public static void onSplash(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownPotion potion)
                || !(potion.m_9236_() instanceof ServerLevel level)) return;
        // Only this exact potion wets logia. Other potions are ignored.
        if (PotionUtils.m_43579_(potion.m_7846_()) != Potions.f_43599_) return;

        for (LivingEntity near : level.m_6443_(LivingEntity.class,
                potion.m_20191_().m_82377_(4, 2, 4), Haki::logia)) {
            // 200 ticks is ten seconds.
            near.getPersistentData().m_128356_(TAG_WET, level.m_46467_() + 200);
            level.m_8767_(ParticleTypes.f_123769_, near.m_20185_(), near.m_20186_() + 1,
                    near.m_20189_(), 30, 0.4, 0.6, 0.4, 0.1);
        }
    }

    /**
     * Multiplicateur des dégâts reçus d'un adversaire : la volonté du joueur contre la force de
     * l'adversaire, borné entre 0,25 et 1.
     */
    public static float taken(Player player, LivingEntity foe) {
        // The force is floored at 20, so a weak or zero force cannot blow up the ratio.
        double force = Math.max(20.0, force(foe, true));
        // A will of 60 against a force of 100 gives 1.15 - 0.54 = 0.61. A will equal to the force
        // or higher hits the 0.25 floor. A will at most one sixth of the force gives the full 1.
        return (float) Mth.m_14008_(1.15 - 0.9 * will(player) / force, 0.25, 1.0);
    }

    /** Les coups d'un mini-boss sur un joueur sont réduits selon {@link #taken}. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().m_7639_() instanceof LivingEntity foe)) return;
        // Only mini-bosses are covered. Player attackers and ordinary mobs deal full damage.
        if (foe instanceof Player || !foe.getPersistentData().m_128441_("RoadToLaughTaleMiniBoss")) return;
        // Damage that ignores invulnerability is never reduced.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        event.setAmount(event.getAmount() * taken(player, foe));
    }

    /** Tente d'assommer un joueur ; vrai s'il tombe. */
    private static boolean strike(ServerLevel level, ServerPlayer player, double felt, @Nullable LivingEntity source) {
        // Creative and spectator players never fall.
        if (player.m_7500_() || player.m_5833_()) return false;
        CompoundTag data = player.getPersistentData();
        long now = level.m_46467_();
        // During the guard window the player cannot be knocked down again.
        if (data.m_128454_(TAG_GUARD) > now) return false;
        Component who = source == null ? Component.m_237115_("roadtolaughtale.haki.someone") : source.m_5446_();
        int ticks = ticks(felt, will(player), true);
        RoadToLaughTale.LOGGER.debug("Haki : {} recoit {} contre une volonte de {} -> {} ticks",
                player.m_7755_().getString(), Math.round(felt), Math.round(will(player)), ticks);
        if (ticks <= 0) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.haki.stand", who)
                    .m_130940_(ChatFormatting.GOLD), true);
            return false;
        }
        player.m_7292_(new MobEffectInstance(ModEffects.UNCONSCIOUS.get(), ticks, 0, false, false, true));
        // This second effect lasts one second longer than the unconsciousness, at amplifier 2.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks + 20, 2, true, false));
        // The guard ends GUARD_TICKS (one minute) after the knockout ends. A 74-tick fall guards
        // until now + 74 + 1200.
        data.m_128356_(TAG_GUARD, now + ticks + GUARD_TICKS);
        level.m_5594_(null, player.m_20183_(), RTLSounds.HAKI_FALL.get(), SoundSource.HOSTILE, 1.2f, 0.9f);
        player.m_213846_(Component.m_237110_("roadtolaughtale.haki.out",
                        who, String.format(Locale.ROOT, "%.1f", ticks / 20.0))
                .m_130940_(ChatFormatting.DARK_RED));
        return true;
    }

    // -------- Assommement par le haki du mod de base --------

    /**
     * Vrai pour le capitaine, Gol D. Roger, les porteurs du haki des rois, les mini-boss, rivaux
     * et entités marquées haki, ainsi que toute entité de plus de 80 PV max.
     */
    public static boolean resistsHakiKnockout(LivingEntity entity) {
        if (entity instanceof CaptainEntity || entity instanceof GolDRogerEntity) return true;
        if (king(entity)) return true;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128441_("RoadToLaughTaleMiniBoss") || tag.m_128441_("RoadToLaughTaleRival")
                || tag.m_128441_("RoadToLaughTaleHaki")) {
            return true;
        }
        // Any entity above 80 max health resists, even without a tag.
        return entity.m_21233_() > 80f;
    }

    @SubscribeEvent
    public static void onHakiKnockoutPre(HakiKnockoutEvent.Pre event) {
        LivingEntity entity = event.getEntity();
        // The event is canceled only when it allows cancellation.
        if (entity != null && resistsHakiKnockout(entity) && event.isCancelable()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHakiKnockoutPost(HakiKnockoutEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim instanceof TownsfolkEntity npc
                && npc.m_9236_() instanceof ServerLevel level) {
            int ticks = event.getKnockdownTimer();
            // A missing or non-positive timer becomes 100 ticks, which is five seconds.
            if (ticks <= 0) ticks = 100;
            BossMoves.knock(level, npc, ticks);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() != ModEffects.UNCONSCIOUS.get()) return;
        LivingEntity victim = event.getEntity();
        // Players are never denied here, so the base mod's unconsciousness still applies to them.
        if (victim != null && !(victim instanceof Player) && resistsHakiKnockout(victim)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance().m_19544_() != ModEffects.UNCONSCIOUS.get()) return;
        LivingEntity victim = event.getEntity();
        if (victim instanceof TownsfolkEntity npc
                && npc.m_9236_() instanceof ServerLevel level) {
            int ticks = event.getEffectInstance().m_19557_();
            // A non-positive duration falls back to 100 ticks, as in the knockout handler.
            if (ticks <= 0) ticks = 100;
            BossMoves.knock(level, npc, ticks);
        }
    }

}
