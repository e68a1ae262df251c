package html.filter;

/** Filters that tell their version for the document information. */
public interface VersionedFilter {
    String getVersionTag();
    String getReleaseVersion();
}
