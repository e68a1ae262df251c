package com.renririx.util.datatypes;

import java.util.HashMap;

/**
 * A map from objects to objects.
 */
public class ObjectMap extends HashMap {
}
