package html.filter;

/** Decoders of pages that are served in parts and rebuilt before reading. */
public interface RebuildableDecoder {
}
