package ji.filter.office;

public class PageSet {
}
