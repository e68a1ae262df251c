package app.util;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import app.annotate.AnnotationHost;
import app.annotate.KeyMapping;
import app.awt.ItemList;
import app.graphic.DialogUtil;
import app.io.DocumentSource;
import app.io.EncodedStream;
import app.io.FileStreamAdapter;
import app.net.AttachmentLoader;
import ji.res.AppResources;
import ji.res.MessageResources;
import ji.secure.Encryptor;
import ji.v1event.ActivationListener;
import valritor.io.IoManager;
import valritor.logging.jiLogManager;
import valritor.zip.ZipDecoder;

/** A collection of static methods useful throughout the application. */
public final class AppUtil extends TextUtils {

	public static IoManager ioManager;
	private static boolean ready = false;
	public static long sharedTime = 0L;
	public static int sharedCount = 0;
	public static int sharedIndex = 0;
	public static int sharedLimit = 0;
	public static int sharedMode = 0;
	public static int sharedState = 0;
	public static int sharedFlags = 0;
	public static int sharedOption = 0;
	public static int sharedLevel = 0;
	public static int sharedStep = 0;
	public static int sharedSize = 0;
	public static long sharedStamp = 0L;
	public static byte[] sharedBytes = null;

	private static double threshold = .5;
	private static Encryptor cipher = null;
	private static boolean overrideSet = false;
	private static String overrideValue = null;

	private static KeyMapping annotation = null;


	private static String lastError = null;

	/**
	 * Load a text file from a local file, may be encoded
	 * @param strFile file name, or the text itself when prefixed with "V!RF"
	 * @param ac annotation host
	 * @param encoding text encoding
	 * @param strThread thread id to use
	 * @param isCompressed true if the file data is compressed
	 * @param flagUI true to interact/prompt
	 * @return array of lines
	 */
	public static final String[] loadText(String strFile,AnnotationHost ac,String encoding, String strThread,boolean isCompressed, boolean flagUI) throws Exception {
		try {
			byte[] data = null;

			if (strFile.startsWith("V!RF")) {
				strFile = strFile.substring("V!RF".length());
				if (encoding != null)
					data = strFile.getBytes(encoding);
				else
					data = strFile.getBytes();
			} else {
				DocumentSource ds=null;
				FileStreamAdapter is=null;
				EncodedStream encoder =null;

				try {
					ds = new DocumentSource(strFile, false,false, 0, strThread);
					is = new FileStreamAdapter(ds);

					encoder =new EncodedStream(is);
					
					if(encoder.getKind()!=EncodedStream.EncodingKind.NONE){
						encoding=encoder.getKind().getName();
						encoder.skipHeader();
					}

					data = new byte[encoder.available()];
					encoder.read(data);

				} finally {
					if (encoder != null) {
						encoder.close();
					} else if(is!=null){
						is.close();
					}else if (ds != null)
						ds.close();
				}

				if (isCompressed) {
					data = ZipDecoder.decompress(data, null);
				}
			}

			return decodeLines(data, ac, encoding, strFile, strThread, flagUI);

		} catch (Exception ee) {
			ee.printStackTrace();
		}
	    return null;
	}


	/**
	 * Break text into strings by EOL markers
	 * @param text
	 * @return array of lines, if none retruns null
	 */
	public static final String[] splitLines(String text, String strFile) throws Exception {

		String[] items = null;

		Vector v = new Vector();
		String line = "";
		int type = 0;

		StringReader sr = new StringReader(text);
		BufferedReader lnr = new BufferedReader(sr);

		try {
			line = lnr.readLine();
			int word = 0;
			while (line != null) {

				if (line != null) {
					word++;
					v.addElement(line);
				}

				line = lnr.readLine();
			}
		} finally {
			try {
				if (lnr != null) {
					lnr.close();
					lnr = null;
				}
			} catch (java.io.IOException ioee) {
			}
		}


		//Eliminate comments
		if (v.size() > 0) {
			Vector vNew = new Vector();
			for (int i = 0; i < v.size(); i++) {
				String current = (String) v.elementAt(i);
				if (isBlank(trimNewlines(stripComment(current))))
					continue;
				vNew.addElement(current);
			}
			v = vNew;
		}

		if (v.size() > 0) {
			//trim and remove lines which contain only comments
			items = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				String current = (String) v.elementAt(i);

				current = trimNewlines(stripComment(current));

				//ignore blank lines
				if (isBlank(current))
					continue;

				if (current.startsWith("//"))
					current = "";
				else if (current.startsWith("<"))
					current = "";

				items[i] = current;

			}
		}

