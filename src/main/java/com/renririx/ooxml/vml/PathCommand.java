package com.renririx.ooxml.vml;

import java.util.ArrayList;

/**
 * One path command name and the numeric arguments that follow it.
 */
public class PathCommand {
    private ArrayList arguments=new ArrayList();
    private String command;

    /**
     * Empty command with no arguments.
     */
    public PathCommand() {
        command="";
        arguments=new ArrayList();
    }

    /**
     * Returns the arguments attribute.
     * Coordinate pairs and number values follow the path command.
     * @return The arguments attribute.
     */
    public ArrayList getArguments() {
        return arguments;
    }

    /**
     * Returns the command attribute.
     * @return The command attribute.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Constructs a command by specifying arguments.
     * @param command The command to set.
     * @param arguments The arguments to set.
     */
    public PathCommand(String command,ArrayList arguments) {
        this.command=command;
        // The arguments are copied into this command's own list, so later changes to the caller's
        // list do not reach it. A null list means no arguments.
        if (arguments!=null) this.arguments.addAll(arguments);
    }
}
