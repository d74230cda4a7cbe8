// Stand-in for net.minecraft.util.profiling.ProfilerFiller (written from the mod's calls): the profiler handed to
// reload listeners; nothing is measured here (EMPTY is the one to pass).
package net.minecraft.util.profiling;

/**
 * No methods here; Minecraft's ProfilerFiller declares push, pop and more.
 */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
