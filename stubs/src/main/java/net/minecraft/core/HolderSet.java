// Stand-in for net.minecraft.core.HolderSet (written from the mod's calls): a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> holders();

    @Override default Iterator<Holder<T>> iterator() { return holders().iterator(); }

    /** direct: the set of exactly these holders. */
    @SafeVarargs
    static <T> HolderSet<T> m_205809_(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return () -> list;
    }
}
