/*
 * Word lists are asked for and handed back by page number through acquireWordList and
 * releaseWordList, whose holders receive the words, their begin and end sequences and the count;
 * destroy frees the finder.
 */
package com.peldevo.dli;

import com.peldevo.dli.support.PDWordSeqHolder;

/**
 * Handle to a word finder of a document.
 */
public class PDWordFinder extends OpaquePointer {
    public PDWordFinder(byte[] val) {
        super(val);
    }

    public void acquireWordList(int pageNum, PDWordHolder words, PDWordSeqHolder wordsBegin,
                                PDWordSeqHolder wordsEnd, IntHolder numWords) throws PDFLException {
        PDJNI.PDWordFinderAcquireWordList(this, pageNum, words, wordsBegin, wordsEnd, numWords);
    }

    public PDWord getNthWord(int n) throws PDFLException {
        return PDJNI.PDWordFinderGetNthWord(this, n);
    }

    /**
     * Takes a page number only, the same kind acquireWordList took.
     */
    public void releaseWordList(int pageNum) throws PDFLException {
        PDJNI.PDWordFinderReleaseWordList(this, pageNum);
    }

    public void destroy() throws PDFLException {
        PDJNI.PDWordFinderDestroy(this);
    }
}
