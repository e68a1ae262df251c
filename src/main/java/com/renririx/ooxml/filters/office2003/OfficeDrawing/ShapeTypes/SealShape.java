/*
 * Defines an adjustable unfilled shape whose path mixes fixed arcs with three closed subpaths
 * placed by formula results. The two values in adjustDefaults enter the formulas as #0 and #1, and
 * each formula reads earlier results as @n by list index. The path, connection sites and handle
 * all read those results, so the formula order must not change.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

import java.util.ArrayList;

public class SealShape extends ShapeType
{
    public SealShape()
    {
        typeId = 106;
        filled = false;
        kind = 1;
        filled = false;
        kind = 1;
        // The last three subpaths take their coordinates from formula results such as @23 and @37,
        // so adding or removing a formula shifts what they point at.
        path = "ar,7165,4345,13110,1950,7185,1080,12690,475,11732,4835,17650,1080,12690,2910,17640,2387,9757,10107,20300,2910,17640,8235,19545,7660,12382,14412,21597,8235,19545,14280,18330,12910,11080,18695,18947,14280,18330,18690,15045,14822,5862,21597,15082,18690,15045,20895,7665,15772,2592,21105,9865,20895,7665,19140,2715,14330,,19187,6595,19140,2715,14910,1170,10992,,15357,5945,14910,1170,11250,1665,6692,650,12025,7917,11250,1665,7005,2580,1912,1972,8665,11162,7005,2580,1950,7185xear,7165,4345,13110,1080,12690,2340,13080nfear475,11732,4835,17650,2910,17640,3465,17445nfear7660,12382,14412,21597,7905,18675,8235,19545nfear7660,12382,14412,21597,14280,18330,14400,17370nfear12910,11080,18695,18947,18690,15045,17070,11475nfear15772,2592,21105,9865,20175,9015,20895,7665nfear14330,,19187,6595,19200,3345,19140,2715nfear14330,,19187,6595,14910,1170,14550,1980nfear10992,,15357,5945,11250,1665,11040,2340nfear1912,1972,8665,11162,7650,3270,7005,2580nfear1912,1972,8665,11162,1950,7185,2070,7890nfem@23@37qx@35@24@23@36@34@24@23@37xem@16@33qx@31@17@16@32@30@17@16@33xem@38@29qx@27@39@38@28@26@39@38@29xe";
        formulas = new ArrayList<String>();
        // Formulas follow VML rules: sum a b c is a+b-c and prod a b c is a*b/c. With #0 = 1350
        // this gives @0 = -9450, and with #1 = 25920 it gives @1 = 15120.
        formulas.add("sum #0 0 10800");
        formulas.add("sum #1 0 10800");
        // @2,@3 is the vector @0,@1 scaled to length 10800. @4,@5 then lies on a radius-10800
        // circle about 10800,10800, and @6,@7, of length @8, runs from the handle to it.
        formulas.add("cosatan2 10800 @0 @1");
        formulas.add("sinatan2 10800 @0 @1");
        formulas.add("sum @2 10800 0");
        formulas.add("sum @3 10800 0");
        formulas.add("sum @4 0 #0");
        formulas.add("sum @5 0 #1");
        formulas.add("mod @6 @7 0");
        formulas.add("prod 600 11 1");
        formulas.add("sum @8 0 @9");
        formulas.add("prod @10 1 3");
        formulas.add("prod 600 3 1");
        formulas.add("sum @11 @12 0");
        // @14,@15 moves @13 units from the handle along that vector, giving centre @16,@17. @21 to
        // @24 do the same at @20 units.
        formulas.add("prod @13 @6 @8");
        formulas.add("prod @13 @7 @8");
        formulas.add("sum @14 #0 0");
        formulas.add("sum @15 #1 0");
        formulas.add("prod 600 8 1");
        formulas.add("prod @11 2 1");
        formulas.add("sum @18 @19 0");
        formulas.add("prod @20 @6 @8");
        formulas.add("prod @20 @7 @8");
        formulas.add("sum @21 #0 0");
        formulas.add("sum @22 #1 0");
        // Around the handle the subpath has half-size 600; around @16,@17 it uses @25 = 1200, and
        // around @23,@24 it uses @12 = 1800.
        formulas.add("prod 600 2 1");
        formulas.add("sum #0 600 0");
        formulas.add("sum #0 0 600");
        formulas.add("sum #1 600 0");
        formulas.add("sum #1 0 600");
        formulas.add("sum @16 @25 0");
        formulas.add("sum @16 0 @25");
        formulas.add("sum @17 @25 0");
        formulas.add("sum @17 0 @25");
        formulas.add("sum @23 @12 0");
        formulas.add("sum @23 0 @12");
        formulas.add("sum @24 @12 0");
        formulas.add("sum @24 0 @12");
        formulas.add("val #0");
        formulas.add("val #1");
        // The default #1 of 25920 lies beyond 21600, so the handle starts outside the square.
        adjustDefaults = "1350,25920";
        // The last site @38,@39 is the handle point, since those formulas return #0 and #1
        // unchanged.
        connectionSites = "67,10800;10800,21577;21582,10800;10800,1235;@38,@39";
        textRect = "2977,3262,17087,17337";
        handles = new ArrayList<ShapeHandle>();
        ShapeHandle handle = new ShapeHandle();
        // Binding the handle to #0,#1 lets dragging it rewrite both adjust values and every
        // formula that depends on them.
        handle.position = "#0,#1";
        handles.add(handle);
    }
}
