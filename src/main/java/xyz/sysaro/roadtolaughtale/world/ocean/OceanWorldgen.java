package xyz.sysaro.roadtolaughtale.world.ocean;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Part de mer de l'addon, verrouillée par monde : posée à la création de la
 * partie depuis la gamerule rtlOceanPercent (ou la config), inscrite dans
 * world/data et reflétée dans la gamerule. Un monde existant sans verrou garde
 * le terrain vanilla.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class OceanWorldgen
{
	/** 0 = terrain vanilla : l'addon ne touche à rien. */
	public static final int VANILLA = 0;
	public static final int MIN_PERCENT = 40;
	public static final int MAX_PERCENT = 100;

	/** Offset de continentalité en fonction de la part de mer ; monotone. */
	private static final double[][] CALIBRATION = {
		{40, 0.00}, {50, -0.10}, {60, -0.20}, {70, -0.30},
		{80, -0.40}, {90, -0.55}, {95, -0.70}, {100, -1.05}};

	/** Paramètres de placement des îles. */
	public record Placement(boolean strict, int margin, int percent) {}

	private static volatile int lockedPercent = VANILLA;

	private static volatile boolean strictIslands = true;
	private static volatile boolean redLine;
	private static volatile boolean isles;
	/** Version du terrain verrouillée dans le monde (clé Version). */
	private static volatile int lockVersion;

	private static volatile boolean pendingSave;

	private OceanWorldgen()
	{
	}

	public static int lockedPercent()
	{
		return lockedPercent;
	}

	public static boolean strictIslands()
	{
		return strictIslands;
	}

	public static boolean redLine()
	{
		return redLine;
	}

	public static boolean animeIslands()
	{
		return isles;
	}

	// Fonctionnalités actives selon la version verrouillée du monde.

	public static boolean skyRealm()
	{
		return lockVersion >= 2;
	}

	public static boolean fourBlues()
	{
		return lockVersion >= 3;
	}

	public static boolean greatWano()
	{
		return lockVersion >= 4;
	}

	public static boolean vastWano()
	{
		return lockVersion >= 5;
	}

	public static boolean wideSeas()
	{
		return lockVersion >= 6;
	}

	public static boolean greatGate()
	{
		return lockVersion >= 7;
	}

	public static boolean moreIsles()
	{
		return lockVersion >= 8;
	}

	public static boolean richIsles()
	{
		return lockVersion >= 9;
	}

	public static boolean tottoLand()
	{
		return lockVersion >= 10;
	}

	public static boolean grandTotto()
	{
		return lockVersion >= 11;
	}

	public static boolean livingEgghead()
	{
		return lockVersion >= 12;
	}

	public static boolean labophase()
	{
		return lockVersion >= 13;
	}

	public static boolean storyIslets()
	{
		return lockVersion >= 14;
	}

	public static boolean vastRealms()
	{
		return lockVersion >= 15;
	}

	/** Marge de mer de la config, jamais négative. */
	public static int seaMargin()
	{
		return Math.max(0, RTLConfig.seaMargin());
	}

	/** La marge ne s'applique qu'en placement strict. */
	public static Placement placement()
	{
		return new Placement(strictIslands, strictIslands ? seaMargin() : 0, lockedPercent);
	}

	/** Clamp de l'entrée humaine vers l'ensemble valide (0 = vanilla, sinon 40 à 100). */
	public static int clampPercent(int percent)
	{
		if (percent <= 0)
		{
			return VANILLA;
		}
		return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
	}

	/** Interpolation linéaire dans CALIBRATION. */
	public static double offsetFor(int percent)
	{
		int clamped = clampPercent(percent);
		if (clamped == VANILLA)
		{
			return 0.0;
		}
		double p = clamped;
		if (p <= CALIBRATION[0][0])
		{
			return CALIBRATION[0][1];
		}
		for (int i = 1; i < CALIBRATION.length; i++)
		{
			if (p <= CALIBRATION[i][0])
			{
				double[] a = CALIBRATION[i - 1];
				double[] b = CALIBRATION[i];
				double t = (p - a[0]) / (b[0] - a[0]);
				return a[1] + (b[1] - a[1]) * t;
			}
		}
		return CALIBRATION[CALIBRATION.length - 1][1];
	}

	/** ompworld présent : l'addon renonce à la part de mer. */
	public static boolean disabled()
	{
		ModList mods = ModList.get();
		return mods != null && mods.isLoaded("ompworld");
	}

	/** Biome au niveau de la mer du générateur. */
	public static Holder<Biome> surfaceBiome(ChunkGenerator generator, RandomState randomState, int x,
		int z)
	{
		return generator.m_62218_().m_203407_(
				QuartPos.m_175400_(x), QuartPos.m_175400_(generator.m_6337_()),
				QuartPos.m_175400_(z), randomState.m_224579_());
	}

	public static boolean isOcean(Holder<Biome> biome)
	{
		return biome.m_203656_(BiomeTags.f_207603_);
	}

	public static boolean isDeepOcean(Holder<Biome> biome)
	{
		return biome.m_203656_(BiomeTags.f_207602_);
	}

	private static void apply(int percent, boolean strict, boolean wall, boolean archipelago)
	{
		lockedPercent = clampPercent(percent);
		strictIslands = strict;
		redLine = wall;
		isles = archipelago;
		OceanBiasFunction.setOffset(offsetFor(lockedPercent));
	}

	/**
	 * Verrouille la part de mer du monde : un monde déjà verrouillé retombe sur
	 * ses valeurs, un monde neuf prend celle de la gamerule rtlOceanPercent (ou
	 * de la config).
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onServerAboutToStart(ServerAboutToStartEvent event)
	{
		MinecraftServer server = event.getServer();
		pendingSave = false;

		if (disabled())
		{
			apply(VANILLA, true, false, false);
			lockVersion = 0;
			RoadToLaughTale.LOGGER.info(
					"ompworld installe : la part de mer de l'addon est desactivee (terrain d'ompworld).");
			return;
		}

		var gameRules = server.m_129910_().m_5470_();
		int rule = gameRules.m_46215_(RTLGameRules.OCEAN_PERCENT);

		CompoundTag saved = readLock(server);
		if (saved != null)
		{
			apply(saved.m_128451_(OceanWorldgenData.TAG_PERCENT), saved.m_128471_(OceanWorldgenData.TAG_STRICT),
					saved.m_128471_(OceanWorldgenData.TAG_RED_LINE), saved.m_128471_(OceanWorldgenData.TAG_ISLES));
			lockVersion = saved.m_128451_(OceanWorldgenData.TAG_VERSION);
			RoadToLaughTale.LOGGER.info("Part de mer verrouillee pour ce monde : {} (ecart de continentalite {}).",
					describe(lockedPercent), String.format("%.3f", OceanBiasFunction.offset()));
			if (clampPercent(rule) != lockedPercent)
			{
				RoadToLaughTale.LOGGER.warn(
						"La gamerule rtlOceanPercent vaut {} mais ce monde est verrouille a {} : rien ne change tant qu'un admin ne lance pas /rtl ocean relock (coutures aux bords des chunks deja generes).",
						rule, lockedPercent);
			}
			return;
		}

		if (!server.m_129910_().m_5996_().m_6535_())
		{
			// Monde neuf : une gamerule à 100 laisse la main à la config.
			int chosen = rule != 100
					? rule
					: RTLConfig.oceanPercent();
			apply(chosen, true, RTLConfig.redLine(), RTLConfig.animeIslands());
			lockVersion = OceanWorldgenData.CURRENT;
			RoadToLaughTale.LOGGER.info(
					"Nouveau monde : part de mer {} (ecart {}), verrouillee pour ce monde.",
					describe(lockedPercent), String.format("%.3f", OceanBiasFunction.offset()));
		}
		else
		{
			// Monde existant sans verrou : terrain vanilla et ancien placement des îles.
			apply(VANILLA, false, false, false);
			lockVersion = VANILLA;
			RoadToLaughTale.LOGGER.info(
					"Monde existant sans verrou de mer : terrain vanilla et ancien placement des iles gardes (rien ne bouge). /rtl ocean relock <pourcent> pour changer, avec des coutures.");
		}
		// Reflète la valeur verrouillée dans la gamerule.
		gameRules
				.m_46170_(RTLGameRules.OCEAN_PERCENT)
						.m_151489_(lockedPercent, server);

		pendingSave = true;
	}

	/** Au chargement de l'overworld, inscrit le verrou en attente. */
	@SubscribeEvent
	public static void onLevelLoad(LevelEvent.Load event)
	{
		if (!pendingSave)
		{
			return;
		}
		if (event.getLevel() instanceof ServerLevel level && Level.f_46428_.equals(level.m_46472_()))
		{
			pendingSave = false;
			OceanWorldgenData data = data(level.m_7654_());
			data.set(lockedPercent, strictIslands, redLine, isles);
			data.m_77762_();
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event)
	{
		pendingSave = false;
		// Réinitialise l'état avant le prochain monde.
		apply(VANILLA, true, false, false);
	}

	/**
	 * Re-verrouille la part de mer du monde courant ; les autres champs sont
	 * conservés.
	 */
	public static void relock(MinecraftServer server, int percent)
	{
		apply(percent, strictIslands, redLine, isles);
		OceanWorldgenData data = data(server);
		data.set(lockedPercent, strictIslands, redLine, isles);
		data.m_77762_();
		server.m_129900_()
				.m_46170_(RTLGameRules.OCEAN_PERCENT)
						.m_151489_(lockedPercent, server);
		RoadToLaughTale.LOGGER.warn("Part de mer re-verrouillee a {} (ecart {}).", describe(lockedPercent),
				String.format("%.3f", OceanBiasFunction.offset()));
	}

	public static OceanWorldgenData data(MinecraftServer server)
	{
		return server.m_129783_().m_8895_().m_164861_(OceanWorldgenData::load,
				() -> new OceanWorldgenData(lockedPercent, strictIslands, redLine, isles, lockVersion),
				OceanWorldgenData.ID);
	}

	public static String describe(int percent)
	{
		return percent == VANILLA ? "vanilla (0)" : percent + " %";
	}

	/** Lit roadtolaughtale_worldgen.dat directement depuis le disque. */
	@Nullable
	private static CompoundTag readLock(MinecraftServer server)
	{
		Path path = server.m_129843_(LevelResource.f_78182_)
				.resolve("data").resolve(OceanWorldgenData.ID + ".dat");
		File file = path.toFile();
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			CompoundTag root = NbtIo.m_128937_(file);
			CompoundTag data = root.m_128469_("data");
			return data.m_128441_(OceanWorldgenData.TAG_PERCENT) ? data : null;
		}
		catch (Exception e)
		{
			RoadToLaughTale.LOGGER.error("Verrou de generation illisible ({}) : on le considere absent.", path, e);
			return null;
		}
	}
}
