/*
 * Builds a quartus_map command that generates an HDL interface for an instance named inst of a
 * chosen entity, with optional instance parameters, writing its result into the temporary
 * directory. getCommand assembles the arguments from the project name, the file to analyze, the
 * support files, output settings and a parameter string. The parameter string is quoted and
 * escaped according to the host OS and whether the tool is a shell script. getOutputFile names the
 * XML file expected from the run.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuartusMapInstanceAnalyzer extends QuartusMapAnalyzer {
	
	/**
	 * Instance name passed to the tool; it also forms part of the output file name.
	 */
	private static final String INSTANCE_NAME = "inst";
	
	private String entityName;

	/**
	 * Each type's letter is written directly before the quoted value in the parameter string.
	 */
	public static enum ParameterType {
		STRING('S'),
		DECIMAL('D'),
		BINARY('B'),
		ENUM('E');
		
		private char representation;
		
		ParameterType(char c)
		{
			representation = c;
		}
		
		public char getRepresentation()
		{
			return representation;
		}
	}
	
	/**
	 * Keeps the order in which parameters were added, while the maps hold the latest value and
	 * type for each name.
	 */
	private List<String> parameterNames = new ArrayList<String>();
	private HashMap<String, String> parameterValuesByName = new HashMap<String, String>();
	private HashMap<String, ParameterType> parameterTypesByName = new HashMap<String, ParameterType>();
	 
    /**
     * Single-entry cache shared by all instances: the last path probed and whether it looked like
     * a shell script.
     */
    protected static String quartusMapPath = null;
    protected static boolean quartusMapUsesShellWrapper = false;
    
    private static boolean quartusMapUsesShellWrapper (String pathToQuartusMap)
      {
	        // Never a shell wrapper on Windows; elsewhere, look for a shell in the file's header (cached per path).
	        if ("win32".equals(Utilities.getShortOS()))
	          {
	        	    return false;
	          }

        // Only a path different from the cached one is read again; its first 100 bytes are
        // searched for /csh or /sh, as in a #!/bin/sh line.
        if (!(AltString.equals (pathToQuartusMap, quartusMapPath)))
          {
            int nBytes = 100;
            String quartusMapHeader = AltFile.readFile (pathToQuartusMap, nBytes);
            boolean itLooksLikeAShellScript = quartusMapHeader.contains ("/csh");
            itLooksLikeAShellScript |= quartusMapHeader.contains ("/sh");
            quartusMapUsesShellWrapper = itLooksLikeAShellScript;
            quartusMapPath = pathToQuartusMap;
          }


        return quartusMapUsesShellWrapper;
    }
	
	@Override
	protected String[] getCommand(boolean withProject) {
		
		List<String> commandVector = new ArrayList<String>();
		
		String quartusMapCommand = getQuartusMapCommand();
        commandVector.add(quartusMapCommand);

        commandVector.add(getProjectName());
        
		commandVector.add("--generate_hdl_interface=" + getFileToAnalyze().getAbsolutePath());
        
		// In the project route the sources are already in the project, so they are passed only in
		// the single-command form.
		if (!withProject) {
			commandVector.addAll (getSupportFilesArguments ("--source="));
		}
        
        commandVector.add("--set=HDL_INTERFACE_OUTPUT_PATH=" + getTempDirectoryPath());
        commandVector.add("--set=HDL_INTERFACE_INSTANCE_NAME=" + INSTANCE_NAME);
        commandVector.add("--set=HDL_INTERFACE_INSTANCE_ENTITY=" + entityName);
         
        boolean quartusMapUsesWrapper = quartusMapUsesShellWrapper (quartusMapCommand);
        boolean isWindows = "win32".equals(Utilities.getShortOS());
        
        String instanceParameterString = getInstanceParametersString(quartusMapUsesWrapper, isWindows);
        // Left out when no parameter has a non-empty value.
        if (AltString.aintBlank(instanceParameterString)) {
        	commandVector.add(instanceParameterString);
        }
        
		return commandVector.toArray(new String[commandVector.size()]);
	}
	
	/**
	 * Adding the same name twice lists it twice in the output, each time with the latest value and
	 * type.
	 */
	public void addParameterValue(String name, String value, ParameterType type) {
		parameterNames.add(name);
		parameterValuesByName.put(name, value);
		parameterTypesByName.put(name, type);
	}
	
    private static String addEscapeCharactersAndQuotes (String arg, boolean isShell, boolean isWindows)
    {
        final char DOUBLE_QUOTE = '"';
        final char SINGLE_QUOTE = '\'';
        final char BACKSLASH = '\\';
        final char SPACE = ' ';
        final char SEMICOLON = ';';
        if (null==arg)
          {
              return null;
          }

        StringBuilder result = new StringBuilder();

        // Quotes wrap the whole argument on Windows or with a shell wrapper; otherwise the
        // argument passes through unchanged.
        if (isWindows || isShell)
        {
            result.append (DOUBLE_QUOTE);
        }

        for (int i=0; i<arg.length(); i++)
          {
            char ch = arg.charAt(i);
            boolean isWindowsQuoteworthy = (ch==BACKSLASH || ch==DOUBLE_QUOTE);
            boolean isShellQuoteworthy = (ch==BACKSLASH || ch==DOUBLE_QUOTE || ch==SINGLE_QUOTE || ch==SPACE || ch==SEMICOLON);
            // On Windows only backslash and double quote are escaped; with a shell wrapper, single
            // quote, space and semicolon are escaped too. Example with a shell wrapper: W=D"8";
            // becomes "W=D\"8\"\;".
            boolean addEscape = (isShell && isShellQuoteworthy) || (isWindows && isWindowsQuoteworthy);

            if (addEscape)
              {
                result.append ("\\");
              }

            result.append (ch);
          }
        if (isWindows || isShell)
          {
            result.append (DOUBLE_QUOTE);
          }
        return result.toString();
    }
	
	private String getInstanceParametersString(
			boolean quartusMapUsesWrapper,
			boolean isWindows) {
		String key = "--set=HDL_INTERFACE_INSTANCE_PARAMETERS=";
		StringBuilder result = new StringBuilder(key);
		boolean anyParameters = false;
		for (String name : parameterNames) {
			String value = parameterValuesByName.get(name);
			// Null or empty values are skipped. Example: WIDTH with value 8 and type DECIMAL
			// appends WIDTH=D"8"; after the key.
			if ((value != null) && (value.length() > 0)) {
				char type = parameterTypesByName.get(name).getRepresentation();
				result.append(name);
				result.append("=");
				result.append(type);
				result.append("\"");
				result.append(value);
				result.append("\";");
				anyParameters = true;
			}
		}
		if (anyParameters == false) {
			return null; // null if no parameters set
		}
		
        return addEscapeCharactersAndQuotes (result.toString(), quartusMapUsesWrapper, isWindows);
	}

	@Override
	protected File getOutputFile() {
		// Example: analyzing top.v gives <temp dir>/top.v.inst.xml.
		return new File(getTempDirectory (), getFileToAnalyze().getName() + "." + INSTANCE_NAME + ".xml");
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

}
