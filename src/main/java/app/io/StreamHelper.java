package app.io;

/** Stream services of a renderer (the spreadsheet renderer keeps one). */
public class StreamHelper {
}
