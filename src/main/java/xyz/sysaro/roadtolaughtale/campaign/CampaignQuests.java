/*
 * Builds the fixed, ordered catalogue of campaign quests as plain data. A static initializer
 * creates each Def with its reward amounts and Step lists, then stamps each Def's position and
 * stores the list in ALL. Steps are only created through the package factory methods, each of
 * which fills the long Step constructor for one Kind. The Def constructor then writes each step's
 * progress key and translation key from the quest id and the step's position. Counts and rewards
 * are stored as base values and scaled by RTLConfig multipliers on every read. Lookups scan ALL in
 * order, so they rely on quests of one Act being adjacent.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;

/** 冒险模式的全部任务（按 {@link Act} 顺序）。标题键为 {@code quest.roadtolaughtale.<id>}。
 *
 *  每个任务由若干步骤（{@link Step}）组成：登岛、说话、交付、战斗、读取石碑、
 *  航海需求（{@link Kind#HAVE_BOAT}/{@link Kind#HAVE_FOOD}/{@link Kind#SHIP_DEED}）
 *  以及 {@link Kind#FLAG} 剧情标记。 */
public final class CampaignQuests {

    /**
     * Holds only static data and factories, so it is never instantiated.
     */
    private CampaignQuests() {}

    /** 冒险模式的各幕，按剧情顺序排列。 */
    public enum Act {
        PROLOGUE("prologue"),
        WATER_7("water_7"),
        ALABASTA("alabasta"),
        SKYPIEA("skypiea"),
        OHARA("ohara"),
        SABAODY("sabaody"),
        FISHMAN_ISLAND("fishman_island"),
        NEW_WORLD("new_world");

        /**
         * Cached once because values() builds a new array on every call; byNumber indexes into
         * this copy.
         */
        public static final Act[] ALL = values();

        private final String id;

        Act(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** 0 起始的幕序号。 */
        public int number() {
            // Tied to declaration order, so reordering the constants renumbers every act.
            return ordinal();
        }

        public Component getTitle() {
            // The translation key is built from the lowercase id, for example
            // "roadtolaughtale.campaign.act.water_7".
            return Component.m_237115_("roadtolaughtale.campaign.act." + id);
        }

        @Nullable
        public static Act byNumber(int number) {
            // Out-of-range numbers give null instead of throwing: -1 and 8 both return null with
            // the eight acts declared above.
            return number >= 0 && number < ALL.length ? ALL[number] : null;
        }
    }

    public enum Kind {
        /** 某个剧情标记已置位。 */
        FLAG,
        /** 登上某岛。 */
        VISIT,
        /** 与指定 NPC 说话。 */
        TALK,
        /** 向 NPC 交付物品（可附带镀膜费用）。 */
        DELIVER,
        /** 在岛上击杀指定数量的敌人；没有遭遇波时为 Boss。 */
        KILL,
        /** 读取指定的历史正文石碑。 */
        LORE,
        /** 读取 N 块历史正文。 */
        LORE_COUNT,
        /** 拥有一条船。 */
        HAVE_BOAT,
        /** 至少持有 N 份食物。 */
        HAVE_FOOD,
        /** 在 Water 7 的 Franky 处取得自己的船。 */
        SHIP_DEED
    }

    /** 一种物品花销，数量按 {@link RTLConfig#campaignMaterials} 缩放。
     *  {@code tag} 非空时按标签匹配物品，否则按单个物品匹配。 */
    public record Cost(@Nullable Supplier<Item> item, @Nullable TagKey<Item> tag, String tagName, int base) {

        public static Cost of(Supplier<Item> item, int count) {
            // An empty tagName is safe for single-item costs, because displayName reads tagName
            // only when tag is set.
            return new Cost(item, null, "", count);
        }

        public static Cost of(TagKey<Item> tag, String name, int count) {
            return new Cost(null, tag, name, count);
        }

