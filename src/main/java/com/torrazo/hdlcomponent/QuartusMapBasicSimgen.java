package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.infrastructure.devices.DevFamilyManager;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/*****************************************************************************************
 *
 * Take a VHDL or Verilog file and generate a simulation model from it.
 *
 ****************************************************************************************/
public class QuartusMapBasicSimgen extends QuartusMapFunction
{
	private File outputDirectory;
	private String projectName = "Unnamed";
	private String[] arguments = new String[0];
    private String deviceFamily = null;
	
    /**
     * Set directory where the resulting simulation model ends up
     */
	public final void setOutputDirectory(File outputDirectory)
	{
		this.outputDirectory = outputDirectory;
	}
	
	/**
	 * @return Directory where the resulting simulation model ends up
	 */
	protected final File getOutputDirectory()
	{
		return outputDirectory;
	}
    @Override
    protected String[] getCommand(boolean withProject)
    {
        // With a project, only the project name is passed. Otherwise the source file and the
        // support files are passed as --source= arguments.
        ArrayList<String> pieces = new ArrayList<String>();
		pieces.add( getQuartusMapCommand() );
        if (withProject) 
            pieces.add(getProjectName());
        else {
            pieces.add(AltFile.localSlash(AltFile.getAbsolutePath(getFileToAnalyze())));
            pieces.addAll(getSupportFilesArguments("--source="));
        }
        pieces.add("--simgen");
        // Caller-supplied arguments always come after --simgen.
        for (String arg : arguments) {
            pieces.add(arg);
        }
        // A family that is not installed locally is replaced by the default family.
        if (DevFamilyManager.getInstance().isInstalledFamily(deviceFamily)) {
            // This is a device family installed locally
            String quartusFamilyName = DevFamilyManager.getInstance().getPreferredName(deviceFamily);
            pieces.add("--family="+quartusFamilyName);
        } else {
            // We don't know about this family locally. Just pick default.
            pieces.add("--family="+DevFamilyManager.getInstance().getDefaultFamily());
        }
		return pieces.toArray(new String[pieces.size()]);
				
	}
	
	@Override
	protected String getProjectName()
	{
		return projectName;
	}
	
