// Stand-in for xyz.pixelatedw.mineminenomi.config.ServerConfig (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.config;

public class ServerConfig {
}
