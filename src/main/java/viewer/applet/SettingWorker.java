package viewer.applet;

/**
 * A helper of the applet that it keeps a reference for; it has no members of its own.
 */
class SettingWorker
{
}
