// created for AnnotationEditor callers; owner: SHELL
package ji.font;

public class FontInfo {
}
