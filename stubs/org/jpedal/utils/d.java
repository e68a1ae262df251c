package org.jpedal.utils;

/**
 * Stand-in for the PDF library's log sink (see org.jpedal.h).
 */
public interface d {
    public void a(String message);
}
