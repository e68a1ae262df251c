/*
 * Computes a 20-byte SHA-1 digest. update feeds bytes into a 64-byte buffer; processBlock packs
 * each full buffer into sixteen big-endian words and mixes them into five running hash words.
 * digest pads the remainder, adds the bit length and writes the five words out big-endian. The
 * constructor calls reset, which restores the starting words and allocates the 80-word schedule;
 * call it again before hashing a new message, because digest leaves the state advanced.
 */
package app.util;

public class Sha1Digest {

    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;

    /**
     * Holds bytes not yet part of a full block; bufferLength counts them and is below 64 between
     * calls.
     */
    byte[] buffer;
    int bufferLength;

    int[] words;
    /**
     * Counts every byte passed to update since reset; padBlock turns it into the length field.
     */
    int byteCount;

    String hexDigits = "0123456789abcdef";   

    public Sha1Digest() {
        buffer = new byte[64];
        words = new int[16]; 
        reset();
    }

    /**
     * Adds the 0x80 marker byte right after the leftover bytes and the bit count in words[15].
     * With 3 bytes buffered, the marker is the low byte of words[0] and words[15] is 24. From 56
     * buffered bytes on, that block is processed first and a zeroed one carries the length.
     */
    void padBlock() {
        int BitCount = byteCount * 8;
        int i = 0;

        for (i = 0; i < words.length; i++) words[i] = 0;
        
        for (i = 0; i < bufferLength; i++) 
            words[i >> 2] |= (buffer[i] & 0xFF) << 24 - (i % 4) * 8;

        words[i >> 2] |= 0x80 << (24 - (i % 4) * 8);

        if (bufferLength > 55) {
            processBlock(words);
            for (int j = 0; j < words.length; j++) words[j] = 0;
        }

        words[15] = BitCount;
        processBlock(words);
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int len) {   
        if (data == null) return;
        int InputLen = len;
        int dataPos = 0;
        byteCount += InputLen;    
        while (dataPos < InputLen) {
            // With 60 bytes buffered and 10 new ones, 4 complete a block and 6 start the next.
            int gapLen = Math.min(InputLen - dataPos, buffer.length - bufferLength);     
            System.arraycopy(data, offset + dataPos, buffer, bufferLength, gapLen);
            dataPos += gapLen;
            bufferLength += gapLen;

            // Words are cleared each pass because the packing below ORs bytes into them.
            for (int i = 0; i < words.length; i++) words[i] = 0;

            if (bufferLength >= buffer.length) {
                for (int i = 0; i < bufferLength; i++) 
                    words[i >> 2] |= (buffer[i] & 0xFF) << 24 - (i % 4) * 8;
                processBlock(words);
                bufferLength = 0;
            }       
        }
    }

    int rotateLeft(int n, int i) {
        return n<< i | n>>> (32-i);
    }

    /**
     * Choose for rounds 0-19, parity for 20-39 and 60-79, majority for 40-59.
     */
    int roundFunction(int t, int B, int C, int D) {
        int Result = 0;
        if (t < 20)
            Result = (B &C) | ((~B) &D);
        else if (t <40)
            Result = B^C^D;
        else if (t <60)
            Result = (B&C) | (B&D) | (C&D);
        else
            Result = B^C^D;
        return Result;
        }

    int roundConstant(int t) {
        int Result = 0;
        if (t < 20)
            Result = 1518500249;
        else if (t < 40)
            Result = 1859775393;
        else if (t < 60)
            Result = -1894007588;
        else
            Result = -899497514;
        return Result;
    }

    public void reset() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = -1009589776;
        schedule = new int[80];
        bufferLength = 0;
        byteCount = 0;
    }

    byte[] singleByte = new byte[1];
    
    public byte[] digest() {
        padBlock();
        byte[] ByteCode = new byte[20];
        int pos = 0;
        pos = writeInt(ByteCode, pos, hashA);
        pos = writeInt(ByteCode, pos, hashB);
        pos = writeInt(ByteCode, pos, hashC);
        pos = writeInt(ByteCode, pos, hashD);
        pos = writeInt(ByteCode, pos, hashE);
        return ByteCode;
    }

    /**
     * Writes Value big-endian into four bytes at pos and returns pos plus four.
     */
    private int writeInt(byte[] ByteCode, int pos, int Value) {
        ByteCode[pos++] = (byte) (Value >>24);
        ByteCode[pos++] = (byte) ((Value >>16) & 0xFF);
        ByteCode[pos++] = (byte) ((Value >> 8) & 0xFF);
        ByteCode[pos++] = (byte) (Value & 0xFF);
        return pos;
    }

    int [] schedule;
    protected void processBlock(int[]X) { 
        for (int i = 0; i < X.length; i = i + 16) {
            int H1 = hashA;    
            int H2 = hashB;
            int H3 = hashC;
            int H4 = hashD;
            int H5 = hashE;
            // Rounds 16-79 extend the schedule with a one-bit left rotation of the XOR of the
            // words 3, 8, 14 and 16 back.
            for (int t = 0; t < 80; t++) {
                if (t < 16) {
                    schedule[t] = X[i + t];
                } else {
                    int Value = schedule[t - 3] ^schedule[t - 8] ^schedule[t - 14] ^schedule[t - 16];
                    schedule[t] = rotateLeft(Value, 1);
                    }
                    int temp = (rotateLeft(hashA, 5) + roundFunction(t, hashB, hashC, hashD) + (hashE + schedule[t] + roundConstant(t))) &0xFFFFFFFF;    
                    hashE = hashD;
                    hashD = hashC;
                    hashC = rotateLeft(hashB, 30);
                    hashB = hashA;
                    hashA = temp;
                    }
                    // Adding the values saved before the rounds completes this block's update.
                    hashA = (hashA + H1) &0xFFFFFFFF;
                    hashB = (hashB + H2) &0xFFFFFFFF;
                    hashC = (hashC + H3) &0xFFFFFFFF;    
                    hashD = (hashD + H4) &0xFFFFFFFF;
                    hashE = (hashE + H5) &0xFFFFFFFF;
                }
    }

}
