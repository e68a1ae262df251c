package com.renririx.ooxml.dmlrenderer;

public class ShapeRenderer {
}
