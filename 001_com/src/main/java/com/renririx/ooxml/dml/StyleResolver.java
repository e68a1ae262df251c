package com.renririx.ooxml.dml;

public class StyleResolver {
}
