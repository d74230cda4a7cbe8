// Stand-in for xyz.pixelatedw.mineminenomi.config.ServerConfig (written from the add-on's calls): the base mod's defaults.
package xyz.pixelatedw.mineminenomi.config;

public class ServerConfig {
    public static double getDorikiLimit() { return 10000; }
    public static float getHakiExpLimit() { return 100; }
    public static boolean isQuestProgressionEnabled() { return true; }
}
