// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (written from the mod's calls): the client's
// connection. Commands sent are kept and handed to the host's handler (e.g. run as that player on the server).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ClientPacketListener {
    public final List<String> sentCommands = new ArrayList<>();
    private Consumer<String> commandHandler = command -> {
    };

    public void setCommandHandler(Consumer<String> handler) {
        this.commandHandler = handler;
    }

    public void sendCommand(String command) {
        sentCommands.add(command);
        commandHandler.accept(command);
    }
}
