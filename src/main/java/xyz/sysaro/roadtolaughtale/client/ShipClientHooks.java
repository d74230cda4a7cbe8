package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.Minecraft;

import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;

/** Client-side screen openers for {@link ShipNetwork} packets. */
public final class ShipClientHooks {

	private ShipClientHooks() {
	}

	public static void openDenDen(ShipNetwork.OpenDenDen msg) {
		// replaces the current screen; tells the new screen whether a Den Den screen was already open
		Minecraft mc = Minecraft.m_91087_();
		mc.m_91152_(new DenDenScreen(msg.data(), mc.f_91080_ instanceof DenDenScreen));
	}

	public static void openShipyard(ShipNetwork.OpenShipyard msg) {
		Minecraft.m_91087_().m_91152_(new ShipyardScreen(msg.franky(), msg.belly(),
				msg.rogerDefeated(), msg.free()));
	}
}
