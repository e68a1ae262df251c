// created for AnnotationEditor callers; owner: SHELL
package app.graphic;

public interface InputListener {
}
