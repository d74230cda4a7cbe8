package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

/**
 * A headline-worthy thing that happened in the world. The newspaper copy lives in
 * the lang file - an event stores a {@link Type}, a subject and its Component
 * arguments, and headline and body are built from translation keys.
 */
public final class NewsEvent {

    public enum Type {
        // weight 0-100: how high it lands on the page
        FIRST_PONEGLYPH(10, false),
        ANCIENT_SCRIPT(15, false),
        LORE_READ(10, false),
        ALL_LORE(35, false),
        ROAD_READ(30, false),
        ALL_ROADS(50, false),
        RED_LOG_POSE(45, false),
        LAUGH_TALE(55, false),
        OHARA(20, false),
        GUARDIAN(25, false),
        CAPTAIN(40, false),
        BUSTER_CALL(60, false),
        ROGER_AWAKENED(70, false),
        ROGER_DEFEATED(90, true),
        PIRATE_KING(100, true),
        BOUNTY(35, false),
        SHIP(20, false),
        NOTORIOUS(40, false),
        /** Free-form article with its own headline and body. */
        CUSTOM(30, false);

        public final int importance;
        public final boolean extra;

        Type(int importance, boolean extra) {
            this.importance = importance;
            this.extra = extra;
        }

        /**
         * This key goes into saved NBT and into translation keys, so renaming a constant stops old
         * events from loading and detaches its lang entries.
         */
        public String key() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        @Nullable
        public static Type byKey(String key) {
            for (Type type : values()) {
                if (type.key().equals(key)) {
                    return type;
                }
            }
            // Unknown keys give null, which makes load drop the event.
            return null;
        }
    }

    public final Type type;
    /** Who or what the event is about; merging and headline variants key on it. */
    public final String subject;
    public final long gameTime;
    public final int importance;
    public final List<Component> args;

    public NewsEvent(Type type, String subject, long gameTime, int importance, List<Component> args) {
        this.type = type;
        // A null subject becomes "" so merge keys and hashCode never see null.
        this.subject = subject == null ? "" : subject;
        this.gameTime = gameTime;
        this.importance = importance;
        // List.copyOf makes the list unmodifiable and throws on null elements.
        this.args = List.copyOf(args);
    }

    public static NewsEvent of(Type type, String subject, long gameTime, Component... args) {
        return new NewsEvent(type, subject, gameTime, type.importance, List.of(args));
    }

    /** A free-form article - both arguments are already-built Components. */
    public static NewsEvent custom(Component headline, Component body, int importance) {
        // The subject is the rendered headline text and the time is 0. Customs with the same
        // headline text therefore merge, and the later one in the pending list wins.
        return new NewsEvent(Type.CUSTOM, headline.getString(), 0L, importance, List.of(headline, body));
    }

    /** Headline, rendered in the reader's own language. */
    public Component headline() {
        if (this.type == Type.CUSTOM) {
            return this.args.isEmpty() ? Component.m_237119_() : this.args.get(0);
        }
        // two fixed wording variants per type, picked deterministically
        // from the game time and subject
        long v = Math.floorMod(this.gameTime ^ (long) this.subject.hashCode(), 2L);
        return Component.m_237110_("roadtolaughtale.news.h." + this.type.key() + "." + v,
                this.args.toArray());
    }

    /** Body line, from the type's translation key. */
    public Component body() {
        if (this.type == Type.CUSTOM) {
            return this.args.size() < 2 ? Component.m_237119_() : this.args.get(1);
        }
        return Component.m_237110_("roadtolaughtale.news.b." + this.type.key(), this.args.toArray());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Type", this.type.key());
        tag.m_128359_("Subject", this.subject);
        tag.m_128356_("Time", this.gameTime);
        // Importance is saved on its own so a custom importance survives a reload.
        tag.m_128405_("Importance", this.importance);
        ListTag list = new ListTag();
        for (Component arg : this.args) {
            list.add(StringTag.m_129297_(Component.Serializer.m_130703_(arg)));
        }
        tag.m_128365_("Args", list);
        return tag;
    }

    @Nullable
    public static NewsEvent load(CompoundTag tag) {
        Type type = Type.byKey(tag.m_128461_("Type"));
        if (type == null) {
            return null;
        }
        List<Component> args = new ArrayList<>();
        // 8 = string tag type
        ListTag list = tag.m_128437_("Args", 8);
        for (int i = 0; i < list.size(); i++) {
            Component arg = readJson(list.m_128778_(i));
            // An unreadable argument becomes "?" rather than being dropped, so the remaining
            // arguments keep their positions in the translation.
            args.add(arg == null ? Component.m_237113_("?") : arg);
        }
        return new NewsEvent(type, tag.m_128461_("Subject"), tag.m_128454_("Time"),
                tag.m_128451_("Importance"), args);
    }

    @Nullable
    static Component readJson(String json) {
        try {
            return Component.Serializer.m_130701_(json);
        } catch (Exception e) {
            return null;
        }
    }
}
