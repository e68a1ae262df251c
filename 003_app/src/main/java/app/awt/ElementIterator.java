package app.awt;

public class ElementIterator {
}
