package xyz.sysaro.roadtolaughtale.world;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;

/**
 * ERE DU MONDE (opt) — le palier du monde monte avec le temps passé ({@code ERA_TICKS} par
 * palier) plus les exploits accomplis, plafonné à {@code MAX}. À chaque franchissement, les
 * joueurs sont prévenus et la nouvelle est publiée. Les capitaines et les mobs marqués
 * reçoivent, en rejoignant le monde, des bonus proportionnels au palier ; au palier 3 puis 6,
 * les capitaines gagnent des drapeaux de Haki. Tout est persisté dans l'état du monde.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class WorldEra {

    /** Durée de jeu (en ticks) d'un palier. */
    private static final long ERA_TICKS = 192000L;
    public static final int MAX = 10;
    private static final String TAG_ERA = "RoadToLaughTaleEra";

    /**
     * These UUIDs must stay fixed: boost removes the modifier by id before re-adding it, so a new
     * id would leave old bonuses stacked on saved mobs.
     */
    private static final UUID HEALTH = UUID.fromString("7b1e0c52-93a4-4f0e-8d55-3f6c1a2b9e01");
    private static final UUID DAMAGE = UUID.fromString("7b1e0c52-93a4-4f0e-8d55-3f6c1a2b9e02");
    private static final UUID SPEED = UUID.fromString("7b1e0c52-93a4-4f0e-8d55-3f6c1a2b9e03");

    /** Données du monde : le palier annoncé (-1 = jamais) et le nombre d'exploits. */
    private static final class Data extends SavedData {
        /**
         * -1 marks that no era has ever been recorded, which is distinct from era 0; load keeps -1
         * when the key is absent.
         */
        int told = -1;
        int feats;

        static Data get(MinecraftServer s) {
            return s.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "roadtolaughtale_era");
        }

        static Data load(CompoundTag tag) {
            Data d = new Data();
            d.told = tag.m_128441_("Told") ? tag.m_128451_("Told") : -1;
            d.feats = tag.m_128451_("Feats");
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Told", told);
            tag.m_128405_("Feats", feats);
            return tag;
        }
    }

    private WorldEra() {}

    public static int level(MinecraftServer server) {
        ServerLevel ow = server.m_129783_();
        if (!RTLGameRules.bool(ow, RTLGameRules.WORLD_GROWS)) return 0;
        // Integer division plus feats, capped at MAX. For example, 400000 ticks / 192000 = 2, plus
        // 3 feats gives era 5. When the rule is off this returns 0, which the tick handler treats
        // as a drop.
        return (int) Math.min(MAX, ow.m_46467_() / ERA_TICKS + Data.get(server).feats);
    }

    /** Compte un exploit et l'annonce à tous les joueurs. */
    public static void feat(MinecraftServer server, ServerPlayer player, Component whatFell) {
        if (!RTLGameRules.bool(server.m_129783_(), RTLGameRules.WORLD_GROWS)) return;
        // Because time alone can reach MAX, feats stop accumulating once the cap is hit.
        if (level(server) >= MAX) return;     // déjà au sommet : rien à ébranler
        Data d = Data.get(server);
        d.feats++;
        d.m_77762_();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237110_("roadtolaughtale.era.feat",
                    player.m_7755_(), whatFell).m_130940_(ChatFormatting.DARK_RED));
        }
    }

    /** Commande de debug/dev : ajoute (ou retire) des exploits et renvoie le palier obtenu. */
    public static int debugAdd(MinecraftServer server, int eras) {
        Data d = Data.get(server);
        // Clamped so feats never go negative, even for a large removal.
        d.feats = Math.max(0, d.feats + eras);
        d.m_77762_();
        return level(server);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        // This runs once every 200 ticks, at a fixed offset within each window.
        if (server.m_129783_().m_46467_() % 200L != 91L) return;    // audit : toutes les 10 s
        Data d = Data.get(server);
        int now = level(server);
        // Without this step, the first check on an existing world would announce every era already
        // reached.
        if (d.told < 0) {
            d.told = now;        // premier passage : on retient le palier sans annonce
            d.m_77762_();
            return;
        }
        if (now > d.told) {
            d.told = now;
            d.m_77762_();
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                p.m_213846_(Component.m_237110_("roadtolaughtale.era.rise", now)
                        .m_130940_(ChatFormatting.DARK_RED));
                // This fires only when the era lands exactly on 3 or 6. A jump from 2 to 4 sends
                // no Haki message.
                if (now == 3 || now == 6) {
                    p.m_213846_(Component.m_237115_(
                            "roadtolaughtale.era.haki." + now).m_130940_(ChatFormatting.RED));
                }
            }
            WorldEventLog.post(server, NewsEvent.custom(
                    Component.m_237110_("roadtolaughtale.era.news.h", now),
                    Component.m_237110_("roadtolaughtale.era.news.b", now), 70));
        } else if (now < d.told) {
            // Lowering told means a later climb back up is announced again.
            d.told = now;        // le palier a baissé : pas d'annonce
            d.m_77762_();
        }
    }

    /** Ajoute/retire le bonus proportionnel d'UNE statistique (UUID fixe, idempotent). */
    private static void boost(Mob mob, Attribute attr, UUID id, double amount) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst == null) return;
        // Removing first makes repeated calls replace the bonus rather than stack it. An amount of
        // 0 leaves no modifier.
        inst.m_22120_(id);
        if (amount > 0) {
            inst.m_22125_(new AttributeModifier(id, "Road to Laugh Tale : ere du monde",
                    amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** Les capitaines et les mobs marqués prennent le palier actuel en rejoignant le monde. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel sl) || !(event.getEntity() instanceof Mob mob)) return;
        CompoundTag pd = mob.getPersistentData();
        boolean captain = pd.m_128441_("RoadToLaughTaleMiniBoss") || pd.m_128441_("RoadToLaughTaleRival");
        boolean boss = pd.m_128441_("RoadToLaughTaleFlag");
        if (!captain && !boss) return;
        applyEra(mob, level(sl.m_7654_()), captain);
    }

    private static void applyEra(Mob mob, int era, boolean captain) {
        CompoundTag pd = mob.getPersistentData();
        int applied = pd.m_128441_(TAG_ERA) ? pd.m_128451_(TAG_ERA) : 0;
        // A missing tag counts as era 0, so at era 0 an untouched mob is skipped.
        if (applied == era) return;
        // Read before max health changes, with a half-point tolerance.
        boolean wasNaked = mob.m_21223_() >= mob.m_21233_() - 0.5F;
        pd.m_128405_(TAG_ERA, era);
        // At era 4, a captain gets +28% health, +24% damage and +4% speed (MULTIPLY_TOTAL).
        double k = captain ? 0.07 : 0.05;
        boost(mob, Attributes.f_22276_, HEALTH, era * k);
        boost(mob, Attributes.f_22281_, DAMAGE, era * (captain ? 0.06 : 0.04));
        boost(mob, Attributes.f_22279_, SPEED, era * 0.01);
        if (wasNaked) mob.m_21153_(mob.m_21233_());     // un mob intact reste à pleine vie
        // Drapeaux de Haki des capitaines (bit 1 au palier 3, bit 2 au palier 6), persistés.
        if (captain) {
            // Bits are only ever added, so a lower era keeps earlier Haki flags.
            int haki = pd.m_128451_("RoadToLaughTaleHaki");
            if (era >= 3) haki |= 1;
            if (era >= 6) haki |= 2;
            if (haki != 0) pd.m_128405_("RoadToLaughTaleHaki", haki);
        }
    }
}
