package org.apache.tools.ant.taskdefs.optional.xml.ui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * A class to manage input and output for devices and
 * programs with a vt100 terminal interface
 */
public class vt100 {

    /**
     * Escape character for sequences
     */
    public static final char ESC = '\u001B';

    /** Output sink */
    public static PrintStream out = System.out;

    /** Input source */
    public static BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in));

    /**
     * Redirect input from a terminal
     *
     * @param source InputStream to read keyboard entry from.
     */
    public static void setInputStream(InputStream source) {
        in = new BufferedReader(new InputStreamReader(source));
    }

    /**
     * Redirect output to a terminal
     *
     * @param sink PrintStream to write output data to.
     */
    public static void setOutputStream(PrintStream sink) {
        // Shared static state, so this redirects output for every caller.
        out = sink;
    }

    /**
     * Send escape sequence to clear the screen.
     */
    public static void clearScreen() {
        // Moves the cursor home before erasing the screen, so later output starts at the top left.
        out.print(ESC + "[H" + ESC + "[2J");
        out.flush();
    }

    /** True after toggleEcho has turned local echo on (SRM reset); the terminal starts with it off */
    private static boolean localEcho = false;

    /**
     * Toggle the echo property of the input.
     */
    public static void toggleEcho() {
        localEcho = !localEcho;
        out.print(ESC + "[12" + (localEcho ? "l" : "h"));
        out.flush();
    }

    /**
     * Add some spaces.
     */
    public static void indent() {
        out.print("     ");
    }

    /**
     * Output a newline.
     */
    public static void lineFeed() {
        out.println();
    }

    /**
     * Output a space.
     */
    public static void space() {
        out.print(" ");
    }

    /**
     * Output a string.
     *
     * @param outputString String Value to be output.
     */
    public static void type(String outputString) {
        out.print(outputString);
    }

    /**
     * Get a line of input from the user.
     *
     * @return String value of data returned
     */
    public static String getLine() {
        try {
            // Flush first so any prompt written with type() is visible before blocking on input.
            out.flush();
            return in.readLine();
        } catch (Exception e) {
            e.printStackTrace(out);
            // A read error gives an empty string, the same as a blank line, while end of input
            // gives null from readLine.
            return "";
        }
    }
}
