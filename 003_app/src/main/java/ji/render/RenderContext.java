package ji.render;

public class RenderContext {
}