		return items;

	}

	public static final String[] loadTextOrPrompt(

	final String strS,
		final Component parent,
		String msg,
		final String thread,
		boolean okIfnull,
		final boolean smallPrompt) {

		try {
			String[] items = AppUtil.splitLines(strS, thread);

			if (items == null) {
				if (smallPrompt == false && okIfnull) {

					String body = "";
					if (msg != null)
						body += msg + "\n";

					body += " ----- " + MessageResources.getMessage(286, thread) + " -----";

					String title = AppResources.getTitle(thread);

					DialogUtil.showDialog(title, body, parent, 60, null, null, thread);

				}
			}
			return items;

		} catch (Exception e) {
			jiLogManager.logText(thread, "Error processing file: " + e);
			jiLogManager.logText(thread, "Aborting");
			jiLogManager.handleException(thread, e);
			return null;

		}
	}

	/**
	 * Decodes text bytes and breaks them into strings by EOL markers
	 * @param textBytes encoded text
	 * @param ac annotation host, used to show a message when there is no content
	 * @param encoding text encoding, or null for the default
	 * @param msg message shown when there is no content
	 * @param strThread thread id
	 * @param flagPrompt true to interact/prompt
	 * @return array of lines, if none retruns null
	 */
	public static final String[] decodeLines(

	byte[] textBytes,
		AnnotationHost ac,
		String encoding,
		String msg,
		String strThread,
		boolean flagPrompt) throws Exception {

		String[] lines = null;

		try {
			ItemList items = new ItemList("jiUtilConvert1");
			int type = 0;

			String s = "";
			String line = "";

			if (encoding == null)
				encoding = getDefaultEncoding(strThread);

			ByteArrayInputStream bin = new ByteArrayInputStream(textBytes);
			InputStreamReader lnrS = null;
			BufferedReader lnr = null;

			//at most one retry with another encoding
			int number = 2;
			while (number-- > 0) {
				try {
					//Creates a reader from byte stream using selected encoding
					if (!isBlank(encoding))
						lnrS = new InputStreamReader(bin, encoding);
					else {
						lnrS = new InputStreamReader(bin);
					}
				} catch (Exception e) {
					jiLogManager.logText(
						strThread,
						"Error processing file with encoding: " + encoding);
					e.printStackTrace();

					encoding = getDefaultEncoding(strThread);
					jiLogManager.logText(
						strThread,
						"Using default encoding : " + encoding);
					lnrS = new InputStreamReader(bin, encoding);
				}

				if (jiLogManager.isTraceNet())
					jiLogManager.logText(
						strThread,
						"Encoding: " + encoding);

				try {
					lnr = new BufferedReader(lnrS);

					line = lnr.readLine();
					int word = 0;
					while (line != null) {

						if (line != null) {
							word++;
							items.add(line);
						}

						line = lnr.readLine();
					}

					number = 0;
				} catch (Exception e) {
					jiLogManager.logText(
						strThread,
						"Error processing file: " + e);

					jiLogManager.logText(
						strThread,
						"Error processing file with encoding: " + encoding);
					if (number > 0) {
						bin.reset();

						String defaultCode = getDefaultEncoding(strThread);
						if (defaultCode != null
							&& encoding != null) {

							if (defaultCode
								.equalsIgnoreCase(encoding))
								encoding = "";
							else
								encoding =
									getDefaultEncoding(strThread);
						} else
							encoding = getDefaultEncoding(strThread);

						jiLogManager.logText(
							strThread,
							"Retrying with with encoding: "
								+ (isBlank(encoding) ? "DEFAULT" : encoding));

						try {if (lnrS != null)lnrS.close();lnrS = null;} catch (IOException ioee) {
						}
						try {if (lnr != null)lnr.close();lnr = null;} catch (IOException ioee) {
						}

					}
					else
						jiLogManager.logText(strThread, "Aborting");

					jiLogManager.handleException(strThread, e);
				}

			}
			try {
				if (lnr != null)
					lnr.close();
				lnr = null;
				if (lnrS != null)
					lnrS.close();
				lnrS = null;
				if (bin != null)
					bin.close();
				bin = null;
			} catch (IOException ioee) {
			}

			//Eliminate comments
			if (items.size() > 0) {
				ItemList vNew = new ItemList("jiUtilConvert2");
				for (int i = 0; i < items.size(); i++) {
					String current = (String) items.get(i);
					if (isBlank(trimNewlines(stripComment(current))))
						continue;
					vNew.add(current);
				}
				items = vNew;
			}

			if (items.size() > 0) {
				//trim and remove lines which contain only comments
				lines = new String[items.size()];
				for (int i = 0; i < items.size(); i++) {
					String current = (String) items.get(i);

					current = trimNewlines(stripComment(current));

					//ignore blank lines
					if (isBlank(current))
						continue;

					if (current.startsWith("//"))
						current = "";
					else if (current.startsWith("<"))
						current = "";

					lines[i] = current;

				}
			} else if (ac != null) {
				String body = msg + "\n ----- " + MessageResources.getMessage(286, strThread) + " -----";

				if (ac.isDisabled() == false && flagPrompt == true) {
					DialogUtil.showDialog(AppResources.getTitle(strThread), body, (ac == null ? null : (Component) ac.getComponent()), 60, null, null, strThread);
				}
			}
		} catch (Exception e) {
			jiLogManager.handleException(strThread, e);
		}

		return lines;
	}

	public static final String encodeSecret(

String strIn) throws Exception {
		if (isBlank(strIn) == false) {

			//does not encode URLs
			if (strIn.toLowerCase().startsWith("url:"))
				return strIn;

			if (cipher == null)
				cipher = new Encryptor();

			byte[] enc =
				cipher.encode(strIn.getBytes(), 0, true);

			String strS = new String(enc);

			strS = strS.toUpperCase();

			return strS;

		}

		return strIn;
	}

	public static final String encodeSecretSafe(

	String strIn) throws Exception {
		if (isBlank(strIn) == false) {

			//does not encode URLs
			if (strIn.toLowerCase().startsWith("url:"))
				return strIn;

			try {
				if (cipher == null)
					cipher = new Encryptor();

				byte[] data =
					cipher.encode(strIn.toUpperCase().getBytes(), true);

				return new String(data);

			} catch (Exception e1) {
				return strIn;
			}
		}

		return strIn;
	}

	/**
	 * Checks a password, either against the key itself or, for a key starting
	 * with "url:", against the answer of a password server
	 * @param inValue password entered
	 * @param keyname expected password or "url:" followed by the server path
	 * @param loader
	 * @param parent
	 * @param strFile
	 * @param listener
	 * @return true if the password is valid
	 */
	public static final boolean checkPassword(

	final String inValue,
		final String keyname,

		final AttachmentLoader loader,
		final Object parent,
		final String strFile,
		final ActivationListener listener) {

		if (!isBlank(inValue) && !isBlank(keyname)) {

			if (keyname.toLowerCase().startsWith("url:")) {//remote lookup

				String op = keyname.substring(4) + inValue;

				URL urlResponse;
				String val2;
				try {
					urlResponse = new URL(Config.getServerUrl(strFile), op);
					val2 = loader.beginFetchText(
						15,
						urlResponse,
						false,
						false,
						"",
						parent,
						listener,
						null);
				} catch (Exception mue) {
					DialogUtil.showError(mue, AppResources.getTitle(strFile), (Component) parent, 120, listener, strFile);
					return false;
				}

				//the response is returned as a file
				if (val2 != null) {

					try {
						DocumentSource ds =
							new DocumentSource(val2, false, false, 0, false, false, strFile);

						byte[] data = new byte[(int) ds.length()];

						ds.read(data);
						ds.close();
						ds = null;
						try {
							DocumentSource.delete(val2, strFile);
						} catch (Exception e) {
						}

						String responseText = new String(data);

						if (jiLogManager.isTraceNet())
							jiLogManager.logText(
								strFile,
								System.currentTimeMillis()
									+ "> NetPW: Response:"
									+ responseText);

						if (!isBlank(responseText)) {
							if (responseText.toLowerCase().indexOf("passwordok") >= 0) {
								if (jiLogManager.isTraceNet())
									jiLogManager.logText(strFile, System.currentTimeMillis() + "> NetPW: Response was PASSWORD OK!");

								return true;
							} else {
								if (jiLogManager.isTraceNet())
									jiLogManager.logText(strFile, System.currentTimeMillis() + "> NetPW: Response was INVALID PASSWORD!");

								return false;
							}
						} else {
							jiLogManager.logText(strFile, "Empty response from password server: "+keyname.substring(4));
							return false;
						}
					} catch (Exception ee) {
						DialogUtil.showError(ee, AppResources.getTitle(strFile), (Component) parent, 120, listener, strFile);
						return false;
					}
				}
				return false;
			}

			//local lookup
			return inValue.equals(keyname);
		}
		return false;
	}

	public static final boolean isLicensed(

	String strFile) {
		return Platform.isDebugMode()
			|| Platform.isKnownLicense(strFile)
			|| Platform.isEvaluation()
			|| isTrace();
	}

	public static final void clearOverride() {
		overrideSet = false;
		overrideValue = null;
	}

	public static final void setOverride(String override) {
		overrideSet = true;
		overrideValue = override;
	}

	public static final String getOverride() {
		return overrideValue;
	}

	public static final boolean hasOverride() {
		return overrideSet;
	}


	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedShorts run lengths, the first one is the start
	 * @param rawLength unpacked length
	 * @param rawSize scaled length, negative for rawLength
	 * @return unpacked bytes
	 */
	public static final byte[] unpackRuns(
		short[] packedShorts,
		int rawLength,
		int rawSize) {
		return unpackRunsScaled(packedShorts, rawLength, rawSize, 0);
	}

	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedShorts run lengths, the first one is the start
	 * @param rawLength unpacked length
	 * @param rawSize scaled length, negative for rawLength
	 * @param addSize extra bytes added to a scaled array
	 * @return unpacked bytes
	 */
	public static final byte[] unpackRunsScaled(
		short[] packedShorts,
		int rawLength,
		int rawSize,
		int addSize) {

		byte[] rawBits = new byte[rawLength];

		int current = 1;

		int index = 0;
		int size = packedShorts.length;

		if (rawSize < 0)
			rawSize = rawLength;

		if (size == 0)
			return new byte[rawSize];

		try {
			int cnt = 0;
			int cntOutside = 1;

			//first value is start
			cnt += packedShorts[0] & 0x0000FFFF;

			while (cnt < rawLength && cntOutside < size) {
				if (current == 1) {
					int total = cnt + (packedShorts[cntOutside] & 0x0000FFFF);
					for (int i = cnt; i < total; i++) {
						rawBits[i] = (byte) 0xFF; //ON

					}
					cnt = total;
				} else
					cnt += packedShorts[cntOutside] & 0x0000FFFF;

				current = 1 - current;
				cntOutside++;
			}

		} catch (Exception e) {
		}

		try {

			if (rawSize > 0 && rawLength != rawSize) {
				byte[] newBits = null;

				newBits = new byte[rawSize + addSize];

				for (int i = 0; i < rawSize; i++) {

					newBits[i] = rawBits[i * rawLength / rawSize];

				}
				rawBits = newBits;
			}
		} catch (Exception e) {
		}
	
		return rawBits;
	}

	/**
	 * Unpacks a compressed array of run lengths
	 * @param packedWithValue run lengths, the first one is the start
	 * @param length unpacked length
	 * @param rawWithValue scaled length
	 * @return unpacked bytes
	 */
	public static final byte[] expandBitmap(
		int[] packedWithValue,
		int length,
		int rawWithValue) {
		byte[] rawBits = new byte[length];
		int addbit = 1;
		int cnt = 0;
		cnt += packedWithValue[0] & 0x0000FFFF;
		int i = 1;
		int iMax = packedWithValue.length;


		try {
			for (; (cnt < length) && (i < iMax); i++) {
				if (addbit == 1) {

					int total = cnt + (packedWithValue[i] & 0x0000FFFF);

					for (int ii = cnt; ii < total; ii++) {
						rawBits[ii] = (byte) 0xFF;
					}

					cnt = total;
				} else
					cnt += (packedWithValue[i] & 0x0000FFFF);

				addbit = 1 - addbit;

			}
		} catch (Exception eee) {
		}

		//scale using linear conversion 		
		try {

			if (rawWithValue > 0 && length!= rawWithValue) {
				byte[] rawBits2 = new byte[rawWithValue];

				for (int ii = 0; ii < rawWithValue; ii++) {

					rawBits2[ii] = rawBits[ii * length / rawWithValue];
				}

				rawBits = rawBits2;
			}
		} catch (Exception cne) {
		}

		return rawBits;
	}

	/**
	 * Pack into byte arrays
	 * @param arrayARGB pixels packed into RGB
	 * @param width
	 * @param height
	 * @param typeBitmap -1 to set the bits of light pixels, else of dark ones
	 * @param pad32 true to pad rows to 32 bits
	 * @return
	 */
	public static final byte[] packBits(

	int[] arrayARGB,
		int width,
		int height,
		int typeBitmap,
		boolean pad32) {
		int cnt = 0;

		//bytes per row
		int wide = (width / 8);
		if (8 * wide != width)
			wide++;

		if (pad32) {
			int mod = wide % 4;
			if (mod > 0)
				wide = wide + 4 - mod;

		}

		byte[] packedBits = new byte[wide * height];

		try {
			int datasize = 0;
			boolean dark = true;
			int r, g, b;

			int value;

			dark = (typeBitmap == -1);

			int xlen = width;
			int bit = 0x80;
			cnt = -1;
			for (int y = 0; y < height; y++) {
				datasize = y * xlen;
				cnt = y * wide;
				bit = 0x80;

				for (int x = 0; x < xlen; x++) {
					value = arrayARGB[datasize + x];

					r = (value & 0x00ff0000) >> 16;
					g = (value & 0x0000ff00) >> 8;
					b = (value & 0x000000ff);

					if (dark == true) {

						if (r + g + b > (3 * 128)) {
							packedBits[cnt] = (byte) (packedBits[cnt] | bit);
						}

					} else
					if ((r + g + b) < (3 * 128)) {

						packedBits[cnt] = (byte) (packedBits[cnt] | bit);

					}

					bit >>= 1;

					if (bit == 0) {
						bit = 0x80;
						cnt++;
					}

				}

			}
		} catch (Exception e) {
		}

		return packedBits;

	}

	public static final short[] encodeRuns(byte[] packedBits) {
		return encodeRunsPadded(packedBits, false);
	}

	/**
	 * Encodes bytes as run lengths of equal values
	 * @param packedBits
	 * @param typeDark true to start with an empty run
	 * @return run lengths
	 */
	public static final short[] encodeRunsPadded(

	byte[] packedBits,
		boolean typeDark) {
		int predecessor = 0; //off
		int value = 0;
		short countPredecessor = 0;

		short[] packedShorts = new short[2 + packedBits.length];

		int iMax = packedBits.length;
		int cntFull = 0;

		if(typeDark)packedShorts[ cntFull++ ]=0;
				
		for (int i = 0; i < iMax; i++) {
			value = packedBits[i];

			if (value != predecessor) {
				packedShorts[cntFull++] = countPredecessor;
				predecessor = value;
				countPredecessor = 1;
			} else
				countPredecessor++;
		}

		//final cleanup
		if (countPredecessor > 0)
			packedShorts[cntFull++] = countPredecessor;

		//resize
		short[] shortsCorrect= new short[cntFull]; 
		System.arraycopy( packedShorts,0,shortsCorrect,0,cntFull );
		return shortsCorrect;
	}

	/**
	 * Encodes palette pixels as run lengths of dark and light values
	 * @param imageSrc palette indexes
	 * @param factor brightness below which a pixel is dark
	 * @param argb palette
	 * @return run lengths
	 */
	public static final short[] thresholdRuns(

	byte[] imageSrc,
		int factor,
		int[] argb) {
		int predecessor = 0;
		short cnt = 0;
		int cntFull = 0;

		int value = 0, valueR, valueG, valueB;
		int tapeLength = imageSrc.length;

		short[] packedShorts =
			new short[tapeLength + 1];

		for (int i = 0; i < tapeLength; i++) {

			value = argb[imageSrc[i] & 0x000000FF];	

			valueR = (value & 0x00FF0000) >> 16;
			valueG = (value & 0x0000FF00) >> 8;
			valueB = (value & 0x000000FF);

			value = valueR + valueG + valueB;

			if (value /3 <factor ) {
				value = 0;
			} else
				value = 1;

			if (value != predecessor) {
				packedShorts[cntFull++] = cnt;

				cnt = 1;
				predecessor = value;
			} else
				cnt++;

		}

		//final cleanup
		if (cnt > 0)
			packedShorts[cntFull++] = cnt;

        //resize and check
        short[] shortsCorrect = new short[cntFull];
        System.arraycopy(packedShorts, 0, shortsCorrect, 0,
            shortsCorrect.length);
        packedShorts = shortsCorrect;
		return packedShorts;

	}

	/**
	 * @param loader
	 * @param docRoot
	 * @param name
	 * @param listener
	 * @return always null
	 */
	public static final String readResponse(

	AttachmentLoader loader,
		Object docRoot,
		String name,
		ActivationListener listener) {

        return null;

	}


	public static final String nullIfSameIgnoreCase(

String strThread, String strCompare) {

		if (strThread != null && strCompare != null) {

			if (strThread.toLowerCase().equals(strCompare.toLowerCase()))
				return null;
		}
		return strThread;

	}

	public static final Object buildUrlLong(

		Object path,
		String queryStr,
		long indexLong,
		String strPage,
		int number,
		boolean encode) {
		
		return buildUrl(
			path,
			queryStr,
			indexLong + "",
			strPage,
			number,
			encode);
	}

	/**
	 * Constructs a URL with the values following two parameter names replaced
	 * 
	 * @param path original URL
	 * @param queryStr name of the first parameter
	 * @param indexStr new value of the first parameter
	 * @param strPage name of the second parameter
	 * @param number new value of the second parameter
	 * @param encode true to put braces around the first value
	 * @return URL, or null on error
	 */
	public static final Object buildUrl(
		Object path,
		String queryStr,
		String indexStr,
		String strPage,
		int number,
		boolean encode) {

		try {
			String path2 = path.toString();
			String priString;
			String strMidPath;
			int position;
			int length;

			position =
				path.toString().toLowerCase(Locale.ENGLISH)
					.indexOf(
						queryStr.toLowerCase(Locale.ENGLISH));
	
			if( position==-1)position= path2.indexOf( queryStr );
			if (position >= 0) {
				priString = path2.substring(0, position + queryStr.length());
				strMidPath =
					path2.substring(
						position + queryStr.length(),
						path2.length());

				length = strMidPath.indexOf("&");

				if (length >= 0) {
					if (encode == true)
						path2 =
							priString
								+ "%7B"
								+ indexStr
								+ "%7D"
								+ strMidPath.substring(length);
					else
						path2 =
							priString
								+ indexStr
								+ strMidPath.substring(length);
				} else
					path2 =
						priString
							+ indexStr;
			}

			position =
				path2.toLowerCase(Locale.ENGLISH)
					.indexOf(
						strPage.toLowerCase(Locale.ENGLISH));
	
			if( position==-1)position= path2.indexOf( strPage );

			if (position >= 0) {

				priString = path2.substring(0, position + strPage.length());

				strMidPath =
					path2.substring(
						position + strPage.length(),
						path2.length());

				length = strMidPath.indexOf("&");

				if (length >= 0) {
					path2 =
						priString
							+ number
							+ strMidPath.substring(length);
				} else
					path2 = priString + number;
			}

			return new URL(path2);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public static final KeyMapping getAnnotationSet() {
		if (annotation == null)
			annotation = new KeyMapping();
		return annotation;
	}

	/**
	 * 
	 * @param note
	 * @param strSet
	 */
	public static final void setAnnotationSet(String[] note, String strSet) {
		annotation = new KeyMapping(note, strSet);
	}

	/**
	 * 
	 * @param rgbRaw
	 * @param strFile
	 * @return true if all pixels are gray
	 */
	public static final boolean isGrayscale( int[] rgbRaw, String strFile) {
		 
		boolean flag= true;
			
		try{	
			int step= -1;
			
			int ii = rgbRaw.length;
	
			int argb;
			int r,g,b;
			
			for(int i=0; i<ii; i++){
	
				argb = rgbRaw[i];
				
				//JUST EXIT EARLY
				r = (argb & 0x00ff0000)>>16;
				g = (argb & 0x0000ff00)>>8;
				b = (argb & 0x000000ff);
				if(r!=g ){
					return false;
				}if(r!=b ){
					return false;
				} if( g!=b ){
					return false;
					
				}
					
			}
		}catch(Exception e){
			jiLogManager.handleException( strFile, e );
		}
		return flag;
	}



	public static final boolean isGrayscaleRamp( int[] rgbRaw) {
		 
		boolean flag= true;
			
		try{	
			int ii = rgbRaw.length; 
		
		
			if(ii<255)return false;
			
			int argb;
			int r,g,b;


			
			int prior= -1;
			for(int i=0; i<ii; i++){		
	
				argb = rgbRaw[i];	
				
				r = (argb & 0x00ff0000)>>16;
				g = (argb & 0x0000ff00)>>8;
				b = (argb & 0x000000ff);
				if(r!=g ){
					return false;
				}if(r!=b ){
					return false;
				}
				if(i>0){
					if( prior==argb)
						return false;
				}
				prior=argb;				
					
			}
		}catch(Exception e){
		
		}
		return flag;
	}


	public static final boolean hasAtMostTwoColors(

int[] rgbRaw) {

		boolean flag = true;

		try {
			int ii = rgbRaw.length;

			int argb;
			int r, g, b;

			int[] rgbAccepted = new int[ii];
			int cntColors = 0;

			boolean flagOK = false;
			for (int i = 0; i < ii; i++) {

				argb = rgbRaw[i];

				if (argb != 0) {
					//JUST EXIT EARLY
					r = (argb & 0x00ff0000) >> 16;
					g = (argb & 0x0000ff00) >> 8;
					b = (argb & 0x000000ff);

					if ((r != 255 || g != 255 || b != 255) && r != b)
						return false;

				}

				//look for the color among the ones found so far
				flagOK = false;
				for (int z = 0; z < ii; z++)
					if (rgbAccepted[z] == argb) {
						flagOK = true;
						break;
					}

				if (flagOK == false) {
					rgbAccepted[cntColors++] = argb;
					if (cntColors > 2)
						return false;
				}
			}
		} catch (Exception e) {
		}
		return flag;
	}


}
