/*
 * Defines a two-method callback contract: one method takes a text label, the other an integer
 * level.
 */
package app.graphic;

public interface ToolbarListener {
  public void setLabel(String text);
  public void setLevel(int level);
}
