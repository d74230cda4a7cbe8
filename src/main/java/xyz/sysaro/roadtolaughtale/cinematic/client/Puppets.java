package xyz.sysaro.roadtolaughtale.cinematic.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/**
 * Entites de cinematique qui tiennent un point precis de la carte. Elles sont
 * cote client seulement, et leur identifiant est tres negatif pour ne jamais
 * heurter un vrai id d'entite.
 */
final class Puppets {
    /**
     * Counter decremented on each call, so ids run -1000000, -1000001, -1000002 and so on; puppets
     * and lightning bolts share it.
     */
    private static int nextId = -1_000_000;

    /**
     * base is the resting position and is overwritten as a path advances; path, when set, starts
     * with the base at the time move was called; moveStart and moveDuration are in the same clock
     * units as tick's now; phase offsets the bounce so puppets do not hop in sync.
     */
    private static final class Puppet {
        final Entity entity;
        Vec3 base;
        float yaw;
        float pitch;
        @Nullable List<Vec3> path;
        int moveStart;
        int moveDuration;
        boolean faceMove;
        boolean bounce;
        float phase;

        Puppet(Entity entity, Vec3 base, float yaw) {
            this.entity = entity;
            this.base = base;
            this.yaw = yaw;
        }
    }

    /**
     * Insertion order is kept, so prefix matches and tick visit puppets in spawn order; spawning
     * an existing name replaces its entry.
     */
    private final Map<String, Puppet> puppets = new LinkedHashMap<>();

    /**
     * Post-decrement returns the current value and then lowers the counter for the next caller.
     */
    static int nextId() {
        return nextId--;
    }

    // Spawner

