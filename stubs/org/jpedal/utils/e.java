package org.jpedal.utils;

/**
 * Stand-in for the PDF library's logging hook (see org.jpedal.h): messages go to the sink set here.
 */
public class e {
    public static d a;
}
