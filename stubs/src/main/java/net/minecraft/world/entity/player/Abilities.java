// Stand-in for net.minecraft.world.entity.player.Abilities (written from the mod's calls): what a player may do.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/**
 * Saves and loads only five flags; Minecraft also keeps flying and walking speeds in the abilities
 * tag.
 */
public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
    public boolean f_35937_; // instabuild
    public boolean f_35938_ = true; // mayBuild

    public void m_35945_(CompoundTag tag) { // addSaveData
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", f_35934_);
        a.putBoolean("flying", f_35935_);
        a.putBoolean("mayfly", f_35936_);
        a.putBoolean("instabuild", f_35937_);
        a.putBoolean("mayBuild", f_35938_);
        tag.put("abilities", a);
    }

    public void m_35950_(CompoundTag tag) { // loadSaveData
        if (!tag.contains("abilities", 10)) return;
        CompoundTag a = tag.getCompound("abilities");
        f_35934_ = a.getBoolean("invulnerable");
        f_35935_ = a.getBoolean("flying");
        f_35936_ = a.getBoolean("mayfly");
        f_35937_ = a.getBoolean("instabuild");
        f_35938_ = a.getBoolean("mayBuild");
    }
}
