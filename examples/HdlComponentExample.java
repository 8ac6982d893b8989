/*
 * Runs three jobs in order on one HDL file: a design analysis that lists its modules, an instance
 * analysis of the first module with the given parameter values, and generation of that module's
 * simulation model into the output folder. The first two arguments are positional. Each later
 * argument is a parameter value when it contains '=' and a support file otherwise. withInput gives
 * all three jobs the same file, support files and logger. The run stops after the first job when
 * no module is found, since the later two need its name.
 */
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.hdlcomponent.FilteringMessageLogger;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlcomponent.QuartusMapFunction;
import com.torrazo.hdlcomponent.QuartusMapDesignAnalyzer;
import com.torrazo.hdlcomponent.QuartusMapInstanceAnalyzer;
import com.torrazo.hdlcomponent.QuartusMapSimulationModelGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs every job of hdlcomponent on one HDL file: describes its modules, describes an instance of the first
 * one with the given parameter values, and generates its simulation model into the output folder.
 * Arguments: HDL_FILE OUTPUT_FOLDER [SUPPORT_FILE | NAME=VALUE]...
 */
public class HdlComponentExample
{
    public static void main(String[] args)
    {
        // At least two arguments are needed; with fewer, args[0] or args[1] throws before anything
        // is printed.
        File hdlFile = new File(args[0]);
        File outputFolder = new File(args[1]);
        List<File> supportFiles = new ArrayList<File>();
        List<String[]> values = new ArrayList<String[]>();
        // Skips the two positional arguments; with exactly two, the sublist is empty and both
        // lists stay empty.
        for (String arg : Arrays.asList(args).subList(2, args.length)) {
            if (arg.contains("=")) {
                // The limit of 2 splits only at the first '=', so "INIT=a=b" gives name INIT and
                // value "a=b".
                values.add(arg.split("=", 2));
            } else {
                supportFiles.add(new File(arg));
            }
        }
        // Print every message but Debug
        FilteringMessageLogger logger = new FilteringMessageLogger(EMessageLevel.Debug,
                message -> System.out.println("  " + message));

        System.out.println("== Modules of " + hdlFile);
        QuartusMapDesignAnalyzer design = withInput(new QuartusMapDesignAnalyzer(), logger, hdlFile, supportFiles);
        List<ModuleDescription> modules = design.analyze();
        for (ModuleDescription module : modules) {
            System.out.println(module);
            System.out.println("errors: " + module.getErrors());
        }
        // Checked before get(0) below, which would throw on an empty list.
        if (modules.isEmpty()) {
            System.out.println("No module found");
            return;
        }
        String top = modules.get(0).getModuleName();

        System.out.println("== Instance of " + top);
        QuartusMapInstanceAnalyzer instance = withInput(new QuartusMapInstanceAnalyzer(), logger, hdlFile, supportFiles);
        instance.setEntityName(top);
        for (String[] value : values) {
            // Only an optional minus and digits count as DECIMAL: "8" and "-3" are DECIMAL, while
            // "+3" or "8'hFF" go as STRING.
            instance.addParameterValue(value[0], value[1], value[1].matches("-?[0-9]+")
                    ? QuartusMapInstanceAnalyzer.ParameterType.DECIMAL : QuartusMapInstanceAnalyzer.ParameterType.STRING);
        }
        for (ModuleDescription module : instance.analyze()) {
            System.out.println(module);
        }

        System.out.println("== Simulation model of " + top);
        QuartusMapSimulationModelGenerator generator = withInput(new QuartusMapSimulationModelGenerator(), logger, hdlFile, supportFiles);
        generator.setTopLevelName(top);
        // True for .vhd or .vhdl in any case, e.g. "top.VHD"; false for "top.v" or "top.sv".
        generator.setVHDL(hdlFile.getName().matches("(?i).*\\.vhdl?"));
        generator.setOutputDirectory(outputFolder);
        boolean generated = generator.generateSimulationModel();
        // Arrays.toString prints "null" when the folder is missing, since File.list() then returns
        // null.
        System.out.println("generated: " + generated + "; " + outputFolder + " holds "
                + Arrays.toString(outputFolder.list()));
    }

    /**
     * Every job runs on the same file and support files, and reports to the same logger.
     */
    private static <T extends QuartusMapFunction> T withInput(T function, IMessageLogger logger, File hdlFile,
            List<File> supportFiles)
    {
        // Returns the same object typed as T, so each caller keeps its concrete class for the
        // job-specific setters.
        function.setLogger(logger);
        function.setFileToAnalyze(hdlFile);
        function.setSupportFiles(supportFiles);
        return function;
    }
}
