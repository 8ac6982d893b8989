/*
 * Configures a quartus_map simulation model run by turning its settings into simgen arguments,
 * which are handed to the parent class just before the parent builds the command. The language
 * choice also picks the output extension, .vho for VHDL and .vo otherwise. That extension is
 * appended to the parent's output file name inside the temporary directory.
 */
package com.torrazo.hdlcomponent;

import java.io.File;
import java.util.ArrayList;

public class QuartusMapSimulationModelGenerator extends QuartusMapBasicSimgen 
{
	private boolean isVHDL = false;
	private boolean isObfuscated = false;
	private boolean hasTulip = false;
	private String arbitraryBlackBoxList = null;
	private String vhdlLibraryList = null;
	private String simgenInitFile = null;
	private boolean cpri331359 = false;

	
	private String getSimgenParameters()
	{
		// The placeholders are filled last from the flags: language VHDL or VERILOG, ON or OFF for
		// the second slot, and 1 or 0 for the tulip count. Optional items follow in a fixed order,
		// each added only when set.
		String format = "--simgen_parameter=CBX_HDL_LANGUAGE=%s,SIMGEN_RAND_POWERUP_FFS=OFF,SIMGEN_OBFUSCATE=%s,SIMGEN_MAX_TULIP_COUNT=%s";
		
		if (cpri331359) {
			format = format + ",AUTO_RAM_RECOGNITION=OFF";
		}
		
		if (simgenInitFile!=null && !simgenInitFile.equals(""))
		{
			format = format + String.format(",SIMGEN_INITIALIZATION_FILE=%s", simgenInitFile);
		}
		
		if (vhdlLibraryList!= null && !vhdlLibraryList.equals(""))
		{
			format = format + String.format(",SIMGEN_VHDL_LIBRARY_LIST=%s", vhdlLibraryList);
		}
		

		String language = (isVHDL) ? "VHDL" : "VERILOG";
		String obfuscate = (isObfuscated) ? "ON" : "OFF";
		String tulipCount = (hasTulip) ? "1" : "0";
		return String.format(format, language, obfuscate, tulipCount);
	}
	
	@Override
	protected String[] getCommand(boolean withProject) {
		
		ArrayList<String> arguments = new ArrayList<String>();
		
		arguments.add(getSimgenParameters());
		
		// Added whenever the list is non-null, even when it is empty, unlike the init file and
		// library list.
		if (arbitraryBlackBoxList != null)
		{
			arguments.add(String.format("--simgen_arbitrary_blackbox=%s", arbitraryBlackBoxList));
		}
		
		// Arguments are rebuilt from the current fields on every call, so the parent sees the
		// latest settings even when getCommand runs twice.
		this.setArguments(arguments.toArray(new String [0]));
		
		return super.getCommand(withProject);
	}
	
	@Override
	public File getOutputFile() 
	{
		String extensionlessName = super.getOutputFile().getName();
		// Example: a parent output named model with VHDL on gives model.vho.
		String outputFileName = extensionlessName + ((isVHDL)?(".vho"):(".vo")); 
		return new File(getTempDirectory(), outputFileName); 
	}

	public boolean hasTulip() {
		return hasTulip;
	}

	/* false == 0, true == 1 for simgen parameter  */
	public void setHasTulip(boolean hasTulip) {
		this.hasTulip = hasTulip;
	}
	
	public boolean isObfuscated() {
		return isObfuscated;
	}

	public void setObfuscated(boolean isObfuscated) {
		this.isObfuscated = isObfuscated;
	}

	public boolean isVHDL() {
		return isVHDL;
	}

	public void setVHDL(boolean isVHDL) {
		this.isVHDL = isVHDL;
	}

    public void setTopLevelName (String topLevelName)
    {
    	// The top-level name is stored as the project name.
    	setProjectName (topLevelName);
    }

    /* true adds AUTO_RAM_RECOGNITION=OFF to the simgen parameters */
	public void setCpriSpr331359(boolean cpri331359) {
		this.cpri331359 = cpri331359;
		
	}

	public final void setSimgenInitFil(String SimgenInit) 
    {
	    simgenInitFile = SimgenInit;
    }
	
	public final String getSimgenInitFile() 
	{
		return simgenInitFile;
	}
	
	public final String getVhdlLibraryList() 
	{
		return vhdlLibraryList;
	}
	
	public final void setVhdlLibraryList(String vhdllibs) 
	{
		vhdlLibraryList = vhdllibs;
	}
	
	public final void setArbitraryBlackBoxList(String arbBlackbox)
	{
		arbitraryBlackBoxList = arbBlackbox;
	}
	
	public final String getArbitraryBlackBoxList()
	{
		return arbitraryBlackBoxList;
	}
}
