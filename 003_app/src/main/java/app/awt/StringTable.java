package app.awt;

public class StringTable {
}
