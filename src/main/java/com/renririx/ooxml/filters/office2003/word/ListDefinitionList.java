package com.renririx.ooxml.filters.office2003.word;

import java.util.ArrayList;

/**
 * The list definitions of a Word binary file, in file order.
 */
public class ListDefinitionList extends ArrayList {
}
