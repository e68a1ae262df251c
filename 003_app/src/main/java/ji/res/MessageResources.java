package ji.res;

public class MessageResources {
}
