/*
 * Follows the nesting of complex fields with a depth counter and, for the outermost field, gathers
 * instruction text and result text until buildField turns them into a ContentItem. Callers run
 * enterField, setInstruction, markSeparate, appendResult and exitField as the field's parts
 * arrive, then call buildField once isFieldDone turns true.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.Shading;

/*
 * Tracks the nesting of complex fields;
 * in this class the content from the field is processed
 */

public class FieldTracker {
	private int 	depth = 0;
	private boolean	separated = false;
	private boolean	done = false;
	/**
	 * Null until the first enterField, which resets it to an empty string each time an outermost
	 * field begins; setInstruction and buildField rely on that.
	 */
	private String instruction;
	com.renririx.ooxml.flowmodel.Shading checkBox;
	/**
	 * Not cleared by enterField, so text appended between fields joins the next result; only
	 * buildField empties it.
	 */
	String result = "";

	public FieldTracker() {

	}

	public void enterField() {
		depth++;
		// The outermost field starts in its instruction part until markSeparate is called.
		if( depth == 1 ) { separated = false; instruction = ""; }
	}

	public void markSeparate() {
		if( depth == 1 ) { separated = true; }
	}

	public void exitField() {
		depth--;
		if( depth == 0 ) {
			done = true;
			separated = false;
		}
	}

	public boolean isInField() {
		if(0 < depth) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Any nested field counts as result whether or not it was separated; at depth 1 only after
	 * markSeparate.
	 */
	public boolean isInFieldResult() {
		if( 1 < depth ) {
			return true;
		} else if( depth == 1 && separated) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFieldBeginOnly() {
		if( depth == 1 && separated == false) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears done and result, then matches FORMCHECKBOX and FORMTEXT exactly, ignoring case,
	 * before the case-sensitive substring tests; e.g. " MERGEFIELD Name " gives kind 1 with the
	 * result text, while " FORMTEXT " with its spaces falls through to kind 15 carrying the
	 * instruction.
	 */
	public ContentItem buildField() {
		done = false;
		String theText = result;
		result = "";
		instruction.toUpperCase();
		if (instruction.equalsIgnoreCase("FORMCHECKBOX"))
		{
			return new ContentItem( 16 , checkBox );
		} 
		else if (instruction.equalsIgnoreCase("FORMTEXT")) {
			return new ContentItem( 17 , theText );
		}
		else if (instruction.indexOf("FILLIN") != -1)
		{
			return new ContentItem( 1 , theText );
		}
		else if (instruction.indexOf("DOCVARIABLE") != -1)
		{
			return new ContentItem( 1 , theText );
		}
		else if (instruction.indexOf("MERGEFIELD") != -1)
		{
			return new ContentItem( 1 , theText );
		}
		else if (instruction.indexOf("DOCPROPERTY") != -1)
		{
			return new ContentItem( 1 , theText );
		}
		else if (instruction.indexOf("HYPERLINK") != -1)
		{
			return new ContentItem( 1 , theText );
		} else if (instruction.equals("")) {
			return new ContentItem( 1 , theText );
		} else {
			return new ContentItem( 15 , instruction );
		}
	}
	public void appendResult( String text ) {
		result = result + text; 
	}
	/** Each part of the outermost field's instruction is added to the parts before it. */
	public void setInstruction( String s ) {
		instruction = instruction + s;
	}

	public void setCheckBox(Shading box) {
		checkBox = box;
	}

	public boolean isFieldDone() {
		return done;
	}
}
