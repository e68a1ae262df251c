package com.renririx.ooxml.common;

public class BlipImage {
}