        public int count() {
            // Never returns less than 1. A base of 64 with multiplier 0.5 gives round(32.0) = 32,
            // while a base of 16 with multiplier 0.01 rounds to 0 and is raised to 1.
            return Math.max(1, (int) Math.round(base * RTLConfig.campaignMaterials()));
        }

        public boolean matches(ItemStack stack) {
            // Stacks that fail this first check are rejected before any tag or item comparison.
            if (stack.m_41619_())
                return false;
            // A tag takes precedence over the item supplier. A Cost with neither one matches
            // nothing.
            return this.tag != null ? stack.m_204117_(this.tag) : this.item != null && stack.m_150930_(this.item.get());
        }

        public Component displayName() {
            if (this.tag != null)
                return Component.m_237115_("roadtolaughtale.campaign.item." + this.tagName);
            // Falls back to a component with no text when neither tag nor item is set.
            return this.item != null ? this.item.get().m_41466_() : Component.m_237119_();
        }
    }

    /** 任务中的一个目标；由下面的工厂方法创建。 */
    public static final class Step {
        final Kind kind;
        @Nullable
        final NpcRole role;
        @Nullable
        final StoryIsland island;
        @Nullable
        final String flag;
        @Nullable
        final String spot;
        @Nullable
        final LorePoneglyph lore;
        /**
         * Meaning depends on kind: the unscaled kill count for KILL, the required amount for
         * LORE_COUNT and HAVE_FOOD, and 1 for every other factory.
         */
        final int base;
        final List<Cost> costs;
        /**
         * When true, belly() charges the configured coating price and deliverArgs appends it to
         * the title arguments.
         */
        final boolean payCoating;
        @Nullable
        final VoiceLine line;
        @Nullable
        final VoiceLine missing;
        @Nullable
        final VoiceLine done;
        @Nullable
        final VoiceLine reminder;
        /** {@link Kind#KILL} 用的遭遇波（两种实体 id）；空列表表示 Boss。 */
        final List<String> wave;
        /** 基于任务 id 的稳定键；由 {@link Def} 构造时填入。 */
        String key = "";
        /**
         * Both keys stay empty until the owning Def constructor overwrites them. A Step placed in
         * two lists would keep the keys of whichever Def ran last.
         */
        String titleKey = "";

        private Step(Kind kind, @Nullable NpcRole role, @Nullable StoryIsland island, @Nullable String flag,
                @Nullable String spot, @Nullable LorePoneglyph lore, int base, List<Cost> costs, boolean payCoating,
                @Nullable VoiceLine line, @Nullable VoiceLine missing, @Nullable VoiceLine done,
                @Nullable VoiceLine reminder, List<String> wave) {
            this.kind = kind;
            this.role = role;
            this.island = island;
            this.flag = flag;
            this.spot = spot;
            this.lore = lore;
            this.base = base;
            this.costs = costs;
            this.payCoating = payCoating;
            this.line = line;
            this.missing = missing;
            this.done = done;
            this.reminder = reminder;
            this.wave = wave;
        }

        public Kind kind() {
            return this.kind;
        }

        public String key() {
            return this.key;
        }

        @Nullable
        public NpcRole role() {
            return this.role;
        }

        @Nullable
        public StoryIsland island() {
            return this.island;
        }

        @Nullable
        public String flag() {
            return this.flag;
        }

        @Nullable
        public LorePoneglyph lore() {
            return this.lore;
        }

        @Nullable
        public String spot() {
            return this.spot;
        }

        public List<Cost> costs() {
            return this.costs;
        }

        public boolean isBoss() {
            // Only boss() leaves a KILL wave empty, because kill() always stores exactly two
            // entity ids.
            return this.kind == Kind.KILL && this.wave.isEmpty();
        }

        public List<String> wave() {
            return this.wave;
        }

        public long belly() {
            // Not scaled by campaignRewards, unlike Def.belly; this is a price charged to the
            // player, not a reward.
            return this.payCoating ? RTLConfig.coatingPrice() : 0;
        }

