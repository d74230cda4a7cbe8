// Stand-in for net.minecraft.server.packs.resources.Resource (written for the resource manager): one file of a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) { this.url = url; }

    public InputStream m_215507_() throws IOException { return url.openStream(); } // open
    public InputStream open() throws IOException { return m_215507_(); }
}
