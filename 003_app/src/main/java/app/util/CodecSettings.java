package app.util;

public class CodecSettings {
}
