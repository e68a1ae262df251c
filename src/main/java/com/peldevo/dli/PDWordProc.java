package com.peldevo.dli;

/**
 * Callback type the library hands each word to when enumerating words.
 */
public interface PDWordProc {
}
