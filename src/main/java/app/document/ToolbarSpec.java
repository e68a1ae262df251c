package app.document;

/** The custom buttons of one tool bar: their codes and names (built by ToolbarConfig.loadSpecs). */
public interface ToolbarSpec {

    int getCodeCount();

    int getCode(int i);

    String getName(int i);
}
