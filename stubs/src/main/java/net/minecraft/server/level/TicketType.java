// Stand-in for net.minecraft.server.level.TicketType (written from the mod's calls): a named kind of chunk ticket
// with a lifespan in ticks (0 = until removed).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long lifespan;

    private TicketType(String name, Comparator<T> comparator, long lifespan) {
        this.name = name;
        this.comparator = comparator;
        this.lifespan = lifespan;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) { // create
        return new TicketType<>(name, comparator, lifespan);
    }

    public long m_9464_() { return lifespan; } // timeout
    @Override public String toString() { return name; }
}
