package anticheat.config;

import anticheat.staff.StaffAccessRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Staff-facing texts from messages_it.properties and messages_en.properties, in the GUI language the
 * dashboard policy sets. "{name}" in a text is replaced by the argument of that name.
 */
public class Messages {

    private final StaffAccessRegistry staffRegistry;
    /**
     * Both files are read once, when the object is built; an IOException while reading one stops
     * construction.
     */
    private final Properties italian = load("it");
    private final Properties english = load("en");

    public Messages(StaffAccessRegistry staffRegistry) {
        this.staffRegistry = staffRegistry;
    }

    public boolean isEnglish() {
        // Any other value, null included, selects the Italian texts.
        return "en".equals(staffRegistry.guiLanguage());
    }

    public String text(String key) {
        return text(key, Map.of());
    }

    /**
     * An unknown key comes back as the key itself.
     */
    public String text(String key, Map<String, ?> arguments) {
        // The language is read on every call, so a policy change applies to the next text. A key
        // missing from the chosen file falls back to the key itself, never to the other language.
        String text = (isEnglish() ? english : italian).getProperty(key, key);
        // A placeholder with no matching argument stays in the text as written.
        for (Map.Entry<String, ?> argument : arguments.entrySet()) {
            text = text.replace("{" + argument.getKey() + "}", String.valueOf(argument.getValue()));
        }
        return text;
    }

    private static Properties load(String language) {
        Properties properties = new Properties();
        try (InputStream in = Messages.class.getResourceAsStream("/messages_" + language + ".properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
