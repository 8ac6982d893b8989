package com.torrazo.utilities;

/**
 * Access to the system's environment.
 */
public final class AltSystem
{
    private AltSystem()
    {
    }

    /**
     * @return The value of the environment variable, or null when it is unset
     */
    public static String getenv(String name)
    {
        return System.getenv(name);
    }
}
