package com.torrazo.hdlcomponent;

import com.torrazo.utilities.AltFile;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * Perform quartus_map on a file using the HDL interface generation mode, producing interface XML that we can
 * understand.
 *
 */
public class QuartusMapDesignAnalyzer extends QuartusMapAnalyzer
{

    /**
     * Where to find XML output file produced by quartus_map
     */
    @Override
	protected File getOutputFile()
    {
        // The XML name is the full source name plus ".xml", so top.v gives top.v.xml in the temp
        // directory.
        return new File(getTempDirectory(), getFileToAnalyze().getName() + ".xml");
    }
    /**
     * The equivalent command line we run to get the information.
     * 
     * @param withProject
     *            If false, the support files are added as source arguments.
     * @return Command line string to perform the command, from this class
     */
    @Override
    protected String[] getCommand(boolean withProject)
    {
        ArrayList<String> pieces = new ArrayList<String>();
        pieces.add(getQuartusMapCommand());
        // The project name is always passed. Support files are added as --source= arguments only
        // when withProject is false.
        pieces.add(getProjectName());
        pieces.add("--generate_hdl_interface=" + AltFile.getAbsolutePath(getFileToAnalyze()));
        if (!withProject) {
            pieces.addAll(getSupportFilesArguments("--source="));
        }
        // The output path is set to the temp directory so that getOutputFile finds the XML there.
        pieces.add("--set=HDL_INTERFACE_OUTPUT_PATH=" + getTempDirectoryPath());
        return pieces.toArray(new String[pieces.size()]);
    }

  
}
