/*
 * Drives an external Quartus tool over a file to analyze and its support files, with subclasses
 * supplying the argument vector through getCommand. executeQuartusMap checks that the tool exists,
 * builds a command list through buildCommands and getCommands, and runs each command in a lazily
 * created temporary directory under a class-wide lock. Short argument lists run as one command.
 * Longer ones first run quartus_sh on a generated Tcl script that creates a project listing the
 * sources, then run the in-project command. Tool output, stdout then stderr, is split into lines,
 * given a level from its text and sent to the logger.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.AltTempDir;
import com.torrazo.utilities.Launcher;
import com.torrazo.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the "Quartus Map" tool on a file to analyze (plus its support files)
 * and forwards the tool's output to a message logger.
 * <ol>
 * <li> Work is done in a temporary directory, which is allocated lazily.</li>
 * </ol>
 */
public abstract class QuartusMapFunction
{
    // Environment variable; when set to a true value, temporary files are kept
    public static final String ALTERA_HW_TCL_KEEP_TEMP_FILES = "ALTERA_HW_TCL_KEEP_TEMP_FILES";


    /**
     * Main input file; getSupportFilesArguments also appends it last to the source list when it is
     * not already among the support files.
     */
    private File fileToAnalyze;
    /**
     * Insertion-ordered and free of duplicates, so generated source arguments keep the order in
     * which files were added; setSupportFiles replaces it with a copy of the given collection.
     */
    private Set<File> supportFiles = new LinkedHashSet<File>();


    /**
     * Null until getTempDirectory first runs, and reset to null by cleanTempDirectory so the next
     * use allocates a fresh directory.
     */
    private AltTempDir tempDir;

    //
    // Tooling variables
    //
    protected IMessageLogger logger;

    /**
     * Path without an extension, fixed when the object is built; getQuartusMapCommand tests it and
     * a .exe variant for existence on every call.
     */
    private String quartusMapCommand = AltSystem.getenv("QUARTUS_ROOTDIR") + "/bin/quartus_map";

    protected QuartusMapFunction ()
    {
    }


    //------------------------------------------------------------------------------------------
    //    Input File Specification
    //------------------------------------------------------------------------------------------


    public final File getFileToAnalyze()
    {
        return fileToAnalyze;
    }

    public final void setFileToAnalyze (String fileToAnalyze)
    {
        setFileToAnalyze (new File(fileToAnalyze));
    }

    public final void setFileToAnalyze (File fileToAnalyze)
    {
        this.fileToAnalyze = fileToAnalyze;
    }


    //------------------------------------------------------------------------------------------
    //    Support File Specification
    //------------------------------------------------------------------------------------------


    public void addSupportFile (File supportFile)
    {
        supportFiles.add (supportFile);
    }

    public final void  removeSupportFile (File supportFile)
    {
        supportFiles.remove (supportFile);
    }

    public final void setSupportFiles (Collection<File> supportFiles)
    {
        this.supportFiles = new LinkedHashSet<File> (supportFiles);
    }


    public final  Collection<File> getSupportFiles()
    {
        // Read-only view over the live set, so later adds or removes show through it.
        return Collections.unmodifiableSet (supportFiles);
    }


    /**
     * Turns each support file into its absolute path, dropping duplicates that resolve to the same
     * path, prefixes each one, and appends the file to analyze last unless its path is already
     * listed. Example with prefix "--source=", support files a.v and b.v, and file to analyze
     * top.v: [--source=/abs/a.v, --source=/abs/b.v, --source=/abs/top.v]. If the file to analyze
     * were b.v, the list would stop after b.v.
     */
    protected final List<String> getSupportFilesArguments (String prefix)
    {
        Set<String> goodSlashFiles = new LinkedHashSet<String>();

        for (File supportFile : getSupportFiles ())
          {
              goodSlashFiles.add (goodSlashFile (supportFile));
          }

        List<String> arguments = new ArrayList<String> (goodSlashFiles.size());
        for (String goodFile : goodSlashFiles)
        {
            arguments.add (prefix + goodFile);
        }

        String topFile = goodSlashFile (getFileToAnalyze());
        if (!goodSlashFiles.contains (topFile))
          {
              arguments.add (prefix + topFile);
          }
        return arguments;
    }


    protected static String goodSlashFile (File file)
    {
        return AltFile.getAbsolutePath (file);
    }


    //------------------------------------------------------------------------------------------
    //    Temp File Allocation
    //------------------------------------------------------------------------------------------

