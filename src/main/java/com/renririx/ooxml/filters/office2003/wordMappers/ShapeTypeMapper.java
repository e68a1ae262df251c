/*
 * Builds a VML shape type from a legacy shape-type definition and registers it with the part's VML
 * shapes. Excluded and omitted types come back as empty shape types that are never registered.
 * Every other type gets its path, connection sites, formulas, a fixed 21600 by 21600 coordinate
 * size, an inset taken from its text rectangle, and its type id.
 */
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
			if (type.connectionSites != null)
				shapetype.setConnectLocations( type.connectionSites );
			if (type.formulas != null && type.formulas.size() > 0) {
				String[] path = new String[type.formulas.size()];
				for (int i = 0; i < type.formulas.size(); i++) {
					path[i] = type.formulas.get( i );
				}
				shapetype.setFormulas( path );
			}
			shapetype.setCoordSizeY( (float) 21600 );
			shapetype.setCoordSizeX( (float) 21600 );
			String adjust = "";
			// An inset is built only when the text rectangle has exactly four comma-separated
			// parts. Any part holding '@' cancels the inset, and any other part count leaves it
			// untouched.
			if (type.textRect == null) {
				shapetype.setInset( null );
			} else if (type.textRect.split( "," ).length == 4) {
				for (int i = 0; i < type.textRect.split( "," ).length; i++) {
					float ff = -1;
					if (type.textRect.split( "," )[i].indexOf( '@' ) > -1) {
						adjust = "";
						break;

					} else
						ff = Float.parseFloat( type.textRect.split( "," )[i] );
					// in the 21600 units of the shape's coordinates, which "pt" keeps unscaled
					adjust += ff + "pt";
					adjust += ",";
				}
				// Drops the trailing comma, so "0,0,21600,21600" gives
				// "0.0pt,0.0pt,21600.0pt,21600.0pt".
				if (adjust.length() > 0)
					shapetype.setInset( adjust.substring( 0, adjust.length() - 1 ) );
			}
			
			shapetype.setId( "" + type.getTypeId() );
			
			// Registration happens only on this branch, after the id is set.
			part.getVmlShapes().register(shapetype);

		}

		return shapetype;
	}
	
	/**
	 * Looks the type up with ShapeType.forId, then maps it through buildShapeType.
	 */
	public static com.renririx.ooxml.vml.ShapeType buildShapeTypeById( int shapeType, PartContext part ) {
		return ShapeTypeMapper.buildShapeType( ShapeType.forId(shapeType),part );
	}
}
