package com.renririx.ooxml.wml;

public class VmlPicture {
}
