/*
 * Rotates gray images of one byte per pixel and ARGB images of one int per pixel. Quarter turns
 * are done by copying blocks of old columns into output rows and appending them to a temporary
 * file. Any other angle is done by sending each non-zero source pixel through a sine/cosine
 * rotation about a center point into a pre-filled buffer, or into a pre-filled temp file when the
 * source is on disk or memory runs out. Every rotation first resets the shared static cancel flag,
 * then compares it against the caller's title; cancel(token) sets it. With a listener, progress is
 * shown through Config.showProgress and listener events: one when the popup opens, value events
 * while working and a closing one in finally.
 */
package app.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import app.awt.LongPoint;
import app.awt.PolygonExt;
import app.document.DocumentFlags;
import app.io.DataSource;
import app.io.DocumentSource;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

public class ImageRotator
{
  /**
   * ARGB int of opaque white, used as the fill for the in-memory buffer in the int arbitrary-angle
   * rotation.
   */
  final static int WHITE_RGB=Color.white.getRGB();

  /**
   * Degrees to radians by plain scaling, e.g. 90 gives pi/2 and 270 gives 3*pi/2.
   */
  private static final double toRadians(double angle)
  {
    return angle/180d*Math.PI;
  }

  // closes the temp file if open and deletes it if it exists
  private static void discardTempFile(DocumentSource tmpFile, String fileName, String token)
  {
    // Close and delete sit in separate try blocks, so a failing close still lets the delete run;
    // errors are only printed, never rethrown.
    try
    {
      if (tmpFile!=null) tmpFile.close();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    try
    {
      if (fileName!=null && DocumentSource.exists(fileName, token)) DocumentSource.delete(fileName, token);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  /**
   * Same bounding-box computation with no extra offset, so the corners are only rotated about
   * center.
   */
  public static final Dimension rotatedSize(double angle, Dimension oldSize, Point center, Point orig)
  {
    return rotatedSize(angle, oldSize,  center, orig, 0,0);
  }

  /**
   * Rotates only the four corners around center and shifts them by the offset. orig is in/out: it
   * is only lowered to the smallest corner coordinate, never raised, so callers pass (0,0).
   * Returns the extreme coordinate span, at least 0, plus the negative origin, plus one. Example:
   * 10x10, center (0,0), 90 degrees gives corners x in -9..0 and y in 0..9, so orig becomes (-9,0)
   * and the size is 10x10.
   */
  public static final Dimension rotatedSize(double angle, Dimension oldSize, Point center, Point orig, int offsetX, int offsetY)
  {
    // The ranges below rotate only the four corners, which is enough because a rotated rectangle's
    // extreme points are its corners.
    double a=toRadians(angle);
     double s=Math.sin(a);
     double c=Math.cos(a);
 
     int newX,newY,maxY=0,maxX=0;
     // A step of height-1 makes the loop visit only y=0 and y=height-1; the minimum of 1 keeps a
     // 1-pixel-high image from looping forever with step 0.
     int hstep=Math.max(oldSize.height-1,1);
     int wstep=Math.max(oldSize.width-1,1);
    
     // only the corners are transformed
     for (int y=0;y<oldSize.height ;y=y+hstep )
     {
       for (int x=0;x<oldSize.width ;x=x+wstep)
       {
          // Standard 2D rotation of the corner relative to center, then moved back by center plus
          // offset: x' = dx*cos - dy*sin, y' = dx*sin + dy*cos, rounded to the nearest pixel.
          newX= (int) Math.round((x-center.x)*c-(y-center.y)*s)+center.x+offsetX;
          newY= (int) Math.round((x-center.x)*s+(y-center.y)*c)+center.y+offsetY;
          orig.y=Math.min(orig.y,newY);
          orig.x=Math.min(orig.x,newX);
          maxY=Math.max(maxY,newY);
          maxX=Math.max(maxX,newX);
       }
     }
     // The maxima are measured from 0, so a negative origin adds its distance to the span.
     // Example: corners x in -9..0 give maxX 0 and orig.x -9, so maxX becomes 9 and the width 10.
     if (orig.x<0) maxX-=orig.x;
     if (orig.y<0) maxY-=orig.y;
     maxY=Math.abs(maxY);
     maxX=Math.abs(maxX);
     return new Dimension(maxX+1,maxY+1);
  }
   
  /**
   * Shared by every rotation in the process: each rotate method sets it to false at entry, so a
   * cancel issued before a call has no effect on it.
   */
  private static boolean cancelled=false ;
  /**
   * Compared to the caller's title with ==, so a rotation stops only when cancel was given the
   * same String instance that was passed as its title.
   */
  private static String cancelToken="";
  public static void cancel(String token)
  {
    cancelled=true;
    cancelToken=token;
  }
  
  // allocates as many rows as the memory limit allows, halving the limit on failure
  private static final int[] allocIntBuffer(int width, int height, String token )
  {
    
    // The configured limit in megabytes is turned into bytes, which bounds how many output rows
    // one buffer holds.
    int maxMemBytes=DocumentSettings.getIntSetting( DocumentFlags.MEMORY_LIMIT_MB, token )*1024*1024;
    int[] data=null;
    while (data==null)
    {
      // Rows that fit at 4 bytes per int, capped at the full height. Example: a 64 MB limit and
      // width 4000 give 67108864/4/4000 = 4194 rows, so the buffer holds 4194*4000 ints.
      int usedHeight= Math.min(maxMemBytes/4 /width,height);
      int reqMem= usedHeight * width;
      try
      { 
        data= new int[reqMem] ;
      }
      catch (OutOfMemoryError oe){
        // On OutOfMemoryError the budget is halved and the allocation retried; once fewer than one
        // row fits, the error is rethrown. The returned length is always a whole number of rows,
        // which callers divide by width.
        if (usedHeight<1) throw oe; else maxMemBytes=(int) (maxMemBytes*0.5);
      }  
    }
    return data;
  }
    

  private static final byte[] allocByteBuffer(int width, int height, String token )
  {
    
    int maxMemBytes=DocumentSettings.getIntSetting( DocumentFlags.MEMORY_LIMIT_MB, token )*1024*1024;
    byte[] bb=null;
    while (bb==null)
    {
      // One byte per pixel here, so the same 64 MB at width 4000 gives 16777 rows.
      int usedHeight= Math.min(maxMemBytes/width,height);
      int reqMem= usedHeight * width;
      try
      { 
        bb= new byte[reqMem] ;
      }
      catch (OutOfMemoryError oe){
        if (usedHeight<1) throw oe; else maxMemBytes=(int) (maxMemBytes*0.5);
      }  
    }
    return bb;
  }
  
  /**
   * Quarter-turn rotation of a gray image; only angle 90 and 270 enter a copy loop. The result is
   * built from the temp file, which is then deleted; null is returned on cancel or on any
   * Throwable.
   */
  public static GrayImage rotateImage(double angle, GrayImage oldImage, Component comp, String token, ActivationListener listener,String title, String message, boolean askUser)
  {
    String fileName=null;
    DocumentSource tmpFile=null;
    // Resets the shared flag, so a cancel from an earlier rotation does not stop this one.
    cancelled = false;
    boolean cancel=cancelled;
    
    try
    { 

      int oldHeight=oldImage.getHeight();
      int oldWidth=oldImage.getWidth();
      
      // show the progress popup
      if (listener!=null)
      {
          if (message!=null)
          {
            Config.showProgress(true,message);
          }
          else
          {
            Config.showProgress(true,"1050");
          }
          listener.onActivate(new Event( comp, 9, "") );
      }
      
      // A quarter turn swaps the dimensions: each old row becomes an output column.
      int newWidth=oldHeight;
      int newHeight=oldWidth;
      
      Event event2= new Event( comp, 4, 0) ;              
      int secPercent=(int) (newHeight/10d);
      
      // Output rows are appended to this temp file in order, so the file ends up as the rotated
      // image from top row to bottom row.
      fileName=DataSource.getInstance(token).createTempName();    
      
      tmpFile=new DocumentSource(fileName, true,false,0,false, token);
     
      tmpFile.seek(0L);
      int pos=-1;
 
      int percent=0;
      
      event2.setValue(1);
      
      if (listener!=null) listener.onActivate(event2);
      
      // Sampled once here; the copy loops below test this local and do not reread the shared flag.
      cancel=cancelled && cancelToken==title;

      // if not enough memory, calculate max memory usable
      int newSegmentMaxHeight=0;
      byte[] newDat = allocByteBuffer(newWidth, newHeight, token);
      // Output rows per segment, taken from the buffer actually allocated.
      int newSegmentHeight=newDat.length/newWidth;
      newSegmentMaxHeight=newSegmentHeight;
      // Integer division used only for the progress percentage. Example: newHeight 1000 with
      // 300-row segments gives 3, so the fourth segment reports 100.
      int newTotalSegments=newHeight/newSegmentMaxHeight;
        
      // if 270 the end is in up-right position
      if (angle==270)
      {
        // y walks old columns from left to right; each pass fills output rows y..y+segment-1.
        int y=0;
        int counter=0;
          
        while (y<oldWidth && !cancel)
        {
          // maintain size constraints
          if (newSegmentHeight+y> oldWidth) newSegmentHeight=oldWidth-y;

          byte[] segmentDat;

          for (int x=0;x<oldHeight;x++)
          {
            segmentDat=oldImage.getSegment(x,y,y+newSegmentHeight);

            for (int i=0;i<newSegmentHeight&&!cancel;i++)
            {                        
              // Old column y+i becomes output row i, and old row x becomes output column
              // oldHeight-(x+1), mirroring rows. Example: oldHeight 5 sends old row 0 to column 4.
              pos=oldHeight*i+(oldHeight-(x+1));
              // Guards the write against positions past the end of the buffer.
              if (newDat.length>pos)
              { 
                newDat[pos]=segmentDat[i];
              }
            }
          }
          // write row segment
          tmpFile.write(newDat,0,newSegmentHeight*newWidth);
            
          // report progress
          percent=(counter>0)?counter*100/newTotalSegments:0;
          // Counter is read before it is incremented, so the first segment reports 0.
          event2.setValue(percent);

          if (listener!=null) listener.onActivate(event2);

          y+=newSegmentMaxHeight;
          counter++;
        }
      }
      // if 90 the end is in up-left position
      else if(angle==90)
      {
        // Starts at the rightmost block of old columns, because with this turn the last old column
        // becomes the first output row.
        int y=oldWidth-newSegmentMaxHeight;
        int counter=0;
          
        // Runs while part of a block is left of... still at or right of column 0. Example:
        // oldWidth 1000, segment 300 visits y=700, 400, 100, then -200 which is clamped to a
        // 100-row block at 0; y=-500 ends the loop.
        while (y+newSegmentMaxHeight>0 && !cancel)
        {
          // maintain size constraints
          int currentSegmentHeight=newSegmentMaxHeight;
          // if we are the last
          if (y<0)
          {
            // recalculate the currentSegmentHeight
            currentSegmentHeight=newSegmentMaxHeight+y;
            // reset y to zero and come back to the top
            y=0;
          } 
            
          int endY=y+currentSegmentHeight;
           
          byte[] segmentDat;
            
          for (int x=0;x<oldHeight && !cancel;x++)
          {
            segmentDat=oldImage.getSegment(x,y,endY);

            for (int i=currentSegmentHeight-1;i>=0&&!cancel;i--)
            {                        
              // Old column y+i goes to output row currentSegmentHeight-i-1, so higher columns come
              // first; old row x stays column x. Example: height 3, i=2 gives row 0.
              pos=(currentSegmentHeight-i-1)*oldHeight+x;
              // An index outside the returned segment is printed and that pixel is skipped, so the
              // copy continues.
              try
              {
                if (newDat.length>pos)
                { 
                  newDat[pos]=segmentDat[i];
                }
              }
              catch (ArrayIndexOutOfBoundsException e)
              {
                  e.printStackTrace();
              }
            }
          }
          // write row segment
          tmpFile.write(newDat,0,currentSegmentHeight*newWidth);
            
          // report progress
          percent=(counter>0)?counter*100/newTotalSegments:0;
          event2.setValue(percent);

          if (listener!=null) listener.onActivate(event2);

          y-=newSegmentMaxHeight;
          counter++;
        }
      }    

      // Only an uncancelled run builds the result; the file is closed and reopened with different
      // flags for reading.
      if (!cancel)
      {

        tmpFile.close();

        tmpFile=new DocumentSource(fileName, false,true,102400, false, token);

        GrayImage newImage=new GrayImage(newHeight, newWidth, oldImage.getColorModel(), token,false,oldImage.getStorageMode(),askUser);
        // Offset and scale are copied unchanged from the source image.
        newImage.setTransform(oldImage.getOffsetX(), oldImage.getOffsetY(),oldImage.getScale());  
        byte[] dat=new byte[newWidth];

        // Reads newWidth bytes per row for newHeight rows, the same order in which the segments
        // were written.
        for (int i=0;i<newHeight;i++)
        {
            tmpFile.read(dat);
            newImage.setRow(i,dat);
        }

        tmpFile.close();
        // check if file exist and delete it
        boolean fileExists=DocumentSource.exists(fileName, token);
        if (fileExists) DocumentSource.delete(fileName, token);

        return newImage;
      }
      // Reached after a cancel: the temp file is closed and deleted and null is returned.
      discardTempFile(tmpFile, fileName, token);
      return null;
    }
    catch (Throwable ex)
    {
      // Catches Throwable, so OutOfMemoryError also ends in cleanup and a null result.
      ex.printStackTrace();
      discardTempFile(tmpFile, fileName, token);
      return null;
    }
    finally
    {
      // Runs on every exit, early returns included, so the popup is hidden and the closing event
      // sent whenever a listener was given.
      if (listener!=null)
      {
        Config.showProgress(false,"");
        listener.onActivate(new Event( comp, 10,""));
      }
    }
  }

  
  /**
   * Int-pixel twin of the gray quarter-turn rotation above, with the same segment order,
   * cancellation and cleanup rules.
   */
  public static  final ArgbImage rotateIntImage(double angle, ArgbImage oldImage, Component comp, String token, ActivationListener listener,String title, String message,  boolean askUser)
  {
    String fileName=null;
    DocumentSource tmpFile=null;

    cancelled = false;
    boolean cancel=cancelled;

    try
    { 

      int oldHeight=oldImage.getHeight();
      int oldWidth=oldImage.getWidth();
      
      // show the progress popup
      if (listener!=null)
      {
          if (message!=null)
          {
            Config.showProgress(true,message);
          }
          else
          {
            Config.showProgress(true,"1050");
          }
          listener.onActivate(new Event( comp, 9, "") );
      }
      
      int newWidth=oldHeight;
      int newHeight=oldWidth;
      
      Event event2= new Event( comp, 4, 0) ;              
      int secPercent=(int) (newHeight/10d);
      
      fileName=DataSource.getInstance(token).createTempName();    
      
      tmpFile=new DocumentSource(fileName, true,false,0,false, token);
      
      // fill the temporary file with empty rows
      int[] nd=new int[newWidth];
      for (int y=0;y<newWidth;y++)
      {
        nd[y]=0;
      }
      // Writes newHeight zero rows so the file has its full size before the seek back to 0 lets
      // the segments overwrite it from the first row.
      for (int y=0;y<newHeight;y++)
      {
        tmpFile.write(nd);
      }
      
      tmpFile.seek(0L);
      int pos=-1;
 
      int percent=0;
      
      event2.setValue(1);
      
      if (listener!=null) listener.onActivate(event2);
      
      cancel=cancelled && cancelToken==title;

      // if not enough memory, calculate max memory usable
      int newSegmentMaxHeight=0;
      // Buffer size in ints comes from the memory limit at 4 bytes per pixel.
      int[] newDat = allocIntBuffer(newWidth, newHeight, token);
      int newSegmentHeight=newDat.length/newWidth;
      newSegmentMaxHeight=newSegmentHeight;
      int newTotalSegments=newHeight/newSegmentMaxHeight;
        
      // if 270 the end is in up-right position
      if (angle==270)
      {
        int y=0;
        int counter=0;
          
        while (y<oldWidth && !cancel)
        {
          // maintain size constraints
          if (newSegmentHeight+y>oldWidth) newSegmentHeight=oldWidth-y;

          int[] segmentDat;

          for (int x=0;x<oldHeight;x++)
          {
            // Segment end here is y+segment-1, passed to the ArgbImage segment reader.
            segmentDat=oldImage.getSegment(x,y,y+newSegmentHeight-1);

            for (int i=0;i<newSegmentHeight&&!cancel;i++)
            {                        
              pos=oldHeight*i+(oldHeight-(x+1));
              if (newDat.length>pos)
              { 
                newDat[pos]=segmentDat[i];
              }
            }
          }
          // write row segment
          tmpFile.write(newDat,0,newSegmentHeight*newWidth);
            
          // report progress
          percent=(counter>0)?counter*100/newTotalSegments:0;
          event2.setValue(percent);

          if (listener!=null) listener.onActivate(event2);

          y+=newSegmentMaxHeight;
          counter++;
        }
      }
      // if 90 the end is in up-left position
      else if(angle==90)
      {
        int y=oldWidth-newSegmentMaxHeight;
        int counter=0;

        while (y+newSegmentMaxHeight>0 && !cancel)
        {
          // maintain size constraints
          int currentSegmentHeight=newSegmentMaxHeight;

          // if we are the last
          if (y<0)
          {
            // recalculate the currentSegmentHeight
            currentSegmentHeight=newSegmentMaxHeight+y;
            // reset y to zero and come back to the top
            y=0;
          } 
            
          int endY=y+currentSegmentHeight;
           
          int[] segmentDat;

          for (int x=0;x<oldHeight && !cancel;x++)
          {
            // Same range rule as the 270 branch: endY-1 is the last old column of this block.
            segmentDat=oldImage.getSegment(x,y,endY-1);

            for (int i=currentSegmentHeight-1;i>=0&&!cancel;i--)
            {                        
              pos=(currentSegmentHeight-i-1)*oldHeight+x;
              try
              {
                if (newDat.length>pos)
                { 
                  newDat[pos]=segmentDat[i];
                }
              }
              catch (ArrayIndexOutOfBoundsException e)
              {
                e.printStackTrace();
              }
            }
          }
          // write row segment
          tmpFile.write(newDat,0,currentSegmentHeight*newWidth);
            
          // report progress
          percent=(counter>0)?counter*100/newTotalSegments:0;
          event2.setValue(percent);

          if (listener!=null) listener.onActivate(event2);

          y-=newSegmentMaxHeight;
          counter++;
        }
      }    

      if (!cancel)
      {

        tmpFile.close();

        // Reopened for reading after close, so the rows just written are read back from the start.
        tmpFile=new DocumentSource(fileName, false,true,102400, false, token);

        ArgbImage newImage=new ArgbImage(newHeight, newWidth, oldImage.getColorModel(), token,false,oldImage.getStorageMode(),askUser);
        // Offsets and both scales are copied and the last two transform values are set to 0.
        newImage.setTransform(oldImage.getOffsetX(),oldImage.getOffsetY(),oldImage.getScaleX(),oldImage.getScaleY(),0,0);  
        int[] dat=new int[newWidth];

        for (int i=0;i<newHeight;i++)
        {
          tmpFile.read(dat);
          newImage.setRow(i,dat);
        }

        tmpFile.close();
        // check if file exist and delete it
        boolean fileExists=DocumentSource.exists(fileName, token);
        if (fileExists) DocumentSource.delete(fileName, token);

        return newImage;
      }
      discardTempFile(tmpFile, fileName, token);
      return null;
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
      discardTempFile(tmpFile, fileName, token);
      return null;
    }
    finally
    {
      if (listener!=null)
      {
        Config.showProgress(false,"");
        listener.onActivate(new Event( comp, 10,""));
      }
    }
  }
  
  
  /**
   * Arbitrary-angle rotation of an ARGB image about c, shifted by dx/dy. With noCutting the output
   * grows to the rotated bounding box; otherwise pixels landing outside the output are dropped.
   */
  public static final ArgbImage rotateIntImage(double angle, ArgbImage oldImg, Component comp, String token, Point c, boolean noCutting, int dx, int dy, ActivationListener listener,Dimension d1, String title, String message,boolean askUser)
  {
    
    cancelled = false;
    boolean cancel=cancelled;
      
    try
    { 
      
      // Normalizes the angle to [0,360): 450 becomes 90 and -90 becomes 270.
      while  (angle>=360d)
      {
        angle-=360d;
      }
    
      while   (angle<360d && angle<0d)
      {
        angle+=360d;
      }
      // Nothing to do, so the same instance is returned, not a copy.
      if (angle==0f && dx == 0 && dy == 0) return oldImg;
      
      int oldHeight=oldImg.getHeight();
      int oldWidth=oldImg.getWidth();
      int oldRealHeight=oldImg.getRealHeight();
      int oldRealWidth=oldImg.getRealWidth();
    
      double a=toRadians(angle);
      double s=Math.sin(a);
      double cos=Math.cos(a);
    
      // Without noCutting or d1 the output keeps the source's real size.
      int newWidth=oldRealWidth;
      int newHeight=oldRealHeight;
      
      Point newOrig=new Point(0,0);
      
      // show the progress popup
      if (listener!=null)
      {
          if (message!=null)
          {
            Config.showProgress(true,message);
          }
          else
          {
            Config.showProgress(true,"1050");
          }
          listener.onActivate(new Event( comp, 9, "") );
      }
      
      if (noCutting)
      {
        // newOrig receives the most negative rotated corner, which the pixel mapping subtracts so
        // all pixels land at non-negative coordinates.
        Dimension newSize=rotatedSize(angle,new Dimension(oldWidth,oldHeight),c,newOrig,dx,dy);
        newWidth=newSize.width;
        newHeight=newSize.height;
      }
      else
      {
        if (d1!=null)
        {
          Point newOrig2=new Point(0,0);
          Dimension newSize=rotatedSize(angle,new Dimension(oldWidth,oldHeight),c,newOrig2,dx,dy);
          double ratio=(double) d1.width/(double) (newSize.width+newOrig2.x);
          // newOrig2.y is never positive, so the height grows by its size. Example: oldHeight 100
          // and origin y -20 give 120, and newOrig.y -20 shifts pixels up into the added rows.
          newHeight=oldHeight-newOrig2.y;
          newOrig.y=newOrig2.y;
        }
      }
      
      int[] nd=null;
      DocumentSource tmpFile=null;
      String fileName=null;
      
      boolean useFile=false;
      int size=newWidth*newHeight;
      int percent=0;
      Event event2= new Event( comp, 4, 0) ;              
      int secPercent=(int) (newHeight/10d);
      
      // A source stored on disk always writes through a temp file; otherwise a full buffer is
      // tried and an OutOfMemoryError falls back to the file.
      if (oldImg.isOnDisk()) 
      {
        useFile=true;        
      }
      else
      {
        try
        { 
          // fill the buffer with the background
          nd=new int[size];
          for (int i=0;i<size;i++) 
          {
            nd[i]=WHITE_RGB;
          }
        }
        catch (OutOfMemoryError ex)
        {
          jiLogManager.handleException(token,ex);      
          // force write to file ;
          useFile=true;
        }
      }
      
      if (useFile)
      {
        fileName=DataSource.getInstance(token).createTempName();         
        tmpFile=new DocumentSource(fileName, true,false,0,false, token);
        
        int[] nd2=new int[newWidth];
        for (int i=0;i<newWidth;i++) 
        {
          nd2[i]=WHITE_RGB;
        }
        // This second loop overwrites the white fill, so every row written to the file holds 0.
        for (int i=0;i<newWidth;i++)
        {
          nd2[i]=0;
        }
        for (int y=0;y<newHeight;y++)
        {
          tmpFile.write(nd2);
        }
      }
      
      int[] oldDat=new int[1];
 
      int pos=-1;
    
      event2.setValue(10);
      
      if (listener!=null) listener.onActivate(event2);
      
      cancel=cancelled && cancelToken==title;
      // Row y comes from source row oldHeight-y-1, so y counts from the bottom, matching the
      // bottom-up output index below.
      for (int y=0;y<oldHeight && !cancel;y++)
      {
        int[] dat=oldImg.getRow(oldHeight-y-1);
        int cx=c.x;
        int cy=c.y;

        // every source pixel is sampled twice to avoid holes
        for (double xs=0d;xs<oldWidth && !cancel;cancel=cancelled && cancelToken==title,xs+=0.5)
        {
          oldDat[0]=dat[(int) xs];

          // write only colored point, integer is 4 bytes
          if (oldDat[0]!=0)
          {
            // Rotates about c, then subtracts the origin shift and adds the offset. Example: 90
            // degrees, c at (0,0), xs 5 and y 0 give newx 0 and newy 5.
            int newx=(int) Math.round((xs-cx)*cos-(y-cy)*s+cx-newOrig.x+dx);
            int newy=(int) Math.round((xs-cx)*s+(y-cy)*cos+cy-newOrig.y+dy);
            boolean insert=(noCutting || ( (newx>=0&&newy>=0) && (newx<newWidth&& newy<newHeight) ));
            if (insert)
            {
              // The output is indexed bottom-up. Only newy in 0..newHeight-1 lands inside the
              // buffer, e.g. newHeight 100 with newy 99 gives row 0. Other positions are dropped
              // by the range check below.
              int newPos=(newHeight-newy-1)*newWidth+newx;
              // The two half-steps often round to the same target; a repeated position is written
              // only once.
              if (newPos!=pos)
              {
                pos=newPos;
                if (pos>-1 && pos<size)
                {
                  // seteaza direct daca avem memorie sau face scriere in fisier
                  if (useFile)
                  {
                    // Each int takes 4 bytes in the file, so pixel 10 is written at byte offset
                    // 40.
                    tmpFile.seek((long) (pos*4));
                    tmpFile.write(oldDat,0,1);
                  }
                  else
                  {
                    nd[pos]=oldDat[0];
                  }
                }
              }
            }
          }
        }
        // Adds 10 percent every secPercent source rows; the guard avoids a modulo by zero when
        // newHeight is under 10.
        if (secPercent>0 && y%secPercent==0)
        {
          percent+=10;
          event2.setValue(percent);

          if (listener!=null) listener.onActivate(event2);
        }
      }

      if (!cancel)
      {

        if (useFile) 
        {
          tmpFile.close();
          tmpFile=new DocumentSource(fileName, false,true,102400, false, token);
        }

        ArgbImage newImage=new ArgbImage(newHeight, newWidth, oldImg.getColorModel(), token,false,oldImg.getStorageMode(),askUser);
        newImage.setTransform(oldImg.getOffsetX(),oldImg.getOffsetY(),oldImg.getScaleX(),oldImg.getScaleY(),0,0);     
        if (useFile)
        {
            int[] dat=new int[newWidth];
 
            for (int i=0;i<newHeight;i++)
            {
                tmpFile.read(dat);
                newImage.setRow(i,dat);
            }
        }
        else
        {
            // In-memory path: the whole filled buffer becomes the image data in one call.
            newImage.setData(0,nd,newWidth,newHeight);   
        }

        if (useFile)
        {
          tmpFile.close();
          // check if file exist and delete it
          boolean fileExists=DocumentSource.exists(fileName, token);
          if (fileExists) DocumentSource.delete(fileName, token);
        }

        return newImage;
      }
      // Reached after a cancel; when no file was used, both arguments are null and nothing is
      // deleted.
      discardTempFile(tmpFile, fileName, token);
      return null;
    }
    catch (Exception ex)
    {
      // Only Exception is caught here; the result is null and the temp file is left as it is.
      ex.printStackTrace();
      return null;
    }
    finally
    {
      if (listener!=null)
      {
        Config.showProgress(false,"");
        listener.onActivate(new Event( comp, 10, ""));
      }
    }
  }
 
  /**
   * Gray arbitrary-angle rotation with no shapes to transform and redrawAll off.
   */
  public static final GrayImage rotateImage(double angle, GrayImage oldImg, Component comp, String token, Point c, boolean noCutting, int dx, int dy, byte bgColor,  ActivationListener listener,Dimension d1, String title, String message)
  {
    return rotateImage( angle,  oldImg,  null,  null,comp, token, false, c, noCutting, dx,dy, bgColor,   listener, d1,  title,message);
  }
  
  public static final GrayImage rotateImage(double angle, GrayImage oldImg,  
          PolygonExt[] shapes, Rectangle listRect,  Component comp, String token, 
          boolean redrawAll, Point c, String title)
  {
    // Shapes variant: always noCutting, no offset, background 0, no listener and no d1.
    return rotateImage( angle,  oldImg,  shapes,  listRect,comp, token, redrawAll, c, true, 0,0, (byte) 0,   null, null,  title);
  
  }
  
  public static final GrayImage rotateImage(double angle, GrayImage oldImg,  PolygonExt[] shapes, Rectangle listRect, Component comp, String token, boolean redrawAll, Point c,  boolean noCutting, int dx, int dy, byte bgColor,  ActivationListener listener,Dimension d1,  String title)
  {
      // Supplies the same default message string the progress code falls back to when message is
      // null.
      return rotateImage( angle,  oldImg,  shapes,  listRect, comp, token, redrawAll, c, noCutting, dx,dy,bgColor,   listener, d1,  title,"1050");
  }
          
  /**
   * Arbitrary-angle rotation of a gray image that also moves the optional shapes into the rotated
   * frame. It fills the bgColor background in memory or in a temp file, and may hand 90/270 turns
   * to the segmented quarter-turn rotation. It returns oldImg unchanged for a zero turn with no
   * offset, and null on cancel or on an Exception.
   */
  public static final GrayImage rotateImage(double angle, GrayImage oldImg,  PolygonExt[] shapes, Rectangle listRect, Component comp, String token, boolean redrawAll, Point c,  boolean noCutting, int dx, int dy, byte bgColor,  ActivationListener listener,Dimension d1,  String title, String message)
   {
    
    String fileName=null;
    byte[] nd=null;
    cancelled = false;
    boolean cancel=cancelled;
    boolean useFile=false;
      
    try
    { 
      
      while  (angle>=360d)
      {
        angle-=360d;
      }
    
      while   (angle<360d && angle<0d)
      {
        angle+=360d;
      }
      if (angle==0f && dx == 0 && dy == 0) return oldImg;
      
      int oldHeight=oldImg.getHeight();
      int oldWidth=oldImg.getWidth();
      
      int oldRealHeight=oldImg.getRealHeight();
      // The result is discarded; only the real height is used below, to flip shape points.
      oldImg.getRealWidth();
      
      // show the progress popup
      if (listener!=null)
      {
          if (message!=null)
          {
            Config.showProgress(true,message);
          }
          else
          {
            Config.showProgress(true,"1050");
          }
          listener.onActivate(new Event( comp, 9, "") );
      }
      
      double a=toRadians(angle);
      double s=Math.sin(a);
      double cos=Math.cos(a);
      
      Point newOrig=new Point(0,0);
      // origin shift applied to the shapes
      Point lT=new Point(0,0);
      // Default output size is the image's width and height, not its real size.
      Dimension newSize=new Dimension(oldWidth,oldHeight);  
      
      if (noCutting)
      {
        // newOrig gets the most negative rotated corner, which shifts every pixel to non-negative
        // coordinates.
        newSize=rotatedSize(angle,new Dimension(oldWidth,oldHeight),c,newOrig,dx,dy);
        if (listRect!=null)
        {
            Point y1=new Point(listRect.x,oldHeight-(listRect.y+listRect.height));     
            
            int factor=(int) (listRect.x*oldImg.getScale());
            int factor2=(int) (listRect.y*oldImg.getScale());
            // lT receives the rotated origin of the box from 0,0 to the far corner of listRect;
            // listRect's position is then subtracted, and the result is the shift applied to the
            // shape points.
            Dimension d5=rotatedSize(angle,new Dimension(listRect.x+listRect.width,listRect.y+listRect.height),c,lT,dx,dy);
            lT.x=lT.x-listRect.x;
            lT.y=lT.y-listRect.y;
        }
      }
      else
      {
        if (d1!=null)
        {
          Point newOrig1=new Point(0,0);
          Dimension d5=rotatedSize(angle,new Dimension(oldWidth,oldHeight),c,newOrig1,dx,dy);
          double ratio=(double) d1.width/(double) (d5.width+newOrig1.x);
          // Same growth as the int version: a negative origin y of -20 adds 20 rows and moves
          // pixels by that amount.
          newSize.height-=newOrig1.y;
          newOrig.y=newOrig1.y;
        }
      }
      
      int newWidth=newSize.width;
      int newHeight=newSize.height;
      
      DocumentSource tmpFile=null;
      int size=newWidth*newHeight;
      int percent=10;
      Event event2= new Event( comp, 4, 0) ;              
      // Progress starts at 10 and adds 10 about nine times over the rows.
      int secPercent=(int) (newHeight/9d);
      
      if (oldImg.isOnDisk()) 
      {
        useFile=true;        
      }
      else
      {
        try
        { 
          // fill the buffer with the background
          nd=new byte[size];
          for (int i=0;i<size;i++) 
          {
            nd[i]=bgColor;
          }
        }
        catch (OutOfMemoryError ex)
        {
          jiLogManager.handleException(token,ex);      
          // force write to file ;
          useFile=true;
        }
      }
      
      // right angles may be rotated segment by segment instead
      boolean segmented=false;
      // With the option on, right angles skip the pixel loop and the temp file; the image is later
      // built by the quarter-turn rotation above.
      if (DocumentFlags.getBoolOptionValue(token, DocumentFlags.SEGMENTED_ROTATION) && (angle==90d || angle==270d))
      {
        useFile=false;
        segmented=true;
      }
        
      if (useFile)
      {
        fileName=DataSource.getInstance(token).createTempName();  
        tmpFile=new DocumentSource(fileName, true,false,0,false, token);
        // Every row in the file starts as bgColor, so skipped pixels show the background.
        byte[] nd2=new byte[newWidth];
        for (int i=0;i<newWidth;i++) 
        {
          nd2[i]=bgColor;
        }
        for (int y=0;y<newHeight;y++)
        {
          tmpFile.write(nd2);
        }
      }  
      
      byte[]  oldDat=new byte[1];
      
      if (shapes!=null)
      {
        int my=0;
        // Taken from the first point of shapes[0] and subtracted from every x, so shapes[0] must
        // hold at least one point; otherwise the exception ends the call with null.
        int xalias=(int) shapes[0].getPoint(0).x/2;

         for (int i=0;i<shapes.length;i++)
         {
            PolygonExt shape=shapes[i]; 
            if (shape!=null)
            {
              PolygonExt nshape= new PolygonExt();
              nshape.getBounds();
              int count=shape.count();
              for (int p=0;p<count;p++)
              {
                LongPoint p2=shape.getPoint(p); 
                p2.x-=(long) xalias;
                // flip the vertical coordinate
                p2.y=oldRealHeight-p2.y-my;

                // Same rotation as the pixels, moved by lT instead of newOrig. Outside points are
                // dropped unless noCutting is set.
                int xt=(int) Math.round((p2.x-c.x)*cos-(p2.y-c.y)*s)+c.x-lT.x+dx;
                int yt=(int) Math.round((p2.x-c.x)*s+(p2.y-c.y)*cos)+c.y-lT.y+dy;

                if (noCutting || (xt>=0 && yt>=0 && xt<newWidth && yt<newHeight))
                {
                  nshape.addPoint(xt,yt);  
                }
              }
              // The caller's array is updated in place with the rotated shape.
              shapes[i]=nshape;
            }
         }
      }
      
      event2.setValue(percent);
      
      if (listener!=null) listener.onActivate(event2);
      
      int pos=-1;
      cancel=cancelled && cancelToken==title;
      if (!segmented)
      {
        for (double ys=0d;ys<oldHeight && !cancel;ys+=1d)
        {
          // Reads the source bottom-up, as in the int version.
          byte[] dat=oldImg.getRow((int) (oldHeight-ys-1d));
          int cx=c.x;
          int cy=c.y;

          // every source pixel is sampled twice to avoid holes
          for (double xs=0d;xs<oldWidth && !cancel;cancel=cancelled && cancelToken==title,xs+=0.5)
          {
            oldDat[0]=dat[(int) xs];

            // write only colored point
            if (oldDat[0]!=0)
            {
              int newx=(int) Math.round((xs-cx)*cos-(ys-cy)*s)+cx-newOrig.x+dx;
              int newy=(int) Math.round((xs-cx)*s+(ys-cy)*cos+cy-newOrig.y+dy);
              boolean insert=(noCutting || ( (newx>=0&&newy>=0) && (newx<newWidth && newy<newHeight) ));
              if (insert)
              {
                int newPos=(newHeight-newy-1)*newWidth+newx;
                if (newPos!=pos)
                {
                  pos=newPos;
                  if (pos>-1 && pos<size)
                  {
                    // seteaza direct daca avem memorie sau face scriere in fisier
                    if (useFile)
                    {
                      // One byte per gray pixel, so the file offset equals the buffer index.
                      tmpFile.seek((long) pos);
                      tmpFile.write(oldDat,0,1);
                    }
                    else
                    {
                      nd[pos]=oldDat[0];
                    }
                  }
                }
              }
            }
          }
          // With newHeight under 9, secPercent is 0; ys%0 on doubles is NaN, which never equals 0,
          // so no progress is reported.
          if (ys%secPercent==0d)
          {
            percent+=10;
            event2.setValue(percent);

            if (listener!=null) listener.onActivate(event2);
          }
        }
      }
    
      // Covers cancellation during the pixel loop or before it; the segmented path never updates
      // the flag here.
      if (cancel)
      {
        discardTempFile(tmpFile, fileName, token);
        return null;
      }

      if (useFile) 
      {
        tmpFile.close();
        tmpFile=new DocumentSource(fileName, false,true,102400, false, token);
      }

      GrayImage newImage;
      if (!segmented)
      {
        // redrawAll is passed on and askUser is forced off.
        newImage=new GrayImage(newHeight, newWidth, oldImg.getColorModel(), token,redrawAll,oldImg.getStorageMode(),false);
      }
      else
      {
        // Segmented result: size comes from the quarter-turn swap, not newSize; dx, dy, noCutting
        // and bgColor are not applied, and no listener is passed, so no nested progress events are
        // sent.
        newImage=rotateImage(angle, oldImg, comp, token, null, "0", null, false);
      }
      // Resolution, transform, header, properties and metadata are copied to the new image
      // whichever path built it.
      newImage.setResolution(oldImg.getResolution());
      newImage.setTransform(oldImg.getOffsetX(),oldImg.getOffsetY(),oldImg.getScale());
      newImage.setHeader(oldImg.getHeader());
      newImage.setProperties(oldImg.getProperties());
      newImage.setMetadata(oldImg.getMetadata());

      if (useFile)
      {
        byte[] dat1=new byte[newWidth];
        for (int i=0;i<newHeight;i++)
        {
            tmpFile.read(dat1);
            newImage.setRow(i,dat1);
        }
      }
      else if (!segmented)
      {
        // The segmented image already holds its data, so only the non-segmented buffer is set
        // here.
        newImage.setData(0,nd,newWidth,newHeight);   
      }

      if (useFile)
      {
        tmpFile.close();
        // check if file exist and delete it
        boolean fileExists=DocumentSource.exists(fileName, token);
        if (fileExists) DocumentSource.delete(fileName, token);
      }
        
      return newImage;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
    finally
    {
        // Unlike the other rotations, the popup is hidden even when no listener was given.
        Config.showProgress(false,"");
          
      if (listener!=null)
      {
        listener.onActivate(new Event( comp, 10, ""));
      }
    }
  }
  
}
