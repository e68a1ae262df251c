package com.renririx.ooxml.layoutengine.text;

public class TextSegment {
}
