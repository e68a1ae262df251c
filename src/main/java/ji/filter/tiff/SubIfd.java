package ji.filter.tiff;

/** A directory a TIFF directory points to (SubIFDs tag); it holds entries like any directory. */
public class SubIfd extends IfdDirectory {
}
