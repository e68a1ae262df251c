/*
 * Represents a paragraph as its ElementStyle properties, an ordered list of Line objects and an
 * optional Annotation. Lines are added by appending or inserting, and the text getters walk every
 * line's ContentItem list to rebuild plain text.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class Paragraph {
 protected ElementStyle properties = null;
 protected ArrayList lines = new ArrayList();
 protected Annotation extra = null;
 
 public void setProperties(ElementStyle properties) {
		this.properties = properties;
 }
 public ElementStyle getProperties(){
	 return properties;
 }
 
 public ArrayList getLines() {
	return lines;
}

public void setLines(ArrayList lines) {
	this.lines = lines;
}
/**
 * Both add methods do nothing when given null or after setLines(null); appendLine and insertLine
 * make no such check.
 */
public void addAllLines(ArrayList newLines) {
	if(newLines==null){
		return;
	}
	if(lines==null){
		return;
	}
	lines.addAll(newLines);
}
public void addLine(Line newLine) {
	if(newLine==null){
		return;
	}
	if(lines==null){
		return;
	}
	lines.add(newLine);
}

public Annotation getExtra() {
	return extra;
}

public void setExtra(Annotation value) {
	extra = value;
}
 /**
  * Concatenates text and field-code values in line and item order. Example: items Hello, a tab,
  * World give HelloWorld, since tabs add nothing.
  */
 public String getText(){
	 String text = "";
	 for(int i=0;i<lines.size();i++){
		 Line line = (Line)lines.get(i);
		 ArrayList items = line.getItems();
		 for(int j=0;j<items.size();j++){
			 ContentItem item= (ContentItem)items.get(j);
			 // 1 = text, 15 = field code
			 if(item.getType()==1 || item.getType()==15){
				 text = text + (String)item.getValue();
			 }

		 }
	 }
	 return text;
 }
 public String getTextWithTabs(){
	 String text = "";
	 for(int i=0;i<lines.size();i++){
		 Line line = (Line)lines.get(i);
		 ArrayList items = line.getItems();
		 for(int j=0;j<items.size();j++){
			 ContentItem item= (ContentItem)items.get(j);
			 // Unlike getText, field codes are skipped here. Example: Hello, a tab, World give
			 // Hello followed by two spaces and World.
			 if(item.getType()==1){
				 text = text + (String)item.getValue();
			 } else if(item.getType()==5){
				 //convert tabs to spaces
				 text = text + "  ";
			 }
		 }
	 }
	 return text;
 }
public void appendLine(Line line) {
	lines.add(line);
}
public void insertLine(int index, Line line){
	// index must lie between 0 and the line count, or ArrayList throws IndexOutOfBoundsException.
	lines.add(index,line);
}
}
