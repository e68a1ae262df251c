package app.annotate;

/** Told of the resources written with encoded annotations. */
public interface ResourceListener {
}
