package ji.res;

public class jiRepository {
}
