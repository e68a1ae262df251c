package com.renririx.ooxml.common;

import com.renririx.ooxml.vml.ShapeTypeTable;
import com.renririx.opc.OpcPackage;
import com.renririx.util.ImageCache;

/**
 * Contains context information related to an OOXML part
 *
 */
public class PartContext
{
	/**
	 * Set through setOwner. Until then getStream returns null.
	 */
	private ConversionContext owner;
	private boolean ready;
	
	/**
	 * the package that contains that part
	 */
	protected OpcPackage opcPackage;
	
	/**
	 * table of VML shapes
	 */
	private ShapeTypeTable vmlShapes = new ShapeTypeTable();
	
	/**
	 * @return Returns owning context.
	 */
	public ConversionContext getOwner()
	{
		return owner;
	}
	
	/**
	 * @param c Owning context is set to this parameter
	 */
	public void setOwner(ConversionContext c)
	{
		owner = c;
	}
	/**
	 * @return Returns the image cache of the owning context, or null if there is no owner.
	 */
	public ImageCache getStream()
	{
		// A context without an owner has no image cache, so callers must handle a null result.
		if(owner != null)
			return owner.getCache();
		else
			return null;
	}
	/**
	 * @return Returns the opcPackage.
	 */
	public OpcPackage getOpcPackage()
	{
		return opcPackage;
	}
	public OpcPackage getPackage()
	{
		return opcPackage;
	}
	/**
	 * @return Returns the vmlShapes table.
	 */
	public ShapeTypeTable getVmlShapes()
	{
		return vmlShapes;
	}
	/**
	 * @return Returns the ready flag.
	 */
	public boolean isReady()
	{
		return ready;
	}
	
	/**
	 * This only stores the flag; nothing in this class checks it.
	 */
	public void setReady(boolean v)
	{
		ready = v;
	}
}