    void spawn(ClientLevel level, String name, JsonObject data, Vec3 pos, float yaw) {
        // The type comes from the "entity" key, villager by default; an unknown type logs a
        // warning and returns before any existing puppet of the same name is touched.
        ResourceLocation typeId = ResourceLocation.m_135820_(
                GsonHelper.m_13851_(data, "entity", "minecraft:villager"));
        EntityType<?> type = typeId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) {
            RoadToLaughTale.LOGGER.warn("Cinematique : type d'entite inconnu {}", typeId);
            return;
        }
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return;
        }
        // Runs only after the new entity exists, so a failed spawn leaves the previous puppet in
        // place; the name goes through match, so a name ending in "*" would clear every puppet
        // with that prefix.
        remove(level, name);
        entity.m_20234_(nextId());
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0);
        entity.m_5616_(yaw);
        if (entity instanceof LivingEntity living) {
            living.m_5618_(yaw);
            living.f_20884_ = yaw;
            living.f_20886_ = yaw;
        }
        if (entity instanceof Mob mob) {
            mob.m_21557_(true);
        }
        entity.m_20225_(true);
        entity.m_20331_(true); // invincible
        configure(entity, data);
        level.m_104627_(entity.m_19879_(), entity);
        Puppet puppet = new Puppet(entity, pos, yaw);
        puppet.pitch = GsonHelper.m_13820_(data, "pitch", 0f);
        // Spreads bounce phases over roughly one sine period: a hash of 1000 gives 1000 % 628 =
        // 372, so phase 3.72.
        puppet.phase = (Math.abs(name.hashCode()) % 628) / 100f;
        puppets.put(name, puppet);
    }

    /** Personnalise l'apparence : kind/variant pour les badauds, role pour les PNJ. */
    private static void configure(Entity entity, JsonObject data) {
        // kind and variant are applied only when "kind" is present, variant defaulting to 0; a
        // role id that byId does not resolve is ignored; the name tag is hidden unless "show_name"
        // is true.
        if (entity instanceof TownsfolkEntity townsfolk && data.has("kind")) {
            townsfolk.setKind(Kind.byId(GsonHelper.m_13906_(data, "kind")));
            townsfolk.setVariant(GsonHelper.m_13824_(data, "variant", 0));
        }
        if (entity instanceof StoryNpcEntity npc && data.has("role")) {
            NpcRole role = NpcRole.byId(GsonHelper.m_13906_(data, "role"));
            if (role != null) {
                npc.setRole(role);
            }
        }
        if (!GsonHelper.m_13855_(data, "show_name", false)) {
            entity.m_6593_(null);
            entity.m_20340_(false);
        }
    }

    /** Remplit une zone de badauds : facons variees, orientations varies. */
    void crowd(ClientLevel level, JsonObject data, Vec3 corner0, Vec3 corner1, @Nullable Vec3 facing, float baseYaw) {
        // count defaults to 20, spacing to 1.3 and is never below 0.8, and the same "seed"
        // (default 1) drives both the jitter RNG and the shuffle, so one seed always gives the
        // same crowd.
        String prefix = GsonHelper.m_13851_(data, "prefix", "crowd");
        int count = GsonHelper.m_13824_(data, "count", 20);
        double spacing = Math.max(0.8, GsonHelper.m_144742_(data, "spacing", 1.3));
        RandomSource random = RandomSource.m_216335_(GsonHelper.m_13828_(data, "seed", 1));
        List<String> kinds = new ArrayList<>();
        if (data.has("kinds")) {
            for (JsonElement element : GsonHelper.m_13933_(data, "kinds")) {
                kinds.add(element.getAsString());
            }
        }
        // Grid spans the x/z rectangle at corner0's height: corners 0 and 4 with spacing 1.3 give
        // x at 0, 1.3, 2.6 and 3.9, so 4 by 4 = 16 spots and a count of 20 yields only 16 puppets.
        double minX = Math.min(corner0.f_82479_, corner1.f_82479_), maxX = Math.max(corner0.f_82479_, corner1.f_82479_);
        double minZ = Math.min(corner0.f_82481_, corner1.f_82481_), maxZ = Math.max(corner0.f_82481_, corner1.f_82481_);
        List<Vec3> spots = new ArrayList<>();
        for (double x = minX; x <= maxX; x += spacing) {
            for (double z = minZ; z <= maxZ; z += spacing) {
                // Offsets each spot by up to a quarter of the spacing either way so rows do not
                // look ruled.
                double jx = (random.m_188500_() - 0.5) * spacing * 0.5;
                double jz = (random.m_188500_() - 0.5) * spacing * 0.5;
                spots.add(new Vec3(x + jx, corner0.f_82480_, z + jz));
            }
        }
        // Shuffling before taking the first count spots spreads a small crowd over the whole area
        // instead of filling the first rows.
        Collections.shuffle(spots, new Random(GsonHelper.m_13828_(data, "seed", 1)));
        float jitter = GsonHelper.m_13820_(data, "yaw_jitter", 20f);
        for (int i = 0; i < Math.min(count, spots.size()); i++) {
            Vec3 spot = spots.get(i);
            // Faces the facing point when given, otherwise baseYaw, then adds up to half of
            // yaw_jitter either way (default 20, so plus or minus 10 degrees).
            float yaw = baseYaw;
            if (facing != null) {
                yaw = yawTo(spot, facing);
            }
            yaw += (random.m_188501_() - 0.5f) * jitter;
            // Each puppet gets its own copy so the random kind, variant and pitch do not leak into
            // the shared data; pitch lands between -8 and -18.
            JsonObject one = data.deepCopy();
            if (!kinds.isEmpty()) {
                one.addProperty("kind", kinds.get(random.m_188503_(kinds.size())));
                one.addProperty("variant", random.m_188503_(4));
            }
            one.addProperty("pitch", -8f - random.m_188501_() * 10f);
            // Names are prefix plus index, such as crowd0 to crowd15, so running the same crowd
            // again replaces those puppets.
            spawn(level, prefix + i, one, spot, yaw);
        }
    }

    /** Foudre purement visuelle : point d'impact lumineux sans aucun degat. */
    static void lightning(ClientLevel level, Vec3 at) {
        // The bolt is not stored in the puppets map, so tick and clear never manage it.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        bolt.m_20234_(nextId());
        bolt.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        bolt.m_20874_(true); // cosmetique : pas de degats
        level.m_104627_(bolt.m_19879_(), bolt);
    }

    /**
     * The map entry is dropped in every case, but the entity is discarded only if it still belongs
     * to the given level.
     */
    void remove(ClientLevel level, String pattern) {
        for (String name : match(pattern)) {
            Puppet puppet = puppets.remove(name);
            if (puppet != null && puppet.entity.m_9236_() == level) {
                level.m_171642_(puppet.entity.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
    }

    /**
     * The path is prefixed with the current base so motion starts where the puppet stands;
     * duration is held at 1 or more because tick divides by it.
     */
    void move(String pattern, List<Vec3> path, int now, int duration, boolean faceMove) {
        for (String name : match(pattern)) {
            Puppet puppet = puppets.get(name);
            List<Vec3> full = new ArrayList<>(path.size() + 1);
            full.add(puppet.base);
            full.addAll(path);
            puppet.path = full;
            puppet.moveStart = now;
            puppet.moveDuration = Math.max(1, duration);
            puppet.faceMove = faceMove;
        }
    }

    /**
     * A target point takes priority over an explicit yaw. Pitch is taken from eye height: a target
     * 3 above the eye and 4 away horizontally gives atan2(3, 4) of about 36.9 degrees, so pitch
     * -36.9, looking up.
     */
    void face(String pattern, @Nullable Vec3 targetPos, @Nullable Float yaw) {
        for (String name : match(pattern)) {
            Puppet puppet = puppets.get(name);
            if (targetPos != null) {
                puppet.yaw = yawTo(puppet.base, targetPos);
                Vec3 eye = puppet.base.m_82520_(0, puppet.entity.m_20192_(), 0);
                Vec3 d = targetPos.m_82546_(eye);
                puppet.pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                        Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            } else if (yaw != null) {
                puppet.yaw = yaw;
            }
        }
    }

    /**
     * Entities that are not GeoEntity are skipped without error.
     */
    void anim(String pattern, @Nullable String controller, String animation) {
        for (String name : match(pattern)) {
            Entity entity = puppets.get(name).entity;
            if (entity instanceof GeoEntity geo) {
                geo.triggerAnim(controller, animation);
            }
        }
    }

    /**
     * bounce is applied even when action is null. Townsfolk map action names to codes, with
     * unknown names giving 0; a StoryNpcEntity reacts only to "talk".
     */
    void action(String pattern, @Nullable String action, @Nullable Boolean bounce) {
        for (String name : match(pattern)) {
            Puppet puppet = puppets.get(name);
            if (bounce != null) {
                puppet.bounce = bounce;
            }
            if (action == null) {
                continue;
            }
            if (puppet.entity instanceof TownsfolkEntity townsfolk) {
                int act = switch (action) {
                    case "sit" -> 4;
                    case "work" -> 2;
                    case "sleep" -> 5;
                    case "cheer" -> 6;
                    case "talk" -> 1;
                    default -> 0;
                };
                townsfolk.setAction(act, 0);
            } else if (puppet.entity instanceof StoryNpcEntity npc && "talk".equals(action)) {
                npc.talk(100000);
            }
        }
    }

    // Boucle

    void tick(ClientLevel level, int now) {
        // Stale puppets are dropped first so the loop below never moves an entity from another
        // level or one already removed.
        puppets.values().removeIf(p -> p.entity.m_9236_() != level || p.entity.m_213877_());
        for (Puppet puppet : puppets.values()) {
            Entity entity = puppet.entity;
            Vec3 pos = puppet.base;
            float yaw = puppet.yaw;
            if (puppet.path != null) {
                // Progress along the path, clamped to 0..1: moveStart 100, duration 40 and now 120
                // give u = 0.5.
                float u = Mth.m_14036_((float) (now - puppet.moveStart) / puppet.moveDuration, 0f, 1f);
                Vec3 next = along(puppet.path, u);
                // Turning needs a squared step above 1.0E-4, that is a move of over 0.01 block, so
                // a stalled puppet keeps its yaw instead of taking one from a zero vector.
                if (puppet.faceMove && next.m_82557_(pos) > 1.0E-4) {
                    yaw = yawTo(pos, next);
                    puppet.yaw = yaw;
                }
                pos = next;
                // At the end the path is cleared and the final point stays as base, so a later
                // move starts from there.
                if (u >= 1f) {
                    puppet.path = null;
                }
                puppet.base = pos;
            }
            // Only the rendered height bounces; base keeps the resting y.
            double y = pos.f_82480_;
            if (puppet.bounce) {
                // Petite impulsion periodique : le comparse est vivant et acclame
                y += Math.max(0.0, Math.sin(now * 0.55 + puppet.phase)) * 0.35;
            }
            // Position and rotation are rewritten on every call, which overrides any movement the
            // entity would make itself.
            entity.m_6034_(pos.f_82479_, y, pos.f_82481_);
            entity.m_146922_(yaw);
            entity.m_146926_(puppet.pitch);
            entity.m_5616_(yaw);
            if (entity instanceof LivingEntity living) {
                living.m_5618_(yaw);
                living.m_267651_(false);
            }
        }
    }

    /** Retire toutes les entites (fin de cinematique, changement de carte...). */
    void clear(@Nullable ClientLevel level) {
        // Puppets whose entity sits in another level, or every puppet when level is null, are
        // forgotten without being discarded.
        if (level != null) {
            for (Puppet puppet : puppets.values()) {
                // Ne retire que les entites de ce niveau.
                if (puppet.entity.m_9236_() == level) {
                    level.m_171642_(puppet.entity.m_19879_(), Entity.RemovalReason.DISCARDED);
                }
            }
        }
        puppets.clear();
    }

    /**
     * A trailing "*" matches every name with that prefix, so "*" alone matches all; otherwise only
     * an exact existing name. A new list is returned, so callers may remove from the map while
     * looping over it.
     */
    private List<String> match(String pattern) {
        List<String> names = new ArrayList<>();
        if (pattern.endsWith("*")) {
            String prefix = pattern.substring(0, pattern.length() - 1);
            for (String name : puppets.keySet()) {
                if (name.startsWith(prefix)) {
                    names.add(name);
                }
            }
        } else if (puppets.containsKey(pattern)) {
            names.add(pattern);
        }
        return names;
    }

    // Geometrie

    /** Lit une liste de points [x, y, z] et les convertit en coordonnees du monde. */
    static List<Vec3> path(JsonArray array, Function<Vec3, Vec3> toWorld) {
        // Each element must be an array with at least three numbers; toWorld maps these local
        // coordinates into the world.
        List<Vec3> points = new ArrayList<>();
        for (JsonElement element : array) {
            JsonArray p = element.getAsJsonArray();
            points.add(toWorld.apply(new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble())));
        }
        return points;
    }

    /** Position lissee par spline le long du chemin, pour u entre 0 et 1. */
    private static Vec3 along(List<Vec3> path, float u) {
        if (path.size() == 1) {
            return path.get(0);
        }
        // With 4 points and u = 0.5, scaled is 1.5, so segment 1 at local 0.5 between points 1 and
        // 2; u = 1 gives scaled 3, clamped to segment 2 at local 1, the last point. before and
        // after reuse the end points at the path ends.
        float scaled = u * (path.size() - 1);
        int i = Math.min(path.size() - 2, (int) Math.floor(scaled));
        float local = scaled - i;
        Vec3 before = path.get(Math.max(0, i - 1));
        Vec3 from = path.get(i);
        Vec3 to = path.get(i + 1);
        Vec3 after = path.get(Math.min(path.size() - 1, i + 2));
        return CameraPath.spline(before, from, to, after, local);
    }

    /**
     * A target straight along +Z gives atan2(1, 0) = 90, so yaw 0; one along +X gives yaw -90.
     */
    static float yawTo(Vec3 from, Vec3 to) {
        // -90 compense l'axe : Minecraft tourne vers -X quand le yaw augmente
        return (float) Math.toDegrees(Math.atan2(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)) - 90f;
    }
}
