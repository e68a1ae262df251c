package ji.res;

public class ResourceUtil {
}
