// created for AnnotationEditor callers; owner: SHELL
package ji.res;

public class ButtonImageFactory {
}
