package xyz.sysaro.roadtolaughtale.cinematic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

/**
 * Une cinematique ecrite en JSON.
 *
 * Chaque position est exprimee dans un espace (voir Space). La rotation par le yaw de l'ancre se fait a la resolution (toWorld), jamais a la lecture, pour que le meme fichier joue dans tous les sens.
 */
public final class CinematicDef {

    /** Repere dans lequel une position est exprimee. */
    public enum Space {

        /** Relatif a l'ancre, tourne selon son yaw. */
        ANCHOR,
        /** Coordonnees monde absolues. */
        WORLD,
        /** Relatif a la position du joueur (l'ancre a defaut), tourne selon le yaw de l'ancre. */
        PLAYER,
        /** Relatif au point de focus (l'ancre a defaut), tourne selon le yaw de l'ancre. */
        FOCUS;

        /**
         * Matching ignores case. An unknown name falls back silently and does not fail the parse.
         */
        static Space parse(@Nullable String name, Space fallback) {
            if (name == null || name.isEmpty()) {
                return fallback;
            }
            for (Space space : values()) {
                if (space.name().equalsIgnoreCase(name)) {
                    return space;
                }
            }
            return fallback;
        }
    }

    /** Etape de trajectoire de la camera au tick `t`. */
    public record Keyframe(
            int t, Vec3 pos, Space space, @Nullable Vec3 look, Space lookSpace,
            float yaw, float pitch, float fov, float roll, boolean cut, String ease) {
    }

    /** Une action a un instant donne ; `data` garde l'objet JSON complet pour les champs propres au type. */
    public record Event(int t, String type, JsonObject data) {
    }

    /**
     * Scene fixe sur laquelle la cinematique se joue, decrite en coordonnees absolues.
     */
    public record Stage(ResourceLocation dimension, Vec3 pos, float yaw, int at, Vec3 anchor) {
    }

    public final ResourceLocation id;
    public final String json;
    public final int duration;
    public final boolean skippable;
    public final boolean hidePlayers;
    public final boolean clearVoices;
    public final boolean freezeFocus;
    public final boolean placeholder;
    public final int startColor;
    @Nullable
    public final Stage stage;
    public final List<Keyframe> camera;
    public final List<Event> events;
    public final List<String> afterVoices;

    private CinematicDef(ResourceLocation id, String json, JsonObject root) {
        this.id = id;
        this.json = json;
        // Duration defaults to 100 ticks; 0 or a negative value becomes 1.
        this.duration = Math.max(1, GsonHelper.m_13824_(root, "duration", 100));
        this.skippable = GsonHelper.m_13855_(root, "skippable", true);
        this.hidePlayers = GsonHelper.m_13855_(root, "hide_players", false);
        this.clearVoices = GsonHelper.m_13855_(root, "clear_voices", false);
        this.freezeFocus = GsonHelper.m_13855_(root, "freeze_focus", false);
        this.placeholder = GsonHelper.m_13855_(root, "placeholder", false);
        // With no start_color, the value is 0, i.e. alpha zero.
        this.startColor = color(root, "start_color", 0);
        Stage parsedStage = null;
        if (root.has("stage")) {
            // Once "stage" is present, its dimension has no default and must be given; pos, yaw,
            // at and anchor default to zero.
            JsonObject s = GsonHelper.m_13930_(root, "stage");
            parsedStage = new Stage(
                    new ResourceLocation(GsonHelper.m_13906_(s, "dimension")),
                    vec(s, "pos", Vec3.f_82478_),
                    GsonHelper.m_13820_(s, "yaw", 0f),
                    GsonHelper.m_13824_(s, "at", 0),
                    vec(s, "anchor", Vec3.f_82478_));
        }
        this.stage = parsedStage;

        List<Keyframe> keys = new ArrayList<>();
        if (root.has("camera")) {
            // Inheritance follows file order, before sorting. A keyframe inherits from the one
            // written above it, not from the one earlier in time.
            Keyframe previous = null;
            for (JsonElement element : GsonHelper.m_13933_(root, "camera")) {
                Keyframe key = keyframe(element.getAsJsonObject(), previous);
                keys.add(key);
                previous = key;
            }
        }
        // List.sort is stable, so keyframes with equal t keep their file order.
        keys.sort(Comparator.comparingInt(Keyframe::t));
        this.camera = Collections.unmodifiableList(keys);

        List<Event> list = new ArrayList<>();
        if (root.has("events")) {
            for (JsonElement element : GsonHelper.m_13933_(root, "events")) {
                JsonObject obj = element.getAsJsonObject();
                // An event's t defaults to 0, and type must be present.
                list.add(new Event(GsonHelper.m_13824_(obj, "t", 0),
                        GsonHelper.m_13906_(obj, "type"), obj));
            }
        }
        // The sort is stable, so events on the same tick keep their file order.
        list.sort(Comparator.comparingInt(Event::t));
        this.events = Collections.unmodifiableList(list);

        List<String> after = new ArrayList<>();
        if (root.has("after_voices")) {
            for (JsonElement element : GsonHelper.m_13933_(root, "after_voices")) {
                after.add(element.getAsString());
            }
        }
        this.afterVoices = Collections.unmodifiableList(after);
    }

