package com.renririx.ooxml.wml;

public class StyleSheet {
}
