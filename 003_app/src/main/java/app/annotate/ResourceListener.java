package app.annotate;

/** Told of resources written with the annotations. */
public interface ResourceListener {
}
