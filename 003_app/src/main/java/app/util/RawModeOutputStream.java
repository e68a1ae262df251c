package app.util;

public class RawModeOutputStream {
}
