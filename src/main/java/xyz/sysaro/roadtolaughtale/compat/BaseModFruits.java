package xyz.sysaro.roadtolaughtale.compat;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.entities.ai.goals.abilities.ProjectileAbilityWrapperGoal;

/**
 * Fruits du démon des capitaines, pris dans Mine Mine no Mi : le fruit donné au mob et les
 * techniques qu'il lance en combat.
 * <p>Un mob qui a déjà un fruit le garde. Si la base n'est pas disponible, un avertissement est
 * écrit une seule fois et le capitaine reste sans fruit de la base.</p>
 */
public final class BaseModFruits {

    /** Un fruit : sa clé de traduction, son objet dans le mod de base (ou rien), et ses techniques. */
    public record Fruit(String name, @Nullable String item, String... abilities) {
    }

    /** Fruit de chaque capitaine, par identifiant de boss. */
    private static final Map<String, Fruit> FRUITS = new LinkedHashMap<>();
    /**
     * Set on the first failure; later failures are not logged.
     */
    private static boolean warned;

    static {
        // Arguments are boss id, translation suffix, base item path or null, then ability paths;
        // insertion order is kept.
        put("eneru", "goro_goro", "goro_goro_no_mi", "el_thor", "sango");
        put("smoker", "moku_moku", "moku_moku_no_mi", "white_snake", "white_out", "white_blow");
        put("buggy", "bara_bara", "bara_bara_no_mi", "bara_bara_ho");
        put("mr_5", "bomu_bomu", "bomu_bomu_no_mi", "nose_fancy_cannon");
        put("mr_3", "doru_doru", "doru_doru_no_mi", "doru_doru_arts_mori", "candle_lock");
        put("wapol", "baku_baku", "baku_baku_no_mi", "bero_cannon");
        put("bellamy", "bane_bane", "bane_bane_no_mi", "spring_death_knock");
        put("foxy", "noro_noro", "noro_noro_no_mi", "noro_noro_beam");
        put("crocodile", "suna_suna", "suna_suna_no_mi", "desert_spada", "sables_pesado");
        put("gecko_moria", "kage_kage", "kage_kage_no_mi", "brick_bat", "black_box");
        put("magellan", "doku_doku", "doku_doku_no_mi", "hydra", "chloro_ball", "venom_road");
        put("caesar_clown", "gasu_gasu", "gasu_gasu_no_mi", "gastille", "gas_robe");
        put("doflamingo", "ito_ito", "ito_ito_no_mi", "tamaito", "overheat");
        put("s_bear", "nikyu_nikyu", "nikyu_nikyu_no_mi", "pad_ho", "ursus_shock");
        put("jack", "zou_zou_mammoth", "zou_zou_no_mi_model_mammoth", "trunk_shot");
        // No abilities listed: arm still gives the item but adds no AI goals.
        put("queen", "ryu_ryu_brachiosaurus", "ryu_ryu_no_mi_model_brachiosaurus");
        put("king", "ryu_ryu_pteranodon", "ryu_ryu_no_mi_model_pteranodon");
        // With a null item, arm does nothing for this boss, while name still returns a component.
        put("kaido", "uo_uo_seiryu", null);
        put("vander_decken", "mato_mato", null);
        put("cracker", "bisu_bisu", null);
        put("vasco_shot", "gabu_gabu", null);
        put("blackbeard", "yami_gura", "yami_yami_no_mi", "kurouzu", "black_hole", "dark_matter");
        put("luffy", "gomu_gomu", "gomu_gomu_no_mi", "gomu_gomu_no_pistol", "gomu_gomu_no_bazooka");
        put("chopper", "hito_hito", "hito_hito_no_mi");
        put("robin", "hana_hana", "hana_hana_no_mi");
        put("brook", "yomi_yomi", "yomi_yomi_no_mi");
        put("shiryu", "suke_suke", "suke_suke_no_mi");
        put("van_augur", "wapu_wapu", null);
        put("burgess", "riki_riki", null);
        put("doc_q", "shiku_shiku", null);
        put("catarina_devon", "inu_inu_kyubi", null);
        put("sanjuan_wolf", "deka_deka", "deka_deka_no_mi");
        put("avalo_pizarro", "shima_shima", null);
        put("big_mom", "soru_soru", null);
        put("katakuri", "mochi_mochi", "mochi_mochi_no_mi");
        put("smoothie", "shibo_shibo", null);
        put("perospero", "pero_pero", "pero_pero_no_mi", "candy_wave");
        put("oven", "netsu_netsu", "netsu_netsu_no_mi");
        put("daifuku", "hoya_hoya", null);
        put("ulti", "ryu_ryu_pachycephalosaurus", null);
        put("page_one", "ryu_ryu_spinosaurus", null);
        put("whos_who", "neko_neko_saber_tiger", null);
        put("law", "ope_ope", "ope_ope_no_mi");
        put("kid", "jiki_jiki", "jiki_jiki_no_mi", "punk_pistols");
        put("akainu", "magu_magu", "magu_magu_no_mi", "dai_funka", "ryusei_kazan");
        put("kizaru", "pika_pika", "pika_pika_no_mi", "yasakani_no_magatama", "amaterasu");
        put("aokiji", "hie_hie", "hie_hie_no_mi", "ice_ball", "ice_block_partisan", "ice_block_pheasant");
        put("fujitora", "zushi_zushi", "zushi_zushi_no_mi");
        put("sengoku", "hito_hito_daibutsu", "hito_hito_no_mi_model_daibutsu", "impact_blast");
        put("lucci", "neko_neko_leopard", "neko_neko_no_mi_model_leopard", "rankyaku");
        put("kaku", "ushi_ushi_giraffe", "ushi_ushi_no_mi_model_giraffe", "rankyaku");
        put("kalifa", "awa_awa", "awa_awa_no_mi");
        put("blueno", "doa_doa", "doa_doa_no_mi");
    }

