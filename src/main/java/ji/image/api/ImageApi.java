/*
 * Declares ImageApi, an interface with no methods, so implementing classes need no members.
 */
package ji.image.api;

public interface ImageApi {
}
