// created for AnnotationEditor callers; owner: SERVER
package app.net;

public class NetErrorUtil {
}
