package app.util;

/** A correspondence kept in a timeout cache, told when it expires. */
public interface ExpiringCorrespondence extends ExpiryHandler {
}
