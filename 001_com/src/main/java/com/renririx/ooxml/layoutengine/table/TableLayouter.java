package com.renririx.ooxml.layoutengine.table;

public class TableLayouter {
}
