#!/usr/bin/env python3
"""Stand-in for Intel Quartus (quartus_map and quartus_sh), which can't be had here.

It does the little of their work that hdlcomponent asks for, on real input: quartus_sh -t runs a
project-setup script (project_new, set_global_assignment, project_close); quartus_map reads
ANSI-style Verilog/SystemVerilog module headers and VHDL entity declarations and writes the HDL
interface XML, or a simulation model that is the top-level module's source under a header. It does
no synthesis and no elaboration. The first argument is the tool's name, given by the wrappers.
"""
import functools
import os
import re
import shlex
import sys
import xml.etree.ElementTree as ET

LANGUAGES = {".v": "VERILOG", ".sv": "SYSTEM_VERILOG", ".vhd": "VHDL", ".vhdl": "VHDL"}
MODES = {"in": "input", "out": "output"}


def info(text):
    print("Info: " + text)


def fail(text):
    print("Error: " + text)
    print("Error: Quartus Prime was unsuccessful. 1 error, 0 warnings")
    sys.exit(1)


def closing(text, opening):
    """Index just past the parenthesis that closes the one at text[opening]."""
    depth = 0
    for i in range(opening, len(text)):
        depth += {"(": 1, ")": -1}.get(text[i], 0)
        if depth == 0:
            return i + 1
    fail("unbalanced parentheses")


def split_top(text, sep):
    """Split text at sep where no parenthesis, bracket or brace is open."""
    pieces, depth, start = [], 0, 0
    for i, ch in enumerate(text):
        depth += 1 if ch in "([{" else -1 if ch in ")]}" else 0
        if ch == sep and depth == 0:
            pieces.append(text[start:i])
            start = i + 1
    pieces.append(text[start:])
    return [p.strip() for p in pieces if p.strip()]


def verilog_units(text, language):
    text = re.sub(r"//[^\n]*|/\*.*?\*/", "", text, flags=re.S)
    units = []
    for m in re.finditer(r"\bmodule\s+(\w+)\s*", text):
        end = re.compile(r"\bendmodule\b").search(text, m.end())
        unit = {"name": m.group(1), "language": language, "libraries": [], "parameters": [], "ports": [],
                "source": text[m.start():end.end() if end else len(text)]}
        pos = m.end()
        if text.startswith("#", pos):
            opening = text.index("(", pos)
            pos = closing(text, opening)
            kind = None
            for piece in split_top(text[opening + 1:pos - 1], ","):
                p = re.match(r"(?:(?:parameter|localparam)\s+)?((?:integer|int|string|real|bit|logic|reg)\b)?\s*"
                             r"(?:signed\s+)?(?:\[[^\]]*\]\s*)?(\w+)\s*=\s*(.+)$", piece, re.S)
                if p:
                    if piece.startswith("parameter") or p.group(1):
                        kind = {"integer": "integer", "int": "integer", "string": "string"}.get(p.group(1))
                    unit["parameters"].append([p.group(2), kind or "un-specified", p.group(3).strip()])
        rest = text[pos:].lstrip()
        if rest.startswith("("):
            opening = text.index("(", pos)
            decl = {}
            for piece in split_top(text[opening + 1:closing(text, opening) - 1], ","):
                p = re.match(r"(input|output|inout)?\s*(?:wire|reg|logic|tri|var)?\s*(?:signed|unsigned)?\s*"
                             r"(\[(.*)\])?\s*(\w+)\s*(\[.*\])?$", piece, re.S)
                if not p:
                    continue
                if p.group(1):
                    decl = {"direction": p.group(1)}
                    if p.group(2):
                        left, right = split_top(p.group(3), ":")
                        decl.update(rangeleft=left, rangeright=right)
                port = dict(decl, name=p.group(4))
                port["type"] = "std_logic_vector" if "rangeleft" in port else "std_logic"
                unit["ports"].append(port)
        units.append(unit)
    return units


