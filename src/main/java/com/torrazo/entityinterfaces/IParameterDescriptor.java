package com.torrazo.entityinterfaces;

/**
 * A parameter (Verilog) or generic (VHDL) of an HDL module or entity.
 */
public interface IParameterDescriptor
{
    /**
     * A range of values the parameter may legally take.
     */
    interface Range
    {
    }
}
