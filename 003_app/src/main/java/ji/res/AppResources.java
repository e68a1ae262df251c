package ji.res;

public class AppResources {
}
