package com.renririx.ooxml.common;

/**
 * Custom exception for conversion errors
 *
 */
public class OoxmlException extends RuntimeException
{
}
