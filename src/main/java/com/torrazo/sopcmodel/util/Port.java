package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IPort;

/**
 * A port of an HDL module: name, direction, width (or an expression for it) and VHDL type.
 */
public class Port implements IPort
{
    private final String name;
    private final String type;
    private final IPort.Direction direction;
    private int width;
    private IPort.VhdlType vhdlType;
    private String vhdlWidthExpression;

    private Port(String name, String type, IPort.Direction direction, int width)
    {
        this.name = name;
        this.type = type;
        this.direction = direction;
        this.width = width;
    }

    public static Port create(String name, String type, IPort.Direction direction, int width)
    {
        return new Port(name, type, direction, width);
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setVhdlType(IPort.VhdlType vhdlType)
    {
        this.vhdlType = vhdlType;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * @param vhdlWidthExpression The width as an HDL expression, when it isn't a plain number
     */
    public void setVhdlWidthExpression(String vhdlWidthExpression)
    {
        this.vhdlWidthExpression = vhdlWidthExpression;
    }

    @Override
    public String toString()
    {
        String widthS = vhdlWidthExpression != null ? vhdlWidthExpression : String.valueOf(width);
        return name + " " + direction + " width=" + widthS + " " + vhdlType;
    }
}
