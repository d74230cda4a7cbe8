// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (written from the mod's calls).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class EntityDataSerializers {
    /**
     * These serializers only pass values through, since copy returns the same object; Minecraft's
     * also write and read each value on the network buffer.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        @Override public CompoundTag copy(CompoundTag value) { return value.copy(); }
    };

    public static final EntityDataSerializer<Byte> f_135027_ = BYTE; // BYTE
    public static final EntityDataSerializer<Integer> f_135028_ = INT; // INT
    public static final EntityDataSerializer<Float> f_135029_ = FLOAT; // FLOAT
    public static final EntityDataSerializer<String> f_135030_ = STRING; // STRING
    public static final EntityDataSerializer<Optional<Component>> f_135032_ = OPTIONAL_COMPONENT; // OPTIONAL_COMPONENT
    public static final EntityDataSerializer<Boolean> f_135035_ = BOOLEAN; // BOOLEAN
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = OPTIONAL_UUID; // OPTIONAL_UUID
    public static final EntityDataSerializer<CompoundTag> f_135042_ = COMPOUND_TAG; // COMPOUND_TAG
}
