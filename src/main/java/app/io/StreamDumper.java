/*
 * Copies an input stream to a new file in a debug folder under the user's home, closes the
 * original and returns a stream over the copy, so callers still read the same bytes; null is
 * returned unchanged.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDumper  {
	
	public static final InputStream dumpToFile(InputStream _is, String _name) throws IOException {
		InputStream is=_is;
		
		if (is!=null) {
			int i=0;
			File f=new File(System.getProperty("user.home")+"/viewone_debug");
			if (!f.exists() || !f.isDirectory()) f.mkdirs();
			// Picks the first free number: if name_0.dat and name_1.dat exist, the copy goes to
			// name_2.dat.
			while (true) {
				f=new File(System.getProperty("user.home")+"/viewone_debug/"+_name+"_"+i+".dat");
				i++; if (!f.exists()) break;
			}
			FileOutputStream fos=new FileOutputStream(f);
			try {
				byte b[]=new byte[1024];
				int offset=-1;
				int len=b.length;
        		int read=0;
        		while ((read=is.read(b,0,len))!=-1) { fos.write(b,0,read); }
				fos.flush();
			} finally { try { fos.close(); } catch (Exception _x) { _x.printStackTrace(); } }
			is.close();
			System.out.println("File output to "+f.getAbsolutePath());
			is=new FileInputStream(f);
		}
		return is;
	}
}
