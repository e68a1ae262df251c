package app.util;

public class SettingsUtil {
}
