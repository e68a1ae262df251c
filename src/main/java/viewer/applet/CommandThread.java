package viewer.applet;

/**
 * The thread that runs the applet's queued script commands.
 */
class CommandThread extends Thread
{
    CommandThread(String name, Runnable processor)
    {
        super(processor, name);
    }
}
