/*
 * A JPanel that coordinates validation with other threads through its own monitor. validate runs
 * the layout while holding the lock, with a flag raised, and then notifies every thread waiting on
 * the panel. waitForValidate just acquires the same lock, so it blocks only while a validation in
 * another thread is running. wakeWaiters lets a caller wake waiters without validating.
 */
package app.filter.email;

import javax.swing.JPanel;

import app.document.DocumentFlags;
import app.util.Platform;

import valritor.logging.jiLogManager;

public class ValidatingPanel extends JPanel
{
    private boolean validating;
    private String logSource;
    
    public ValidatingPanel( String logSource )
    {
        super();
        this.logSource = logSource;
        this.validating = false;
    }
    
    public void validate()
    {
        if( jiLogManager.isTrace( jiLogManager.TRACE_SYNCHRONIZED ))
            jiLogManager.logText( this.logSource,  this.getClass().getName() + ".validate()." );
        synchronized( this )
        {
            // validating is true only while super.validate runs inside the lock.
            this.validating = true;
            super.validate();
            this.validating = false;
            if( jiLogManager.isTrace( jiLogManager.TRACE_SYNCHRONIZED ))
                jiLogManager.logText( this.logSource,  this.getClass().getName() + ".validate(): validation completed." );
            this.notifyAll();
        }
    }
    
    public void waitForValidate()
    {
        // On the event dispatch thread this returns at once unless USE_FILE_URLS is set.
        if( !DocumentFlags.getBoolOptionValue( logSource, DocumentFlags.USE_FILE_URLS ) && Platform.isEventDispatchThread( logSource ))
            return;

        long start = System.currentTimeMillis();

        if( jiLogManager.isTrace( jiLogManager.TRACE_SYNCHRONIZED ))
            jiLogManager.logText( null,  this.getClass().getName() + ".waitForValidate(): validation in progress = "+ this.validating );

        // There is no wait() call here, so this waits only for a validation already in progress,
        // not for a future one.
        synchronized( this )
        {
            if( jiLogManager.isTrace( jiLogManager.TRACE_SYNCHRONIZED ))
                jiLogManager.logText( null,  this.getClass().getName() + ".waitForValidate(): waited " + (System.currentTimeMillis() - start) +"ms." );
        }
    }
    
    public void wakeWaiters()
    {
        synchronized( this )
        {
            this.notifyAll();
        }
    }
}
