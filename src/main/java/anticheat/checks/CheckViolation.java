/*
 * Immutable violation report; points is an int and the metrics map is free-form.
 */
package anticheat.checks;

import java.util.Map;

public record CheckViolation(
    String checkName,
    CheckCategory category,
    Severity severity,
    int points,
    Map<String, Object> metrics,
    long timestamp
) {
    public enum Severity {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }
}
