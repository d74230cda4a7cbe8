// Stand-in for xyz.pixelatedw.mineminenomi.api.events.ability.HakiKnockoutEvent (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.events.ability;

public class HakiKnockoutEvent extends net.minecraftforge.eventbus.api.Event {
}
