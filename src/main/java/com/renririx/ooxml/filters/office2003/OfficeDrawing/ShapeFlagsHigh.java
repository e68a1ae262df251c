package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.util.ByteUtils;

/**
 * The ShapeFlagsHigh record holds one boolean per tested mask of the shape
 * flags; each field is named after its mask.
 * 
 * 
 */

public class ShapeFlagsHigh {

	public boolean flag1;
	public boolean flag2;
	public boolean flag4;
	public boolean flag8;
	public boolean flag16, flag32, flag48;
	public boolean flag64;
	public boolean flag256;
	public boolean flag512;
	public boolean flag65536;
	public boolean flag131072;
	public boolean flag262144;
	public boolean flag524288;
	public boolean flag1048576;
	public boolean flag2097152, flag4194304, flag8388608, flag16777216;
	public boolean flag33554432;

	/**
	 * No Argument Constructor for the ShapeFlagsHigh class
	 */
	public ShapeFlagsHigh() {
	}

	/**
	 * Construct the ShapeFlagsHigh object from the given flag bits
	 * 
	 * @param flags
	 *            the flag bits to test
	 */
	public ShapeFlagsHigh(long flags) {
		this.flag1 = ByteUtils.isFlagSet(flags, (long) (0x0001));
		this.flag2 = ByteUtils.isFlagSet(flags, (long) (0x0002));
		this.flag4 = ByteUtils.isFlagSet(flags, (long) (0x0004));
		this.flag8 = ByteUtils.isFlagSet(flags, (long) (0x0008));
		this.flag16 = ByteUtils.isFlagSet(flags, (long) (0x0010));
		this.flag32 = ByteUtils.isFlagSet(flags, (long) (0x0020));
		this.flag48 = ByteUtils.isFlagSet(flags, (long) (0x0030));
		this.flag64 = ByteUtils.isFlagSet(flags, (long) (0x0040));
		this.flag256 = ByteUtils.isFlagSet(flags, (long) (0x0100));
		this.flag512 = ByteUtils.isFlagSet(flags, (long) (0x0200));
		this.flag65536 = ByteUtils.isFlagSet(flags, (long) (0x00010000));
		this.flag131072 = ByteUtils.isFlagSet(flags, (long) (0x00020000));
		this.flag262144 = ByteUtils.isFlagSet(flags, (long) (0x00040000));
		this.flag524288 = ByteUtils.isFlagSet(flags, (long) (0x00080000));
		this.flag1048576 = ByteUtils.isFlagSet(flags, (long) (0x00100000));
		this.flag2097152 = ByteUtils.isFlagSet(flags, (long) (0x00200000));
		this.flag4194304 = ByteUtils.isFlagSet(flags, (long) (0x00400000));
		this.flag8388608 = ByteUtils.isFlagSet(flags, (long) (0x00800000));
		this.flag16777216 = ByteUtils.isFlagSet(flags, (long) (0x01000000));
		this.flag33554432 = ByteUtils.isFlagSet(flags, (long) (0x02000000));

	}

}
