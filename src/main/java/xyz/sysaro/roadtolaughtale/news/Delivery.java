/*
 * Holds one piece of post as a fixed id, kind, item list and note, and turns it into and back from
 * an NBT compound with the keys Id, Kind, Items and Note. Courier stores these compounds in each
 * player's mail queue and later rebuilds them with load, which returns null for entries that have
 * no Id.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** One queued piece of post: newspaper, wanted poster, parcel, reward or letter. */
public final class Delivery {

    public enum Kind {
        NEWSPAPER, WANTED, PARCEL, REWARD, LETTER;

        public String key() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Any string that matches no kind, including the empty string read from a missing Kind
         * key, falls back to PARCEL.
         */
        static Kind byKey(String key) {
            for (Kind k : values()) if (k.key().equals(key)) return k;
            return PARCEL;
        }
    }

    public final UUID id;
    public final Kind kind;
    public final List<ItemStack> items;
    public final Component note;

    public Delivery(UUID id, Kind kind, List<ItemStack> items, @Nullable Component note) {
        this.id = id;
        this.kind = kind;
        // Only non-empty stacks are copied, and List.copyOf makes the result unmodifiable, so
        // later changes to the caller's list or stacks leave a queued delivery unchanged.
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : items) if (!stack.m_41619_()) copy.add(stack.m_41777_());
        this.items = List.copyOf(copy);
        // A null note becomes an empty component, so give can skip the note line by checking for
        // an empty string.
        this.note = note == null ? Component.m_237119_() : note;
    }

    public Delivery(Kind kind, List<ItemStack> items, @Nullable Component note) {
        this(UUID.randomUUID(), kind, items, note);
    }

    public static Delivery parcel(List<ItemStack> items, @Nullable Component note) {
        return new Delivery(Kind.PARCEL, items, note);
    }

    public static Delivery letter(Component text) {
        return new Delivery(Kind.LETTER, List.of(), text);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128359_("Kind", kind.key());
        ListTag list = new ListTag();
        for (ItemStack stack : items) list.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("Items", list);
        tag.m_128359_("Note", Component.Serializer.m_130703_(note));
        return tag;
    }

    @Nullable
    public static Delivery load(CompoundTag tag) {
        // Without an Id the entry is unreadable, and Courier.peek then removes it from the queue.
        if (!tag.m_128403_("Id")) return null;
        List<ItemStack> items = new ArrayList<>();
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            // Item tags that load as empty stacks are skipped.
            if (!stack.m_41619_()) items.add(stack);
        }
        Component note = NewsEvent.readJson(tag.m_128461_("Note"));
        return new Delivery(tag.m_128342_("Id"), Kind.byKey(tag.m_128461_("Kind")), items, note);
    }
}
