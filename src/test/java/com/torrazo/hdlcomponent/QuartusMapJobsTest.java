/*
 * Runs each job of the package against real files written into a temporary folder: the design and
 * instance analyzers, the simulation model generator in Verilog and VHDL with and without support
 * files, the basic simgen, and the parsing of quartus_map output into levelled messages. Each test
 * writes HDL text, hands the File to a job, then checks the module descriptions it returns, the
 * files left in out, or what a logger caught.
 */
package com.torrazo.hdlcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopcmodel.util.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's jobs, run through the Quartus stand-in that the pom points QUARTUS_ROOTDIR at.
 */
public class QuartusMapJobsTest
{
    /**
     * A single parameterised module in which WIDTH defaults to 8 and sets q's width, while clk has
     * no range and so has width 1.
     */
    private static final String COUNTER = "module counter #(parameter WIDTH = 8) (\n"
            + "    input wire clk,\n    output reg [WIDTH-1:0] q\n);\nendmodule\n";

    /**
     * JUnit gives each test a new, empty folder and deletes it afterwards, so files written in one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text under name in the temporary folder, replacing any file already there, and
     * returns the File for handing to a job.
     */
    private File write(String name, String text) throws IOException
    {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void designAnalyzerDescribesTheModules() throws IOException
    {
        QuartusMapDesignAnalyzer analyzer = new QuartusMapDesignAnalyzer();
        analyzer.setFileToAnalyze(write("counter.v", COUNTER));
        List<ModuleDescription> modules = analyzer.analyze();
        assertEquals(1, modules.size());
        ModuleDescription module = modules.get(0);
        assertEquals("counter", module.getModuleName());
        assertEquals(FileType.VERILOG, module.getFileType());
        // The test expects port lookup to ignore case, since CLK finds clk.
        assertEquals("clk Input width=1 STD_LOGIC", module.getPort("CLK").toString());
        // With no value given for WIDTH, the width is expected as the text WIDTH, which
        // Port.toString prints in place of the number when a width expression is set.
        assertEquals("q Output width=WIDTH STD_LOGIC_VECTOR", module.getPort("q").toString());
        // Parameter lookup is expected to ignore case too; the text reads name, Java type, HDL
        // type, then value.
        assertEquals("WIDTH int INTEGER = 8", module.getParameter("width").toString());
    }

    @Test
    public void instanceAnalyzerWorksTheWidthOutFromTheValue() throws IOException
    {
        QuartusMapInstanceAnalyzer analyzer = new QuartusMapInstanceAnalyzer();
        analyzer.setFileToAnalyze(write("counter.v", COUNTER));
        analyzer.setEntityName("counter");
        // Overriding WIDTH with 16 is expected to turn q's width into the plain number 16 rather
        // than the expression.
        analyzer.addParameterValue("WIDTH", "16", QuartusMapInstanceAnalyzer.ParameterType.DECIMAL);
        ModuleDescription module = analyzer.analyze().get(0);
        assertEquals("q Output width=16 STD_LOGIC_VECTOR", module.getPort("q").toString());
        assertEquals("WIDTH int INTEGER = 16", module.getParameter("WIDTH").toString());
    }

    /**
     * Saves COUNTER as fileName with supportFiles one-port helper modules beside it and generates
     * into out, returning what generateSimulationModel reports; repeated calls rewrite the same
     * files and share out.
     */
    private boolean generate(boolean vhdl, String fileName, int supportFiles, MessageLogger logger)
            throws IOException
    {
        QuartusMapSimulationModelGenerator generator = new QuartusMapSimulationModelGenerator();
        generator.setLogger(logger);
        generator.setFileToAnalyze(write(fileName, COUNTER));
        List<File> support = new ArrayList<File>();
        for (int i = 0; i < supportFiles; i++) {
            support.add(write("helper" + i + ".v", "module helper" + i + " (input wire a);\nendmodule\n"));
        }
        generator.setSupportFiles(support);
        generator.setVHDL(vhdl);
        generator.setTopLevelName("counter");
        generator.setOutputDirectory(new File(folder.getRoot(), "out"));
        return generator.generateSimulationModel();
    }

    @Test
    public void simulationModelGeneratorWritesTheModel() throws IOException
    {
        File out = new File(folder.getRoot(), "out");
        // A Verilog run should leave counter.vo, and the VHDL run counter.vho, in the same out
        // folder.
        assertTrue(generate(false, "counter.v", 0, MessageLogger.create()));
        assertTrue(new File(out, "counter.vo").isFile());
        assertTrue(generate(true, "counter.v", 0, MessageLogger.create()));
        assertTrue(new File(out, "counter.vho").isFile());
        // five support files make the argument list long: the run goes through a quartus_sh project
        assertTrue(new File(out, "counter.vo").delete());
        // counter.vo was deleted just before, so finding it again shows that this long-argument
        // run wrote it.
        assertTrue(generate(false, "counter.v", 5, MessageLogger.create()));
        assertTrue(new File(out, "counter.vo").isFile());
        // the basic simgen runs with no extra arguments set
        QuartusMapBasicSimgen basic = new QuartusMapBasicSimgen();
        // Reuses the counter.v written by the earlier generate calls, but writes into a folder of
        // its own.
        basic.setFileToAnalyze(new File(folder.getRoot(), "counter.v"));
        basic.setOutputDirectory(new File(folder.getRoot(), "basic"));
        assertTrue(basic.generateSimulationModel());

        // without a project, the file's name is the top level, and top.v holds no module top
        MessageLogger logger = MessageLogger.create();
        // top.v still holds module counter, so the run must fail and the logger must hold an Error
        // calling top undefined.
        assertFalse(generate(false, "top.v", 0, logger));
        assertTrue(logger.getMessages().stream().anyMatch(m -> m.getLevel() == EMessageLevel.Error
                && m.getProblemDescription().contains("\"top\" is undefined")));
    }

    @Test
    public void quartusMapOutputBecomesLevelledMessages()
    {
        MessageLogger shown = MessageLogger.create();
        // The filter at Info is expected to keep the one Info line out of shown and in its
        // excluded list, while passing Warning and Error.
        FilteringMessageLogger filter = new FilteringMessageLogger(EMessageLevel.Info, shown);
        // The input mixes \n and \r\n endings and has an indented line; each line should become
        // one message.
        QuartusMapFunction.sendQuartusMapOutputToLogger("Info: starting, 0 errors\nWarning (10230): careful\r\n"
                + "Error: broken, 1 error, 0 warnings\n  Fatal Error: stopped\nInfo: after\n", filter);
        List<String> texts = new ArrayList<String>();
        for (IMessage message : shown.getMessages()) {
            texts.add(message.toString());
        }
        // In the expected list, the warning loses its bracketed number and the indented Fatal
        // Error line becomes an Error; the Info line after it is raised to Error, while the error
        // counts inside the texts do not change their levels.
        assertEquals(List.of("Warning: careful", "Error: broken, 1 error, 0 warnings", "Error:   stopped", "Error: after"), texts);
        assertEquals("Info: starting, 0 errors", filter.getExcludedMessages().get(0).toString());
        assertEquals(1, filter.getExcludedMessages().size());
    }
}
