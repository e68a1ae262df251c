/*
 * Sprm list parsed like its base, plus one integer that parsing never sets; callers store and read
 * it through the accessors.
 */
package com.renririx.ooxml.filters.office2003.word;

public class IntSprmContainer extends SprmContainer {
    private int value;
    public IntSprmContainer(byte[] grpprl) {
        super(grpprl);
    }
    public IntSprmContainer() {}

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
    
    
}
