/*
 * Holds the current staff dashboard policy: authorized UUIDs, per-staff check exemptions, GUI
 * language and monitored rare ore names. The policy lives in one volatile reference that replace
 * swaps whole, so readers see either the old or the new snapshot. Both replace overloads normalize
 * the input first. Exemptions for non-staff are dropped, check names are lowercased, ore names are
 * uppercased and the language is forced to "en" or "it". A log line is written when the staff
 * count or language changes.
 */
package anticheat.staff;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class StaffAccessRegistry {

    private final Plugin plugin;
    private final String fallbackLanguage;
    /**
     * Starts as the empty policy and is never mutated in place, only reassigned by replace.
     */
    private volatile StaffPolicy policy;

    public StaffAccessRegistry(Plugin plugin, String fallbackLanguage) {
        this.plugin = plugin;
        this.fallbackLanguage = normalizeLanguage(fallbackLanguage);
        this.policy = StaffPolicy.empty(this.fallbackLanguage);
    }

    public boolean isAuthorized(UUID playerUuid) {
        return policy.authorized().contains(playerUuid);
    }

    public boolean isExempt(UUID playerUuid, String checkName) {
        // A listed exemption is ignored for anyone not authorized, and a null or blank check name
        // is never exempt; the name is trimmed and lowercased to match how normalized stores it.
        if (!isAuthorized(playerUuid) || checkName == null || checkName.isBlank()) {
            return false;
        }
        return policy.exemptChecksByPlayer()
                .getOrDefault(playerUuid, Set.of())
                .contains(checkName.trim().toLowerCase());
    }

    public String guiLanguage() {
        return policy.guiLanguage();
    }

    public int size() {
        return policy.authorized().size();
    }

    public Set<String> monitoredRareOreNames() {
        return policy.monitoredRareOreNames();
    }

    public void replace(StaffPolicy next) {
        StaffPolicy normalized = next == null
                ? StaffPolicy.empty(fallbackLanguage)
                : next.normalized(fallbackLanguage);
        StaffPolicy previous = this.policy;
        this.policy = normalized;
        // Only count and language are compared, so swapping one staff UUID for another of equal
        // count is applied silently.
        if (previous.authorized().size() != normalized.authorized().size()
                || !previous.guiLanguage().equals(normalized.guiLanguage())) {
            plugin.getLogger().info(
                    "[StaffAccess] Dashboard policy refreshed: "
                            + normalized.authorized().size()
                            + " authorized staff, language="
                            + normalized.guiLanguage()
                            + "."
            );
        }
    }

    public void replace(Collection<UUID> next) {
        // Duplicates collapse, exemptions and ores are empty and the fallback language is used; a
        // null element makes Set.copyOf throw NullPointerException.
        replace(new StaffPolicy(Set.copyOf(new LinkedHashSet<>(next)), Map.of(), fallbackLanguage, Set.of()));
    }

    private static String normalizeLanguage(String language) {
        // Anything other than a case-insensitive trimmed "en" maps to "it", including null and
        // blank; "EN " gives "en", "de" gives "it".
        return "en".equalsIgnoreCase(language == null ? "" : language.trim()) ? "en" : "it";
    }

    /**
     * Snapshot of the staff policy; instances built by empty or normalized hold unmodifiable
     * collections.
     */
    public record StaffPolicy(
            Set<UUID> authorized,
            Map<UUID, Set<String>> exemptChecksByPlayer,
            String guiLanguage,
            Set<String> monitoredRareOreNames
    ) {

        public static StaffPolicy empty(String fallbackLanguage) {
            return new StaffPolicy(Set.of(), Map.of(), normalizeLanguage(fallbackLanguage), Set.of());
        }

        public StaffPolicy normalized(String fallbackLanguage) {
            // A null staff set becomes empty; the LinkedHashSet pass removes nothing further,
            // since the source is already a set.
            Set<UUID> normalizedStaff = Set.copyOf(new LinkedHashSet<>(authorized == null ? Set.of() : authorized));
            Map<UUID, Set<String>> normalizedExemptions = new LinkedHashMap<>();
            if (exemptChecksByPlayer != null) {
                for (Map.Entry<UUID, Set<String>> entry : exemptChecksByPlayer.entrySet()) {
                    // Exemptions keyed by a UUID outside the staff set are discarded.
                    if (!normalizedStaff.contains(entry.getKey())) {
                        continue;
                    }
                    Set<String> checks = new LinkedHashSet<>();
                    if (entry.getValue() != null) {
                        for (String check : entry.getValue()) {
                            if (check != null && !check.isBlank()) {
                                checks.add(check.trim().toLowerCase());
                            }
                        }
                    }
                    // Players left with no usable check names get no entry, so isExempt falls back
                    // to the empty set.
                    if (!checks.isEmpty()) {
                        normalizedExemptions.put(entry.getKey(), Set.copyOf(checks));
                    }
                }
            }
            Set<String> normalizedOres = new LinkedHashSet<>();
            if (monitoredRareOreNames != null) {
                for (String materialName : monitoredRareOreNames) {
                    // Only names made entirely of letters, digits and underscores are kept, so
                    // "ancient_debris" becomes "ANCIENT_DEBRIS" while a name containing spaces or
                    // hyphens is dropped.
                    if (materialName != null && materialName.matches("[A-Za-z0-9_]+")) {
                        normalizedOres.add(materialName.trim().toUpperCase(Locale.ROOT));
                    }
                }
            }
            // A null or blank language falls back to the registry's fallback, and the result is
            // normalized again to "en" or "it".
            return new StaffPolicy(
                    normalizedStaff,
                    Map.copyOf(normalizedExemptions),
                    normalizeLanguage(guiLanguage == null || guiLanguage.isBlank() ? fallbackLanguage : guiLanguage),
                    Set.copyOf(normalizedOres)
            );
        }
    }
}