    final File getTempDirectory ()
    {
        // The keep setting is read only when the directory is created; when it is set, automatic
        // deletion is turned off.
        if (this.tempDir == null)
        {
            this.tempDir = new AltTempDir ("sopcqmap");
            if (getKeep())
            {
                this.tempDir.setDeleteAutomatically (false);
            }
        }
        return this.tempDir.getDir();
    }


    /**
     * Returns the directory as an absolute forward-slash path ending in a slash, creating the
     * directory if needed. On failure it logs NO_TEMP_FILE and returns null, which callers such as
     * executeCommand must check.
     */
    final String getTempDirectoryPath ()
    {
        File dir = getTempDirectory();
        if (null==dir)
          {
              MessageUtils.errorF (logger, null, EMessageID.Other, QMapMsgs.NO_TEMP_FILE, "(null)");
              return null;
          }

        String path = AltFile.ensureTrailingSlash(AltFile.goodSlash(dir.getAbsolutePath ()));
        boolean ok = AltFile.ensureDirectory(path);
        if (!ok)
          {
              MessageUtils.errorF (logger, null, EMessageID.Other, QMapMsgs.NO_TEMP_FILE, path);
              return null;
          }

        return path;
    }

    protected final void cleanTempDirectory ()
    {
      // A kept directory is left in place and tempDir is not reset, so later calls reuse the same
      // directory.
      if (getKeep())
        {
            return;
        }

        if (null!=tempDir)
          {
            // retry the deletion a few times, pausing between attempts
              for (int i = 0; i< 5 && !tempDir.delete(); ++i)
                {
                    Utilities.sleep(100);
                }
              // There are up to five delete attempts with 100 ms pauses. The field is then cleared
              // whether or not deletion succeeded, so the next getTempDirectory call allocates a
              // new directory.
              tempDir = null;
          }

    }


    private static boolean getKeep ()
    {
        // Read from the environment on every call, so a change after the directory was created
        // affects cleanup but not the auto-delete setting already applied.
        return AltString.stringToBoolean (AltSystem.getenv (ALTERA_HW_TCL_KEEP_TEMP_FILES));
    }



    //------------------------------------------------------------------------------------------
    //    Tooling
    //------------------------------------------------------------------------------------------

    public final void setLogger (IMessageLogger logger)
    {
        this.logger = logger;
    }


    public final IMessageLogger getLogger()
    {
        return this.logger;
    }


    public boolean isQuartusMapAvailable ()
    {
        // True only when getQuartusMapCommand finds the bare path or its .exe form on disk.
        return getQuartusMapCommand () != null;
    }

    protected final String getQuartusMapCommand ()
    {
        String result = quartusMapCommand;
        // Example: if .../bin/quartus_map is absent but .../bin/quartus_map.exe exists, the .exe
        // path is returned; if neither exists, the result is null.
        if (!AltFile.isExistingFile (result))
          {
              result += ".exe";
          }

        if (!AltFile.isExistingFile (result))
        {
            result = null;
        }
        return result;
    }