def vhdl_units(text):
    text = re.sub(r"--[^\n]*", "", text)
    units, entities = [], list(re.finditer(r"\bentity\s+(\w+)\s+is\b", text, re.I))
    # a unit's text starts with its context clause, just after the last "end ...;" of the unit before it
    starts = [0]
    for m, following in zip(entities, entities[1:]):
        ends = list(re.finditer(r"\bend\b[^;]*;", text[m.end():following.start()], re.I))
        starts.append(m.end() + ends[-1].end() if ends else following.start())
    starts.append(len(text))
    for index, m in enumerate(entities):
        end = re.compile(r"\bend\b", re.I).search(text, m.end())
        body = text[m.end():end.start()]
        libraries = []
        for clause in re.findall(r"\blibrary\s+([\w\s,]+?);", text[starts[index]:m.start()], re.I):
            libraries += [name.strip() for name in clause.split(",")]
        unit = {"name": m.group(1), "language": "VHDL", "libraries": libraries, "parameters": [], "ports": [],
                "source": text[starts[index]:starts[index + 1]].strip() + "\n"}
        for section in ("generic", "port"):
            s = re.search(r"\b%s\s*\(" % section, body, re.I)
            if not s:
                continue
            items = body[s.end():closing(body, s.end() - 1) - 1]
            for item in split_top(items, ";"):
                declaration, _, default = item.partition(":=")
                names, _, kind = declaration.partition(":")
                if section == "port":
                    mode, _, kind = kind.strip().partition(" ")
                t = re.match(r"\s*(\w+)\s*(?:\((.*)\s+(?:downto|to)\s+(.*)\))?", kind, re.I | re.S)
                for name in names.split(","):
                    if section == "generic":
                        unit["parameters"].append([name.strip(), t.group(1).lower(), default.strip()])
                        continue
                    port = {"name": name.strip(), "direction": MODES.get(mode.lower(), mode.lower()), "type": t.group(1).lower()}
                    if t.group(2):
                        port.update(rangeleft=t.group(2).strip(), rangeright=t.group(3).strip())
                    unit["ports"].append(port)
        units.append(unit)
    return units


@functools.lru_cache(maxsize=None)
def read_units(path):
    language = LANGUAGES.get(os.path.splitext(path)[1].lower())
    if language is None:
        return []
    try:
        with open(path, encoding="utf-8", errors="replace") as f:
            text = f.read()
    except OSError as e:
        fail("Can't read the file %s: %s" % (path, e.strerror))
    units = vhdl_units(text) if language == "VHDL" else verilog_units(text, language)
    if not units:
        fail("No module or entity found in the file %s" % path)
    info("Found %d design units in the file %s" % (len(units), path))
    return units


def unquote(arg):
    """Take off the quotes and backslash escapes that hdlcomponent puts around an argument for a shell."""
    if len(arg) >= 2 and arg[0] == '"' and arg[-1] == '"':
        arg = re.sub(r"\\(.)", r"\1", arg[1:-1])
    return arg


def worked_out(expression, values, language):
    """The range expression with the integer parameter values put in, as a number where that makes it one."""
    for name, value in values.items():
        if re.fullmatch(r"\s*-?\d+\s*", value):
            flags = re.I if language == "VHDL" else 0
            expression = re.sub(r"\b%s\b" % re.escape(name), "(%s)" % value.strip(), expression, flags=flags)
    if re.fullmatch(r"[\d\s+\-*/()]+", expression):
        return str(eval(expression.replace("/", "//"), {"__builtins__": {}}))
    return expression


def write_interface(path, units, out):
    root = ET.Element("HDL_INTERFACE")
    f = ET.SubElement(root, "FILE", name=os.path.abspath(path), language=units[0]["language"])
    for unit in units:
        module = ET.SubElement(f, "MODULE", name=unit["name"])
        libraries = ET.SubElement(module, "LIBRARIES")
        for library in unit["libraries"]:
            ET.SubElement(libraries, "LIBRARY", name=library)
        parameters = ET.SubElement(module, "PARAMETERS")
        for name, kind, value in unit["parameters"]:
            ET.SubElement(parameters, "PARAMETER", name=name, type=kind, value=value)
        ports = ET.SubElement(module, "PORTS")
        for port in unit["ports"]:
            ET.SubElement(ports, "PORT", port)
    ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
    info("Wrote the HDL interface %s" % out)


def instance(unit, settings):
    """The unit with the instance's parameter values put in."""
    given = {}
    for name, kind, value in re.findall(r'(\w+)=([SDBE])"([^"]*)";', settings.get("HDL_INTERFACE_INSTANCE_PARAMETERS", "")):
        given[name.lower()] = value if kind in "DE" else '"%s"' % value
    parameters = [[n, k, given.get(n.lower(), v)] for n, k, v in unit["parameters"]]
    values = {n: v for n, _, v in parameters}
    ports = []
    for port in unit["ports"]:
        port = dict(port)
        for side in ("rangeleft", "rangeright"):
            if side in port:
                port[side] = worked_out(port[side], values, unit["language"])
        ports.append(port)
    return dict(unit, parameters=parameters, ports=ports)


