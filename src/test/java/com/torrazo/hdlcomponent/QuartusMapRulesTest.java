/*
 * Checks two rules the jobs rest on: how analyzeFromXml turns an interface XML document into
 * module descriptions, and how simulation model generator settings become quartus_map arguments.
 * The XML test writes one Verilog and one VHDL file entry into a temporary file, parses it with
 * AltNodeXML, and compares each parameter's and port's text with the expected form; the command
 * test reads the arguments that getCommand returns.
 */
package com.torrazo.hdlcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the jobs rest on: reading the interface XML, and the command lines.
 */
public class QuartusMapRulesTest
{
    /**
     * Gives each test a new folder, removed afterwards; only the XML test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void analyzeFromXmlReadsParametersPortsAndLibraries() throws Exception
    {
        File xml = folder.newFile("i.xml");
        // Attributes use single quotes to keep escaping light, but V and L use double quotes
        // because their values themselves hold a single quote.
        Files.writeString(xml.toPath(), "<HDL_INTERFACE>\n"
                + "<FILE name='a.v' language='VERILOG'><MODULE name='a'><PORTS/><PARAMETERS>\n"
                + "  <PARAMETER name='S' type='un-specified' value='\"abc\"'/>\n"
                + "  <PARAMETER name='V' type='un-specified' value=\"4'b1010\"/>\n"
                + "  <PARAMETER name='N' type='un-specified' value='12'/>\n"
                + "</PARAMETERS></MODULE></FILE>\n"
                + "<FILE name='b.vhd' language='VHDL'><MODULE name='b'>\n"
                + "  <LIBRARIES><LIBRARY name='ieee'/><LIBRARY name='work'/></LIBRARIES>\n"
                + "  <PARAMETERS><PARAMETER name='L' type='std_logic' value=\"'1'\"/>\n"
                + "    <PARAMETER name='INIT' type='std_logic_vector' value='\"0101\"'/>\n"
                + "    <PARAMETER name='ON' type='boolean' value='TRUE'/>\n"
                + "    <PARAMETER name='T' type='string' value='\"text\"'/></PARAMETERS>\n"
                + "  <PORTS><PORT name='s' direction='input' type='std_logic'/>\n"
                + "    <PORT name='n' direction='buffer' type='std_logic_vector' rangeleft='7' rangeright='0'/>\n"
                + "    <PORT name='w' direction='inout' type='std_logic_vector' rangeleft='W-1' rangeright='0'/>\n"
                + "    <PORT name='k' direction='output' type='std_logic_vector' rangeleft='8-1' rangeright='0'/>\n"
                + "    <PORT name='o' direction='output' type='std_logic_vector' rangeleft='W-1' rangeright='2'/>\n"
                + "    <PORT name='g' direction='output' type='std_logic_vector' rangeleft='A+B' rangeright='C'/>\n"
                + "    <PORT name='u' direction='output' type='unsigned' rangeleft='3' rangeright='0'/></PORTS>\n"
                + "</MODULE></FILE></HDL_INTERFACE>\n");
        // analyzeFromXml takes a parsed root element, and the modules are expected in the order of
        // their FILE entries.
        List<ModuleDescription> modules = new QuartusMapDesignAnalyzer()
                .analyzeFromXml(AltNodeXML.xmlFromFileOrURL(xml.getPath()));

        ModuleDescription a = modules.get(0);
        // An un-specified type is expected to be inferred from the value: quoted text becomes a
        // String with its quotes stripped, a Verilog literal becomes a BigInteger, and a plain
        // number an int.
        assertEquals("S String STRING = abc", a.getParameter("S").toString());
        // 4'b1010 is 10, and its 4 bits give the range 0 to 2^4 - 1 = 15.
        assertEquals("V BigInteger STD_LOGIC_VECTOR = 10 [0..15]", a.getParameter("V").toString());
        assertEquals("N int INTEGER = 12", a.getParameter("N").toString());

        ModuleDescription b = modules.get(1);
        assertEquals(Arrays.asList("ieee", "work"), b.getLibraries());
        // The std_logic value '1' is expected as the int 1.
        assertEquals("L int STD_LOGIC = 1", b.getParameter("L").toString());
        // "0101" is 5, and its four digits give [0..15], the same range as V.
        assertEquals("INIT BigInteger STD_LOGIC_VECTOR = 5 [0..15]", b.getParameter("INIT").toString());
        assertEquals("ON boolean BOOLEAN = true", b.getParameter("ON").toString());
        assertEquals("T String STRING = text", b.getParameter("T").toString());
        // Ports are expected in XML order, with buffer as Output and inout as Bidir. Widths are
        // left - right + 1: 7 and 0 give 8, 8-1 and 0 are worked out to 8, W-1 and 0 reduce to W,
        // W-1 and 2 give (W) - 2, and A+B and C stay symbolic with each side bracketed.
        assertEquals("[s Input width=1 STD_LOGIC, n Output width=8 STD_LOGIC_VECTOR, "
                + "w Bidir width=W STD_LOGIC_VECTOR, k Output width=8 STD_LOGIC_VECTOR, "
                + "o Output width=(W) - 2 STD_LOGIC_VECTOR, g Output width=(A+B) - (C) + 1 STD_LOGIC_VECTOR]",
                b.getPorts().toString());
        // the unsigned port is left out and reported
        assertEquals(1, b.getErrors().size());
        // The report is an Error rather than a Warning, and its text names both the port and its
        // type.
        assertEquals(EMessageLevel.Error, b.getErrors().get(0).getLevel());
        assertTrue(b.getErrors().get(0).getProblemDescription().contains("u has the type unsigned"));
    }

    @Test
    public void simgenSettingsMakeTheCommandLine()
    {
        QuartusMapSimulationModelGenerator generator = new QuartusMapSimulationModelGenerator();
        // The path can be given as a String; VIRTEX is expected to come out in the command as a
        // different family name.
        generator.setFileToAnalyze("top.v");
        generator.setFamily("VIRTEX");
        // The first three arguments are not checked; only the simgen arguments from index 3 on are
        // compared.
        List<String> command = Arrays.asList(generator.getCommand(false));
        // The defaults give Verilog, two flags OFF, a tulip count of 0 and no optional keys.
        assertEquals(Arrays.asList("--simgen",
                "--simgen_parameter=CBX_HDL_LANGUAGE=VERILOG,SIMGEN_RAND_POWERUP_FFS=OFF,SIMGEN_OBFUSCATE=OFF,"
                        + "SIMGEN_MAX_TULIP_COUNT=0",
                "--family=Cyclone IV E"), command.subList(3, command.size()));

        // Each setter below adds or flips one key: VHDL, the third flag ON, a tulip count of 1,
        // AUTO_RAM_RECOGNITION=OFF, then the init file and library list appended in that order. It
        // also adds a separate blackbox argument before the family, and cyclonev, matched ignoring
        // case and spaces, comes back under its preferred name.
        generator.setVHDL(true);
        generator.setObfuscated(true);
        generator.setHasTulip(true);
        generator.setCpriSpr331359(true);
        generator.setSimgenInitFil("init.hex");
        generator.setVhdlLibraryList("lib1");
        generator.setArbitraryBlackBoxList("ram");
        generator.setFamily("cyclonev");
        command = Arrays.asList(generator.getCommand(false));
        assertEquals(Arrays.asList("--simgen",
                "--simgen_parameter=CBX_HDL_LANGUAGE=VHDL,SIMGEN_RAND_POWERUP_FFS=OFF,SIMGEN_OBFUSCATE=ON,"
                        + "SIMGEN_MAX_TULIP_COUNT=1,AUTO_RAM_RECOGNITION=OFF,SIMGEN_INITIALIZATION_FILE=init.hex,"
                        + "SIMGEN_VHDL_LIBRARY_LIST=lib1",
                "--simgen_arbitrary_blackbox=ram", "--family=Cyclone V"), command.subList(3, command.size()));
    }
}
