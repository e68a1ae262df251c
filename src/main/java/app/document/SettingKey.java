package app.document;

/** The key of a setting handed to a setting handler of the applet. */
public interface SettingKey {
}
