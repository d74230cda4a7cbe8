/*
 * Points the player toward the nearest road poneglyph island whose road they have a clue for but
 * have not yet found. findNearest walks the islands from RoadIslandLayout and keeps the minimum
 * through closer. compassOf turns the offset into one of eight direction keys, and showBearing
 * draws particles toward the island. In precise mode the distance is printed directly. Otherwise
 * hint compares the reading with the previous one stored on the stack and returns a very-near,
 * warmer, colder or near key.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.data.RoadClues;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;

/**
 * 永久指針 — 手掛かりを得ていて未発見の道標のうち、最も近いものの方角を示す。
 *
 * <p>{@link RTLConfig#eternalPosePrecise()} が有効なら距離も伝え、
 * 無効なら方角と、近い・暖かい・冷たいといった曖昧なヒントだけを伝える。</p>
 */
public class EternalPoseItem extends Item {

    // scattered モードでの探索半径（ブロック）
    private static final int SEARCH_RADIUS = 10_000;
    // ヒントを出す最大距離（ブロック）
    private static final int HINT_DISTANCE = 1500;

    // 暖かい・冷たいと判定する最小の距離変化（ブロック）
    private static final int HINT_STEP = 30;
    // 「すぐ近く」とみなす距離（ブロック）
    private static final int VERY_NEAR = 150;

    // 前回の道標と距離を保存する NBT キー
    private static final String TAG_LAST = "RTLPoseLast";

    public EternalPoseItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        // A player holding every road gets only a gold message and no search runs.
        if (PoneglyphProgress.hasAllRoads(player)) {
            serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.pose.all_found").m_130940_(ChatFormatting.GOLD));
            return InteractionResultHolder.m_19090_(stack);
        }

        // 対象が無ければ、手掛かりのヒントがあればそれを示す
        Target target = this.findNearest(level, player);
        // A null target means no island qualifies. If RoadClues.hint also returns null the player
        // sees the "nothing" key; otherwise they see "no_clue" followed by the hint itself.
        if (target == null) {
            Component hint = RoadClues.hint(serverPlayer);
            boolean noKey = hint == null;
            serverPlayer.m_213846_(Component.m_237115_(noKey
                    ? "roadtolaughtale.pose.nothing"
                    : "roadtolaughtale.pose.no_clue").m_130940_(ChatFormatting.GRAY));
            if (hint != null) serverPlayer.m_213846_(hint);
            return InteractionResultHolder.m_19090_(stack);
        }

