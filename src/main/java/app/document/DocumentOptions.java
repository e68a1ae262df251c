package app.document;

/**
 * Options read by the annotation drawing and the paginated HTML views, beside DocumentFlags.
 */
public abstract class DocumentOptions extends DocumentFlags
{
    /** Set: HTML and e-mail documents are built without page breaks, and PageableHTMLEditorKit keeps the stock views. */
    public static final BooleanOption PAGINATION = new BooleanOption("pagination", false);
    /** Annotations whose visibility attribute is set are drawn. */
    public static final BooleanOption ATTRIBUTE_VISIBLE = new BooleanOption("attributeVisible", true);
    /** Render flags of annotation drawing. */
    public static final IntOption RENDER_FLAGS = new IntOption("renderFlags", 0);
    /** Draw modes of annotation drawing. */
    public static final IntOption DRAW_MODES = new IntOption("drawModes", 0);

    protected DocumentOptions(String name)
    {
        super(name);
    }
}
