package com.torrazo.entityinterfaces.parameterext;

/**
 * The HDL type of a parameter.
 */
public interface IParameterHDLType
{
    enum VHDLGenericType
    {
        STRING,
        INTEGER,
        BOOLEAN,
        STD_LOGIC,
        STD_LOGIC_VECTOR,
        NATURAL,
        POSITIVE,
    }
}
