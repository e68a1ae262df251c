package ji.res;

public class LanguageBundle {
}
