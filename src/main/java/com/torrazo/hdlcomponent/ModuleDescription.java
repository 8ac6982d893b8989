/*
 * Holds what the analyzer gathered for one module: its name, file type, ports, libraries,
 * parameters and the errors logged while reading it. Lookup helpers find a port or parameter by
 * name, ignoring case. The constructor keeps the given lists by reference, so the caller and the
 * getters share the same list objects.
 */
package com.torrazo.hdlcomponent;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

import java.util.Collections;
import java.util.List;

/*
 * Data structure used to gather up the information we get from Quartus Map about a given HDL file
 */
public final class ModuleDescription
{
    private String moduleName; // name of the top-level module in this hdl file
    private final FileType fileType; // type of file
    private List<IPort> ports; // ports of the top-level module
    private List<String> libraries; // libraries this module uses
    private List<ParameterDescriptor> parameters; // parameters of this module
    /**
     * Errors collected while the module was read, such as ports left out for an unknown type; the
     * older constructor supplies an empty list.
     */
    private List<IMessage> errors;

    @Deprecated
    public ModuleDescription(String moduleName, FileType fileType, List<IPort> ports, List<String> libraries,
            List<ParameterDescriptor> parameters)
    {
        // Collections.emptyList is immutable, so adding to getErrors() on an instance built here
        // throws UnsupportedOperationException.
        this( moduleName, fileType, ports, libraries, parameters, Collections.<IMessage> emptyList());
    }

    public ModuleDescription(String moduleName, FileType fileType, List<IPort> ports, List<String> libraries,
            List<ParameterDescriptor> parameters, List<IMessage> errors)
    {
        this.moduleName = moduleName;
        this.fileType = fileType;
        this.ports = ports;
        this.libraries = libraries;
        this.parameters = parameters;
        this.errors = errors;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public FileType getFileType()
    {
        return fileType;
    }

    public List<IPort> getPorts()
    {
        return ports;
    }

    public List<String> getLibraries()
    {
        return libraries;
    }

    public List<ParameterDescriptor> getParameters()
    {
        return parameters;
    }

    /**
     * Returns the first parameter whose name matches ignoring case, or null when the name is null,
     * there is no parameter list, or nothing matches; for example "WIDTH" finds a parameter named
     * "width".
     */
    public ParameterDescriptor getParameter(String parameterName)
    {
        if (parameterName == null) {
            return null;
        }
        if (parameters == null) {
            return null;
        }
        for (ParameterDescriptor pd : parameters) {
            if (parameterName.equalsIgnoreCase(pd.getName())) {
                return pd;
            }
        }
        return null;
    }

    /**
     * Same search as getParameter, but over the ports.
     */
    public IPort getPort(String portName)
    {
        if (portName == null) {
            return null;
        }
        if (ports == null) {
            return null;
        }
        for (IPort p : ports) {
            if (portName.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }
    public List<IMessage> getErrors() {
        return errors;
    }
    
    @Override
    public String toString()
    {
        // The name is joined directly to the parameter list's text with no separator, then a blank
        // line and the ports.
        return moduleName + parameters + "\n\n" + ports;
    }
}
