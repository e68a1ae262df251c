package com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes;

import java.util.ArrayList;

/**
 * A preset shape of an Office drawing: its shape type number, VML path and formulas in a 21600
 * by 21600 space, connection sites, text box rectangle and handles. forId is the table of the
 * presets that are known.
 */
public class ShapeType
{
    public int typeId;
    public boolean filled = true;
    /** 0 a closed shape, 1 a callout */
    public int kind;
    public String path;
    public String connectionSites;
    public String textRect;
    public ArrayList<String> formulas;
    public String adjustDefaults;
    public ArrayList<ShapeHandle> handles;

    public int getTypeId()
    {
        return typeId;
    }

    /**
     * @return a new preset of that shape type number, or null when it has none (custom shapes,
     * connectors and the presets not in this table)
     */
    public static ShapeType forId(int id)
    {
        switch (id)
        {
        case 1:
            return new RectangleShapeType();
        case 2:
            return new PictureShapeType();
        case 3:
            return new ImageShapeType();
        case 20:
            return new TextBoxShapeType();
        case 32:
            return preset(32, false, "m,l21600,21600e", null);
        case 75:
            return new FillShapeType();
        case 106:
            return new SealShape();
        case 109:
            return new RectangleShape();
        case 112:
            return new SplitRectangleShape();
        case 115:
            return new FrameShape();
        case 117:
            return new HexagonShape();
        case 118:
            return new TrapezoidShape();
        case 119:
            return new SkewedTriangleShape();
        case 124:
            return new CircleShape();
        case 128:
            return new TriangleShape();
        case 131:
            return new ArcShape();
        case 177:
            return new PentagonShape();
        case 201:
            return new ExcludedShapeType();
        case 202:
            return preset(202, true, "m,l,21600r21600,l21600,xe", "0,0,21600,21600");
        case 4095:
            return new OmittedShapeType();
        }
        return null;
    }

    private static ShapeType preset(int id, boolean filled, String path, String textRect)
    {
        ShapeType type = new ShapeType();
        type.typeId = id;
        type.filled = filled;
        type.path = path;
        type.textRect = textRect;
        return type;
    }
}
