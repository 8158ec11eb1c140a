/*
 * Flags a player when more than five block actions in one measurement window arrived below the
 * highest sequence seen. The count comes from NetworkListener, which resets it each window.
 */
package anticheat.checks.network;

import anticheat.checks.CheckViolation;
import anticheat.config.PluginConfig;
import anticheat.player.PlayerData;

import java.util.Optional;

/**
 * Detects packet sequence anomalies
 */
public class PacketSequenceCheck extends PacketCheck {

    private static final int MAX_OUT_OF_ORDER_PACKETS = 5;
    private static final long SEQUENCE_WINDOW_MS = 1000;

    public PacketSequenceCheck(PluginConfig config) {
        super(config);
    }

    @Override
    public String getName() {
        return "PacketSequenceCheck";
    }

    @Override
    public boolean isEnabled() {
        return config.isCheckEnabled("network.packet-sequence");
    }

    @Override
    public int getViolationLevel() {
        return 12;
    }

    @Override
    public Optional<CheckViolation> handle(PlayerData data) {
        if (!isEnabled()) return Optional.empty();

        int outOfOrder = data.getOutOfOrderPackets();
        // The test is strictly greater: five in a window passes, and six reports the value 6
        // against a threshold of 5 with a sample count of 1.
        if (outOfOrder > MAX_OUT_OF_ORDER_PACKETS) {
            return createViolation(data, getName(), "out_of_order_packets", 
                outOfOrder, MAX_OUT_OF_ORDER_PACKETS);
        }

        return Optional.empty();
    }
}
