package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;

/** Client ship controls: movement keys steer and send sail packets at the helm, attack fires
 * the cannons, and the ship key bindings send their control packets. */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class ShipClientEvents {

	private ShipClientEvents() {
	}

	private static boolean prevUp;
	private static boolean prevDown;

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the START phase is handled, so each tick is processed once.
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		if (player == null || !(player.m_20202_() instanceof ShipEntity ship)) {
			// not aboard: reset the sail edges and drop queued anchor/fire presses
			prevUp = false;
			prevDown = false;
			drain();
			return;
		}
		boolean helm = ship.m_6688_() == player;

		if (helm && mc.f_91080_ == null) {
			// steer from the movement input; forward/back presses raise/lower the sails once per press
			Input input = player.f_108618_;
			// setInput runs every tick, with live input here or all false below, so the ship never
			// keeps a stale key state.
			ship.setInput(input.f_108570_, input.f_108571_, input.f_108568_, input.f_108569_);
			// Edge detection: a held key sends one SAIL_UP, not one per tick. prevUp and prevDown
			// are cleared whenever input is released, so the next press counts again.
			if (input.f_108568_ && !prevUp) {
				ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.SAIL_UP));
			}
			if (input.f_108569_ && !prevDown) {
				ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.SAIL_DOWN));
			}
			prevUp = input.f_108568_;
			prevDown = input.f_108569_;
		} else {
			// not steering or a screen is open: release all ship input
			ship.setInput(false, false, false, false);
			prevUp = false;
			prevDown = false;
		}

		// Each queued press sends its own ANCHOR packet, whether or not the player is at the helm.
		while (ShipKeys.ANCHOR.m_90859_()) {
			ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.ANCHOR));
		}
		// the hold key only acts when no screen is open
		while (ShipKeys.HOLD.m_90859_()) {
			// Presses are consumed even while a screen is open, so they don't act later when it
			// closes.
			if (mc.f_91080_ == null) {
				ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.HOLD));
			}
		}
		// always drain the fire key so presses away from the helm don't carry over
		boolean fire = false;
		while (ShipKeys.FIRE.m_90859_()) {
			fire = true;
		}
		if (helm) {
			// when the fire key shares the use key's binding, the use key's presses fire too
			if (ShipKeys.FIRE.getKey().equals(mc.f_91066_.f_92093_.getKey())) {
				// The use key's queued presses are consumed here and count as fire.
				while (mc.f_91066_.f_92093_.m_90859_()) {
					fire = true;
				}
			}
			// Several presses in one tick still send a single FIRE packet.
			if (fire) {
				ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.FIRE));
			}
		}
	}

	/** drops queued anchor and fire key presses */
	private static void drain() {
		while (ShipKeys.ANCHOR.m_90859_()) {
		}
		while (ShipKeys.FIRE.m_90859_()) {
		}
	}

	@SubscribeEvent
	public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		// Only attack triggers are handled; all other interactions pass through.
		if (!event.isAttack()) {
			return;
		}
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null || !(player.m_20202_() instanceof ShipEntity ship)
				|| ship.m_6688_() != player) {
			return;
		}
		// attack at the helm fires: cancel the attack and its swing
		event.setCanceled(true);
		event.setSwingHand(false);
		ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.FIRE));
	}

	/** The hold key inside the ship hold screen requests the next hold. Only the screen
	 * titled with the ship hold key reacts, other container screens are left alone. */
	@SubscribeEvent
	public static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
		if (!(event.getScreen() instanceof ContainerScreen containerScreen)) {
			return;
		}
		// The screen is recognised by its translation key, so a title given as plain text never
		// matches.
		var title = containerScreen.m_96636_().m_214077_();
		if (!(title instanceof TranslatableContents translatable)
				|| !"roadtolaughtale.ship.hold".equals(translatable.m_237508_())) {
			return;
		}
		// Only a key matching HOLD sends HOLD_NEXT and is cancelled; other keys reach the screen
		// as usual.
		if (ShipKeys.HOLD.m_90832_(event.getKeyCode(), event.getScanCode())) {
			ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.HOLD_NEXT));
			event.setCanceled(true);
		}
	}
}