        /** 击杀步骤按配置缩放，计数步骤取基数；其余恒为 1。 */
        public int target() {
            return switch (this.kind) {
                // A wave step with base 6 and campaignKills 1.5 needs round(9.0) = 9 kills. A boss
                // step always needs 1, whatever the config.
                case KILL -> this.wave.isEmpty() ? 1 : Math.max(1, (int) Math.round(this.base * RTLConfig.campaignKills()));
                // Food and lore counts ignore config: food(16) always needs 16, and loreCount(5)
                // always needs 5.
                case LORE_COUNT, HAVE_FOOD -> Math.max(1, this.base);
                default -> 1;
            };
        }

        public Component title() {
            return Component.m_237110_(this.titleKey, switch (this.kind) {
                // These kinds pass their single number as the only translation argument, so their
                // objective strings expect one placeholder.
                case KILL, LORE_COUNT, HAVE_FOOD -> new Object[] { this.target() };
                case LORE -> new Object[] { this.lore == null ? "" : this.lore.getName() };
                // For DELIVER the argument count varies with the number of costs, plus one when
                // payCoating is set.
                case DELIVER -> this.deliverArgs();
                default -> new Object[] {};
            });
        }

        /** 交付任务标题的参数：各项物品数量，外加镀膜费用。 */
        private Object[] deliverArgs() {
            // Arguments follow the order of costs, so the translation for each DELIVER step must
            // use placeholders in that order.
            List<Object> args = new ArrayList<>();
            for (Cost cost : this.costs)
                args.add(cost.count());
            if (this.payCoating)
                args.add(String.format("%,d", this.belly()));
            return args.toArray();
        }
    }

