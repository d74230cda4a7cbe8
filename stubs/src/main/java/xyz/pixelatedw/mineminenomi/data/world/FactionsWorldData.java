// Stand-in for xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData (written from the add-on's calls): the crews.
package xyz.pixelatedw.mineminenomi.data.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import xyz.pixelatedw.mineminenomi.api.crew.Crew;

public class FactionsWorldData {
    private static final FactionsWorldData INSTANCE = new FactionsWorldData();
    /**
     * Never filled in this stub, so getCrewWithMember always returns null.
     */
    private final List<Crew> crews = new ArrayList<>();

    public static FactionsWorldData get() { return INSTANCE; }

    public Crew getCrewWithMember(UUID id) {
        for (Crew crew : crews) if (crew.hasMember(id)) return crew;
        return null;
    }
}
