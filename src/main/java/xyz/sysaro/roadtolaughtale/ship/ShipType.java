package xyz.sysaro.roadtolaughtale.ship;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

/**
 * Each row passes id, length through belly, then any number of material costs. A row with no
 * costs, like ORO, needs nothing to build. This constructor uses scale 1, so the model name equals
 * the id.
 */
public enum ShipType {
    //                 id        len  beam deck draft castle seat page row cnn hull speed  turn   accel mastX        topY   unlock   bellyB  cost
    SLOOP   ("sloop",   7.0f, 3.0f, 1.6f, 0.45f, 0.0f, 2, 1, 1, 0, 120, 0.55f, 3.0f, 0.014f, masts(0.9f),         6.0f,  Requirement.NONE,           20_000L,        cost(Cost.Kind.PLANKS, 32),        cost(Cost.Kind.IRON, 4), cost(Cost.Kind.WHITE_WOOL, 3)),
    CARAVEL ("caravel", 11f, 4.0f, 2.5f, 0.80f, 1.0f, 4, 1, 3, 1, 200, 0.65f, 2.2f, 0.010f, masts(0.4f),         8.5f,  Requirement.NONE,           3_000_000L,     cost(Cost.Kind.PLANKS, 64),        cost(Cost.Kind.IRON, 16),cost(Cost.Kind.WHITE_WOOL, 8)),
    BRIG    ("brig",    17f, 6.0f, 3.0f, 1.10f, 1.4f, 8, 2, 6, 2, 400, 0.80f, 1.6f, 0.008f, masts(3.8f, -1.8f),   12.5f, Requirement.NONE,           30_000_000L,    cost(Cost.Kind.ADAM_WOOD, 1),      cost(Cost.Kind.PLANKS, 128),     cost(Cost.Kind.IRON, 32),      cost(Cost.Kind.WHITE_WOOL, 16), cost(Cost.Kind.DIAMOND_BLOCK, 2)),
    WARSHIP ("warship", 20f, 6.5f, 3.2f, 1.20f, 1.6f, 10, 2, 6, 4, 650, 0.62f, 1.1f, 0.006f, masts(5.5f, 0.5f, -4.5f), 14f, Requirement.NONE,          50_000_000L,    cost(Cost.Kind.PLANKS, 192),       cost(Cost.Kind.IRON, 64), cost(Cost.Kind.WHITE_WOOL, 24), cost(Cost.Kind.IRON_BLOCK, 8), cost(Cost.Kind.DIAMOND_BLOCK, 4)),
    WHALE   ("whale",   24f, 7.5f, 3.6f, 1.40f, 2.0f, 14, 3, 6, 4, 950, 0.60f, 0.9f, 0.005f, masts(6.5f, 0.5f, -5.5f), 16f, Requirement.NONE,          120_000_000L,   cost(Cost.Kind.ADAM_WOOD, 2),      cost(Cost.Kind.PLANKS, 256),     cost(Cost.Kind.IRON, 96),      cost(Cost.Kind.WHITE_WOOL, 32), cost(Cost.Kind.DIAMOND_BLOCK, 6)),
    DRAGON  ("dragon",  15f, 5.0f, 2.8f, 0.90f, 1.0f, 6, 1, 6, 2, 330, 0.95f, 2.0f, 0.010f, masts(2.5f, -2.5f),    11.5f, Requirement.NONE,           45_000_000L,    cost(Cost.Kind.PLANKS, 144),       cost(Cost.Kind.IRON, 40), cost(Cost.Kind.WHITE_WOOL, 16), cost(Cost.Kind.RED_WOOL, 16),   cost(Cost.Kind.DIAMOND_BLOCK, 3)),
    CIRCUS  ("circus",  16f, 5.5f, 3.0f, 1.00f, 1.2f, 8, 1, 6, 2, 360, 0.60f, 1.4f, 0.007f, masts(3.0f, -2.0f),    11.5f, Requirement.NONE,           12_000_000L,    cost(Cost.Kind.PLANKS, 128),       cost(Cost.Kind.IRON, 24), cost(Cost.Kind.WHITE_WOOL, 12), cost(Cost.Kind.RED_WOOL, 12),   cost(Cost.Kind.YELLOW_WOOL, 12)),
    GALLEON ("galleon", 18f, 6.0f, 3.2f, 1.20f, 1.8f, 8, 2, 6, 3, 500, 0.70f, 1.2f, 0.007f, masts(4.5f, 0.0f, -4.5f),13.5f, Requirement.NONE,           25_000_000L,    cost(Cost.Kind.PLANKS, 160),       cost(Cost.Kind.IRON, 48), cost(Cost.Kind.BLACK_WOOL, 24),                     cost(Cost.Kind.DIAMOND_BLOCK, 2)),
    ORO     ("oro",     19f, 6.5f, 3.2f, 1.20f, 1.6f, 10, 2, 6, 3, 750, 0.90f, 1.4f, 0.008f, masts(4.5f, 0.0f, -4.5f), 14.5f, Requirement.ROGER_DEFEATED, 0L),
    BATTLESHIP("battleship", 32f, 10.4f, 5.1f, 1.90f, 2.5f, 14, 3, 6, 6, 1400, 0.58f, 0.8f, 0.004f, masts(8.8f, 0.8f, -7.2f), 22.4f, Requirement.NONE, 150_000_000L, cost(Cost.Kind.ADAM_WOOD, 2), cost(Cost.Kind.PLANKS, 320), cost(Cost.Kind.IRON, 128), cost(Cost.Kind.WHITE_WOOL, 48), cost(Cost.Kind.IRON_BLOCK, 16), cost(Cost.Kind.DIAMOND_BLOCK, 8)),
    ;

