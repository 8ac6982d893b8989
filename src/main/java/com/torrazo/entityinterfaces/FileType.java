package com.torrazo.entityinterfaces;

/**
 * The language of an HDL file, as quartus_map names it.
 */
public enum FileType
{
    VERILOG,
    SYSTEM_VERILOG,
    VHDL,
    ;
}
