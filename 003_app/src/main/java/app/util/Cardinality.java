package app.util;

public class Cardinality {
}
