// Stand-in for software.bernie.geckolib.core.object.DataTicket (written from the mod's calls): a typed key for the extra
// data carried by an AnimationState.
package software.bernie.geckolib.core.object;

public final class DataTicket<D> {
    private final String id;
    private final Class<? extends D> type;

    public DataTicket(String id, Class<? extends D> type) {
        this.id = id;
        this.type = type;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "DataTicket[" + id + "]";
    }
}
