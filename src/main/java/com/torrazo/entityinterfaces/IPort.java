package com.torrazo.entityinterfaces;

/**
 * A port of an HDL module or entity.
 */
public interface IPort
{
    enum Direction
    {
        Input,
        Output,
        Bidir,
    }

    enum VhdlType
    {
        STD_LOGIC,
        STD_LOGIC_VECTOR,
    }

    String getName();
}
