/*
 * An immutable pair of horizontal and vertical slack, tagged with the reasons that produced it,
 * built step by step through Builder and capped when built.
 */
package anticheat.checks.movement;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/** Context-specific tolerances for legitimate physics interactions. */
public final class MovementUncertainty {
    private final double horizontal;
    private final double vertical;
    private final Set<Reason> reasons;

    public enum Reason { ENTITY_COLLISION, EDGE_SNEAK, BOUNCY_BLOCK, HONEY, BUBBLE_COLUMN, SCAFFOLDING }

    private MovementUncertainty(double h, double v, Set<Reason> reasons) {
        // EnumSet.copyOf accepts an empty EnumSet, as from none() or an unused Builder, and the
        // copy keeps later Builder adds out of a built instance.
        horizontal = h; vertical = v; this.reasons = Collections.unmodifiableSet(EnumSet.copyOf(reasons));
    }
    public static Builder builder() { return new Builder(); }
    public static MovementUncertainty none() { return new MovementUncertainty(0, 0, EnumSet.noneOf(Reason.class)); }
    public double horizontal() { return horizontal; }
    public double vertical() { return vertical; }
    public boolean isPresent() { return !reasons.isEmpty(); }
    /**
     * The names are sorted and joined with commas, for example "EDGE_SNEAK,ENTITY_COLLISION".
     */
    public String summary() { return reasons.stream().map(Enum::name).sorted().collect(Collectors.joining(",")); }

    public static final class Builder {
        private double horizontal, vertical;
        private final EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
        public Builder add(Reason reason, double h, double v) {
            // Negative amounts add nothing, and adding the same reason twice adds its amounts
            // twice but lists the reason once.
            reasons.add(reason); horizontal += Math.max(0.0D, h); vertical += Math.max(0.0D, v); return this;
        }
        public MovementUncertainty build(double maxH, double maxV) {
            // A negative cap is treated as 0, so the result is never negative.
            return new MovementUncertainty(Math.min(Math.max(0.0D, maxH), horizontal),
                    Math.min(Math.max(0.0D, maxV), vertical), reasons);
        }
    }
}
