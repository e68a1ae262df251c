// created for AnnotationEditor callers; owner: SHELL
package app.awt;

public class ImagePanel {
}
