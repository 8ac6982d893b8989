/*
 * Lists text keys whose toString fetches the matching string from StringResource, so a constant
 * can be passed wherever message text is expected.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.utilities.StringResource;

public enum HDLStrings
{
    SIMULATION_MODEL_CANT_COPY_FILE,
    SIMULATION_MODEL_GENERATION_STARTED,
    SIMULATION_MODEL_GENERATION_FINISHED,
    SIMULATION_MODEL_GENERATED_MODEL,
    SIMULATION_MODEL_NOT_CREATED,
    PORT_TYPE_UNKNOWN,
    ;

    @Override
    public String toString() {
        return StringResource.getResourceString(this);
    }
}
