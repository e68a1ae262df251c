package app.awt;

public class TreeNode {
}
