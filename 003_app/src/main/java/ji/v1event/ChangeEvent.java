// created for AnnotationEditor callers; owner: SHELL
package ji.v1event;

public class ChangeEvent {
}
