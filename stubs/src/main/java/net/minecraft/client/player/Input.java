// Stand-in for net.minecraft.client.player.Input (written from the mod's calls): the movement keys held this tick.
package net.minecraft.client.player;

public class Input {
    public boolean f_108568_; // up
    public boolean f_108569_; // down
    public boolean f_108570_; // left
    public boolean f_108571_; // right
}
