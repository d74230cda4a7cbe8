package xyz.sysaro.roadtolaughtale.commands;

import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;

class AdminCommandScratchTest extends GameTest {
    @Test
    void explore() {
        String[] cmds = System.getProperty("cmds", "").split(";");
        for (String c : new String[]{"/rtl grant road nope", "/rtl grant lore nope", "/rtl grant all", "/rtl progress", "/rtl hunt", "/rtl bustercall",
            "/rtl ohara", "/rtl islands", "/rtl boss mr_3", "/rtl fx haki", "/rtl fx show nope", "/rtl quest heard alabasta", "/rtl arrival",
            "/rtl raid", "/rtl tale", "/rtl technique any", "/rtl form any", "/rtl shrine nope", "/rtl openroad", "/rtl travel", "/rtl home",
            "/rtl campaign status", "/rtl campaign next", "/rtl campaign set 2", "/rtl npc spawn nope", "/rtl npc spawn franky", "/rtl npc respawn",
            "/rtl reset", "/rtl ocean", "/rtl ocean relock 50", "/rtl oceanstats 256", "/rtl deed help", "/rtl deed trade", "/rtl deed well", "/rtl nonsense", "/rtl tp nope", "/rtl tp ohara"}) {
            System.out.println("=== " + c + " -> " + host.run(c));
            System.out.println(said());
            clearOutput();
            System.out.println("pos " + player().m_20182_() + " " + player().m_9236_().m_46472_());
        }
    }
}
