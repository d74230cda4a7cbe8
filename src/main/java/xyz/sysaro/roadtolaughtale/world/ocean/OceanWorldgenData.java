/*
 * Holds one world's terrain decision as saved data: load rebuilds it from an NBT tag, m_7176_
 * writes the five fields back under the same keys, and set changes four of them. The version is
 * fixed at construction, and set never touches it.
 */
package xyz.sysaro.roadtolaughtale.world.ocean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * La décision de terrain d'un monde : part de mer, placement strict, anneau
 * rouge, archipel et version.
 */
public class OceanWorldgenData extends SavedData
{
	public static final String ID = "roadtolaughtale_worldgen";

	static final String TAG_PERCENT = "OceanPercent";
	static final String TAG_STRICT = "StrictIslands";
	static final String TAG_RED_LINE = "RedLine";
	static final String TAG_ISLES = "AnimeIsles";
	static final String TAG_VERSION = "Version";
	/**
	 * Version stamped into new worlds; OceanWorldgen turns features on by comparing against
	 * thresholds up to 15, so a new world gets every one.
	 */
	static final int CURRENT = 15;

	private int percent;
	private boolean strict;
	private boolean redLine;
	private boolean isles;
	private int version;

	public OceanWorldgenData(int percent, boolean strict, boolean redLine, boolean isles, int version)
	{
		this.percent = percent;
		this.strict = strict;
		this.redLine = redLine;
		this.isles = isles;
		this.version = version;
	}

	public static OceanWorldgenData load(CompoundTag tag)
	{
		// Une clé absente se lit 0 ou false.
		OceanWorldgenData data = new OceanWorldgenData(tag.m_128451_(TAG_PERCENT), tag.m_128471_(TAG_STRICT),
				tag.m_128471_(TAG_RED_LINE), tag.m_128471_(TAG_ISLES), tag.m_128451_(TAG_VERSION));
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag)
	{
		// These keys must match those read by load and by the direct disk read in
		// OceanWorldgen.readLock.
		tag.m_128405_(TAG_PERCENT, percent);
		tag.m_128379_(TAG_STRICT, strict);
		tag.m_128379_(TAG_RED_LINE, redLine);
		tag.m_128379_(TAG_ISLES, isles);
		tag.m_128405_(TAG_VERSION, version);
		return tag;
	}

	public int percent()
	{
		return percent;
	}

	public boolean strict()
	{
		return strict;
	}

	public boolean redLine()
	{
		return redLine;
	}

	public boolean isles()
	{
		return isles;
	}

	/**
	 * A relock keeps the stored version, because version is not a parameter here.
	 */
	public void set(int percent, boolean strict, boolean redLine, boolean isles)
	{
		// Ne marque la donnée modifiée que si une valeur change.
		if (this.percent == percent && this.strict == strict && this.redLine == redLine && this.isles == isles)
		{
			return;
		}
		this.percent = percent;
		this.strict = strict;
		this.redLine = redLine;
		this.isles = isles;
		this.m_77762_();
	}
}
