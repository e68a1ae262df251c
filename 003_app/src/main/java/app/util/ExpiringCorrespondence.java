package app.util;

public class ExpiringCorrespondence {
}