    /**
     * Writes <temp>/<project>_setup.tcl, a script that creates the project (overwriting any
     * existing one), registers each source by file type, names the project as top-level entity and
     * closes it. Returns the quartus_sh -t command that runs this script.
     */
    protected final String [] setupQuartusProject ()
    {
        //---------------------------------------------------
        // Build the tcl string that establishes the project.
        //---------------------------------------------------

        //----------------
        // PROJECT FILE
        //----------------
        String projectName = getProjectName();
        String scriptFile = String.format ("%s/%s_setup.tcl", AltFile.goodSlash(getTempDirectoryPath()), projectName);

        //----------------
        // SOURCE FILES
        //----------------
        StringBuffer sb = new StringBuffer();

        sb.append (String.format ("project_new %s -overwrite\n", projectName));

        List<String> sources = getSupportFilesArguments ("");
        for (String source : sources)
          {
            int lastDot = source.lastIndexOf('.');
            // Paths with no dot, or whose text after the last dot is not v, sv, vhd or vhdl in any
            // letter case, are left out of the project.
            if (lastDot < 0)
            {
                continue;
            }
            String ext = source.substring (lastDot+1).toLowerCase();
            String type = null;
            if (ext.equals ("v"))
              {
                type = "VERILOG_FILE";
              }
            else if (ext.equals ("sv"))
            {
              type = "SYSTEMVERILOG_FILE";
            }
            else if (ext.equals ("vhd") || ext.equals ("vhdl"))
              {
                type = "VHDL_FILE";
              }
            else
              {
                continue;
              }
            sb.append (String.format ("set_global_assignment -name %s \"%s\"\n", type, AltFile.goodSlash (source)));
          }
        // The top-level entity is the project name, so the value of getProjectName doubles as the
        // entity name.
        sb.append (String.format ("set_global_assignment -name TOP_LEVEL_ENTITY \"%s\"\n", projectName));
        sb.append ("project_close\n");

        //----------------
        // WRITE TCL FILE
        //----------------
        AltFile.ensureDirectory (scriptFile);
        AltFile.writeFile (scriptFile, sb.toString());


        //---------------------------------------------------
        // Arrange to run "quartus_sh"
        //---------------------------------------------------

        //-----------------------------------------
        // COMMAND TO RUN quartus_sh
        //-----------------------------------------
        String qmap = getQuartusMapCommand ();
        // Swaps the trailing tool name while keeping any .exe suffix through $1, e.g.
        // /q/bin/quartus_map.exe becomes /q/bin/quartus_sh.exe. qmap is dereferenced directly, so
        // this relies on the tool having been found.
        String quartusShCommand = qmap.replaceFirst ("/quartus_map((.exe)?)$", "/quartus_sh$1");
        return new String[] {
            quartusShCommand,
            "-t",
            AltFile.getAbsolutePath (scriptFile)
            };
    }


    /**
     * Used for the project, the script file name and TOP_LEVEL_ENTITY; subclasses can override it.
     */
    protected String getProjectName ()
    {
        return "not_a_project";
    }


    //------------------------------------------------------------------------------------------
    //    Execution
    //------------------------------------------------------------------------------------------

    protected final void executeQuartusMap ()
    {
        // Checks for the tool before building commands, since building may write the project
        // script and dereference the tool path.
        if (!isQuartusMapAvailable ())
        {
            MessageUtils.errorF (logger, null, EMessageID.Other, QMapMsgs.QUARTUS_MAP_MISSING);
            return;
        }

        executeCommand (buildCommands ());
    }

    private final void executeCommand (List<String []> commandArrays)
      {
          // A null path has already been logged by getTempDirectoryPath, so nothing runs.
          String tempDirectoryPath = getTempDirectoryPath();
          if (tempDirectoryPath == null)
            {
                return;
            }


          File tempDirectory = new File (tempDirectoryPath);


          // Runs are serialized across all instances of this class.
          synchronized (QuartusMapFunction.class)
        {
            // Commands run in list order, which matters when the first one creates the project
            // that the second one uses.
            for (String [] commandArray : commandArrays)
            {
                long start = System.currentTimeMillis();

                // Each command runs with the temporary directory as its working directory.
                Launcher launcher = Launcher.createAndRunCommand (commandArray, tempDirectory);
                String output = launcher.read();
                // Stdout is read to the end before stderr, and both are passed to the logger as
                // one block.
                output+= launcher.readStdErr();

                sendQuartusMapOutputToLogger (output, logger);

                long delay = System.currentTimeMillis() - start;

                // Example: a delay of 2345 ms prints as 2.345s.
                MessageUtils.debugF (logger, null, EMessageID.Other, "Command took %d.%03ds", delay/1000, delay%1000);
            }
        }
    }

    /**
     * Assembles the commands that will be executed by external QMAP.EXE tool.
     * Intended for executeQuartusMap.
     */
    protected List<String []> buildCommands()
    {
        // The logging below is debug only; the returned list is exactly what getCommands built.
        List<String []> commandArrays = getCommands();

        MessageUtils.debugF (logger, this, EMessageID.GenerationRelated,
                QMapMsgs.QUARTUS_MAP_MSG,
                "set " + ALTERA_HW_TCL_KEEP_TEMP_FILES + "=1 to retain temp files");

        for (String [] commandArray : commandArrays)
          {
              String cmdS = AltString.join (commandArray, " ");
              MessageUtils.debugF (logger, this, EMessageID.GenerationRelated,
                      QMapMsgs.QUARTUS_MAP_CMD, cmdS);
          }
        return commandArrays;
    }


