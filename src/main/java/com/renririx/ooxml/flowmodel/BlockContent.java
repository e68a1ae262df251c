/*
 * Pairs a numeric block type with an arbitrary payload object; toString labels type 1 as a
 * paragraph, type 2 as a table and any other number as unknown.
 */
package com.renririx.ooxml.flowmodel;

public class BlockContent {
     private int type;
     private Object content;
    public BlockContent(int type, Object content) {
        this.type = type;
        this.content = content;
    }

    public int getType(){
        return type;
    }
    public Object getContent(){
        return content;
    }
    @Override
    public String toString(){
        String text= "Unknown";
           switch(type){
         case 1:
         text = "Paragraph";
         break;
     case 2:
         text = "Table";
         break;
               }
           return "Block Content ("+text+")";
    }
}
