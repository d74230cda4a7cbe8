package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;

/** The deterministic layout of one village site: typed, facing lots placed on rings around the centre. */
public final class VillagePlan {
	/** Site reach around the centre; covers every structure ring below. */
	public static final int REACH = 52;

	/**
	 * Each kind of lot with its extent; a lamp has none, so only its anchor column matters.
	 */
	public enum Type {
		WELL(3), STALL(2), LAMP(0), HOUSE(5), LANDMARK(5), FIELD(4);
		/** Extent of the feature around its anchor. */
		public final int reach;
		Type(int reach) { this.reach = reach; }
	}

	/** One cardinal-facing lot: the anchor of a structure and the direction it faces. */
	public record Lot(Type type, int x, int z, int rot) {
		/** A column position {dist} blocks out in front of this lot (height left open). */
		public BlockPos front(int dist) {
			// rot 0 faces -z, 1 faces +x, 2 faces +z and 3 faces -x; any other value gives no
			// offset, so front returns the anchor column itself.
			int dx = rot == 1 ? 1 : rot == 3 ? -1 : 0;
			int dz = rot == 2 ? 1 : rot == 0 ? -1 : 0;
			// Integer.MIN_VALUE is the marker for a height still to be found.
			return new BlockPos(x + dx * dist, Integer.MIN_VALUE, z + dz * dist);
		}
	}

	public final int x, z;
	public final Culture culture;
	public final List<Lot> lots;
	/** True for the reduced layout built by {@link #light}. */
	public final boolean light;

	private VillagePlan(int x, int z, Culture culture, List<Lot> lots, boolean light) {
		// The lot list is copied into an unmodifiable list, so callers can neither change it nor
		// see later edits to the builder list.
		this.x = x; this.z = z; this.culture = culture; this.lots = List.copyOf(lots); this.light = light;
	}

	/** Ring distances from the site centre. */
	private static final int STALL_RING = 8, LAMP_RING = 12, HOUSE_RING = 19, OUTER_RING = 32, FAR_RING = 46;

	/** The reduced site: a landmark, two stalls, four lamps and one field, with no well or houses. */
	public static VillagePlan light(long seed, Culture culture, int x, int z) {
		List<Lot> lots = new ArrayList<>();
		// The hash, scaled by 2π, turns the whole layout by a fixed angle per seed and centre;
		// 7741 keeps it apart from the full plan's 7740.
		double base = RoadIslandLayout.hash01(seed, x, z, 7741) * Math.PI * 2.0;
		add(lots, Type.LANDMARK, x, z, base, 16);
		add(lots, Type.STALL, x, z, base + 2.1, STALL_RING + 1);
		// The second stall sits at 11 blocks, just inside the lamps, while the first sits at 9.
		add(lots, Type.STALL, x, z, base + 4.2, LAMP_RING - 1);
		for (int i = 0; i < 4; i++) add(lots, Type.LAMP, x, z, base + 0.8 + i * Math.PI / 2.0, LAMP_RING + 1);
		// The field lies opposite the landmark, half a turn away, 26 blocks out.
		add(lots, Type.FIELD, x, z, base + Math.PI, 26);
		return new VillagePlan(x, z, culture, lots, true);
	}