    /**
     * Provides the actual command that gets used to do what this object is supposed to do.
     * Implemented in terms of {@link #getCommand(boolean)}.
     *
     * @return the commands that will be executed by external QMAP.EXE tool.
     */
    protected final List<String []> getCommands()
    {
        // Built first to measure its length; the count includes the --ini flag appended by the
        // helper.
        String [] quartusMapArgs = getCommandThatWorksWithAnyDeviceFamily(false);

        List<String []> commands;
        // Ten or fewer arguments run as one quartus_map call. Eleven or more switch to the project
        // route, where getCommand is called a second time with withProject true, so subclass
        // getCommand must give correct results on repeat calls.
        if (quartusMapArgs.length <= 10)
          {
            commands = Collections.singletonList (quartusMapArgs);
          }
        else
        {
          // Longer argument lists: create a project first, then run the command within it.

          String [] createProjectCommand = setupQuartusProject();
          String [] commandWithinProject = getCommandThatWorksWithAnyDeviceFamily (true);

          // The setup command comes first so the project exists before the second command runs.
          commands = Arrays.asList (createProjectCommand, commandWithinProject);
        }

        return commands;
      }


    private String [] getCommandThatWorksWithAnyDeviceFamily (boolean withProject)
    {

        //-----------------------------------------
        // FORM COMMAND ARGUMENTS
        //-----------------------------------------
        String [] args = getCommand(withProject);


        // Turn off the device family compatibility check.
        List<String> list = new ArrayList<String> (Arrays.asList (args));
        // Copied into an ArrayList because Arrays.asList is fixed-size; this flag always ends the
        // argument vector.
        list.add ("--ini=disable_check_quartus_compatibility_qsys_only=on");
        return list.toArray (new String [list.size()]);
    }


    /**
     * withProject true means the sources are already registered by the script from
     * setupQuartusProject, so implementations can leave them out.
     */
    protected abstract String [] getCommand (boolean withProject);




     // ----------------------------------------------------------------------------------------------
     //   Map output from Quartus Map to User
     // ----------------------------------------------------------------------------------------------

    /**
     * Take the contents of a block of text that probably came from QMap output, and split up into individual messages,
     * guessing the level of each from its text.
     *
     * @param output messages as read from the console
     * @param logger the sink to send the split messages to
     */
    public static void sendQuartusMapOutputToLogger (String         output,
                                                     IMessageLogger logger)
    {
        // A null logger or null output sends nothing.
        if (logger==null || output==null)
          {
              return;
          }

        // Once a line mentioning "fatal" is seen, it and all following lines are reported as errors.
        EMessageLevel latchedLevel = null;

        // Splits on LF, CRLF, LFCR or CR. Split drops trailing empty lines, but empty output still
        // yields one empty Info message.
        String [] lines = output.split("\n|\r\n|\n\r|\r");
        for (String line : lines)
        {
            Message msg = Message.create(EMessageID.GenerationRelated);

            EMessageLevel level = latchedLevel;
            String lowerCaseLine = line.toLowerCase();
            // Once this level is latched, later lines skip classification and are reported as
            // errors too.
            if (level==null && lowerCaseLine.contains ("fatal"))
              {
                  level = latchedLevel = EMessageLevel.Error;
              }

            // The tests run in order and the first match wins: a line starting with "error" is an
            // Error. "Warning: info file missing" becomes Info because "info" is tested before
            // "warning". Text with none of the words defaults to Info.
            if (null==level)
            {
                if (lowerCaseLine.trim().startsWith ("error"))
                  {
                      level = EMessageLevel.Error;
                  }
                else if (lowerCaseLine.contains ("info"))
                  {
                      level = EMessageLevel.Info;
                  }
                else if (lowerCaseLine.contains ("warning"))
                  {
                      level = EMessageLevel.Warning;
                  }
                else if (lowerCaseLine.contains ("error"))
                  {
                      level = EMessageLevel.Error;
                  }
                else
                  {
                      level = EMessageLevel.Info;
                  }
            }

            msg.setLevel(level);
            // The message is created as GenerationRelated, but its ID is overwritten with Other
            // here.
            msg.setMessageID (EMessageID.Other);

            // strip the leading level tag, keeping the indentation
            line = line.replaceFirst("(?i)(\\s*)(Info|Warning|Error|Critical Warning|Fatal Error)(|\\s+\\([0-9]+\\)):\\s*",
                                     "$1");
            // The tag removal above turns "  Warning (10230): bad port" into "  bad port", keeping
            // the leading spaces through $1. The level was already chosen from the unstripped
            // text.
            msg.setProblemDescription(line);
            logger.receiveMessage(msg);
        }
    }
}
