// Stand-in for net.minecraft.server.level.TicketType (written from the mod's calls).
package net.minecraft.server.level;

public class TicketType {
}
