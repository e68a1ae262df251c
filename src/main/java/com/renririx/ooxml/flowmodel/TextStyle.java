/*
 * Holds character formatting (font id and name, size, spacing and colour), also used for border
 * sides in BorderSet and for entries in ElementStyle tab lists. Unset is -1 for fontId, 0 for
 * size, spacing and colour, and null for the name. merge fills or overwrites fields from another
 * style by those markers, and isSameAs compares two styles.
 */
package com.renririx.ooxml.flowmodel;

public class TextStyle {
    protected int fontId = -1;
    protected int size = 0;
    protected float spacing = 0;
    protected int color = 0;
    protected String fontName = null;

    public TextStyle() {

    }
    /**
     * Is called to merge two style objects.
     * @param style the object that has attributes to be merged.
     * @param overWrite if true will override the existing values. If false then will only set  values that have not yet defined in this object(not strict inheritence).
     */
    public void merge(TextStyle style, boolean overWrite){
      // A null style throws NullPointerException. Example: host size 0 and guest 24 with overWrite
      // false gives 24, while host 20 keeps 20. Because 0 is the unset marker, a guest colour of 0
      // can never be merged in.
      if( style.fontId != -1){
         if(overWrite==true || fontId==-1){
             fontId = style.fontId;
         }
      }
      if( style.size != 0){
        if(overWrite==true || size==0){
            size = style.size;
        }
     }
     if( style.spacing != 0){
        if(overWrite==true || spacing==0){
            spacing = style.spacing;
        }
     }
     if( style.color != 0){
        if(overWrite==true || color==0){
            color = style.color;
        }
     }
     if( style.fontName != null){
        if(overWrite==true || fontName==null){
            fontName = style.fontName;
        }
     }

    }
    public int getFontId(){
        return fontId;
    }
    public int getSize(){
        return size;
    }
    public float getSpacing(){
        return spacing;
    }
    public int getColor(){
        return color;
    }
    public String getFontName(){
        return fontName;
    }
    public void setFontId(int value){
        fontId  = value;
    }
    public void setSize(int value){
        size  = value;
    }
    public void setSpacing(float value){
        spacing  = value;
    }
    public void setColor(int value){
        color  = value;
    }
    public void setFontName(String value){
        fontName  = value;
    }
    public boolean isSameAs(TextStyle style){
       if(style==null){
           return false;
       }
       // Font names are compared only when both are set, so a null name on either side matches any
       // name; every other field must be exactly equal.
       if(style.fontName!=null && fontName!=null){
        if(!fontName.equals(style.fontName)){
          return false;
        }
       }
       if(fontId!=style.fontId){
         return false;
       }
       if(spacing!=style.spacing){
          return false;
       }
       if(color!=style.color){
           return false;
       }
       if(size!=style.size){
          return false;
       }
       return true;
    }
}