    public enum Requirement { NONE, ROGER_DEFEATED }

    /**
     * A material requirement: count items of one Kind, checked against a player's inventory.
     */
    public record Cost(Kind kind, int count) {
        /** A building material: an exact item, or any item of a tag. */
        public enum Kind {
            /**
             * Items are looked up through a supplier, so no item is read until a stack or name is
             * first needed.
             */
            PLANKS(() -> Items.f_42647_, ItemTags.f_13168_),
            IRON(() -> Items.f_42416_, null),
            IRON_BLOCK(() -> Items.f_41913_, null),
            WHITE_WOOL(() -> Items.f_41870_, null),
            RED_WOOL(() -> Items.f_41937_, null),
            YELLOW_WOOL(() -> Items.f_41874_, null),
            BLACK_WOOL(() -> Items.f_41938_, null),
            DIAMOND_BLOCK(() -> Items.f_41959_, null),
            ADAM_WOOD(() -> RTLItems.ADAM_WOOD.get(), null);

            private final java.util.function.Supplier<net.minecraft.world.item.Item> icon;
            @Nullable private final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag;

            Kind(java.util.function.Supplier<net.minecraft.world.item.Item> icon,
                 @Nullable net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
                this.icon = icon;
                this.tag = tag;
            }
            /**
             * A tag kind accepts any item in its tag. Every other kind accepts only its exact
             * item.
             */
            public boolean matches(ItemStack stack) {
                return !stack.m_41619_() && (tag != null ? stack.m_204117_(tag) : stack.m_150930_(icon.get()));
            }
            public ItemStack icon() { return new ItemStack(icon.get()); }
            public Component displayName() {
                return tag != null
                    ? Component.m_237115_("roadtolaughtale.shipyard.any_planks")
                    : icon.get().m_41466_();
            }
        }

        /**
         * Sums the matching items across all inventory slots, so several partial stacks add up.
         */
        public int count(net.minecraft.world.entity.player.Inventory inv) {
            int n = 0;
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (kind.matches(s)) n += s.m_41613_();
            }
            return n;
        }

