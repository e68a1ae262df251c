package com.renririx.ooxml.flowmodel;

public class SpecialText {
}
