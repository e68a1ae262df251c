/*
 * Reports every word on one page of an ElementList to a WordFinder. searchPage splits each
 * TextContent line of the page into Word objects and gathers the TextRun2 runs covering each
 * word's index range. It asks each run for the bounds of that range, then hands the page index,
 * the word text and the bounds list to wordFound.
 */
package com.renririx.ooxml.textsearch;

import com.renririx.ooxml.api.WordFinder;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.TextContent;
import com.renririx.ooxml.fixedmodel.TextRun2;
import com.renririx.ooxml.layoutengine.text.ScriptDetector;

import java.util.ArrayList;

public class TextSearch {
    ElementList document;
    WordFinder finder;

    public TextSearch(ElementList document,WordFinder finder) {
        this.document=document;
        this.finder=finder;
    }

    public void searchPage(int pageIndex) {
        ArrayList page=document.get(pageIndex).getTextContents();
        // A page with no text contents yields no wordFound calls.
        if (page==null) return;
        for(int i=0;i<page.size();i++) {
            TextContent l=(TextContent)page.get(i);
            ArrayList words=l.splitWords();
            for(int j=0;j<words.size();j++) {
                Word word=(Word)words.get(j);
                ArrayList rects=new ArrayList();
                ArrayList glyphs=l.getGlyphsInRange(word.getStartIndex(),word.getEndIndex());
                for(int k=0;k<glyphs.size();k++) {
                    TextRun2 g=(TextRun2)glyphs.get(k);
                    ScriptDetector detector=new ScriptDetector(word.getText());
                    // One entry per run, so a word crossing two runs gives two bounds.
                    rects.add(g.charBounds(word.getStartIndex(),word.getEndIndex(),detector.isComplexScript()));
                }
                finder.wordFound(pageIndex,word.getText(),rects);
            }
        }
    }
}