    static Step flag(String flag) {
        return new Step(Kind.FLAG, null, null, flag, null, null, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step visit(@Nullable StoryIsland island) {
        // Every visit targets the "dock" spot. The island may be null, as in the Ohara quest,
        // where only the spot is fixed.
        return new Step(Kind.VISIT, null, island, null, "dock", null, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step talk(NpcRole role, VoiceLine line, @Nullable VoiceLine reminder) {
        // The island and spot come from the role, so a talk step is always placed where that NPC's
        // island and id point.
        return new Step(Kind.TALK, role, role.getIsland(), null, role.getId(), null, 1, List.of(), false,
                line, null, null, reminder, List.of());
    }

    static Step deliver(NpcRole role, @Nullable VoiceLine task, VoiceLine missing, VoiceLine done, boolean payCoating,
            Cost... costs) {
        // The task line may be null, for example in rain_for_alabasta, where the NPC has only
        // missing and done lines.
        return new Step(Kind.DELIVER, role, role.getIsland(), null, role.getId(), null, 1, List.of(costs), payCoating,
                task, missing, done, missing, List.of());
    }

    static Step kill(StoryIsland island, NpcRole role, String spot, int count, VoiceLine reminder, String brute,
            String grunt) {
        // The brute id comes first and the grunt second, and the wave keeps that order. Passing
        // the same id twice, as with CP9_AGENT, still gives a two-entry wave, so the step is not a
        // boss.
        return new Step(Kind.KILL, role, island, null, spot, null, count, List.of(), false,
                null, null, null, reminder, List.of(brute, grunt));
    }

    static Step boss(String spot) {
        // The island is always fixed to ENIES_LOBBY, and the empty wave makes isBoss() true and
        // target() 1.
        return new Step(Kind.KILL, null, StoryIsland.ENIES_LOBBY, null, spot, null, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step lore(LorePoneglyph lore) {
        return new Step(Kind.LORE, null, null, null, null, lore, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step loreCount(int count) {
        return new Step(Kind.LORE_COUNT, null, null, null, null, null, count, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step boat() {
        return new Step(Kind.HAVE_BOAT, null, null, null, null, null, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step food(int count) {
        return new Step(Kind.HAVE_FOOD, null, null, null, null, null, count, List.of(), false,
                null, null, null, null, List.of());
    }

    static Step shipDeed() {
        // The island and spot are fixed to the Water 7 shipwright location, so this step takes no
        // arguments.
        return new Step(Kind.SHIP_DEED, null, StoryIsland.WATER_7, null, "franky", null, 1, List.of(), false,
                null, null, null, null, List.of());
    }

    public static final class Def {
        private final String id;
        private final Act act;
        private final List<Step> steps;
        /** 天空路线下的替代步骤；为空则两种模式共用 {@link #steps}。 */
        @Nullable
        private final List<Step> skySteps;
        /**
         * The base Belly reward, scaled on read by belly(). It is separate from any coating cost
         * inside the steps.
         */
        private final long belly;
        /** 基础赏金提升，按 {@link RTLConfig#campaignRewards} 缩放。 */
        private final long bounty;
        /**
         * Scaled by campaignRewards in doriki() without rounding, unlike belly and bounty.
         */
        private final double doriki;
        /** 在 {@link #ALL} 中的序号；注册时填入。 */
        int index;

        Def(String id, Act act, long belly, long bounty, double doriki, List<Step> steps,
                @Nullable List<Step> skySteps) {
            this.id = id;
            this.act = act;
            this.belly = belly;
            this.bounty = bounty;
            this.doriki = doriki;
            this.steps = steps;
            this.skySteps = skySteps;
            // Keys are built from the quest id and position. For scrap_island these are
            // "scrap_island#0" and "scrap_island#1", with title key
            // "quest.roadtolaughtale.scrap_island.objective.1" for the second step. Inserting a
            // step shifts every later key.
            for (int i = 0; i < steps.size(); i++) {
                Step step = steps.get(i);
                step.key = id + "#" + i;
                step.titleKey = "quest.roadtolaughtale." + id + ".objective." + i;
            }
            if (skySteps != null) {
                // Sky steps get an "s" before their number, so knock_up_stream yields
                // "knock_up_stream#s0" and "knock_up_stream#s1". They never collide with the
                // standard keys "knock_up_stream#0".
                for (int i = 0; i < skySteps.size(); i++) {
                    Step step = skySteps.get(i);
                    step.key = id + "#s" + i;
                    step.titleKey = "quest.roadtolaughtale." + id + ".objective_sky." + i;
                }
            }
        }

        public String id() {
            return this.id;
        }

        public Act act() {
            return this.act;
        }

        public int index() {
            return this.index;
        }

        public List<Step> steps(boolean skyMode) {
            // When a quest has no sky alternative, both modes get the same standard list.
            return skyMode && this.skySteps != null ? this.skySteps : this.steps;
        }

        public long belly() {
            // Math.round of a double gives a long. A base of 50_000 with multiplier 1.5 gives
            // 75_000.
            return Math.round(this.belly * RTLConfig.campaignRewards());
        }

        public long bounty() {
            return Math.round(this.bounty * RTLConfig.campaignRewards());
        }

        public double doriki() {
            return this.doriki * RTLConfig.campaignRewards();
        }

        public Component getTitle() {
            return Component.m_237115_("quest.roadtolaughtale." + this.id);
        }

        /** 是否为本幕的最后一条任务。 */
        public boolean endsAct() {
            // The first test covers the final quest: index 37 of 38 ends its act. Otherwise a
            // quest ends its act when the next quest belongs to a different one; iceburgs_farewell
            // at index 13 ends WATER_7 because index 14 is in ALABASTA.
            return this.index + 1 >= ALL.size() || ALL.get(this.index + 1).act != this.act;
        }
    }

    /**
     * Entity ids are stored as namespaced strings and handed to kill() as the brute and grunt of a
     * wave.
     */
    private static final String BANDIT_BRUTE = "mineminenomi:bandit_brute";
    private static final String BANDIT_GRUNT = "mineminenomi:bandit_grunt";
    private static final String PIRATE_BRUTE = "mineminenomi:pirate_brute";
    private static final String PIRATE_GRUNT = "mineminenomi:pirate_grunt";
    private static final String MARINE_GRUNT = "mineminenomi:marine_grunt";
    private static final String MARINE_BRUTE = "mineminenomi:marine_brute";
    private static final String MARINE_SNIPER = "mineminenomi:marine_sniper";
    private static final String MARINE_CAPTAIN = "mineminenomi:marine_captain";
    /** 本模组自己的 CP9 特工实体。 */
    public static final String CP9_AGENT = "roadtolaughtale:cp9_agent";

    // ── 剧情标记键 ────────────────────────────
    public static final String F_USED_LOG_POSE = "used_log_pose";
    /**
     * FLAG steps carry one of these strings. F_KNOCK_UP, F_SKY_DIM, F_HEAVEN_GATE, F_SKY_VILLAGE
     * and F_SHANDIA appear only in sky-route step lists.
     */
    public static final String F_FRANKY = "franky";
    public static final String F_SKY = "sky_reached";
    public static final String F_SHANDORA = "shandora";
    public static final String F_BELL = "bell";
    public static final String F_COATED = "coated";
    public static final String F_DOME = "dome";
    public static final String F_KNOCK_UP = "knock_up_found";
    public static final String F_SKY_DIM = "sky_dimension";
    public static final String F_HEAVEN_GATE = "heaven_gate";
    public static final String F_SKY_VILLAGE = "sky_village";
    public static final String F_SHANDIA = "shandia_camp";
    public static final String F_W7_NIGHT = "w7_night";
    public static final String F_CP9_REVEALED = "cp9_revealed";
    public static final String F_FLAG_BURNED = "wg_flag_burned";
    public static final String F_GATES = "gates_of_justice";
    public static final String F_DIVED = "ship_dived";
    public static final String F_SEA_KING = "sea_king_slain";

    public static final List<Def> ALL;

    static {
        // Insertion order here is campaign order and becomes each Def's index, so moving a line
        // reorders the campaign and changes every later index.
        List<Def> all = new ArrayList<>();

        // ── 序幕：起点 ──────────────────────────────────────────────
        all.add(new Def("the_will_of_gol_d", Act.PROLOGUE, 5_000, 0, 10, List.of(flag(F_USED_LOG_POSE)), null));
        // boat() and food(16) must both be satisfied. The food target of 16 is not scaled by
        // config.
        all.add(new Def("provisions", Act.PROLOGUE, 10_000, 0, 15, List.of(boat(), food(16)), null));
        all.add(new Def("set_sail", Act.PROLOGUE, 20_000, 0, 30, List.of(visit(StoryIsland.WATER_7)), null));

        // ── Water 7 ─────────────────────────
        all.add(new Def("city_of_water", Act.WATER_7, 20_000, 0, 30,
                List.of(talk(NpcRole.ICEBURG, VoiceLine.ICEBURG_GREET, null)), null));
        // Both costs are scaled by campaignMaterials, so the title shows the scaled counts, not 64
        // and 16.
        all.add(new Def("galley_la_trial", Act.WATER_7, 60_000, 0, 60,
                List.of(deliver(NpcRole.SHIPWRIGHT, VoiceLine.SHIPWRIGHT_TASK, VoiceLine.SHIPWRIGHT_MISSING,
                        VoiceLine.SHIPWRIGHT_DONE, false, Cost.of(ItemTags.f_13182_, "logs", 64),
                        Cost.of(() -> Items.f_42416_, 16))),
                null));
        // The kill step uses its reminder line; the FLAG step after it has position 1, giving key
        // "scrap_island#1".
        all.add(new Def("scrap_island", Act.WATER_7, 50_000, 1_000_000, 80,
                List.of(kill(StoryIsland.WATER_7, NpcRole.SHIPWRIGHT, "franky", 6, VoiceLine.SHIPWRIGHT_DONE,
                                PIRATE_BRUTE, PIRATE_GRUNT),
                        flag(F_FRANKY)),
                null));
        all.add(new Def("ship_of_your_own", Act.WATER_7, 30_000, 0, 40, List.of(shipDeed()), null));
        all.add(new Def("night_at_galley_la", Act.WATER_7, 80_000, 0, 80,
                List.of(talk(NpcRole.ICEBURG, VoiceLine.ICEBURG_NIGHT, null), flag(F_W7_NIGHT),
                        kill(StoryIsland.WATER_7, NpcRole.ICEBURG, "iceburg", 4, VoiceLine.ICEBURG_NIGHT,
                                CP9_AGENT, CP9_AGENT)),
                null));
        // Visiting ENIES_LOBBY here leads into the next quests, which are also in the WATER_7 act
        // despite their separate section.
        all.add(new Def("puffing_tom", Act.WATER_7, 60_000, 0, 60,
                List.of(talk(NpcRole.ICEBURG, VoiceLine.ICEBURG_TICKET, null), visit(StoryIsland.ENIES_LOBBY)), null));

        // ── 司法岛 ─────────
        all.add(new Def("enies_lobby_assault", Act.WATER_7, 150_000, 5_000_000, 150,
                List.of(kill(StoryIsland.ENIES_LOBBY, null, "gate", 10, null, MARINE_BRUTE, MARINE_GRUNT),
                        kill(StoryIsland.ENIES_LOBBY, null, "court", 8, null, MARINE_CAPTAIN, MARINE_SNIPER)),
                null));
        // 司法之塔的四层，每层一个 Boss。
        all.add(new Def("tower_of_justice", Act.WATER_7, 300_000, 20_000_000, 300,
                List.of(boss("tower_floor_1"), boss("tower_floor_2"), boss("tower_floor_3"), boss("tower_floor_4")),
                null));
        all.add(new Def("burn_the_flag", Act.WATER_7, 200_000, 0, 200, List.of(flag(F_FLAG_BURNED)), null));
        all.add(new Def("gates_of_justice", Act.WATER_7, 150_000, 0, 150,
                List.of(flag(F_GATES),
                        talk(NpcRole.ICEBURG, VoiceLine.ICEBURG_THANKS, null)),
                null));
        all.add(new Def("iceburgs_farewell", Act.WATER_7, 80_000, 0, 60,
                List.of(talk(NpcRole.ICEBURG, VoiceLine.ICEBURG_FAREWELL, null)), null));

        // ── 阿拉巴斯塔 ──────────────────────────────
        all.add(new Def("sandstorm_kingdom", Act.ALABASTA, 50_000, 0, 60,
                List.of(visit(StoryIsland.ALABASTA), talk(NpcRole.VIVI, VoiceLine.VIVI_GREET, null)), null));
        all.add(new Def("rain_for_alabasta", Act.ALABASTA, 100_000, 0, 100,
                List.of(deliver(NpcRole.VIVI, null, VoiceLine.VIVI_MISSING, VoiceLine.VIVI_BAROQUE, false,
                        Cost.of(() -> Items.f_42406_, 32), Cost.of(() -> Items.f_42580_, 16))),
                null));
        all.add(new Def("baroque_shadows", Act.ALABASTA, 150_000, 5_000_000, 150,
                List.of(kill(StoryIsland.ALABASTA, NpcRole.VIVI, "vivi", 10, VoiceLine.VIVI_BAROQUE, BANDIT_BRUTE,
                        BANDIT_GRUNT)),
                null));
        all.add(new Def("the_kings_secret", Act.ALABASTA, 80_000, 0, 80,
                List.of(talk(NpcRole.VIVI, VoiceLine.VIVI_DONE, null),
                        talk(NpcRole.COBRA, VoiceLine.COBRA_GREET, VoiceLine.COBRA_IDLE)),
                null));
        all.add(new Def("the_royal_tomb", Act.ALABASTA, 200_000, 0, 200,
                List.of(lore(LorePoneglyph.PLUTON), lore(LorePoneglyph.TWENTY_KINGS),
                        talk(NpcRole.COBRA, VoiceLine.COBRA_DONE, VoiceLine.COBRA_IDLE)),
                null));

        // ── 空岛 ─────────────────────────────────────
        // 部分任务带有天空路线下的替代步骤。
        all.add(new Def("knock_up_stream", Act.SKYPIEA, 150_000, 0, 150, List.of(flag(F_SKY)),
                List.of(flag(F_KNOCK_UP), flag(F_SKY_DIM))));
        all.add(new Def("angel_island", Act.SKYPIEA, 100_000, 0, 100,
                List.of(talk(NpcRole.CONIS, VoiceLine.CONIS_GREET, VoiceLine.CONIS_IDLE),
                        talk(NpcRole.GAN_FALL, VoiceLine.GAN_FALL_GREET, null)), List.of(flag(F_HEAVEN_GATE))));
        // In sky mode the delivery is skipped entirely in favour of two flag steps.
        all.add(new Def("gods_knight", Act.SKYPIEA, 200_000, 0, 200,
                List.of(deliver(NpcRole.GAN_FALL, null, VoiceLine.GAN_FALL_MISSING, VoiceLine.GAN_FALL_DONE, false,
                        Cost.of(() -> Items.f_42417_, 8), Cost.of(() -> Items.f_42402_, 16))),
                List.of(flag(F_SKY_VILLAGE), flag(F_SHANDIA))));
        all.add(new Def("city_of_gold", Act.SKYPIEA, 300_000, 10_000_000, 250,
                List.of(flag(F_SHANDORA), flag(F_BELL)), null));
        all.add(new Def("voices_of_the_sky", Act.SKYPIEA, 300_000, 0, 300,
                List.of(lore(LorePoneglyph.VOICE_OF_ALL_THINGS), lore(LorePoneglyph.URANUS)), null));

        // ── 欧哈拉 ─────────────────────────────────
        all.add(new Def("tree_of_knowledge", Act.OHARA, 200_000, 0, 200,
                List.of(visit(null), lore(LorePoneglyph.ERASURE)), null));
        all.add(new Def("the_last_scholar", Act.OHARA, 100_000, 0, 100,
                List.of(talk(NpcRole.HISTORIAN, VoiceLine.HISTORIAN_GREET, null)), null));
        all.add(new Def("ancient_script", Act.OHARA, 250_000, 0, 300,
                List.of(deliver(NpcRole.HISTORIAN, VoiceLine.HISTORIAN_TASK, VoiceLine.HISTORIAN_MISSING,
                        VoiceLine.HISTORIAN_IDLE, false, Cost.of(() -> Items.f_42516_, 32),
                        Cost.of(() -> Items.f_42517_, 8))),
                null));
        // Five lore readings are required regardless of config, then a talk step with an idle
        // reminder.
        all.add(new Def("reading_lessons", Act.OHARA, 300_000, 15_000_000, 300,
                List.of(loreCount(5), talk(NpcRole.HISTORIAN, VoiceLine.HISTORIAN_DONE, VoiceLine.HISTORIAN_IDLE)), null));

        // ── 香波地群岛 ─────────────────────────────────
        all.add(new Def("archipelago_of_bubbles", Act.SABAODY, 200_000, 0, 200,
                List.of(visit(StoryIsland.SABAODY), talk(NpcRole.RAYLEIGH, VoiceLine.RAYLEIGH_GREET, null)), null));
        all.add(new Def("dark_kings_test", Act.SABAODY, 400_000, 20_000_000, 400,
                List.of(kill(StoryIsland.SABAODY, NpcRole.RAYLEIGH, "rayleigh", 12,
                                VoiceLine.RAYLEIGH_GREET, PIRATE_BRUTE, PIRATE_GRUNT),
                        talk(NpcRole.RAYLEIGH, VoiceLine.RAYLEIGH_DONE, VoiceLine.RAYLEIGH_GREET)),
                null));
        // 镀膜没有贝利奖励，交付时还要另付镀膜费用。
        all.add(new Def("coating", Act.SABAODY, 0, 0, 300,
                List.of(deliver(NpcRole.COATER, VoiceLine.COATER_TASK, VoiceLine.COATER_MISSING, VoiceLine.COATER_DONE,
                        true, Cost.of(() -> Items.f_42518_, 16), Cost.of(() -> Items.f_41904_, 16))),
                null));

        // ── 鱼人岛 ─────────────────────────────────
        all.add(new Def("under_the_sea", Act.FISHMAN_ISLAND, 300_000, 0, 300,
                List.of(flag(F_COATED), flag(F_DOME)), null));
        all.add(new Def("ryugu_palace", Act.FISHMAN_ISLAND, 200_000, 0, 200,
                List.of(talk(NpcRole.NEPTUNE, VoiceLine.NEPTUNE_GREET, null)), null));
        all.add(new Def("trouble_in_the_kingdom", Act.FISHMAN_ISLAND, 600_000, 30_000_000, 500,
                List.of(kill(StoryIsland.FISHMAN_ISLAND, NpcRole.NEPTUNE, "neptune", 14, VoiceLine.NEPTUNE_GREET,
                                PIRATE_BRUTE, PIRATE_GRUNT),
                        talk(NpcRole.NEPTUNE, VoiceLine.NEPTUNE_DONE, VoiceLine.NEPTUNE_GREET)), null));
        all.add(new Def("joy_boys_apology", Act.FISHMAN_ISLAND, 500_000, 0, 500,
                List.of(lore(LorePoneglyph.JOY_BOY), lore(LorePoneglyph.POSEIDON)), null));
        all.add(new Def("ship_in_a_bubble", Act.FISHMAN_ISLAND, 400_000, 0, 400,
                List.of(flag(F_DIVED), talk(NpcRole.JINBE, VoiceLine.JINBE_IDLE, null)), null));
        all.add(new Def("shadows_of_the_deep", Act.FISHMAN_ISLAND, 800_000, 40_000_000, 700,
                List.of(flag(F_SEA_KING), talk(NpcRole.NEPTUNE, VoiceLine.NEPTUNE_IDLE, null)), null));
        // This last quest is in FISHMAN_ISLAND, so Act.NEW_WORLD has no quests:
        // firstIndexOf(NEW_WORLD) returns 38, and endIndexOf(NEW_WORLD) also returns 38.
        all.add(new Def("the_new_world", Act.FISHMAN_ISLAND, 1_000_000, 50_000_000, 800,
                List.of(talk(NpcRole.JINBE, VoiceLine.JINBE_LESSON, null)), null));

        // Indexes must be set before ALL is assigned, because endsAct, firstIndexOf and endIndexOf
        // read them.
        for (int i = 0; i < all.size(); i++)
            all.get(i).index = i;
        // The wrapper blocks changes through ALL, and the local list is not reachable from
        // anywhere else after this point.
        ALL = Collections.unmodifiableList(all);
    }

    /** 按 id 查找任务定义；找不到时返回 null。 */
    @Nullable
    public static Def byId(String id) {
        // Linear scan returning the first id match. A null id matches nothing, since equals(null)
        // is false, so null is returned.
        for (Def def : ALL)
            if (def.id.equals(id))
                return def;
        return null;
    }

    /** 某幕第一条任务的序号；该幕没有任务时返回 {@code ALL.size()}。 */
    public static int firstIndexOf(Act act) {
        // Returns the index of the first quest in act order: WATER_7 gives 3 and PROLOGUE gives 0.
        for (Def def : ALL)
            if (def.act == act)
                return def.index;
        return ALL.size();
    }

    /** 至 {@code act}（含）为止最后一条任务之后的序号。 */
    public static int endIndexOf(Act act) {
        int end = 0;
        // Keeps the index after the last quest whose act is at or before the given one. WATER_7
        // gives 14 and PROLOGUE gives 3; this equals a count only because ALL is grouped by act in
        // order.
        for (Def def : ALL)
            if (def.act.ordinal() <= act.ordinal())
                end = def.index + 1;
        return end;
    }

}
