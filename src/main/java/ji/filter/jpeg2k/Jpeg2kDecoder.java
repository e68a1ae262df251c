package ji.filter.jpeg2k;

import html.filter.FilterContext;
import ji.filter.jpeg2k.tile.TileInfo;
import app.image.PageImage;
import app.io.DocumentSource;

/**
 * Interface for JPEG-2000 decoder back-end.
 */

public interface Jpeg2kDecoder 
{
   /**
    * Method to decode an image file source.
    *
    *
    * @param ds source file
    * @param fc filter context object
    *
    * @return the decoded image encapsulated in a PageImage object
    *
    * @throws Exception passing along exceptions from called subroutines or methods
    */

   public PageImage  decode( DocumentSource ds, FilterContext fc, int i, Object tiledImage ) throws Exception;
   
   /**
    * Sets up decoding of the single tile described by the given TileInfo; any failure is thrown on
    * to the caller.
    */
   public void       initTile( TileInfo tile, FilterContext fc ) throws Exception;

   /**
    * Releases the back-end; this may also throw, so callers should expect an exception here.
    */
   public void       close() throws Exception;

}
