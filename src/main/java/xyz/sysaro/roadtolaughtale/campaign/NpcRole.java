package xyz.sysaro.roadtolaughtale.campaign;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.RawAnimation;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.story.VoiceLine.Speaker;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;

/**
 * Personnages-cles cliquables, chacun ancre sur son ile de campagne.
 * <p>
 * Un seul type d'entite ({@code StoryNpcEntity}) pour tous — la taille (scale), l'identifiant,
 * la couleur du nom et la geometrie/animations/texture GeckoLib sont derives du role : chaque
 * role a son modele {@code npc_<id>} et ses animations idle/walk/talk.
 */
public enum NpcRole {
    ICEBURG("iceburg", StoryIsland.WATER_7, 1.00f, true, ChatFormatting.DARK_AQUA, Speaker.ICEBURG),
    SHIPWRIGHT("shipwright", StoryIsland.WATER_7, 1.00f, true, ChatFormatting.GOLD, Speaker.SHIPWRIGHT),
    VIVI("vivi", StoryIsland.ALABASTA, 0.95f, true, ChatFormatting.AQUA, Speaker.VIVI),
    COBRA("cobra", StoryIsland.ALABASTA, 1.05f, false, ChatFormatting.YELLOW, Speaker.COBRA),
    GAN_FALL("gan_fall", StoryIsland.SKYPIEA, 1.00f, true, ChatFormatting.GRAY, Speaker.GAN_FALL),
    CONIS("conis", StoryIsland.SKYPIEA, 0.92f, true, ChatFormatting.WHITE, Speaker.CONIS),
    RAYLEIGH("rayleigh", StoryIsland.SABAODY, 1.00f, false, ChatFormatting.WHITE, Speaker.RAYLEIGH),
    COATER("coater", StoryIsland.SABAODY, 0.97f, true, ChatFormatting.LIGHT_PURPLE, Speaker.COATER),
    /** Ile des Hommes-Poissons — un (tres) grand colosse (~1,7×), statique. */
    NEPTUNE("neptune", StoryIsland.FISHMAN_ISLAND, 1.70f, false, ChatFormatting.DARK_GREEN, Speaker.NEPTUNE),
    /** Ile des Hommes-Poissons — un homme-poisson grand (~1,25×). */
    JINBE("jinbe", StoryIsland.FISHMAN_ISLAND, 1.25f, true, ChatFormatting.BLUE, Speaker.JINBE),
    /** Ohara — le dernier historien ; pas d'ile de campagne. */
    HISTORIAN("historian", null, 0.95f, true, ChatFormatting.DARK_PURPLE, Speaker.HISTORIAN),
    /**
     * Lucci's lines are voiced through the HATTORI speaker, not a speaker named after the role.
     */
    LUCCI("lucci", StoryIsland.WATER_7, 1.05f, true, ChatFormatting.DARK_GRAY, Speaker.HATTORI),
    KAKU("kaku", StoryIsland.WATER_7, 1.0f, true, ChatFormatting.GOLD, Speaker.KAKU),
    KALIFA("kalifa", StoryIsland.WATER_7, 0.98f, true, ChatFormatting.LIGHT_PURPLE, Speaker.KALIFA),
    BLUENO("blueno", StoryIsland.WATER_7, 1.10f, false, ChatFormatting.DARK_GREEN, Speaker.BLUENO);

    /** Ordre canonique stable. */
    public static final NpcRole[] ALL = values();

    private final String id;
    /** {@code null} pour {@link #HISTORIAN}. */
    @Nullable private final StoryIsland island;
    private final float scale;
    /** Deambule-t-il ? Faux = statique. */
    private final boolean wanders;
    private final ChatFormatting color;
    private final Speaker speaker;
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animations;
    private final RawAnimation idle;
    private final RawAnimation walk;
    private final RawAnimation talk;

    NpcRole(String id, @Nullable StoryIsland island, float scale, boolean wanders, ChatFormatting color, Speaker speaker) {
        this.id = id;
        this.island = island;
        this.scale = scale;
        this.wanders = wanders;
        this.color = color;
        this.speaker = speaker;
        // Every asset path comes from the id. For example, "vivi" gives geo/npc_vivi.geo.json,
        // textures/entity/npc_vivi.png and animations/npc_vivi.animation.json. Renaming an id
        // means renaming those files too.
        String name = "npc_" + id;
        this.model = RoadToLaughTale.id("geo/" + name + ".geo.json");
        this.texture = RoadToLaughTale.id("textures/entity/" + name + ".png");
        this.animations = RoadToLaughTale.id("animations/" + name + ".animation.json");
        // noms des animations, prefixes par le role.
        this.idle = RawAnimation.begin().thenLoop("animation." + name + ".idle");
        this.walk = RawAnimation.begin().thenLoop("animation." + name + ".walk");
        this.talk = RawAnimation.begin().thenLoop("animation." + name + ".talk");
    }

    public String getId() { return id; }
    /** Ile de campagne d'ancrage, ou {@code null} pour l'historien. */
    @Nullable
    public StoryIsland getIsland() { return island; }
    public float getScale() { return scale; }
    public boolean wanders() { return wanders; }
    public Speaker getSpeaker() { return speaker; }
    /**
     * The translation key is "entity.roadtolaughtale.npc.<id>", styled with the role's colour. A
     * new Component is built on each call.
     */
    public Component getName() { return Component.m_237115_("entity.roadtolaughtale.npc." + id).m_130940_(color); }
    public ResourceLocation getModel() { return model; }
    public ResourceLocation getTexture() { return texture; }
    public ResourceLocation getAnimations() { return animations; }
    public RawAnimation idleAnimation() { return idle; }
    public RawAnimation walkAnimation() { return walk; }
    public RawAnimation talkAnimation() { return talk; }

    /** Fait partie du CP9 de Water 7 (Lucci, Kaku, Kalifa, Blueno) ? */
    public boolean isCp9() {
        // The CP9 membership list is fixed here. The spawner stops anchoring these roles once the
        // CP9 is unmasked, so a new member must be added here as well.
        return this == LUCCI || this == KAKU || this == KALIFA || this == BLUENO;
    }

    /** Index modulo le nombre de roles. */
    public static NpcRole byIndex(int index) {
        // floorMod wraps any int into range, negatives included. With the 15 roles, byIndex(-1)
        // gives BLUENO and byIndex(15) gives ICEBURG. ALL follows declaration order, so inserting
        // or reordering constants changes which role an index maps to.
        return ALL[Math.floorMod(index, ALL.length)];
    }

    /** Recherche par id (sans casse) ; {@code null} si inconnu. */
    @Nullable
    public static NpcRole byId(@Nullable String id) {
        if (id == null) return null;
        for (NpcRole role : ALL) {
            // The first case-insensitive match wins, so "VIVI" finds VIVI. Ids must stay unique
            // for this to be unambiguous.
            if (role.id.equalsIgnoreCase(id)) return role;
        }
        return null;
    }
}