    private BaseModFruits() {
    }

    /**
     * A second put for the same boss replaces the first entry.
     */
    private static void put(String boss, String name, @Nullable String item, String... abilities) {
        FRUITS.put(boss, new Fruit(name, item, abilities));
    }

    /** Le fruit d'un capitaine — ou {@code null} s'il n'en a pas. */
    @Nullable
    public static Fruit of(String boss) {
        return FRUITS.get(boss);
    }

    /** Le nom traduisible du fruit d'un capitaine — ou {@code null} s'il n'en a pas. */
    @Nullable
    public static Component name(String boss) {
        Fruit fruit = FRUITS.get(boss);
        // For example "eneru" gives the key "roadtolaughtale.fruit.goro_goro".
        return fruit == null ? null : Component.m_237115_("roadtolaughtale." + "fruit." + fruit.name);
    }

    /**
     * Donne au mob le fruit de la base prévu pour ce capitaine, et une tâche d'IA par technique
     * connue. Rien si aucun objet de la base n'est prévu.
     */
    public static void arm(Mob mob, String boss) {
        Fruit fruit = FRUITS.get(boss);
        // Bosses without a base item get neither a fruit nor ability goals, even if abilities are
        // listed.
        if (fruit == null || fruit.item == null) {
            return;
        }
        try {
            ResourceLocation item = new ResourceLocation("mineminenomi", fruit.item);
            DevilFruitCapability.get(mob).ifPresent(data -> {
                // A fruit the mob already has is kept, but this boss's ability goals are still
                // added.
                if (!data.hasAnyDevilFruit()) {
                    data.setDevilFruit(item);
                }
            });
            for (String id : fruit.abilities) {
                AbilityCore<? extends IAbility> core = WyRegistry.ABILITIES.get()
                        .getValue(new ResourceLocation("mineminenomi", id));
                // A missing ability is skipped, so the other abilities of the same boss are still
                // added.
                if (core == null) {
                    // Technique absente de cette version de la base : on passe à la suivante.
                    RoadToLaughTale.LOGGER.debug(
                            "Technique {} inconnue du mod de base : {} s'en passe.", id, boss);
                    continue;
                }
                // Every ability goal shares priority 2; the label, such as "eneru/el_thor", names
                // the ability in the warning if it fails.
                mob.f_21345_.m_25352_(2, new Guarded(wrap(mob, core), boss + "/" + id));
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure partway keeps the goals already added for earlier abilities.
            warn(e);
        }
    }

    /** Vrai si l'entité a déjà un fruit du démon de la base. */
    public static boolean hasFruit(LivingEntity entity) {
        try {
            return DevilFruitCapability.get(entity).map(data -> data.hasAnyDevilFruit()).orElse(false);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /** Donne au mob le fruit {@code item} de la base, s'il n'en a pas déjà un. */
    public static void feed(Mob mob, String item) {
        try {
            ResourceLocation key = new ResourceLocation("mineminenomi", item);
            DevilFruitCapability.get(mob).ifPresent(data -> {
                if (!data.hasAnyDevilFruit()) {
                    data.setDevilFruit(key);
                }
            });
        } catch (Throwable e) {
            warn(e);
        }
    }

    private static <A extends IAbility> Goal wrap(Mob mob, AbilityCore<A> core) {
        return new ProjectileAbilityWrapperGoal(mob, core)
                .setMinDistance(3.0F)
                .setMaxDistance(28.0F);
    }

    private static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            RoadToLaughTale.LOGGER.warn("Fruits du demon de Mine Mine no Mi indisponibles "
                    + "({}) : les capitaines gardent leurs pouvoirs de l'addon.", e.toString());
        }
    }

    /**
     * Enveloppe une tâche de technique de la base : à la première erreur, la technique est
     * éteinte pour de bon au lieu de faire planter l'IA du mob.
     */
    private static final class Guarded extends Goal {

        private final Goal inner;
        private final String what;
        /**
         * Once true it stays true for this goal's life: the wrapped ability never runs again on
         * this mob.
         */
        private boolean dead;

        Guarded(Goal inner, String what) {
            this.inner = inner;
            this.what = what;
            // Flags are read once here; if the inner goal changes its flags later, this wrapper
            // keeps the old set.
            EnumSet<Flag> flags = inner.m_7684_();
            m_7021_(flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags));
        }

        /**
         * Returns false so the check methods can return its result directly.
         */
        private boolean fail(Throwable e) {
            dead = true;
            RoadToLaughTale.LOGGER.warn("Technique {} eteinte : {}", what, e.toString());
            return false;
        }

        @Override
        public boolean m_8036_() {
            try {
                return !dead && inner.m_8036_();
            } catch (RuntimeException | LinkageError e) {
                return fail(e);
            }
        }

        @Override
        public boolean m_8045_() {
            try {
                return !dead && inner.m_8045_();
            } catch (RuntimeException | LinkageError e) {
                return fail(e);
            }
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            try {
                inner.m_8056_();
            } catch (RuntimeException | LinkageError e) {
                // A failure in start, tick or stop marks the goal dead, so the next check returns
                // false and the selector stops it.
                fail(e);
            }
        }

        @Override
        public void m_8037_() {
            try {
                inner.m_8037_();
            } catch (RuntimeException | LinkageError e) {
                fail(e);
            }
        }

        @Override
        public void m_8041_() {
            try {
                inner.m_8041_();
            } catch (RuntimeException | LinkageError e) {
                fail(e);
            }
        }
    }
}
