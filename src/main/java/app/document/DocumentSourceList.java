/*
 * Keeps an ordered list of DocumentSource objects plus a base directory that always ends in the
 * platform separator.
 */
package app.document;

import java.io.File;
import java.util.Vector;

import app.io.DocumentSource;

public class DocumentSourceList
{
    private Vector items = new Vector();
    private String baseDir;

    public void addSource( DocumentSource docSource)
    {
        items.add(docSource);
    }

    public DocumentSource[] getSources()
    {
        return( DocumentSource[]) items.toArray(new DocumentSource[items.size()]);
    }
    
    public void setBaseDir(final String baseDir)
    {
    	// Adds a separator only when one is missing, so "docs" becomes "docs/" on Unix and "docs/"
    	// stays unchanged.
    	if(baseDir.endsWith(File.separator))
    		this.baseDir = baseDir;
    	else
    		this.baseDir = baseDir+File.separator;
    }
    
    public String getBaseDir()
    {
    	return this.baseDir;
    }
    
    public void clearSources()
    {
        items.removeAllElements();
    }
}
