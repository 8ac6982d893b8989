/*
 * Collects one HDL parameter's description through create and setters, then renders it on one line
 * through toString; of its fields, only the name has a getter. Ranges are kept as the interface's
 * Range type, and this class's own Range, which prints as min..max, is one way to fill them.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;

import java.util.List;

/**
 * A parameter of an HDL module: name, Java type, HDL type, default value and legal ranges.
 */
public class ParameterDescriptor implements IParameterDescriptor
{
    private String name;
    private Class<?> type;
    private IParameterHDLType.VHDLGenericType parameterHDLType;
    private Object defaultValue;
    private boolean existsOnChildHdl;
    /**
     * Null means no ranges, which toString then leaves out entirely.
     */
    private List<IParameterDescriptor.Range> legalRanges;

    /**
     * A range of legal values, from min to max inclusive.
     */
    public static class Range implements IParameterDescriptor.Range
    {
        private final Object min;
        private final Object max;

        public Range(Object min, Object max)
        {
            this.min = min;
            this.max = max;
        }

        @Override
        public String toString()
        {
            // Bounds are printed by their own toString, e.g. Range(0, 7) gives "0..7".
            return min + ".." + max;
        }
    }

    public static ParameterDescriptor create()
    {
        return new ParameterDescriptor();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(Class<?> type)
    {
        this.type = type;
    }

    public void setParameterHDLType(IParameterHDLType.VHDLGenericType parameterHDLType)
    {
        this.parameterHDLType = parameterHDLType;
    }

    public void setDefaultValue(Object defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * @param existsOnChildHdl True when the parameter is declared in the HDL itself
     */
    public void setExistsOnChildHdl(boolean existsOnChildHdl)
    {
        this.existsOnChildHdl = existsOnChildHdl;
    }

    public void setLegalRanges(List<IParameterDescriptor.Range> legalRanges)
    {
        this.legalRanges = legalRanges;
    }

    @Override
    public String toString()
    {
        // A null Java type prints as "null" rather than throwing. For example, WIDTH, Integer,
        // INTEGER, default 8 and one range 1..32 give "WIDTH Integer INTEGER = 8 [1..32]".
        return name + " " + (type == null ? null : type.getSimpleName()) + " " + parameterHDLType + " = "
                + defaultValue + (legalRanges == null ? "" : " " + legalRanges);
    }
}
