package com.torrazo.utilities;

/**
 * General helpers.
 */
public final class Utilities
{
    private Utilities()
    {
    }

    /**
     * @return The constant whose name matches, ignoring case; null for none or null
     */
    public static <E extends Enum<E>> E valueOf(Class<E> type, String name)
    {
        for (E constant : type.getEnumConstants()) {
            // A null name matches nothing, so returns null.
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }

    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keep the interrupt flag set for callers; the sleep may be cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return "win32" on Windows, else the lower-case name of the OS's family ("linux", "mac")
     */
    public static String getShortOS()
    {
        String os = System.getProperty("os.name").toLowerCase();
        // Any other OS is reported as "linux".
        return os.startsWith("windows") ? "win32" : os.startsWith("mac") ? "mac" : "linux";
    }
}
