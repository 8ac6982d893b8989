package com.torrazo.utilities;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class AltString
{
    private static final Pattern INT = Pattern.compile("\\s*([-+]?[0-9]+).*", Pattern.DOTALL);
    private static final Pattern VERILOG_LITERAL = Pattern.compile("[0-9]*'([bhd])([0-9a-fA-F_]+)");

    private AltString()
    {
    }

    /**
     * @return True when the whole trimmed text is a signed decimal integer
     */
    public static boolean stringIsInt(String s)
    {
        return s != null && s.trim().matches("[-+]?[0-9]+");
    }

    /**
     * @return The leading signed decimal integer of the text, 0 when there is none
     */
    public static int stringToInt(String s)
    {
        Matcher m = INT.matcher(s == null ? "" : s);
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * @return True for true, 1, on or yes in any case; false otherwise
     */
    public static boolean stringToBoolean(String s)
    {
        return s != null && s.trim().toLowerCase().matches("true|1|on|yes");
    }

    /**
     * @return The value of a VHDL quoted binary ("0101"), a Verilog literal (4'b1010, 8'hFF) or a decimal
     *         number; null otherwise
     */
    public static BigInteger stringToBig(String s)
    {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.matches("\"[01]+\"")) {
            return new BigInteger(t.substring(1, t.length() - 1), 2);
        }
        Matcher m = VERILOG_LITERAL.matcher(t);
        try {
            if (m.matches()) {
                int radix = m.group(1).equals("b") ? 2 : m.group(1).equals("h") ? 16 : 10;
                return new BigInteger(m.group(2).replace("_", ""), radix);
            }
            return new BigInteger(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String join(String[] pieces, String separator)
    {
        return String.join(separator, pieces);
    }

    /**
     * @return True when both are null or both hold the same text
     */
    public static boolean equals(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return True when the text is not null and not only white space
     */
    public static boolean aintBlank(String s)
    {
        return s != null && !s.trim().isEmpty();
    }
}
