// Stand-in for net.minecraft.world.BossEvent (written from the mod's calls): a boss bar's plain state.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id = UUID.randomUUID();
    protected Component f_18840_; // name
    protected float f_146638_ = 1.0F; // progress
    protected BossBarColor f_18842_; // color
    protected BossBarOverlay f_18843_; // overlay
    protected boolean f_18844_, f_18845_, f_18846_; // darkenScreen, playBossMusic, createWorldFog

    /**
     * This stub ignores the id argument and keeps a random UUID in its own field, unlike
     * Minecraft, which keeps the id it is given.
     */
    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.f_18840_ = name;
        this.f_18842_ = color;
        this.f_18843_ = overlay;
    }

    public void m_6456_(Component name) { this.f_18840_ = name; } // setName
    public void m_142711_(float progress) { this.f_146638_ = progress; } // setProgress
    public void m_6451_(BossBarColor color) { this.f_18842_ = color; } // setColor
    public BossEvent m_7003_(boolean darken) { this.f_18844_ = darken; return this; } // setDarkenScreen
    public BossEvent m_7005_(boolean music) { this.f_18845_ = music; return this; } // setPlayBossMusic

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
