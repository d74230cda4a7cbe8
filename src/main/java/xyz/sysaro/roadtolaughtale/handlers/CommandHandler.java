/*
 * Registers the mod's commands: on Forge's command registration event, the static handler hands
 * the server's command dispatcher to RoadToLaughTaleCommand.register.
 */
package xyz.sysaro.roadtolaughtale.handlers;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.commands.RoadToLaughTaleCommand;

@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CommandHandler {

    /**
     * Holds only static event code, so it is never instantiated.
     */
    private CommandHandler() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        RoadToLaughTaleCommand.register(event.getDispatcher());
    }
}
