// created for AnnotationEditor callers; owner: SHELL
package app.util;

public class Defaults {
}
