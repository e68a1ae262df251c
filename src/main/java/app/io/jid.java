/*
 * Holds a single public, mutable static string field set to "lang".
 */
package app.io;

public class jid {
    public static String jdlang="lang";
}
