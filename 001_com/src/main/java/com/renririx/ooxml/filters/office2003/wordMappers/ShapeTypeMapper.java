package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ExcludedShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.OmittedShapeType;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;

public class ShapeTypeMapper {

	public static com.renririx.ooxml.vml.ShapeType buildShapeType( ShapeType type,PartContext part ) {

		com.renririx.ooxml.vml.ShapeType shapetype = new com.renririx.ooxml.vml.ShapeType();

		String nameDir = null;
		if (!( type instanceof ExcludedShapeType || type instanceof OmittedShapeType ))
		{
			if (type.path != null)
				shapetype.setPath( type.path );
			if (type.connectLocations != null)
				shapetype.setConnectLocations( type.connectLocations );
			if (type.formulas != null && type.formulas.size() > 0) {
				String[] path = new String[type.formulas.size()];
				for (int i = 0; i < type.formulas.size(); i++) {
					path[i] = (String) type.formulas.get( i );
				}
				shapetype.setFormulas( path );
			}
			shapetype.setCoordHeight( (float) 21600 );
			shapetype.setCoordWidth( (float) 21600 );
			String adjust = "";
			if (type.textBoxRect == null) {
				shapetype.setTextBoxRect( null );
				return shapetype;
			}
			if (type.textBoxRect.split( "," ).length == 4) {
				for (int i = 0; i < type.textBoxRect.split( "," ).length; i++) {
					float ff = -1;
					if (type.textBoxRect.split( "," )[i].indexOf( '@' ) > -1) {
						i = type.textBoxRect.split( "," ).length;

					} else
						ff = Float.parseFloat( type.textBoxRect.split( "," )[i] );
					adjust += ( ff / 62 );
					adjust += ",";
				}
				shapetype.setTextBoxRect( adjust.substring( 0, adjust.length() - 1 ) );
			}
			
			shapetype.setTypeId( "" + type.getTypeId() );
			
			part.getVmlShapes().add(shapetype);

		}

		return shapetype;
	}
	
	public static com.renririx.ooxml.vml.ShapeType buildShapeTypeById( int shapeType, PartContext part ) {
		return ShapeTypeMapper.buildShapeType( ShapeType.forId(shapeType),part );
	}
}
