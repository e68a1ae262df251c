/*
 * Holds three built-in toolbar tables and turns custom button entries, added per toolbar type
 * through addEntry, into extra row tables and ToolbarSpec objects. loadSpecs has to run after the
 * entries are added: for each type it calls buildSpec, which fills the shared ids, names and
 * tooltips lists through parseCustomButtons and addCustomButton and returns a PanelBuilder
 * together with the rows. buildToolbars then passes the built-in table for the type, the custom
 * rows for that type and the sizing arguments to ButtonSpecParser.parseSpecs. Because all three
 * types share the ids list, custom ids are numbered in one sequence across the main, page and
 * annotation toolbars.
 */
package app.document;

import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import app.graphic.ToolbarItem;
import app.util.AnnotationMarker;
import app.util.AppUtil;

public class ToolbarConfig implements AnnotationMarker{
		
	/**
	 * Custom rows for each toolbar type, set by loadSpecs; they stay null when loadSpecs has not
	 * run, when a type has no entries, or when an entry failed to parse.
	 */
	private String[][] mainRows = null;
	private String[][] pageRows = null;
	private String[][] annotRows = null;
	
	/**
	 * Built-in main toolbar layout: the first two rows each hold two values, and every later row
	 * holds a name, a comma-separated spec string and a two-value string, all read by
	 * ButtonSpecParser.
	 */
	private static String[][] mainTable = {
		{"22","19"},
		{"20","17"},		
		{"link","0, 1, 55, 0, 1, 0, 1, 1245, 1245, 1, 0", "0, 0"},
		{"spacer","0, 0, 0,  0, 0, 0, 1, 0, 0, 0, 0","0, 1"}, //spacer
		{"annedit","0, 1, 39,  0, 1, 1, 1, 431, 432, 0, 1", "0, 1"},//annotation edit
		{"spacer","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0","0, 1"}, //spacer
		{"firstd","0, 1, 43,  1, 0, 1, 1, 98, 98, 1, 1", "0, 1"},//first page
		{"prevd","0, 1, 38,  1, 0, 1, 1, 97, 97, 1, 1", "0, 1"},//prev page
		{"nextd","0, 1, 37,  1, 0, 1, 1, 96, 96, 1, 1", "0, 1"},//next page
		{"lastd","0, 1, 42,  1, 0, 1, 1, 99, 99, 1, 1", "0, 1"},//last page
		{"spacer","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0","0, 1"}, //spacer
		{"saverotation","0, 1, 58, 0, 0, 1, 1, 1521, 1521, 1, 0", "0, 1"}, //save rotation
		{"open","0, 1, 0,  1, 0, 1, 1, 101, 101, 1, 0", "0, 1"},//open
		{"close","0, 1, 1,  1, 0, 0, 1, 102, 102, 0, 0", "0, 1"},//close
		{"save","0, 1, 2,  1, 0, 0, 1, 104, 104, 1, 0", "0, 1"},//save
		{"saveattachments","0, 1, 56, 0, 0, 0, 1, 1310, 1310, 1, 0", "0, 1"}, //attachments
		{"viewinnativeapp","0, 1, 57, 0, 0, 0, 1, 1375, 1375, 1, 0", "0, 1"}, //native
		{"spacer","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0","0, 1"}, //spacer
		{"print","0, 1, 3,  1, 0, 0, 1, 367, 367, 1, 0", "0, 1"},//print
		{"spacer","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0","0, 1"}, //spacer
		{"crop","0, 1, 30, 0, 1, 0, 1, 107, 107, 0, 0", "0, 0"},//crop
		{"undo","0, 1, 31, 0, 0, 0, 1, 108, 108, 0, 1", "0, 0"},//undo
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 0"}, //spacer
		{"zoomarea","0, 1, 4,  1, 1, 0, 1, 106, 106, 0, 0", "0, 1"},//zoomarea
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"zoomin","0, 1, 5,  1, 0, 0, 1, 114, 114, 0, 0", "0, 1"},//zoomin
		{"zoomout","0, 1, 6,  1, 0, 0, 1, 115, 115, 0, 0", "0, 1"},//zoomout
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"magnify","0, 1, 7,  1, 1, 0, 1, 119, 120, 0, 0", "0, 1"},//magnify
		{"zoom100","0, 1, 8,  1, 0, 0, 1, 121, 121, 0, 0", "0, 1"},//100 zoom
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"ftow","0, 1, 9,  1, 1, 1, 1, 116, 116, 0, 0", "0, 1"},//width
		{"ftoh","0, 1, 10, 1, 1, 1, 1, 117, 117, 0, 0", "0, 1"},//height
		{"best","0, 1, 11, 1, 1, 1, 1, 118, 118, 0, 0", "0, 1"},//best
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"rotr","0, 1, 12, 1, 0, 0, 1, 122, 122, 0, 0", "0, 1"},//rotate right
		{"rotl","0, 1, 13, 1, 0, 0, 1, 123, 123, 0, 0", "0, 1"},//rotate left
		{"rotv","0, 1, 40, 1, 0, 0, 1, 548, 548, 0, 0", "0, 1"},//vertical rot
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"fliph","0, 1, 14, 0, 1, 0, 1, 124, 125, 0, 0", "0, 1"},//flip h
		{"flipv","0, 1, 15, 0, 1, 0, 1, 126, 127, 0, 0", "0, 1"},//flip v
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"invert","0, 1, 16, 1, 1, 1, 1, 128, 129, 0, 0", "0, 1"},//invert
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"adjustimage","0, 1, 54, 0, 0, 0, 1, 1031, 1031, 0, 0", "0, 1"},  //adjust image
		{"spacersmall","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"help","0, 1, 41,  1, 0, 1, 1, 553, 553, 1, 0", "0, 1"},//help		
		{"springy","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"newwin","0, 1, 17, 1, 1, 0, 1, 130, 130, 1, 0", "0, 0"},//new window
	};
	
	private static String[][] pageTable = {
		{"22","19"},
		{"20","17"},		
		{"page","0, 1, 18, 1, 1, 0, 0, 136, 136, 0, 0", "0, 1"},//page view
		{"thumbs","0, 1, 19, 1, 1, 0, 1, 131, 131, 0, 0", "0, 0"},//thumbs	
		{"twopage","0, 1, 20, 1, 1, 0, 1, 137, 137, 0, 0", "0, 0"},//two page view
		{"thumbsleft","0, 1, 21, 1, 1, 0, 1, 132, 132, 0, 0", "0, 1"},//thumbs left
		{"thumbsbottom","0, 1, 22, 1, 1, 0, 1, 133, 133, 0, 0", "0, 0"},//thumbs bottom
		{"thumbsright","0, 1, 23, 1, 1, 0, 1, 134, 134, 0, 0", "0, 0"},//thumbs right
		{"thumbstop","0, 1, 24, 1, 1, 0, 1, 135, 135, 0, 0", "0, 0"},//thumbs top		
		{"spacerlarge","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "1, 1"}, //spacer
		{"sepk","0, 1, 26, 1, 1, 0, 1, 399, 399, 0, 0", "1, 1"},//black
		{"sepc","0, 1, 27, 1, 1, 0, 1, 400, 400, 0, 0", "1, 1"},//cyan
		{"sepm","0, 1, 28, 1, 1, 0, 1, 401, 401, 0, 0", "1, 1"},//magenta
		{"sepy","0, 1, 29, 1, 1, 0, 1, 402, 402, 0, 0", "1, 1"},//yellow
		{"spacer","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "1, 1"}, //spacer
		{"sepall","0, 1, 25, 1, 1, 0, 1, 408, 408, 0, 0", "1, 1"},//all
		{"springy","0, 0, 0,  1, 0, 0, 1, 0, 0, 0, 0", "0, 1"}, //spacer
		{"adjust","0, 1, 32, 1, 1, 0, 1, 148, 148, 1, 0", "0, 0"},//adjust
		{"savemode","0, 1, 59, 0, 1, 0, 0, 1697, 1697, 1, 0", "0, 0"},  //save
		{"burnmode","0, 1, 60, 0, 1, 0, 1, 1696, 1696, 1, 0", "0, 0"},  //burn
		{"batchmode","0, 1, 61, 0, 1, 0, 0, 1766, 1766, 1, 0", "0, 0"},  //batch
		{"fnmode","0, 1, 36, 0, 0, 0, 1, 0, 0, 1, 0", "0, 0"},
	};
	
	/**
	 * Unlike the other two tables, each annotation button spec carries a twelfth token holding a
	 * word in place of a number; spacer rows keep eleven tokens.
	 */
	private static String[][] annotTable = {
		{"22","19"},
		{"33","17"},		
		{"annrestore", "0, 3, 1,   1, 0, 0, 1, 448, 448, 0, 1, restore","0, 0"}, //Annot restore
		{"annload", "0, 3, 29,  0, 0, 0, 1, 1767, 1767, 0, 1, burn","0, 0"}, //Annot Load
		{"annburn", "0, 3, 27,  0, 0, 0, 1, 1063, 1063, 0, 1, burn","0, 0"}, //Annot burn
		{"annsave", "0, 3, 19,  1, 0, 0, 1,433, 433, 0, 1, save","0, 0"}, //Annot save
		{"spacersmall","0, 0, 1,   1, 1, 0, 1, 0, 0, 0, 1", "0, 1"}, //spacer
		{"anndelete", "0, 3, 28,  0, 0, 0, 1, 451, 451, 0, 1, delete","0, 0"}, //Annot delete
		{"annselect", "0, 3, 18,  1, 1, 0, 1, 449, 449, 0, 1, select","0, 0"}, //Annot select
		{"annline", "0, 3, 12,  1, 1, 0, 1, 446, 446, 0, 1, LINE","0, 0"}, //Annot line
		{"annarrow", "0, 3, 11,  1, 1, 0, 1, 445, 445, 0, 1, ARROW","0, 0"}, //Annot arrow
		{"anntext", "0, 3, 7,   1, 1, 0, 1, 442, 442, 0, 1, TEXT","0, 0"}, //Annot text
		{"anntext2", "0, 3, 20,  1, 1, 0, 1, 443, 443, 0, 1, SOLIDTEXT","0, 0"}, //Annot solid text
		{"annnote", "0, 3, 6,   1, 1, 0, 1, 441, 441, 0, 1, NOTE","0, 0"}, //Annot note
		{"annhighlight", "0, 3, 3,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHT","0, 0"}, //Annot highlight
		{"annhyperlink", "0, 3, 21,  1, 1, 0, 1, 435, 435, 0, 1, HYPERLINK","0, 0"}, //Annot hyperlink
		{"annhighlightpoly", "0, 3, 2,   1, 1, 0, 1, 434, 434, 0, 1, HIGHLIGHTPOLY","0, 0"}, //Annot highlight poly
		{"annrectangle", "0, 3, 16,  1, 1, 0, 1, 439, 439, 0, 1, RECTANGLE","0, 0"}, //Annot rectangle
		{"annsquare", "0, 3, 24,   1, 1, 0, 1, 782, 782, 0, 1, SQUARE","0, 0"},//annsquare
		{"annredact", "0, 3, 4,   1, 1, 0, 1, 436, 436, 0, 1, REDACT","0, 0"}, //Annot redact
		{"annredactpoly", "0, 3, 9,   1, 1, 0, 1, 436, 436, 0, 1, REDACTPOLY","0, 0"}, //Annot redact poly
		{"annpoly", "0, 3, 5,   1, 1, 0, 1, 437, 437, 0, 1, POLY","0, 0"}, //Annot poly
		{"annpolyopen", "0, 3, 14,  1, 1, 0, 1, 438, 438, 0, 1, OPENPOLY","0, 0"}, //Annot open poly
		{"annoval", "0, 3, 17,  1, 1, 0, 1, 440, 440, 0, 1, OVAL","0, 0"}, //Annot oval
		{"anncircle", "0, 3, 25,   1, 1, 0, 1, 783, 783, 0, 1, CIRCLE","0, 0"},//circle
		{"annfreehand", "0, 3, 13,  1, 1, 0, 1, 447, 447, 0, 1, FREEHAND","0, 0"}, //Annot freehand
		{"annstamp", "0, 3, 8,   1, 1, 0, 1, 444, 444, 0, 1, STAMP","0, 0"}, //Annot stamp
		{"annruler", "0, 3, 22,   1, 1, 0, 1, 780, 780, 0, 1, RULER","0, 0"},//ruler
		{"annangle", "0, 3, 23,   1, 1, 0, 1, 781, 781, 0, 1, ANGLE","0, 0"}//angle
	};
	
		
	/**
	 * Raw comma-separated custom entries, one vector per toolbar type, filled by addEntry and
	 * consumed by loadSpecs.
	 */
	private Vector mainEntries = new Vector(); 
	private Vector pageEntries = new Vector(); 
	private Vector annotEntries = new Vector();
	/**
	 * ids, names and tooltips are shared by all three toolbar types, so positions in them run on
	 * from one type's entries into the next.
	 */
	private Vector ids = new Vector();
	private Vector names = new Vector();
	private Vector tooltips = new Vector();
	ToolbarSpec mainSpec;
	ToolbarSpec pageSpec;
	ToolbarSpec annotSpec;
	
	//1=main,2=page,3=annots
	ToolbarItem[] buildToolbars(int toolbarType, Dimension dim,Dimension insetSize,Vector persistNames,String tooltipsDir)   
	{
		ToolbarItem[] toolbarItems = null;
    	switch(toolbarType)
    	{
    		case 1: //build main toolbar
    			
    			//build toolbar spec
				toolbarItems = ButtonSpecParser.parseSpecs(mainTable,
						                                    mainRows, 
						                                    dim,
						                                    insetSize,
						                                    persistNames,tooltipsDir);
    		break;		
    		case 2: // build page toolbar
    		
    			//build toolbar spec
    			toolbarItems = ButtonSpecParser.parseSpecs(pageTable,
    			                                            pageRows, 
    			                                            dim,
    			                                            insetSize,
    			                                            persistNames,tooltipsDir);
    		break;
    		case 3: //build annot toolbar
    		
    			//build toolbar spec
				toolbarItems = ButtonSpecParser.parseSpecs(annotTable,
				                                            annotRows, 
				                                            dim,
				                                            insetSize,
				                                            persistNames,tooltipsDir);
    		break;					
    	}
		
		return toolbarItems;
		
	}
	
	/**
	 * Empties the lists, then drops every vector, rows table and spec, so all state this object
	 * holds returns to null.
	 */
	public void reset()
	{
		clearLists();
		
		if(mainEntries!=null)
			mainEntries.clear();
		
		if(pageEntries!=null)
			pageEntries.clear();
		
		if(annotEntries!=null)
			annotEntries.clear();
		
		mainEntries = null;
		pageEntries = null;
		annotEntries = null;
		
		mainRows = null;
		pageRows = null;
		annotRows = null;
				
		ids = null;		
		names = null;
		tooltips = null;
		mainSpec = null;
		pageSpec = null;
		annotSpec = null;
		
		
	}
	
	/**
	 * Any exception thrown while clearing is swallowed, so reset continues regardless.
	 */
	private final void clearLists()
	{
		try{
			if(names!=null)
				names.clear();
			
			if(tooltips!=null)
				tooltips.clear();
			
			if(ids!=null)
				ids.clear();
		} catch(Exception e){}
		
	}
		
	/** Custom buttons loading section **/

	
	//load spec
	public final void loadSpecs()
	{
		Object[] returned = null;
		
		//mainSpec
		returned = buildSpec(mainEntries,1);
		// buildSpec returns a two-element array whenever it returns at all, so this check passes
		// for any non-null result; the spec or rows inside can still be null.
		if(returned.length==2)
		{	
			mainSpec = (ToolbarSpec)returned[0];
			mainRows = (String[][])returned[1];			
		}
		
		//pageSpec
		returned = buildSpec(pageEntries,2);
		if(returned.length==2)
		{	
			pageSpec = (ToolbarSpec)returned[0];
			pageRows = (String[][])returned[1];
		}
		
		//annotSpec
		returned = buildSpec(annotEntries,3);
		if(returned.length==2)
		{	
			annotSpec = (ToolbarSpec)returned[0];
			annotRows = (String[][])returned[1];			
		}		
	}
	
	//create custom  toolbar objects
	private Object[] buildSpec(Vector entries,int type)
	{
		// The local names and tooltips lists are not the fields of the same name:
		// parseCustomButtons fills them with the ids index and the trimmed sixth token of each
		// six-token entry, and they go to the PanelBuilder.
		PanelBuilder panelBulider = null;
		String[][] rows = null;
		final Vector names = new Vector();
		final Vector tooltips = new Vector();
		
		try{
			if(entries!=null)
			{
				int entriesSize = entries.size();
			
				if(entriesSize>0)
				{
					// One extra row is allocated because row 0 holds the defaults written by
					// initDefaults, while entry i goes in row i+1.
					rows = new String[entriesSize+1][3];
					// If any entry lacks five or six tokens, the processed count falls short and
					// the rows are discarded, though the PanelBuilder is still created.
					if(parseCustomButtons(this.names,
					                        this.tooltips,entriesSize,ids,rows,entries,names,tooltips)!=entriesSize)
						rows = null;
					panelBulider = new PanelBuilder(names,tooltips,type);
				}
			}
		}catch(Exception e){e.printStackTrace(); return null;}
		
		return new Object[]{panelBulider,rows};
	}
	
	
	//set custom toolbar  location defaults
	public void initDefaults(String[][] rows)
	{
		// Row 0 of custom rows gets the same two values as the first row of each built-in table.
		rows[0][0] = "22";
		rows[0][1] = "19";
	}
	
	
	/**
	 * Argument order differs from the caller's names: spec receives the entry's second token,
	 * label the third and tool the fourth, so names collects third tokens and tooltips collects
	 * fourth tokens.
	 */
	public void addCustomButton(Vector names,Vector tooltips,String[][] rows,
											int i,int id, String spec,String label,String tool,String addToMenu)
	{
												
		names.addElement(AppUtil.trimToolbarValue(label));
		tooltips.addElement(AppUtil.trimToolbarValue(tool));
				
		rows[i+1][0] = "custom";
		// Builds the spec string id,i,0,1,0,add,1,spec,spec,0,0; for example id 3, i 0, addToMenu
		// "false" and spec "x" give "3,0,0,1,0,0,1,x,x,0,0".
		rows[i+1][1] =  ""+id;
		rows[i+1][1] += ","+i;
		rows[i+1][1] += ",0";
		rows[i+1][1] += ",1";
		rows[i+1][1] += ",0";
			
		//add menu?
		int add = 1;
		if(addToMenu!=null)
		{
			if(AppUtil.trimToolbarValue(addToMenu.toLowerCase()).equals("true"))  //$NON-NLS-1$
				add = 1;
			else
				add = 0;
		}					
		
		rows[i+1][1] += ","+add;
		rows[i+1][1] += ",1";
		rows[i+1][1] += ","+spec;
		rows[i+1][1] += ","+spec;				
		rows[i+1][1] += ",0";
		rows[i+1][1] += ",0";			
		rows[i+1][2] = "0, 1";		
	}
	
	//process custom buttons, each entry holds 5 or 6 comma separated tokens
	public int parseCustomButtons(Vector names,Vector tooltips,int count, Vector ids,String[][] rows,
			Vector commands, Vector addToMenus,Vector cmdsToExecute)
	{			
		int processed = 0;
		// Writing row 0 here means the caller must pass rows with at least one row, even when
		// count is zero.
		initDefaults(rows);
		
		
		
		if(count>0)
		{
			String entry = null;
			
			StringTokenizer tokens = null;
				
			String cbLabel = "";//viewerbutton id value
			String cbCmd ="";
			String cbTooltip ="";
			String cbSpec = "";
			String addToMainMenu="";
			
			
			for(int i=0;i<count;i++)	
			{					
				entry = (String)commands.elementAt(i);

				tokens = new StringTokenizer(entry,",");
				
				if(tokens!=null)
				{
					// StringTokenizer treats empty fields between commas as absent, so an entry
					// such as "a,,c,d,e" counts four tokens and is skipped.
					if(tokens.countTokens()==5 || tokens.countTokens()==6)
					{				  
						//required data
						cbLabel = tokens.nextToken();
						cbCmd = tokens.nextToken();
						cbTooltip= tokens.nextToken();
						cbSpec = tokens.nextToken();
						addToMainMenu = tokens.nextToken();
						
						// The new id's position in the shared ids list becomes the button's id;
						// with three main entries already stored, the first page entry gets index
						// 3.
						ids.addElement(AppUtil.trimToolbarValue(cbLabel));
						int index = ids.size()-1;
									
						//menu command
						if(tokens.countTokens()==1)
						{
							// After five nextToken calls, countTokens reports what remains, so
							// this branch runs only for six-token entries, recording the trimmed
							// command and the id index.
							cmdsToExecute.add(AppUtil.trimToolbarValue(tokens.nextToken()));
							addToMenus.add(new Integer(index));
						}
						
					    //add button
						addCustomButton(names,tooltips,
											rows,i,
											index,cbCmd ,
											cbTooltip,
											cbSpec,
											addToMainMenu);
						
							           
						processed++;
					}//end of if
				} //end of t !=null
			}//end of for			
			
	
		}
		
		
		//return
		return processed;
	}
	
	/**
	 * Types outside 1 to 3 are ignored without error.
	 */
	public void addEntry(String entry,int type)
	{
		if(type==1)
			mainEntries.addElement(entry);
		else if(type==2)
			pageEntries.addElement(entry);
		else if(type==3)
			annotEntries.addElement(entry);
		
	}

		
	/** load public data */
	public String getLabel(int custNum)
	{
		// custNum is a position in the shared ids list, counted across all toolbar types; the
		// stored value is returned in lower case.
		return ((String)ids.elementAt(custNum)).toLowerCase();
	}
	
	/**
	 * Type 1 returns the label list and type 2 the tooltip list, both filled from all toolbar
	 * types; any other value returns null.
	 */
	public Vector getNameList(int toolbarType)
	{
		switch(toolbarType)
		{
			case 1: return names;			
			case 2: return tooltips;
		}
		return null;
	}


	/**
	 * Returns null before loadSpecs runs or for a type outside 1 to 3; a type with no entries
	 * yields a null spec.
	 */
	public ToolbarSpec getSpec(int toolbarType)
	{
		if(toolbarType==1)
			return mainSpec;
		else if(toolbarType==2)
			return pageSpec;
		else if(toolbarType==3)
			return annotSpec;
		return null;
	}


		
}  //END OF CLASS
