// Stand-in for net.minecraft.world.inventory.ContainerLevelAccess (written from the mod's calls): where a menu is.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> fn); // evaluate

    default void m_39292_(BiConsumer<Level, BlockPos> fn) { // execute
        m_6721_((level, pos) -> { fn.accept(level, pos); return Optional.empty(); });
    }
}
