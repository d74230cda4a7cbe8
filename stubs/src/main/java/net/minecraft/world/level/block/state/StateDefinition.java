// Stand-in for net.minecraft.world.level.block.state.StateDefinition (written from the mod's calls).
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
}