def quartus_sh(args):
    if len(args) != 2 or args[0] != "-t":
        fail("Usage: quartus_sh -t SCRIPT.tcl")
    info("Running the Tcl script %s" % args[1])
    try:
        lines = open(args[1], encoding="utf-8").read().splitlines()
    except OSError as e:
        fail("Can't read the script %s: %s" % (args[1], e.strerror))
    project, assignments = None, []
    for line in lines:
        words = shlex.split(line)
        if not words:
            continue
        if words[0] == "project_new":
            project = words[1]
        elif words[0] == "set_global_assignment" and len(words) == 4 and words[1] == "-name":
            assignments.append('set_global_assignment -name %s "%s"\n' % (words[2], words[3]))
        elif words[0] == "project_close" and project:
            with open(project + ".qpf", "w") as f:
                f.write('PROJECT_REVISION = "%s"\n' % project)
            with open(project + ".qsf", "w") as f:
                f.writelines(assignments)
            info("Wrote the project %s" % project)
        else:
            fail("Unknown or misplaced command: %s" % line)


def quartus_map(args):
    target, sources, settings, options = None, [], {}, {}
    for arg in map(unquote, args):
        if arg.startswith("--source="):
            sources.append(arg[len("--source="):])
        elif arg.startswith("--set="):
            key, _, value = arg[len("--set="):].partition("=")
            settings[key] = value
        elif arg.startswith("--"):
            key, _, value = arg[2:].partition("=")
            options[key] = value
        elif target is None:
            target = arg
    if target is None:
        fail("No project or file given")
    info("Command: quartus_map " + " ".join(args))
    top = os.path.splitext(os.path.basename(target))[0]
    if not sources:
        qsf = target + ".qsf"
        if not os.path.isfile(qsf):
            fail("Can't find the project %s" % target)
        for kind, value in re.findall(r'set_global_assignment\s+-name\s+(\w+)\s+"([^"]*)"', open(qsf).read()):
            if kind.endswith("_FILE"):
                sources.append(value)
            elif kind == "TOP_LEVEL_ENTITY":
                top = value
    units = [unit for source in sources for unit in read_units(source)]
    if "generate_hdl_interface" in options:
        path = options["generate_hdl_interface"]
        found = read_units(path)
        if not found:
            fail("Can't tell the language of the file %s" % path)
        out = os.path.join(settings.get("HDL_INTERFACE_OUTPUT_PATH", "."), os.path.basename(path))
        name = settings.get("HDL_INTERFACE_INSTANCE_NAME")
        if name:
            entity = settings.get("HDL_INTERFACE_INSTANCE_ENTITY", "")
            found = [instance(u, settings) for u in found if u["name"].lower() == entity.lower()]
            if not found:
                fail("Can't find the entity %s in the file %s" % (entity, path))
            out += "." + name
        write_interface(path, found, out + ".xml")
    elif "simgen" in options:
        matches = [u for u in units if u["name"].lower() == top.lower()]
        if not matches:
            fail('Top-level design entity "%s" is undefined' % top)
        parameters = dict(p.partition("=")[::2] for p in options.get("simgen_parameter", "").split(",") if p)
        vhdl = parameters.get("CBX_HDL_LANGUAGE", "VERILOG").upper() == "VHDL"
        comment = "--" if vhdl else "//"
        out = os.path.splitext(os.path.basename(target))[0] + (".vho" if vhdl else ".vo")
        with open(out, "w") as f:
            f.write("%s Simulation model of %s, written by the Quartus stand-in\n" % (comment, matches[0]["name"]))
            f.write("%s Family: %s\n" % (comment, options.get("family", "")))
            for key, value in parameters.items():
                f.write("%s Simgen parameter %s = %s\n" % (comment, key, value))
            f.write("%s Black boxes: %s\n\n" % (comment, options.get("simgen_arbitrary_blackbox", "none")))
            f.write(matches[0]["source"] + "\n")
        info("Wrote the simulation model %s" % out)
    info("Quartus Prime Analysis & Synthesis was successful. 0 errors, 0 warnings")


if __name__ == "__main__":
    {"quartus_sh": quartus_sh, "quartus_map": quartus_map}[sys.argv[1]](sys.argv[2:])
