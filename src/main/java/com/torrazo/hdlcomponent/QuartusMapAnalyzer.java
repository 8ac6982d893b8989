/*
 * Runs quartus_map through the inherited executeQuartusMap, reads the XML output and turns each
 * MODULE element into a ModuleDescription. analyze clears the previous result, runs the tool, asks
 * the subclass for the output file through getOutputFile, parses it with AltNodeXML and passes the
 * tree to analyzeFromXml; the parsed tree stays available through getXmlResult. Inside
 * analyzeFromXml, portFromPORT works out each port's width and type, decodeDirection maps its
 * direction, and guessParameterType with setParameterTypeAndValue turn parameter strings into
 * typed defaults. Problems in one module go to a logger created for that module and end up as that
 * module's errors.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/*******************************************************************************************************************
 *
 * Generate information about an HDL top-level file which we pass to quartus_map. Basically this is the most generic
 * thing you want to know about a design.
 *
 ******************************************************************************************************************/
public abstract class QuartusMapAnalyzer extends QuartusMapFunction
{
    /**
     * Parsed XML from the latest analyze call; it stays null when no XML file was found or parsing
     * failed.
     */
    private AltNode analysisResult;

    /**
     * Perform quartus_map on the provided secondary file and analyze the resulting XML for module information
     *
     * @return List of ModuleDescriptions, one for each module in the source file
     */
    public List<ModuleDescription> analyze()
    {
        // Cleared first, so a skipped or failed parse does not leave getXmlResult returning the
        // tree from an earlier run.
        analysisResult = null;
        executeQuartusMap();
        File xmlFile = getOutputFile();
        // This immutable empty list is the result whenever no XML exists or parsing fails.
        List<ModuleDescription>details = Collections.emptyList();
        if (xmlFile.exists()) {
            try {
                analysisResult = AltNodeXML.xmlFromFileOrURL(xmlFile.getAbsolutePath());
                details = analyzeFromXml(analysisResult);
            } catch (AltNodeException e) {
                MessageUtils.debugF(logger, null, EMessageID.Other, QMapMsgs.EXCEPTION_PARSING_XML);
                return details;
            }
        } else {
            // A missing output file is only logged at debug level; the empty list is returned
            // after cleanup.
            MessageUtils.debugF(logger, null, EMessageID.Other, QMapMsgs.NO_XML_FILE_WRITTEN, xmlFile.getName());
        }
        cleanTempDirectory();
        return details;
    }

    /**
     * Return file that should be analyzed after execution
     */
    abstract protected File getOutputFile();

    public AltNode getXmlResult()
    {
        return analysisResult;
    }

    /*******************************************************************************************************************
     * Analyze higher-level XML description of the file produced by Quartus.
     *
     * @param xml
     *            Fully formed XML tree
     * @return List of descriptions of the modules in this design (may be more than one in the case of a top-level
     *         Verilog file).
     ******************************************************************************************************************/
    public List<ModuleDescription> analyzeFromXml(AltNode xml)
    {
        // Process each file. Each file may contain more than one module - and in principle,
        // each file may have a different type.
        List<ModuleDescription> descriptions = new ArrayList<ModuleDescription>();
        for (AltNode fileSection : xml.getChildren("FILE")) {
            String languageName = fileSection.getValue("language");
            // The language attribute is converted once per FILE element, so every module in that
            // file shares the same FileType.
            FileType fileType = Utilities.valueOf(FileType.class, languageName);
            for (AltNode moduleSection : fileSection.getChildren("MODULE")) {
                // Each module gets a new logger, so errors from one module never show up in
                // another module's description.
                MessageLogger moduleLogger = MessageLogger.create();
                String moduleName = moduleSection.getValue("name");
                AltNode librariesSection = moduleSection.getChild("LIBRARIES");
                List<String> libraries = new ArrayList<String>();
                if (librariesSection != null) {
                    for (AltNode section : librariesSection.getChildren("LIBRARY")) {
                        String library = section.getValue("name");
                        // Library entries with a missing or empty name are skipped.
                        if (library != null && library.length() > 0) {
                            libraries.add(library);
                        }
                    }
                }

                AltNode portsSection = moduleSection.getChild("PORTS");
                List<IPort> ports = new ArrayList<IPort>();
                // Unlike LIBRARIES and PARAMETERS, the PORTS child is not checked for null, so
                // each MODULE element must have one.
                for (AltNode port : portsSection.getChildren("PORT")) {
                    // A port with an unknown type comes back as null and is left out; the reason
                    // has already been logged to moduleLogger.
                    Port newPort = portFromPORT(port, moduleLogger);
                    if (newPort != null) {
                        ports.add(newPort);
                    }
                }

                AltNode parametersSection = moduleSection.getChild("PARAMETERS");
                List<ParameterDescriptor> parameters = new ArrayList<ParameterDescriptor>();
                if (parametersSection != null) {
                    for (AltNode section : parametersSection.getChildren("PARAMETER")) {
                        String parameterName = section.getValue("name");
                        String defaultValue = section.getValue("value");
                        String parameterType = section.getValue("type");
                        // An "un-specified" type is replaced by a guess based on the file type and
                        // default value before the value is converted.
                        if (parameterType.equals("un-specified")) {
                            parameterType = guessParameterType(fileType, defaultValue);
                        }
                        // Parameters without a name are dropped, after any type guess above has
                        // already run.
                        if (parameterName != null && parameterName.length() > 0) {
                            ParameterDescriptor pd = ParameterDescriptor.create();
                            pd.setName(parameterName);
                            setParameterTypeAndValue(pd, parameterType, defaultValue);
                            pd.setExistsOnChildHdl(true);
                            parameters.add(pd);
                        }
                    }
                }
                // Collects the errors logged while the ports were built, so they are stored with
                // the description.
                List<IMessage> errors = moduleLogger.getMessages();
                ModuleDescription description = new ModuleDescription(moduleName, fileType, ports, libraries,
                        parameters, errors);
                descriptions.add(description);

            }
        }
        return descriptions;
    }

