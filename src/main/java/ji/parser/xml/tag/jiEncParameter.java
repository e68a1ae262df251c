/*
 * A parameter whose value children are built as jiEncValue nodes, because its own child table
 * replaces the parent's after the parent constructor runs.
 */
package ji.parser.xml.tag;

public class jiEncParameter extends jiParameter
{
    //construction =============================================================
    
    private static final Object[][] childClasses =
    {
        {
            "value",
            new jiEncValue().getClass()
        }
    };
    
    public jiEncParameter()
    {
        super();
        setChildClasses(childClasses);
    }
    
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
}
