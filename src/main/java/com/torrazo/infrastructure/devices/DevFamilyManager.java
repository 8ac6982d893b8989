package com.torrazo.infrastructure.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device families known here, read from families.txt beside this class: each line a preferred Quartus
 * name, then after '=' other names for it. Names match ignoring case and spaces; the first family is the
 * default.
 */
public final class DevFamilyManager
{
    private static DevFamilyManager instance;

    private final Map<String, String> preferredNames = new LinkedHashMap<String, String>();
    private String defaultFamily;

    private DevFamilyManager()
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                DevFamilyManager.class.getResourceAsStream("families.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] sides = line.split("=", 2);
                String preferred = sides[0].trim();
                if (defaultFamily == null) {
                    defaultFamily = preferred;
                }
                preferredNames.put(key(preferred), preferred);
                if (sides.length > 1) {
                    for (String alias : sides[1].split(",")) {
                        preferredNames.put(key(alias), preferred);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized DevFamilyManager getInstance()
    {
        if (instance == null) {
            instance = new DevFamilyManager();
        }
        return instance;
    }

    private static String key(String family)
    {
        return family.replaceAll("\\s", "").toUpperCase();
    }

    /**
     * @return True when the family is known here; false for null or an unknown name
     */
    public boolean isInstalledFamily(String family)
    {
        return family != null && preferredNames.containsKey(key(family));
    }

    /**
     * @return The Quartus name of the family, or null when it is unknown
     */
    public String getPreferredName(String family)
    {
        return family == null ? null : preferredNames.get(key(family));
    }

    /**
     * @return The Quartus name of the default family
     */
    public String getDefaultFamily()
    {
        return defaultFamily;
    }
}
