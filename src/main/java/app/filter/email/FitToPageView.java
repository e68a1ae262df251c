package app.filter.email;

/**
 * A view whose span is cut to the imageable size of the page (images in a message).
 */
public interface FitToPageView {
}
