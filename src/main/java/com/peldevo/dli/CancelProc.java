package com.peldevo.dli;

/**
 * Polled by the library while drawing; true stops the drawing.
 */
public interface CancelProc {
    public boolean cancel(Object clientData);
}
