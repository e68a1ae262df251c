package app.awt;

public class NodeView {
}