        level.m_5594_(null, player.m_20183_(), RTLSounds.POSE_SPIN.get(), SoundSource.PLAYERS, 0.7f, 1.4f);
        if (level instanceof ServerLevel server) showBearing(server, serverPlayer, target);
        Component direction = Component.m_237115_("roadtolaughtale.compass." + compassOf(target.dx, target.dz));
        // The distance is the truncated square root of a long squared distance, so large offsets
        // cannot overflow before the root.
        int distance = (int) Math.sqrt(target.distanceSq());
        if (RTLConfig.eternalPosePrecise()) {
            serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.pose.bearing",
                            target.road.getName(), direction, distance)
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.pose.bearing_vague",
                            target.road.getName(), direction)
                    .m_130940_(ChatFormatting.AQUA));
            // Only vague mode calls hint, so the record on the stack is never written or refreshed
            // while precise mode is on.
            String hint = hint(stack, target.road, distance);
            if (hint != null) {
                serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.pose." + hint)
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
            }
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * 今回の道標と距離をスタックに記録し、前回と比べたヒントのキーを返す。
     * 遠すぎる場合は null。
     */
    @Nullable
    private static String hint(ItemStack stack, RoadPoneglyph road, int distance) {
        // A missing record reads back a zero distance, and the before > 0 checks below treat that
        // as "no previous reading".
        var tag = stack.m_41784_();
        var last = tag.m_128469_(TAG_LAST);
        boolean sameRoad = road.getId().equals(last.m_128461_("Road"));
        int before = last.m_128451_("Distance");

        var now = new CompoundTag();
        now.m_128359_("Road", road.getId());
        now.m_128405_("Distance", distance);
        // The new reading is saved before the range checks. A reading beyond 1500 blocks still
        // becomes the baseline for the next use.
        tag.m_128365_(TAG_LAST, now);

        // Example: a previous reading of 400 on the same road and 360 now gives 40 ≥ 30, so the
        // key is "warmer". 380 now gives only 20, so the key is "near". Anything under 150 is
        // "very_near" whatever came before. Switching to another road always gives "near", because
        // the comparison needs the same road id.
        if (distance > HINT_DISTANCE) return null;
        if (distance < VERY_NEAR) return "very_near";
        if (sameRoad && before > 0 && before - distance >= HINT_STEP) return "warmer";
        if (sameRoad && before > 0 && distance - before >= HINT_STEP) return "colder";
        return "near";
    }

    /**
     * 詠唱者の周りに螺旋を描いた後、道標の方向へ粒子の線を伸ばす。
     */
    private static void showBearing(ServerLevel level, ServerPlayer player, Target target) {
        for (int i = 0; i < 4; i++) {
            // Four spirals are drawn, with the first argument stepping 1.4, 1.15, 0.9, 0.65 and
            // the second 0, 1.1, 2.2, 3.3.
            RoadLogPoseItem.spiral(level, player, 1.4 - i * 0.25, i * 1.1, 0F);
        }
        double len = Math.sqrt(target.distanceSq());
        // Below one block the unit vector would be unstable or divide by zero, so only the spirals
        // are shown.
        if (len < 1) return;
        double ux = target.dx / len;
        double uz = target.dz / len;
        double y = player.m_20186_() + 1.3;
        // 水平方向の単位ベクトルに沿って粒子を並べる
        for (int i = 1; i <= 10; i++) {
            // The ten particles run from 0.95 to 4.1 blocks from the player in steps of 0.35, at
            // 1.3 above the feet.
            double d = 0.6 + i * 0.35;
            level.m_8767_(ParticleTypes.f_123810_,
                    player.m_20185_() + ux * d, y, player.m_20189_() + uz * d, 1, 0, 0, 0, 0);
        }
    }

    @Nullable
    private Target findNearest(Level level, Player player) {
        if (!(level instanceof ServerLevel server)) return null;
        Target best = null;
        // The cast truncates toward zero, so offsets can be off by one block on negative
        // coordinates.
        int px = (int) player.m_20185_();
        int pz = (int) player.m_20189_();
        // The radius is limited only in SCATTERED mode and only while OmpWorldCompat is
        // unavailable; in every other case the search is effectively unbounded.
        boolean scattered = RTLConfig.islandMode() == RTLConfig.IslandMode.SCATTERED
                && !OmpWorldCompat.isAvailable();
        // scattered モードでのみ探索範囲を限定する
        int radius = scattered ? SEARCH_RADIUS : Integer.MAX_VALUE;
        for (var island : RoadIslandLayout.islandsNear(server, px, pz, radius)) {
            // Roads already found, and roads the player has no clue for, are never candidates.
            if (PoneglyphProgress.hasRoad(player, island.road())
                    || !RoadClues.has(player, island.road())) continue;
            best = closer(best, new Target(island.road(), island.x() - px, island.z() - pz));
        }
        return best;
    }

    /**
     * 2つの候補のうち近い方を返す。
     */
    private static Target closer(@Nullable Target a, Target b) {
        if (a == null) return b;
        // On a tie the earlier candidate is kept.
        return b.distanceSq() < a.distanceSq() ? b : a;
    }

    /**
     * 水平の x・z 差分を八方位のキーに変換する。
     */
    private static String compassOf(int dx, int dz) {
        // minecraft -z = north, +x = east; 0° = north, clockwise
        double bearing = Math.toDegrees(Math.atan2(dx, -dz));
        // Example: dx = 0, dz = -10 gives atan2(0, 10) = 0°, which is north. dx = 10, dz = 0 gives
        // 90°, index 2, which is east.
        if (bearing < 0) bearing += 360;
        String[] dirs = {"north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west"};
        // Rounding to the nearest 45° and taking modulo 8 folds bearings near 360 back to north.
        // For example, 350° / 45 = 7.78 rounds to 8, and 8 % 8 = 0.
        return dirs[(int) Math.round(bearing / 45.0) % 8];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.eternal_pose.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** 最も近い道標のロード、およびそれへのプレイヤー→道標差分。 */
    private record Target(RoadPoneglyph road, int dx, int dz) {
        /**
         * The casts to long keep the squared distance from overflowing int at large offsets.
         */
        long distanceSq() {
            return (long) dx * dx + (long) dz * dz;
        }
    }
}
