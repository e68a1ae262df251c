package ji.filter.office;

/**
 * Marks the Office decoders that the viewer may ask for more than page images (sheet layouts,
 * annotation positions).
 */
public interface OfficeCapability
{
}
