// Stand-in for net.minecraft.world.level.gameevent.GameEvent (written from the mod's calls): a named vibration
// event (nothing listens here).
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static final GameEvent f_223706_ = new GameEvent("entity_damage", 16); // ENTITY_DAMAGE

    private final String name;
    private final int range;

    public GameEvent(String name, int range) {
        this.name = name;
        this.range = range;
    }

    @Override public String toString() { return "GameEvent{" + name + "}"; }
}