	/**
	 * Generate a simulation model. You need to have a VHDL file set to analyze with
	 * setFileToAnalyze(), and a Project Name (use setProjectName()) plus 
	 * setOutputDirectory()
	 * @return True if the process was successful (files were copied out).
	 */
    public synchronized boolean generateSimulationModel()
    {
        /*
         * Get everything set up to run Quartus
         */
        Collection<File> originalSupportFiles = getSupportFiles();
        // The file-to-analyze and support-file settings are swapped during the run, so the method
        // is synchronized.
        File originalFileToAnalyze = getFileToAnalyze();
        int filesCopied = 0;

        // quartus_map runs on copies in the temp directory. The file to analyze must point there
        // before the command is built.
        setFileToAnalyze(new File(getTempDirectory(), originalFileToAnalyze.getName()));
        String tempDirectoryPath = AltFile.ensureTrailingSlash(getTempDirectory().getAbsolutePath());
        AltFile.ensureDirectory(tempDirectoryPath);
        // If the main file cannot be copied, the method stops before quartus_map runs.
        if (!AltFile.copyFile(originalFileToAnalyze.getAbsolutePath(), tempDirectoryPath)) {
            MessageUtils.errorF(getLogger(), null, EMessageID.GenerationRelated,
                    HDLStrings.SIMULATION_MODEL_CANT_COPY_FILE, originalFileToAnalyze.getAbsolutePath(),
                    tempDirectoryPath);
            return false;
        }
        // The support list is rebuilt from the temp copies. A failed copy is logged, but the file
        // is still added to the list.
        setSupportFiles(Collections.<File> emptyList());
        for (File supportFile : originalSupportFiles) {
            String filePath = goodSlashFile(supportFile);
            if (!AltFile.copyFile(filePath, tempDirectoryPath)) {
                MessageUtils.errorF(getLogger(), null, EMessageID.GenerationRelated,
                        HDLStrings.SIMULATION_MODEL_CANT_COPY_FILE, filePath, tempDirectoryPath);
            }
            addSupportFile(new File(getTempDirectory(), AltFile.getName(filePath)));
        }

        /*
         * Perform the mapping
         */
        executeQuartusMap();

        /*
         * Set support file pointers back. All output files will be in the temporary
         * project directories
         */
        setFileToAnalyze(originalFileToAnalyze);
        // The caller's original settings are restored once quartus_map has run.
        setSupportFiles(originalSupportFiles);

        /*
         * Skip copy if Quartus map produced no files.
         */
        String outputFilePath = getOutputFile().getAbsolutePath();
        // An empty temp directory means quartus_map produced nothing, so nothing is copied out.
        if (getTempDirectory().list().length == 0) {
            MessageUtils.errorF(getLogger(), null, EMessageID.GenerationRelated,
                    HDLStrings.SIMULATION_MODEL_NOT_CREATED,"");
        } else {
            List<String> supportFileNames = new ArrayList<String>();
            for (File supportFile : originalSupportFiles) {
                supportFileNames.add(supportFile.getName());
            }
            String outputDirectoryPath = AltFile.ensureTrailingSlash(getOutputDirectory().getAbsolutePath());

            AltFile.ensureDirectory(outputDirectoryPath); // ensure the final output directory exists
            // Everything in the temp directory is copied except the source, the support files,
            // directories, and .qsf/.qpf project files. The extension check matches anywhere in
            // the path.
            for (String fileOrDirectory : getTempDirectory().list()) {
                String absoluteFilePath = getTempDirectory().getAbsolutePath() + "/" + fileOrDirectory;

                // should not copy source and support files or process files to output directory
                if (!originalFileToAnalyze.getName().equals(fileOrDirectory)) {
                    File candidate = new File(absoluteFilePath);
                    if (!candidate.isDirectory() && !absoluteFilePath.contains(".qsf") && !absoluteFilePath.contains(".qpf")
                            && !supportFileNames.contains(fileOrDirectory)) { // exclude directories, since no nested
                                                                              // directories are expected
                        if (!AltFile.copyFile(absoluteFilePath, outputDirectoryPath)) {
                            MessageUtils.errorF(getLogger(), null, EMessageID.GenerationRelated,
                                    HDLStrings.SIMULATION_MODEL_CANT_COPY_FILE, outputFilePath, outputDirectoryPath);
                        } else {
                            filesCopied++;
                        }
                    }
                }
            }
        }
        cleanTempDirectory();
        // Success means at least one file was copied. Copy errors for other files do not change
        // the result.
        return filesCopied != 0;
    }

	/**
	 * Path to the output generated by this Quartus process, whose location we
	 * have to guess based on what quartus does.
	 * @return Path to the expected simulation model postsynthesis.
	 */
    public File getOutputFile()
    {
        // The expected output is the base name without its extension, in the temp directory; for
        // example, "top.vhd" gives "top".
        String originalFileName = getFileToAnalyze().getName();
        String extensionlessName = AltFile.getBaseName(originalFileName);
        return new File(getTempDirectory(), extensionlessName);
    }
    
	/**
	 * Project name for the project that will run this simulation model generation
	 * @param projectName Name of the project to use to run the model generation
	 */
	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

    /**
     * Set device family for generation. Families not installed locally fall back to the default family.
     *
     * @param family
     *            Name of the device family for generation
     */
    public void setFamily(String family)
    {
        deviceFamily = family;
    }
    
    /**
     * Set the extra arguments passed to quartus_map after --simgen.
     * @param arguments List of quartus_map arguments to populate the command line of this process.
     */
    public void setArguments(String []arguments)
    {
    	this.arguments = arguments;
    }
    
    public String []getArguments()
    {
    	return arguments;
    }
}
