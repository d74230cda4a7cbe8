// Stand-in for net.minecraft.util.profiling.ProfilerFiller (written from the mod's calls).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
