// Stand-in for xyz.pixelatedw.mineminenomi.api.crew.Crew (written from the add-on's calls): a player crew.
package xyz.pixelatedw.mineminenomi.api.crew;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Crew {
    public static class Member {
        private final UUID id;
        public Member(UUID id) { this.id = id; }
        public UUID getUUID() { return id; }
    }

    private final String name;
    private final List<Member> members = new ArrayList<>();

    public Crew(String name, UUID captain) {
        this.name = name;
        members.add(new Member(captain));
    }

    public String getName() { return name; }
    public List<Member> getMembers() { return members; }
    public boolean hasMember(UUID id) { return members.stream().anyMatch(m -> m.getUUID().equals(id)); }
}
