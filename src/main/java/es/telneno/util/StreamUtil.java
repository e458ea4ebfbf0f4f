/*
 * Static helpers that move bytes and text between streams, files, strings and byte arrays, plus
 * Base64 encoding into a single line. copy(InputStream, OutputStream) holds the shared read/write
 * loop; copy(File, File) opens both files and delegates to it, and move copies and then deletes.
 * Streams passed in by the caller are never closed here; only the file-based methods close what
 * they open.
 */
package es.telneno.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;

import sun.misc.BASE64Encoder;

public class StreamUtil {

	private static final int CHUNK_SIZE = 1024;
	
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] data = new byte[CHUNK_SIZE];

		int length = -1;
		while ((length = is.read(data, 0, CHUNK_SIZE)) > 0) {
			// Writes only the bytes actually read, since the last chunk is usually shorter than
			// CHUNK_SIZE.
			os.write(data, 0, length);
		}
	}
	
	public static void copy(File i, File o) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(i);
			os = new FileOutputStream(o);
			
			copy(is, os);

		} finally {
			if (is != null) is.close();
			if (os != null) os.close();
		}
	}
	
	public static void move(File i, File o) throws IOException {
		copy(i,o);
		// The source is deleted only after copy returns, so if copying throws, the source file
		// stays.
		i.delete();
	}

	public static String isToString(InputStream is) throws IOException {
		return isToString(is, "UTF-8");
	}
	
	/**
	 * The stream is decoded as a whole with the given charset name, so a character split between
	 * two reads stays whole. An unknown name throws UnsupportedEncodingException.
	 */
	public static String isToString(InputStream is, String alfabeto) throws IOException {
	    StringWriter sw = new StringWriter();
	    Reader lector = new InputStreamReader(is, alfabeto);
	    char buf[] = new char[32000];
	    int leidos = 0; 
	    
	    while ((leidos=lector.read(buf)) != -1)
	        sw.write(buf,0,leidos);
	    
	    sw.flush();
	    return sw.toString();

	}
	
	/**
	 * Strips every platform line separator the encoder inserts, so "aaaa\nbbbb" becomes
	 * "aaaabbbb".
	 */
	public static StringBuffer codifica64( byte[] bytes ) 
	{ 
		String	CLRF		= System.getProperty("line.separator");
		String	cadena;
		int		oldpos,pos;
		StringBuffer	buf;
		
		cadena = new BASE64Encoder().encode( bytes ); 
		buf		= new StringBuffer((int)(cadena.length()*0.95));
		pos		= 0;
		oldpos	= 0;
		while ( (pos=cadena.indexOf(CLRF, oldpos))>= 0 ){
			buf.append(cadena.substring(oldpos, pos));
			// Skips the whole separator, which is two characters for "\r\n".
			oldpos = pos+CLRF.length();
		}
		// Appends the text after the last separator; nothing is added if the output ends with one.
		if (cadena.length()>oldpos) {
			buf.append(cadena.substring(oldpos));
		}
		return buf;
	}

	  public static byte[] streamToByteArray(InputStream stream) throws IOException {
		    // A null stream yields null instead of an exception.
		    if (stream == null)
		      return null;
		    
		    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		    byte[] buffer = new byte[CHUNK_SIZE];
		    int c = 0;
		    while ((c = stream.read(buffer)) > 0)
		      byteArray.write(buffer, 0, c);
		    byteArray.flush();

		    return byteArray.toByteArray();
		  }
}
