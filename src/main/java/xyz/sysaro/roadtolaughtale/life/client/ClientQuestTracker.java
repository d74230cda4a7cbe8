package xyz.sysaro.roadtolaughtale.life.client;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.life.Good;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.ParcelItem;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.story.StoryNetwork;

/** Client mirror of the active quest state: just enough to pick the right marker over each townsperson. Fed by {@link StoryNetwork.SyncClientQuest}. */
@OnlyIn(Dist.CLIENT)
public final class ClientQuestTracker {

	/** Which floating mark a townsperson wears. NONE means no mark at all. */
	public enum MarkerType { NONE, OFFER, IN_PROGRESS, TARGET, TURN_IN }

	/**
	 * An empty tag means no active life quest; all checks below start from that.
	 */
	private static CompoundTag lifeActive = new CompoundTag();
	private static String storyRole = "";
	private static boolean storyReady = false;

	private ClientQuestTracker() {}

	public static void handleSync(StoryNetwork.SyncClientQuest packet) {
		// Null packet fields fall back to empty values, so later reads need no null checks.
		lifeActive = packet.lifeActive() != null ? packet.lifeActive().m_6426_() : new CompoundTag();
		storyRole = packet.storyRole() != null ? packet.storyRole() : "";
		storyReady = packet.storyReady();
	}

	public static boolean hasActiveLifeQuest() { return !lifeActive.m_128456_(); }

	public static CompoundTag getActiveLifeQuest() { return lifeActive; }

	public static boolean isLifeTarget(UUID id) {
		// Only a quest that has a Target key can match, so a quest without one never marks anyone
		// as target.
		return !lifeActive.m_128456_() && lifeActive.m_128403_("Target") && lifeActive.m_128342_("Target").equals(id);
	}

	public static boolean isLifeGiver(UUID id) {
		return !lifeActive.m_128456_() && lifeActive.m_128403_("Giver") && lifeActive.m_128342_("Giver").equals(id);
	}

	/** True when the active life quest's objective is already met, so it can be handed in:
	 *  - fetch: enough of the item in the inventory (always in creative);
	 *  - fish/pirates: Progress vs Count;
	 *  - deliver: a parcel for the Target (or any parcel without a Target) in the inventory;
	 *  - talk: always ready. */
	public static boolean isLifeReady() {
		if (lifeActive.m_128456_()) return false;
		String type = lifeActive.m_128461_("Type");
		int count = lifeActive.m_128451_("Count");
		int progress = lifeActive.m_128451_("Progress");
		if ("fetch".equals(type)) {
			// The local player can be null while no world is loaded; that counts as not ready.
			var player = Minecraft.m_91087_().f_91074_;
			if (player == null) return false;
			// Creative players always count as holding enough.
			if (player.m_7500_()) return true;
			var item = Good.item(lifeActive.m_128461_("Item"));
			return player.m_150109_().m_18947_(item) >= count;
		}
		if ("fish".equals(type) || "pirates".equals(type)) return progress >= count;
		if ("deliver".equals(type)) {
			var player = Minecraft.m_91087_().f_91074_;
			if (player == null) return false;
			// With no Target, any parcel in the inventory satisfies the delivery.
			UUID target = lifeActive.m_128403_("Target") ? lifeActive.m_128342_("Target") : null;
			for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
				var stack = player.m_150109_().m_8020_(i);
				if (stack.m_150930_(LifeRegistry.PARCEL.get()) && (target == null || target.equals(ParcelItem.target(stack)))) return true;
			}
			return false;
		}
		if ("talk".equals(type)) return true;
		// Unknown quest types are never ready.
		return false;
	}

	/** The marker over one townsperson: state-aware when {@code entity} is the active quest's Giver/Target, else the ordinary offer mark a townie with a request wears. */
	public static MarkerType getMarker(TownsfolkEntity entity) {
		UUID id = entity.m_20148_();
		if (!lifeActive.m_128456_()) {
			// Target is checked before Giver, so an entity that is both shows the target mark.
			if (isLifeTarget(id)) return MarkerType.TARGET;
			if (isLifeGiver(id)) return isLifeReady() ? MarkerType.TURN_IN : MarkerType.IN_PROGRESS;
		}
		// Reached with no active quest or when this entity is not part of it.
		return entity.hasRequest() ? MarkerType.OFFER : MarkerType.NONE;
	}

	/** Whether {@code role} is the story role currently pointed to. */
	public static boolean isStoryTarget(@Nullable NpcRole role) { return role != null && !storyRole.isEmpty() && storyRole.equalsIgnoreCase(role.getId()); }

	public static boolean isStoryReady() { return storyReady; }

	/** Clears all mirrored quest state. */
	public static void reset() {
		lifeActive = new CompoundTag();
		storyRole = "";
		storyReady = false;
	}
}
