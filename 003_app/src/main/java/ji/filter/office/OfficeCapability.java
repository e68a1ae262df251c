package ji.filter.office;

public class OfficeCapability {
}