    public static CinematicDef parse(ResourceLocation id, String json) {
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonObject()) {
            // A top-level array or primitive is rejected here; malformed text already fails in the
            // parser.
            throw new JsonParseException("cinematic " + id + " : un objet JSON est attendu");
        }
        return new CinematicDef(id, json, element.getAsJsonObject());
    }

    /** Les champs absents heritent du keyframe precedent (sauf t, cut et ease ; un cut oublie le look). */
    private static Keyframe keyframe(JsonObject obj, @Nullable Keyframe previous) {
        Space space = Space.parse(GsonHelper.m_13851_(obj, "space", null),
                previous != null ? previous.space() : Space.ANCHOR);
        Vec3 pos = vec(obj, "pos", previous != null ? previous.pos() : Vec3.f_82478_);
        // An explicit look always wins. Otherwise the previous look carries over, unless this
        // keyframe is a cut, in which case look is null.
        Vec3 look = obj.has("look")
                ? vec(obj, "look", Vec3.f_82478_)
                : (previous != null && !GsonHelper.m_13855_(obj, "cut", false)
                ? previous.look() : null);
        // The previous lookSpace is inherited only together with an inherited look. A newly given
        // look defaults to this keyframe's own space.
        Space lookSpace = Space.parse(GsonHelper.m_13851_(obj, "look_space", null),
                !obj.has("look") && previous != null ? previous.lookSpace() : space);
        float yaw = GsonHelper.m_13820_(obj, "yaw", previous != null ? previous.yaw() : 0f);
        float pitch = GsonHelper.m_13820_(obj, "pitch", previous != null ? previous.pitch() : 0f);
        // With no fov anywhere in the chain, fov is 70.
        float fov = GsonHelper.m_13820_(obj, "fov", previous != null ? previous.fov() : 70f);
        float roll = GsonHelper.m_13820_(obj, "roll", previous != null ? previous.roll() : 0f);
        return new Keyframe(
                GsonHelper.m_13824_(obj, "t", 0),
                pos, space, look, lookSpace, yaw, pitch, fov, roll,
                GsonHelper.m_13855_(obj, "cut", false),
                GsonHelper.m_13851_(obj, "ease", "linear"));
    }

    public static Vec3 vec(JsonObject obj, String key, Vec3 fallback) {
        // A missing key, a non-array value or fewer than 3 entries gives the fallback; entries
        // beyond the third are ignored.
        if (!obj.has(key) || !obj.get(key).isJsonArray()) {
            return fallback;
        }
        JsonArray array = obj.getAsJsonArray(key);
        if (array.size() < 3) {
            return fallback;
        }
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    /** "#RRGGBB" ou "#AARRGGBB". */
    public static int color(JsonObject obj, String key, int fallback) {
        String text = GsonHelper.m_13851_(obj, key, null);
        if (text == null) {
            return fallback;
        }
        try {
            // The leading "#" is optional.
            String hex = text.startsWith("#") ? text.substring(1) : text;
            long value = Long.parseLong(hex, 16);
            // Up to six digits get full alpha added: "#FF8000" becomes 0xFFFF8000. Longer values
            // are taken as they are: "80000000" keeps alpha 0x80.
            return hex.length() <= 6 ? (int) (0xFF000000L | value) : (int) value;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Rotation d'un point LOCAL autour de l'axe Y. yaw 0 : +Z reste +Z ; 90 : +Z devient -X. */
    public static Vec3 rotate(Vec3 local, float yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // At yaw 90, (0,0,1) becomes (-1,0,0) and (1,0,0) becomes (0,0,1). Y is never changed.
        return new Vec3(
                local.f_82479_ * cos - local.f_82481_ * sin,
                local.f_82480_,
                local.f_82479_ * sin + local.f_82481_ * cos);
    }

    /**
     * Resout une position d'un espace en coordonnees monde. `player` et `focus` peuvent etre null : l'ancre les remplace.
     */
    public static Vec3 toWorld(Vec3 local, Space space, Vec3 anchor, float anchorYaw,
                               @Nullable Vec3 player, @Nullable Vec3 focus) {
        return switch (space) {
            // WORLD ignores both the anchor and its yaw.
            case WORLD -> local;
            case PLAYER -> (player != null ? player : anchor).m_82549_(rotate(local, anchorYaw));
            case FOCUS -> (focus != null ? focus : anchor).m_82549_(rotate(local, anchorYaw));
            case ANCHOR -> anchor.m_82549_(rotate(local, anchorYaw));
        };
    }
}
