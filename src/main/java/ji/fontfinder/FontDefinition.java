package ji.fontfinder;

/**
 * The font files of one font family: one per style, and a comma-separated list of substitutes.
 * All names are lower case.
 */
class FontDefinition
{
    String name;
    String normal;
    String bold;
    String italic;
    String boldItalic;
    String substitute;
}
