// Stand-in for net.minecraft.network.syncher.SynchedEntityData (written from the mod's calls):
// an entity's defined values, keyed by accessor; setting a changed value tells the entity (onSyncedDataUpdated).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** A new key for {@code owner}; ids continue after those of its superclasses, as in Minecraft. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (NEXT_ID.containsKey(owner)) {
            id = NEXT_ID.get(owner);
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass())
                if (NEXT_ID.containsKey(c)) { id = NEXT_ID.get(c); break; }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) { return defineId(owner, serializer); } // defineId

    public <T> void define(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.getId())) throw new IllegalArgumentException("Duplicate id value for " + key.getId() + "!");
        values.put(key.getId(), value);
        keys.put(key.getId(), key);
    }

    /** The client's side of a data sync: takes every value of {@code from} (the server entity's), telling the entity of each change. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData from) {
        for (Map.Entry<Integer, Object> e : from.values.entrySet()) {
            EntityDataAccessor key = from.keys.get(e.getKey());
            Object value = key.getSerializer() == null ? e.getValue() : key.getSerializer().copy(e.getValue());
            if (!Objects.equals(values.put(e.getKey(), value), value) && entity != null) entity.m_7350_(key);
            keys.putIfAbsent(e.getKey(), key);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.getId())) throw new IllegalArgumentException("Could not find data item " + key + " for entity " + entity);
        return (T) values.get(key.getId());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        T old = get(key);
        if (force || !Objects.equals(old, value)) {
            values.put(key.getId(), key.getSerializer().copy(value));
            if (entity != null) entity.m_7350_(key);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { define(key, value); } // define
    public <T> T m_135370_(EntityDataAccessor<T> key) { return get(key); } // get
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { set(key, value); } // set
}
