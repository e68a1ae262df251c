/*
 * Each method is one file-system operation the library asks for; files are named by the int id
 * that PDFLJNIASFileSysOpen returns, and every other id-taking method expects such an id. All
 * report failure by throwing IOException.
 */
package com.peldevo.dli;

import java.io.IOException;

/**
 * A file system written in Java that the native library reads documents through; the library
 * calls these methods once the object is set with PDJNI.PDFLJNIASFileSysSetFSObjectI.
 */
public interface PDFLJNIASFileSys {
    /**
     * access is the open mode as the library passes it; the answer becomes the id of the file.
     */
    public int PDFLJNIASFileSysOpen(String filePath, int access) throws IOException;

    public void PDFLJNIASFileSysClose(int id) throws IOException;

    public void PDFLJNIASFileSysFlush(int id) throws IOException;

    /**
     * Offsets and sizes are longs, so positions beyond the int range can be given.
     */
    public void PDFLJNIASFileSysSetPos(int id, long inOffset) throws IOException;

    public long PDFLJNIASFileSysGetPos(int id) throws IOException;

    public void PDFLJNIASFileSysSetEOF(int id, long inOffset) throws IOException;

    public long PDFLJNIASFileSysGetEOF(int id) throws IOException;

    /**
     * count is a long but the buffer is a byte array, so no more than buffer.length bytes fit in
     * one call.
     */
    public long PDFLJNIASFileSysRead(int id, byte[] buffer, long count) throws IOException;

    public long PDFLJNIASFileSysWrite(int id, byte[] buffer, long count) throws IOException;

    public void PDFLJNIASFileSysRemove(String filename) throws IOException;

    /**
     * Takes an open file's id as well as both names.
     */
    public void PDFLJNIASFileSysRename(int id, String filename, String newFilename) throws IOException;

    public boolean PDFLJNIASFileSysIsSameFile(int id, String path1, String path2) throws IOException;

    public String PDFLJNIASFileSysGetFileSysName() throws IOException;

    public String PDFLJNIASFileSysGetName(String filePath) throws IOException;

    public String PDFLJNIASFileSysGetTempPathName(String dirPath) throws IOException;

    public String PDFLJNIASFileSysDIPath(String filePath, String diParams) throws IOException;

    public String PDFLJNIASFileSysToDIPath(String filePath, String diParams) throws IOException;

    public long PDFLJNIASFileSysFreeSpace(String dirPath) throws IOException;

    public void PDFLJNIASFileSysFlushVolume(String dirPath) throws IOException;

    public int PDFLJNIASFileSysGetFlags(int id) throws IOException;

    public int PDFLJNIASFileSysStatus(int id) throws IOException;

    public String PDFLJNIASFileSysCreatePathName(String filename, String parent) throws IOException;
}