	/**
	 * Full layout. A village gets 16 lots (1 well, 3 stalls, 4 lamps, 5 houses, 1 landmark, 2
	 * fields); a town gets 28 (4 stalls, 6 houses and 10 more outer houses).
	 */
	public static VillagePlan of(long seed, Culture culture, int x, int z, boolean town) {
		List<Lot> lots = new ArrayList<>();
		double base = RoadIslandLayout.hash01(seed, x, z, 7740) * Math.PI * 2.0;
		// The well is added directly at the centre with rot 0, since add would ask for a facing
		// from a zero offset.
		lots.add(new Lot(Type.WELL, x, z, 0));
		int stalls = town ? 4 : 3;
		// Stalls are spread evenly: 120° apart for three, 90° for four, all turned 0.4 rad off the
		// base.
		for (int i = 0; i < stalls; i++) add(lots, Type.STALL, x, z, base + 0.4 + i * Math.PI * 2.0 / stalls, STALL_RING);
		for (int i = 0; i < 4; i++) add(lots, Type.LAMP, x, z, base + i * Math.PI / 2.0, LAMP_RING);
		// Elbaph houses stand 3 blocks further out, at 22.
		int ring = culture == Culture.ELBAPH ? HOUSE_RING + 3 : HOUSE_RING;
		// Houses sit at 60° steps; a village uses only five, leaving the sixth slot empty.
		for (int i = 0; i < (town ? 6 : 5); i++)
			add(lots, Type.HOUSE, x, z, base + i * Math.PI / 3.0, ring);
		// Outer lots go halfway between the house angles, at between + k·60°: landmark k=0, fields
		// k=1 and k=3, town houses k=2 and k=4.
		double between = base + Math.PI / 6.0;
		add(lots, Type.LANDMARK, x, z, between, OUTER_RING);
		add(lots, Type.FIELD, x, z, between + Math.PI / 3.0, OUTER_RING);
		add(lots, Type.FIELD, x, z, between + Math.PI, OUTER_RING);
		if (town) {
			add(lots, Type.HOUSE, x, z, between + Math.PI * 2.0 / 3.0, OUTER_RING);
			add(lots, Type.HOUSE, x, z, between + Math.PI * 4.0 / 3.0, OUTER_RING);
			// Eight far houses at 45° steps, offset 22.5°; 46 plus a house reach of 5 gives 51,
			// still inside REACH 52.
			for (int i = 0; i < 8; i++)
				add(lots, Type.HOUSE, x, z, base + Math.PI / 8.0 + i * Math.PI / 4.0, FAR_RING);
		}
		return new VillagePlan(x, z, culture, lots, false);
	}

	private static void add(List<Lot> lots, Type type, int cx, int cz, double angle, int distance) {
		// Offsets are rounded to whole blocks, e.g. angle 0 at distance 8 gives (cx + 8, cz).
		int x = cx + (int) Math.round(Math.cos(angle) * distance);
		int z = cz + (int) Math.round(Math.sin(angle) * distance);
		// Facing is derived from the vector from the lot back to the centre.
		lots.add(new Lot(type, x, z, HouseTemplates.facing(cx - x, cz - z)));
	}

	/**
	 * Returns a new list holding the lots of one type, in plan order.
	 */
	public List<Lot> lots(Type type) {
		List<Lot> out = new ArrayList<>();
		for (Lot lot : lots) if (lot.type == type) out.add(lot);
		return out;
	}

	/** Adds this plan's named zones to the site: stalls = market, houses = home, landmark = guard,
	 *  fields = work and garden, lamps = street, and guard/street/dock around the well. */
	void zones(Site site) {
		for (Lot lot : lots) switch (lot.type) {
			case STALL -> site.add("market", lot.front(2));
			// The home spot lies a culture-dependent half-width plus 2 blocks in front of the
			// house.
			case HOUSE -> site.add("home", lot.front(HouseTemplates.half(culture) + 2));
			case LANDMARK -> {
				site.add("guard", lot.front(6));
				site.add("guard", lot.front(8));
			}
			case FIELD -> {
				// With a field reach of 4, work lies 5 blocks and garden 6 blocks in front.
				site.add("work", lot.front(Type.FIELD.reach + 1));
				site.add("garden", lot.front(Type.FIELD.reach + 2));
			}
			case LAMP -> site.add("street", lot.front(1));
			case WELL -> {
				// The well uses fixed offsets rather than front, because its rot 0 would put every
				// spot on the -z side.
				site.add("guard", new BlockPos(lot.x + 4, Integer.MIN_VALUE, lot.z));
				site.add("street", new BlockPos(lot.x - 4, Integer.MIN_VALUE, lot.z));
				site.add("dock", new BlockPos(lot.x, Integer.MIN_VALUE, lot.z + 4));
			}
		}
	}
}
