// Stand-in for net.minecraft.Util (written from the mod's calls).
package net.minecraft;

import java.util.concurrent.Executor;

public class Util {
    /** Runs each task at once on the calling thread, so chunk work finishes before the caller goes on. */
    private static final Executor BACKGROUND = Runnable::run;

    public static Executor backgroundExecutor() { return BACKGROUND; }

    public static Executor m_183991_() { return backgroundExecutor(); } // backgroundExecutor
}
