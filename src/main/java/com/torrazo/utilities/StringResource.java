package com.torrazo.utilities;

import java.util.ResourceBundle;

/**
 * Texts of message enums, kept in a properties bundle named after the enum's class.
 */
public final class StringResource
{
    /**
     * Private, as the class holds only static lookups; a missing bundle or key throws
     * MissingResourceException from getResourceString.
     */
    private StringResource()
    {
    }

    /**
     * @return The text for key, from the bundle named after its class (e.g. com/torrazo/x/Msgs.properties)
     */
    public static String getResourceString(Enum<?> key)
    {
        // properties only: the bundle's name is also the name of the enum class itself
        return ResourceBundle.getBundle(key.getDeclaringClass().getName(),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key.name());
    }
}