    /**
     * Try to decide what the type of this parameter is in a Verilog file
     */
    private String guessParameterType(FileType fileType, String defValue)
    {
        // Only Verilog and SystemVerilog values are examined. A quoted value gives "string" and a
        // sized literal such as 8'hFF or 4'b1010 gives "std_logic_vector"; anything else,
        // including every VHDL value, falls through to "integer". defValue must be non-null for
        // these file types.
        if (fileType == FileType.VERILOG || fileType == FileType.SYSTEM_VERILOG) {
            defValue = defValue.trim();
            if (defValue.startsWith("\"")) {
                return "string";
            }
            // The size must be decimal digits and the base letter lowercase h or b, so 8'HFF or
            // 'hFF does not match and becomes "integer".
            Pattern sizedLiteralPattern = Pattern.compile("[0-9]+\\'[hb][0-9A-Fa-f]+");
            if (sizedLiteralPattern.matcher(defValue).matches()) {
                return "std_logic_vector";
            }
        }
        return "integer";
    }

    private Port portFromPORT(AltNode port, MessageLogger moduleLogger)
    {
        String portName = port.getValue("name");
        String portDirection = port.getValue("direction");
        // Missing range attributes default to the empty string, so the length checks below work.
        String rangeLeftS = port.getValue("rangeleft", "");
        String rangeRightS = port.getValue("rangeright", "");
        // -1 means not yet known; width stays -1 whenever the width is kept as an expression
        // instead.
        int rangeLeft = -1;
        int rangeRight = -1;
        int width = -1;
        String vhdlWidthExpression = null;
        // Branches are tried in order and anything unmatched reaches the last one; for example
        // rangeleft "N+3" with rangeright "M" gives the expression "(N+3) - (M) + 1" and leaves
        // width at -1.
        if (rangeLeftS.length() == 0 && rangeRightS.length() == 0) {
            // Scalar port
            rangeLeft = 0;
            rangeRight = 0;
            width = 1;
        } else if (AltString.stringIsInt(rangeLeftS) && AltString.stringIsInt(rangeRightS)) {
            rangeLeft = AltString.stringToInt(rangeLeftS);
            rangeRight = AltString.stringToInt(rangeRightS);
            // For example bounds 7 and 0 give width 8; reversed bounds 0 and 7 give the same width
            // because of abs.
            width = Math.abs(rangeLeft - rangeRight) + 1;
        } else if (rangeLeftS.endsWith("-1") && AltString.stringIsInt(rangeRightS)) {
            // This is a case which might reflect a 'numBits - 1' parameter. We can continue if the
            // right-hand range is a constant: note that we make the rangeLeft be N - 1, which means
            // that the width is N.
            String rangeLeftSLeft = rangeLeftS.substring(0, rangeLeftS.length() - 2);
            // Removing the trailing "-1" from "16-1" leaves "16", so rangeLeft becomes 15 and with
            // right bound 0 the width is 16. "WIDTH-1" leaves "WIDTH", which becomes the
            // expression, or "(WIDTH) - 2" when the right bound is 2.
            rangeRight = AltString.stringToInt(rangeRightS);
            if (AltString.stringIsInt(rangeLeftSLeft)) {
                rangeLeft = AltString.stringToInt(rangeLeftSLeft) - 1;
                width = Math.abs(rangeLeft - rangeRight) + 1;
            } else {
                // rangeLeft and width both stay -1 on this path.
                vhdlWidthExpression = rangeLeftSLeft;
                if (rangeRight != 0) {
                    vhdlWidthExpression = "(" + vhdlWidthExpression + ") - " + rangeRightS;
                }
            }
        } else {
            // General range expressions: keep the width as an expression
            vhdlWidthExpression = "(" + rangeLeftS + ")" + " - " + "(" + rangeRightS + ")" + " + 1";
        }
        IPort.Direction direction = decodeDirection(portDirection);
        // The port is built before its type is checked, so a port with an unknown type is thrown
        // away.
        Port newPort = Port.create(portName, "", direction, width);
        // Get the type of the port
        String portType = port.getValue("type");
        IPort.VhdlType vhdlType = Utilities.valueOf(IPort.VhdlType.class, portType);
        // When no VhdlType matches, the error names both the port and the raw type string, and
        // null tells the caller to skip the port.
        if (vhdlType == null) {
            MessageUtils.errorF(moduleLogger, null, EMessageID.ValidationRelated, HDLStrings.PORT_TYPE_UNKNOWN,
                    portName, portType);
            return null;
        }
        newPort.setVhdlType(vhdlType);
        newPort.setWidth(width);
        newPort.setVhdlWidthExpression(vhdlWidthExpression);
        return newPort;
    }

