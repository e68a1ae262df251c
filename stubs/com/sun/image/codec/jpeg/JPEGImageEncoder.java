package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the JPEG encoder of old Java runtimes: encodes an image as JPEG with ImageIO at
 * the quality of its parameters.
 */
public class JPEGImageEncoder
{
    private final OutputStream out;

    JPEGImageEncoder(OutputStream out)
    {
        this.out = out;
    }

    /**
     * The image argument is ignored; the old runtime's encoder fitted the parameters to the
     * image's colour type.
     */
    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
    {
        return new JPEGEncodeParam();
    }

    public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException
    {
        // Alpha is flattened onto white; the old encoder wrote it as a fourth channel.
        if (image.getColorModel().hasAlpha())
        {
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = rgb.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = rgb;
        }
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = (ImageWriter) writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(param.getQuality());
            writer.write(null, new IIOImage(image, null, null), p);
        }
        finally
        {
            ios.flush();
            writer.dispose();
        }
    }

    public void encode(BufferedImage image) throws IOException
    {
        encode(image, new JPEGEncodeParam());
    }
}
