/*
 * Text keys for quartus_map runs; each constant's toString fetches its string from StringResource.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.utilities.StringResource;

public enum QMapMsgs
{
    QUARTUS_MAP_CMD,
    QUARTUS_MAP_MSG,
    QUARTUS_MAP_MISSING,
    NO_TEMP_FILE,
    NO_XML_FILE_WRITTEN,
    EXCEPTION_PARSING_XML,
    ;

    @Override
    public String toString() {
        return StringResource.getResourceString(this);
    }
}
