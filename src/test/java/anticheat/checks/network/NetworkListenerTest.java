package anticheat.checks.network;

import anticheat.StandInTest;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The network checks on ProtocolLib packets, measured once a second (20 ticks). */
class NetworkListenerTest extends StandInTest {

    /** Sends the packets at the start of each of the measurement windows. */
    private static void everyWindow(Player player, String type, int packets, int windows) throws Exception {
        for (int window = 0; window < windows; window++) {
            server.packet(player, type, packets, null);
            // Twenty ticks close one measurement window before the next burst is sent. The 10 ms
            // pause spaces those ticks out in real time.
            for (int tick = 0; tick < 20; tick++) {
                server.tick();
                pause(10);
            }
        }
    }

    @Test
    void timerFlagsTooManyMovementPackets() throws Exception {
        Player player = server.join("Hasty");
        everyWindow(player, "POSITION", 40, 5);
        awaitViolation("Hasty", "TimerCheck");
    }

    @Test
    void packetFrequencyFlagsTooManyPackets() throws Exception {
        Player player = server.join("Flooder");
        everyWindow(player, "ARM_ANIMATION", 80, 5);
        awaitViolation("Flooder", "PacketFrequencyCheck");
    }

    @Test
    void packetSequenceFlagsOutOfOrderBlockActions() throws Exception {
        Player player = server.join("Shuffler");
        server.packet(player, "BLOCK_DIG", 1, 10);
        server.packet(player, "BLOCK_PLACE", 6, 1);
        awaitViolation("Shuffler", "PacketSequenceCheck");
    }

    @Test
    void pingSpoofFlagsFastMovesWithNoPing() throws Exception {
        Player player = server.join("Spoofer");
        // Zero ping together with a one-block move in one tick, about 20 blocks a second, is the
        // pairing PingSpoofCheck flags.
        player.ping = 0;
        pause(50);
        walk(player, 1, 0, 0);
        server.packet(player, "POSITION", 1, null);
        awaitViolation("Spoofer", "PingSpoofCheck");
    }
}
