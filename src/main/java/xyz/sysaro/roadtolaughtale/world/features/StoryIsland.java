package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Les iles narratives, chacune avec son id, sa plage de distance par defaut ({@link #defaultMin},
 * {@link #defaultMax}), son rayon et son annexe. {@link #reach} est leur portee totale.
 */
public enum StoryIsland {
	/**
	 * Only WATER_7 has an annex, so its reach is 220. Every other island's reach equals its
	 * radius.
	 */
	WATER_7("water_7", 700, 1400, 110, 110),
	ALABASTA("alabasta", 1300, 2200, 170, 0),
	SKYPIEA("skypiea", 1800, 2800, 105, 0),
	SABAODY("sabaody", 2600, 3600, 120, 0),
	FISHMAN_ISLAND("fishman_island", 150, 300, 76, 0),
	ENIES_LOBBY("enies_lobby", 600, 900, 120, 0);

	/**
	 * values() returns a new array on each call, so this copy is cached for loops.
	 */
	public static final StoryIsland[] ALL = values();

	private final String id;
	private final int defaultMin;
	private final int defaultMax;
	private final int radius;
	/** Marge ajoutee au rayon dans {@link #reach}. */
	private final int annex;

	StoryIsland(String id, int defaultMin, int defaultMax, int radius, int annex) {
		this.id = id;
		this.defaultMin = defaultMin;
		this.defaultMax = defaultMax;
		this.radius = radius;
		this.annex = annex;
	}

	public String getId() {
		return id;
	}

	public int defaultMin() {
		return defaultMin;
	}

	public int defaultMax() {
		return defaultMax;
	}

	public int radius() {
		return radius;
	}

	public int annex() {
		return annex;
	}

	/** Portee horizontale depuis le centre : rayon plus annexe. */
	public int reach() {
		return radius + annex;
	}

	public Component getName() {
		return Component.m_237115_("roadtolaughtale.story_island." + id);
	}

	/** Recherche par id, sans tenir compte de la casse ; {@code null} si inconnu. */
	@Nullable
	public static StoryIsland byId(String id) {
		// Returns the first match, and null for a null or unknown id.
		for (StoryIsland island : ALL)
			if (island.id.equalsIgnoreCase(id))
				return island;
		return null;
	}
}
