package com.renririx.ooxml.wml;

public class HeaderFooterParts {
}
