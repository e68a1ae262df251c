package app.annotate;

/** A security plug-in, a class named by a setting, called through reflection. */
public class SecurityLibrary {
}
