package com.sun.image.codec.jpeg;

/**
 * Stand-in: the quality of a JPEG encoding (0 to 1).
 */
public class JPEGEncodeParam
{
    private float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline)
    {
        this.quality = quality;
    }

    public float getQuality()
    {
        return quality;
    }
}