    /**
     * Comparison ignores case: OUTPUT and BUFFER give Output, INOUT and BIDIR give Bidir, and any
     * other string, including an unknown word, gives Input. portDirection must be non-null.
     */
    static IPort.Direction decodeDirection(String portDirection)
    {
        IPort.Direction direction = IPort.Direction.Input;
        if (portDirection.toUpperCase().equals("OUTPUT")) {
            direction = IPort.Direction.Output;
        }
        if (portDirection.toUpperCase().equals("BUFFER")) { // buffer ports are treated as outputs
            direction = IPort.Direction.Output;
        }
        if (portDirection.toUpperCase().equals("INOUT")) {
            direction = IPort.Direction.Bidir;
        }
        if (portDirection.toUpperCase().equals("BIDIR")) {
            direction = IPort.Direction.Bidir;
        }
        return direction;
    }

    /**
     * Set parameter type and default value, given strings.
     */
    private void setParameterTypeAndValue(ParameterDescriptor param, String parameterType, String defaultValue)
    {
        // String type with the STRING generic is the default, and the final else keeps it for any
        // type name not listed.
        Class<?> type = String.class;
        IParameterHDLType.VHDLGenericType vhdlType = IParameterHDLType.VHDLGenericType.STRING;
        Object value = null;
        // Only std_logic_vector sets max; it becomes the top of a single legal range from 0 to
        // max.
        Object max = null;
        if (parameterType.equals("integer")) {
            type = Integer.TYPE;
            vhdlType = IParameterHDLType.VHDLGenericType.INTEGER;
            value = AltString.stringToInt(defaultValue);
        } else if (parameterType.equals("boolean")) {
            type = Boolean.TYPE;
            vhdlType = IParameterHDLType.VHDLGenericType.BOOLEAN;
            value = AltString.stringToBoolean(defaultValue);
        } else if (parameterType.equals("std_logic")) {
            type = Integer.TYPE;
            vhdlType = IParameterHDLType.VHDLGenericType.STD_LOGIC;
            String valueS = defaultValue;
            // A leading tick, as in '1, is removed before the value is parsed as an integer.
            if (valueS != null && valueS.startsWith("'")) {
                valueS = valueS.substring(1);
            }
            value = AltString.stringToInt(valueS);
        } else if (parameterType.equals("std_logic_vector")) {
            type = BigInteger.class;
            vhdlType = IParameterHDLType.VHDLGenericType.STD_LOGIC_VECTOR;
            value = AltString.stringToBig(defaultValue);
            int tick = defaultValue.indexOf('\'');
            // The size before the tick gives the bit count, so 8'hFF gives 8 bits. With no tick,
            // or a tick at index 0, the length minus 2 is used, so a quoted "0101" (6 characters)
            // gives 4 bits.
            int bits = tick > 0 ? AltString.stringToInt(defaultValue.substring(0, tick)) : defaultValue.length() - 2;
            // 2 to the power of bits, minus 1: 8 bits give 255 and 4 bits give 15.
            max = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
        } else if (parameterType.equals("natural")) {
            type = Integer.TYPE;
            vhdlType = IParameterHDLType.VHDLGenericType.NATURAL;
            value = AltString.stringToInt(defaultValue);
        } else if (parameterType.equals("positive")) {
            type = Integer.TYPE;
            vhdlType = IParameterHDLType.VHDLGenericType.POSITIVE;
            value = AltString.stringToInt(defaultValue);
        } /* string is implied */else {
            String valueS = defaultValue;
            if (valueS != null) {
                int len = defaultValue.length();
                // Quotes are removed only when both ends have one and there are at least two
                // characters, so "abc" in quotes becomes abc, while a value with only an opening
                // quote stays as it is.
                if (len >= 2 && valueS.charAt(0) == '"' && valueS.charAt(len - 1) == '"') {
                    valueS = valueS.substring(1, len - 1);
                }
            }
            value = valueS;
            vhdlType = IParameterHDLType.VHDLGenericType.STRING;
        }
        param.setType(type);
        param.setParameterHDLType(vhdlType);
        param.setDefaultValue(value);
        // No legal range is set here for any type other than std_logic_vector.
        if (max != null) {
            List<IParameterDescriptor.Range> ranges = new ArrayList<IParameterDescriptor.Range>();
            ParameterDescriptor.Range range = new ParameterDescriptor.Range(0, max);
            ranges.add(range);
            param.setLegalRanges(ranges);
        }
    }
}
