// Stand-in for net.minecraft.nbt.NbtOps (written from the mod's calls): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    public static final NbtOps f_128958_ = INSTANCE; // INSTANCE

    protected NbtOps() { }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        // Keeps the boxed type, while Minecraft's createNumeric always gives a DoubleTag.
        return DoubleTag.valueOf(n.doubleValue());
    }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf((byte) (b ? 1 : 0)); }

    @Override public Tag createList(Stream<Tag> items) {
        ListTag list = new ListTag();
        // Always builds a ListTag, and ListTag.add drops elements typed unlike the first;
        // Minecraft makes array tags for byte, int and long elements.
        items.forEach(list::add);
        return list;
    }

    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + in);
    }

    @Override public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + in);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag in) {
        return in instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + in);
    }

    @Override public DataResult<Map<String, Tag>> getMap(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(k, c.get(k));
        return DataResult.success(m);
    }

    @Override public String toString() { return "NBT"; }
}