        /**
         * Removes from slots in order until count is reached. It does not report a shortfall, so
         * compare count(inv) with count first.
         */
        public void take(net.minecraft.world.entity.player.Inventory inv) {
            int left = count;
            for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
                ItemStack s = inv.m_8020_(i);
                if (kind.matches(s)) {
                    int take = Math.min(left, s.m_41613_());
                    s.m_41774_(take);
                    left -= take;
                }
            }
            inv.m_6596_();
        }
    }

    /** Seat offset along the forward (f) and side (s) axes, with height y. */
    public record Seat(float f, float y, float s) {}

    /** A walkable deck piece: center (f, s), square width and top height. */
    public record Part(float f, float s, float width, float height) {}

    /** A placement spot: center (f, s), deck height there, and its yaw. */
    public record Slot(float f, float s, float y, float rot) {}

    private static float[] masts(float... x) { return x; }

    private static Cost cost(Cost.Kind kind, int n) { return new Cost(kind, n); }

    private final String id;
    private float length;     // bow to stern, blocks
    private float beam;       // widest, blocks
    private float deck;       // deck height above keel
    private float draft;      // hull submersion depth
    private float castle;     // raised aft castle height above deck (0 = none)
    private final int seats;
    private final int holdPages;
    /** Hold rows per page. */
    private final int holdRows;
    private final int cannonsPerSide;
    private final int maxHull;
    private final float maxSpeed;   // blocks/tick
    private final float turnRate;
    private final float accel;      // speed gained per tick
    private final float[] masts;    // mast f-offsets (blocks from midship)
    private float mastTop;
    private final Requirement requirement;
    private final long belly;
    private final List<Cost> costs;

    /** Factor the hull is enlarged by; 1 keeps it at model size. */
    private final float scale;
    private float unit = 1f; // collision units per model unit (1 or scale)

    public float modelScale() { return scale; }

    /** Length of the bow section where the hull narrows. */
    private float taper;
    private float castleLen;   // castle fore-aft extent (0 = open deck)
    private float sternLen;    // length of the slightly narrower stern section
    /** Fore-aft position of the helm. */
    private float helmF;
    /** Cannon f-offsets, sorted stern to bow. */
    private final float[] cannonF;
    /** Distance from the helm to the wheel. */
    public float helmGap() { return HELM_GAP * unit; }

    private List<Seat> seatList;

    /** Helm seat first, then the crew in pairs on both sides of the deck, kept clear of the masts. */
    private List<Seat> buildSeats() {
        List<Seat> list = new java.util.ArrayList<>();
        // The helm seat is always index 0, on the center line, HELM_RAISE above the castle deck or
        // plain deck.
        list.add(new Seat(helmF, deck + castle + HELM_RAISE, 0f));
        int others = seats - 1;
        // Pairs are rounded up. For example, seats 8 leaves 7 crew, which makes 4 rows; the last
        // row gets only the +s seat.
        int rows = (others + 1) / 2;
        // Crew seats start 1.1 behind the castle front, or 2.4 from the stern if there is no
        // castle. They end before most of the bow taper.
        float start = castle > 0 ? -length / 2f + castleLen + 1.1f : -length / 2f + 2.4f;
        float end = length / 2f - taper * 0.9f;
        float side = beam * 0.26f;
        for (int r = 0; r < rows && list.size() < seats; r++) {
            // With a single row, the seat sits midway, which also avoids dividing by rows - 1 = 0.
            float f = rows == 1 ? (start + end) / 2f : start + (end - start) * r / (rows - 1);
            for (float mast : masts) {
                // A seat within 0.7 of a mast is pushed to exactly 0.7 on its own side. Masts are
                // checked one after another.
                if (Math.abs(f - mast) < 0.7f) f = mast + (f >= mast ? 0.7f : -0.7f);
            }
            list.add(new Seat(f, deck, side));
            if (list.size() < seats) list.add(new Seat(f, deck, -side));
        }
        return java.util.Collections.unmodifiableList(list);
    }

    // Floor plan: walkable deck pieces and placement spots.
    private List<Part> parts;
    private List<Slot> slots;

    public float castleFront() { return -length / 2f + castleLen; }

    /** Where the raised bow deck begins. */
    public float foreStart() { return length / 2f - foreLen; }
    private float foreLen;

    /** Deck halfwidth at fore-aft station `f` (narrowing toward the bow). */
    public float halfWidth(float f) {
        float half = length / 2f;
        // For example, length 17 with taper 4: at f = 6.5, t = 0.5 and w = 0.3 + 0.7·√0.5 ≈ 0.79.
        // With beam 6, that is ≈ 2.28 against 2.88 amidships.
        float t = (half - f) / taper; // 0 at bow tip -> 1 at taper start
        float w;
        if (t >= 1f) {
            w = (f < -half + sternLen) ? 0.9f : 1f; // square stern
        } else {
            // rounded bow, narrowing to 30% at the tip
            w = 0.3f + 0.7f * (float) Math.sqrt(Math.max(0, t));
        }
        return 0.48f * beam * w;
    }

    /** Half-width of the raised aft castle deck. */
    public float castleHalfWidth() { return beam * 0.45f; }

    /** Deck-surface height at a point, or NaN if outside walkable hull. */
    public float deckHeightAt(float f, float s) {
        float half = length / 2f;
        // Anything off the hull returns NaN. Callers, such as addSlot, treat that as not walkable.
        if (f < -half || f > half || Math.abs(s) > halfWidth(f)) return Float.NaN;
        if (castle > 0) {
            // Checked in this order: castle block, then stairs, then raised bow, then plain deck.
            if (f <= castleFront()) return deck + castle; // aft block is fully decked
            // on the stairs each step has its own height
            int s_ = stairAt(f, Math.abs(s));
            // Step k stands at k/stairSteps of the castle height. The castle deck itself counts as
            // the last step.
            if (s_ > 0) return deck + castle * s_ / stairSteps;
        }
        if (foreLen > 0 && f >= foreStart()) return deck + FORE_H * unit;
        return deck;
    }

    public static final float HELM_GAP = 1.3f;  // distance from the helm seat to the wheel
    public static final float HELM_RAISE = 0.3f; // helm seat height above the castle deck
    public static final float FORE_H = 0.5f;
    public static final float STEP_DEPTH = 0.5f;
    public static final float STAIR_WIDTH = 0.875f;

    /** Steps up to the castle deck, one per half block of height. */
    private final int stairSteps;

    /** Which step (1..stairSteps-1) is under this point, 0 if off the stairs. */
    private int stairAt(float f, float absS) {
        // Fewer than two steps means no intermediate step, so no stair height applies.
        if (stairSteps < 2) return 0;
        float outer = castleHalfWidth() - 0.0625f * unit;
        // The stair column is 0.875 wide and sits 0.0625 inside the castle edge, on either side.
        if (absS > outer || absS < outer - 0.875f * unit) return 0; // not on the column
        float d = f - castleFront();
        float step = 0.5f * unit; // stair block depth in blocks
        if (d <= 0 || d > (stairSteps - 1) * step) return 0;
        // The highest step is nearest the castle front. For example, with 3 steps, d = 0.3 gives
        // step 2 and d = 0.8 gives step 1.
        return stairSteps - 1 - (int) Math.floor(d / step);
    }

    private List<Part> buildParts() {
        java.util.ArrayList<Part> p = new java.util.ArrayList<>();
        float half = length / 2f;
        // The value is beam/3 clamped to 1..2. For example, beam 6 gives 2 and beam 3 gives 1.
        // Dividing by scale makes the piece at most 2 blocks once enlarged.
        float cap = Math.max(1f, Math.min(2f, beam / 3f)) / scale; // widest piece this hull allows
        float aft = castle > 0 ? castleFront() : -half; // uncastled stern is open
        float fore = foreLen > 0 ? foreStart() : half;  // unraised bow is open
        // castle deck, cut to the castle's half-width
        if (castle > 0) grid(p, -half, aft, cap, deck + castle, castleHalfWidth());
        grid(p, aft, fore, cap, deck, Float.MAX_VALUE);
        if (foreLen > 0) grid(p, fore, half, cap, deck + FORE_H, Float.MAX_VALUE);
        // stair pieces on both sides, rising to the castle deck
        int sub = scale > 1f ? 2 : 1; // enlarged hulls get twice as many steps
        int steps = stairSteps * sub;
        for (int j = 1; j < steps; j++) {
            // j = steps - 1 sits 0.25/sub ahead of the castle front. Each lower step lies another
            // 0.5/sub forward.
            float f = castleFront() + (steps - 1 - j + 0.5f) * 0.5f / sub; // lowest step furthest forward
            for (float s : new float[] { castleHalfWidth() - 0.0625f - 0.4375f,
                                         -(castleHalfWidth() - 0.0625f - 0.4375f) }) {
                // The offset 0.0625 + 0.4375 puts the piece in the middle of stairAt's 0.875-wide
                // column.
                p.add(new Part(f, s, 0.5f, deck + castle * j / steps));
            }
        }
        // enlarged hulls: a row of small pieces along the edge of the raised bow
        if (sub > 1 && foreLen > 0) {
            float edge = halfWidth(fore) - 0.2f;
            // The 1e-3 lets the last piece land on +edge despite float drift in the 0.4 steps.
            for (float s = -edge; s <= edge + 1e-3f; s += 0.4f) p.add(new Part(fore - 0.2f, s, 0.4f, deck + 0.25f));
        }
        return java.util.Collections.unmodifiableList(p);
    }

    /** Fills the span f0..f1 with pieces no deeper than `cap`, across the local
        half-width (limited to maxHalf), all at height h. */
    private void grid(List<Part> p, float f0, float f1, float cap, float h, float maxHalf) {
        float span = f1 - f0;
        // Spans of 0.05 or less add no piece, so a missing or near-empty section leaves no sliver.
        if (span <= 0.05f) return;
        // The epsilon stops an exact multiple from gaining an extra piece. For example, span 6
        // with cap 2 gives 3 pieces, 2 deep each.
        int nf = Math.max(1, (int) Math.ceil(span / cap - 1e-3f));
        float fw = span / nf;
        for (int ai = 0; ai < nf; ai++) {
            float f = f0 + fw * (ai + 0.5f);
            float hw = Math.min(maxHalf, halfWidth(f));
            // Pieces are square, at least 0.5 wide, and never deeper than the row depth fw.
            float cs = Math.min(fw, Math.max(0.5f, 2f * hw));
            int nk = Math.max(1, (int) Math.ceil(2f * hw / cs - 1e-3f));
            for (int k = 0; k < nk; k++) {
                // Outer pieces touch the hull edge, and pieces between them are spread evenly, so
                // they may overlap.
                float s = nk == 1 ? 0f : -hw + cs / 2f + (2f * hw - cs) * k / (nk - 1);
                p.add(new Part(f, s, cs, h));
            }
        }
    }

    private List<Slot> buildSlots() {
        List<Slot> slots = new java.util.ArrayList<>();
        float half = length / 2f;
        // Spots start past the last stair piece plus 0.6, so nothing lands on the stairs.
        float from = castle > 0 ? castleFront() + Math.max(0, stairSteps - 1) * 0.5f + 0.6f : -half + 0.8f;
        // Spots stop 0.6 before the raised bow. Otherwise they stop before 45% of the taper.
        float to = foreLen > 0 ? foreStart() - 0.6f : half - taper * 0.45f;
        for (float f = from; f <= to + 1e-3f; f += 1f) {
            float s = halfWidth(f) - 0.6f;
            if (s > 0.3f) { addSlot(slots, f, s); addSlot(slots, f, -s); }
        }
        if (castle > 0) { // aft castle deck
            // Castle spots skip the width check that the main deck uses. addSlot still drops any
            // spot that falls off the hull.
            for (float f = -half + 0.7f; f <= castleFront() - 0.5f; f += 1f) {
                float s = Math.min(castleHalfWidth(), halfWidth(f)) - 0.6f;
                addSlot(slots, f, s);
                addSlot(slots, f, -s);
            }
        }
        if (foreLen > 0) { // raised bow
            for (float f = foreStart() + 0.6f; f <= half - 1f; f += 1f) {
                float s = halfWidth(f) - 0.6f;
                if (s > 0.35f) { addSlot(slots, f, s); addSlot(slots, f, -s); }
                else addSlot(slots, f, 0f); // too narrow for a pair: one spot on the center line
            }
        }
        // thin the rim spots evenly to at most `cap`
        int cap = Math.max(6, Math.min(30, (int) (length * 1.25f) - 2));
        // The cap is int(length·1.25) - 2, clamped to 6..30. For example, length 17 gives 19,
        // length 7 gives 6, and length 32 gives 30.
        if (slots.size() > cap) {
            List<Slot> kept = new java.util.ArrayList<>();
            // Sampling at i·size/cap keeps the first spot and spreads the rest evenly.
            for (int i = 0; i < cap; i++) kept.add(slots.get(i * slots.size() / cap));
            slots = kept;
        }
        List<Slot> out = new java.util.ArrayList<>(slots);
        List<Slot> interior = new java.util.ArrayList<>();
        // Interior spots sit 1.7 inside the edge on a 1-block grid. They are appended after the
        // rim spots, so rim spots come first in the list.
        for (float f = from + 0.5f; f <= to - 0.5f + 1e-3f; f += 1f) {
            float w = halfWidth(f) - 1.7f;
            for (float s = -w; s <= w + 1e-3f; s += 1f) addSlot(interior, f, s);
        }
        int icap = 160;
        for (int i = 0; i < interior.size() && i < icap; i++)
            out.add(interior.get(interior.size() <= icap ? i : i * interior.size() / icap));
        return java.util.Collections.unmodifiableList(out);
    }

    private void addSlot(List<Slot> out, float f, float s) {
        // Any spot within 0.8 fore-aft of a mast is dropped, whatever its side offset.
        for (float mf : masts) {
            if (Math.abs(f - mf) < 0.8f) return; // keep clear of masts
        }
        for (Seat seat : seatList) {
            float df = seat.f() - f, ds = seat.s() - s;
            if (df * df + ds * ds < 0.85f * 0.85f) return; // someone sits there
        }
        // This runs at model size before enlarge, so the unscaled HELM_GAP matches the unscaled
        // helmF here.
        float helmF = this.helmF + HELM_GAP; // keep the helm and the wheel clear
        if (Math.abs(s) < 0.9f && (Math.abs(f - helmF) < 0.8f || Math.abs(f - this.helmF) < 0.8f)) return;
        float y = deckHeightAt(f, s);
        if (Float.isNaN(y)) return;
        // turned by side: 90 on the +s side, -90 on the -s side, 0 on the center line
        float rot = s > 0.01f ? 90f : s < -0.01f ? -90f : 0f;
        out.add(new Slot(f, s, y, rot));
    }

    ShipType(String id, float length, float beam, float deck, float draft, float castle,
             int seats, int holdPages, int holdRows, int cannons, int maxHull,
             float maxSpeed, float turnRate, float accel, float[] masts, float mastTop, Requirement req, long belly, Cost... costs) {
        this(id, id, 1f, length, beam, deck, draft, castle, seats, holdPages, holdRows, cannons, maxHull, maxSpeed, turnRate, accel, masts, mastTop, req, belly, costs);
    }

    ShipType(String id, String model, float scale, float length, float beam, float deck, float draft, float castle,
             int seats, int holdPages, int holdRows, int cannons, int maxHull,
             float maxSpeed, float turnRate, float accel, float[] masts, float mastTop, Requirement req, long belly, Cost... costs) {
        this.id = id;
        this.model = model;
        this.scale = scale;
        this.length = length;
        this.beam = beam;
        this.deck = deck;
        this.draft = draft;
        this.castle = castle;
        this.seats = seats;
        this.holdPages = holdPages;
        this.holdRows = holdRows;
        this.cannonsPerSide = cannons;
        this.maxHull = maxHull;
        this.maxSpeed = maxSpeed;
        this.turnRate = turnRate;
        this.accel = accel;
        this.masts = masts;
        this.mastTop = mastTop;
        this.requirement = req;
        this.belly = belly;
        this.costs = List.of(costs);

        // The taper is 28% of the length, capped at 4. For example, length 11 gives 3.08 and
        // length 17 gives 4.
        this.taper = Math.min(length * 0.28f, 4f);
        this.castleLen = castle > 0 ? Math.min(length * 0.22f, 4.5f) : 0;
        this.sternLen = Math.min(length * 0.12f, 1.5f);
        // Only ships with an aft castle get a raised bow.
        this.foreLen = castle > 0 ? Math.min(length * 0.16f, 3f) : 0;
        // stairs reach the castle deck, half a block per step
        this.stairSteps = castle > 0 ? (int) Math.ceil(castle / FORE_H - 1e-4f) : 0;
        // helm on the castle deck, or near the stern
        this.helmF = castle > 0 ? -(length / 2f - castleLen * 0.35f) : -(length / 2f - 1.2f);
        // cannons spread evenly between the castle and the bow taper
        float f0 = -length / 2f + castleLen + 1.0f;
        float f1 = length / 2f - taper;
        this.cannonF = new float[cannons];
        for (int i = 0; i < cannons; i++) cannonF[i] = f0 + (f1 - f0) / cannons * (i + 0.5f);
        // Order matters. buildSeats needs helmF and masts, and buildSlots reads seatList to skip
        // occupied spots.
        this.seatList = buildSeats();
        this.parts = buildParts();
        this.slots = buildSlots();
        // everything is built at model size, then enlarged as a whole
        if (scale != 1f) enlarge(scale);
    }

    /** Scales every dimension and the built floor plan by k. */
    private void enlarge(float k) {
        // stairSteps is not rescaled. The step count stays that of the model-size castle, and only
        // step depth and height grow through unit.
        this.unit = k; // stair and raised-bow heights scale too
        this.length *= k; this.beam *= k; this.deck *= k; this.draft *= k;
        this.castle *= k; this.mastTop *= k;
        this.taper *= k; this.castleLen *= k; this.sternLen *= k;
        this.foreLen *= k; this.helmF *= k;
        // The masts array is scaled in place, so masts() returns the enlarged offsets.
        for (int i = 0; i < masts.length; i++) masts[i] *= k;
        for (int i = 0; i < cannonF.length; i++) cannonF[i] *= k;
        List<Seat> seats = new java.util.ArrayList<>();
        for (Seat s : seatList) seats.add(new Seat(s.f() * k, s.y() * k, s.s() * k));
        this.seatList = java.util.Collections.unmodifiableList(seats);
        List<Part> parts = new java.util.ArrayList<>();
        for (Part q : this.parts) parts.add(new Part(q.f() * k, q.s() * k, q.width() * k, q.height() * k));
        this.parts = java.util.Collections.unmodifiableList(parts);
        List<Slot> slots = new java.util.ArrayList<>();
        // Rotation is an angle and stays unscaled.
        for (Slot sl : this.slots) slots.add(new Slot(sl.f() * k, sl.s() * k, sl.y() * k, sl.rot()));
        this.slots = java.util.Collections.unmodifiableList(slots);
    }

    public String getId() { return id; }
    public float length() { return length; }
    public float beam() { return beam; }
    public float deck() { return deck; }
    public float draft() { return draft; }
    public float castle() { return castle; }
    public int seats() { return seats; }
    public int holdPages() { return holdPages; }
    public int holdRows() { return holdRows; }
    /**
     * There are nine slots per row. For example, a brig has 2·6·9 = 108.
     */
    public int holdSlots() { return holdPages * holdRows * 9; }
    public int cannonsPerSide() { return cannonsPerSide; }
    public float[] cannonPositions() { return cannonF; }
    /** Height of the cannon ports above the keel. */
    public float cannonHeight() { return deck * 0.62f; }
    public int maxHull() { return maxHull; }
    /**
     * knots() converts this at 20 ticks per second and 1.944 knots per block/second. For example,
     * 0.55 gives 21 knots.
     */
    public float maxSpeed() { return maxSpeed; }
    /** Top speed in whole knots. */
    public int knots() { return Math.round(maxSpeed * 20f * 1.944f); }
    public float turnRate() { return turnRate; }
    public float accel() { return accel; }
    public float mastTop() { return mastTop; }
    public float[] masts() { return masts; }
    public Requirement requirement() { return requirement; }
    public long belly() { return belly; }
    public List<Cost> costs() { return costs; }
    public List<Seat> seatList() { return seatList; }
    public List<Part> parts() { return parts; }
    public List<Slot> slots() { return slots; }
    public float taper() { return taper; }
    public float castleLen() { return castleLen; }
    public float helmF() { return helmF; }

    /** Model this hull is drawn with. */
    private final String model;
    public String modelName() { return "ship_" + model; }

    /** The registered entity for this class (see RTLEntities.SHIPS). */
    public net.minecraft.world.entity.EntityType<ShipEntity> entityType() {
        return RTLEntities.SHIPS.get(this).get();
    }

    /** Deed item for this class (see RTLItems.SHIP_DEEDS). */
    public net.minecraft.world.item.Item deedItem() {
        return RTLItems.SHIP_DEEDS.get(this).get();
    }

    public Component displayName() {
        return Component.m_237115_("entity.roadtolaughtale.ship_" + id);
    }

    public Component description() {
        return Component.m_237115_("roadtolaughtale.shipyard.desc." + id);
    }

    @Nullable
    public static ShipType byId(String id) {
        // This is a linear scan. An unknown id returns null.
        for (ShipType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
