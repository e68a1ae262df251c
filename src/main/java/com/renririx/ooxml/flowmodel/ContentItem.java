/*
 * One inline piece of a line: an integer kind plus a value, where kind 1 carries a String of text.
 * The constructor normalises a text value made of a single en space, toString maps kinds 1 to 17
 * to readable labels, and preserved is a separate flag that nothing in this class reads.
 */
package com.renririx.ooxml.flowmodel;

public class ContentItem {
   private int type;
   private Object value;
   private boolean preserved=false;
   public ContentItem(int type, Object value) {
	super();
	this.type = type;
	this.value = value;
    // Only the constructor applies this rule; setValue stores text as given, and an en space next
    // to other text is kept as is. For kind 1 the value must be a String or null, since it is
    // cast.
    if(type==1){
    	String str = (String)value;
        if (str != null && str.length() > 0) {
            char[] chars = str.toCharArray();
            //A lone en space is converted to two spaces
            if ((chars.length == 1 && chars[0] == '\u2002')) {
                this.value = "  ";
            }
        }
 
    }
}
public int getType(){
	   return type;
}
public Object getValue(){
	return value;
}
public void setType(int type){
   this.type = type;
}
public void setValue(Object value){
  this.value =  value;
}
@Override
public String toString(){
	String text = null;
	// Kind 1 returns the text itself; any kind outside 1 to 17 returns null.
	switch(getType()){
    case 1 :
    	text = this.value.toString();
		break;
	case 2:
		text = "TYPE_CARRIAGE_RETURN";
		break;
	case 3:
		text = "TYPE_PAGE_BREAK";
		break;
	case 4:
		text = "TYPE_TAB_STOP";
		break;
	case 5:
		text = "TYPE_TAB";
		break;
	case 6:
		text = "TYPE_PICTURE_VML";
		break;
	case 7:
		text = "TYPE_DRAWING_DML";
		break;
	case 8:
		text = "TYPE_EMMBEDDED_OBJECT";
		break;
	case 9:
		text = "TYPE_FRAME";
		break;
	case 10:
		text = "TYPE_LINE_BREAK";
		break;
	case 11:
		text = "TYPE_FOOTNOTE_REFERENCE";
		break;
	case 12:
		text = "TYPE_ENDNOTE_REFERENCE";
		break;
	case 13:
		text = "TYPE_FOOTNOTE_REF";
		break;
	case 14:
		text = "TYPE_ENDNOTE_REF";
		break;
	case 15:
		text = "TYPE_FIELD_CODE";
		break;
	case 16:
		text = "TYPE_FIELD_FORM_CHECKBOX";
		break;
	case 17:
		text = "TYPE_FIELD_FORM_TEXT";
		break;
	
	}
	return text;
}
public boolean isPreserved() {
	return preserved;
}
public void setPreserved(boolean preserved) {
	this.preserved = preserved;
}
}
