/*
 * Serves an image stored as a part of an OPC package. The part name is resolved through the
 * relationships of opcFile, and the target string found there drives both the type code and the
 * stream lookup. The type code is fixed at construction and getLength returns it.
 */
package com.renririx.ooxml.common;

import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;

import java.io.InputStream;

public class OpcImageStream extends ImageSource
{
	OpcPackage opcPackage;
	OpcPackage2 opcFile;
	private String partName;

	public OpcImageStream(OpcPackage opcPackage, OpcPackage2 opcFile, String imagePart )
	{
		this.opcPackage = opcPackage;
		this.opcFile = opcFile;
		this.partName = imagePart;
		// When no target is found the code stays -1.
		this.resourceId=detectImageType(imagePart);
	}
	
	private int detectImageType(String imagePart)
	{
		int type = -1;
		String ct = getMimeType();
		if(ct == null)
			return type;
		// Order matters: "tiff" is tested before "tif" and "jpg" before "jpeg", and each match
		// must start after the first character.
		if(ct.toLowerCase().indexOf("emf") > 0)
			type = 1;
		else if(ct.toLowerCase().indexOf("wmf") > 0)
			type = 2;
		else if(ct.toLowerCase().indexOf("tiff") > 0)
			type = 3;
		else if(ct.toLowerCase().indexOf("tif") > 0)
			type = 4;
		else if(ct.toLowerCase().indexOf("bmp") > 0)
			type = 5;
		else if(ct.toLowerCase().indexOf("gif") > 0)
			type = 9;			
		else if(ct.toLowerCase().indexOf("jpg") > 0)
			type = 8;
		else if(ct.toLowerCase().indexOf("jpeg") > 0)
			type = 7;
		else if(ct.toLowerCase().indexOf("png") > 0)
			type = 6;
		return type;
	}
	/**
	 * @see com.renririx.ooxml.common.ImageSource#openStream()
	 */
	@Override
	public synchronized InputStream openStream()
	{
		return opcPackage.getPartStream(getMimeType());
	}

	private String getMimeType() 
	{
		// Returns null when opcFile or the part name is missing or the name is empty.
		if(opcFile != null && partName != null && !partName.equals(""))
		{
			Relationship r = opcFile.getRelationship(partName);
			if(r.getTarget()!=null)
			{
				return r.getTarget();
			}
		}
		return null;
	}

	/**
	 * @see com.renririx.ooxml.common.ImageSource#close()
	 */
	@Override
	public void close()
	{
	}
	
	/**
	 * @see com.renririx.ooxml.common.ImageSource#getKey()
	 */
	@Override
	public String getKey()
	{
		// The key joins the owning part name with the image part name.
		return this.opcFile.getPartName() + partName;
	}
   
   /**
    * @see com.renririx.ooxml.common.ImageSource#getLength()
    */
   @Override
   public int getLength()
   {
   	return this.resourceId;
   }
}
