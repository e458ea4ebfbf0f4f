/*
 * Folds every added value into one running SHA1 digest instead of keeping the data, so the signed
 * content is a base64 digest, not the values themselves. Each overload writes its value's raw
 * bytes with no separator, so only the order and the bytes of the values matter. All overloads
 * update the same digest held by the inner element, and that element reads the result after every
 * value has been added.
 */
package es.telneno.firma;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import sun.misc.BASE64Encoder;

public class GeneradorDatosAFirmarResumen implements Serializable {
	/**
	 * Each stream read asks for at most this many bytes, so memory use stays fixed however large a
	 * file or URL is.
	 */
	private static final int CHUNK_SIZE = 512;

	protected ElementoFirmableImpl elemento;

	public GeneradorDatosAFirmarResumen() {

		try {
			elemento = new ElementoFirmableImpl( );
		} catch( NoSuchAlgorithmException nsae ) {
			// Only the exception message is kept. A missing SHA1 provider therefore appears to the
			// caller as an unchecked failure when the object is built.
			throw new RuntimeException( nsae.getMessage( ) );
		}
	}


	public ElementoFirmable getElementoFirmable( ) {
		return elemento;
	}


	public void anadir( String cadena ) {
		if ( cadena != null ) {
			// A null string is skipped and adds nothing. getBytes() uses the platform default
			// charset, so the digest of non-ASCII text depends on the JVM's settings.
			elemento.digest.update( cadena.getBytes( ) );
		}
	}


	public void anadir( int entero ) throws IOException {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream( 2 );
			dos = new DataOutputStream( baos );
			// writeInt always emits four big-endian bytes whatever the buffer's initial size. For
			// example, 1 is hashed as 00 00 00 01.
			dos.writeInt( entero );
			elemento.digest.update( baos.toByteArray( ) );
		} finally {
			if ( dos != null ) {
				dos.close( );
				dos = null;
			}
			if ( baos != null ) {
				baos.close( );
				baos = null;
			}
		}
	}


	public void anadir( long largo ) throws IOException {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream( 4 );
			dos = new DataOutputStream( baos );
			// writeLong emits eight big-endian bytes, so a long is hashed differently from the
			// same number added as an int.
			dos.writeLong( largo );
			elemento.digest.update( baos.toByteArray( ) );
		} finally {
			if ( dos != null ) {
				dos.close( );
				dos = null;
			}
			if ( baos != null ) {
				baos.close( );
				baos = null;
			}
		}
	}


	public void anadir( double doble ) throws IOException {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream( 8 );
			dos = new DataOutputStream( baos );
			dos.writeDouble( doble );
			elemento.digest.update( baos.toByteArray( ) );
		} finally {
			if ( dos != null ) {
				dos.close( );
				dos = null;
			}
			if ( baos != null ) {
				baos.close( );
				baos = null;
			}
		}
	}


	public void anadir( float flotante ) throws IOException {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream( 4 );
			dos = new DataOutputStream( baos );
			dos.writeFloat( flotante );
			elemento.digest.update( baos.toByteArray( ) );
		} finally {
			if ( dos != null ) {
				dos.close( );
				dos = null;
			}
			if ( baos != null ) {
				baos.close( );
				baos = null;
			}
		}
	}


	public void anadir( Date fecha ) throws IOException {
		if ( fecha != null ) {
			// A date is hashed as its epoch milliseconds through the long overload. A null date is
			// skipped.
			anadir( fecha.getTime( ) );
		}
	}


	public void anadir( java.sql.Date fecha ) throws IOException {
		if ( fecha != null ) {
			anadir( fecha.getTime( ) );
		}
	}


	public void anadir( byte[] bytes ) throws IOException {
		elemento.digest.update( bytes );
	}


	public void anadir( InputStream stream ) throws IOException {
		byte data[] = new byte[ CHUNK_SIZE ];
		int length = -1;
		// The loop ends when read returns -1 at end of stream. This method leaves the stream open,
		// and the File and URL overloads close it themselves.
		while( ( length = stream.read( data, 0, CHUNK_SIZE ) ) > 0 ) {
			elemento.digest.update( data, 0, length );
		}
	}


	public void anadir( File archivo ) throws IOException, FileNotFoundException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( archivo );
			anadir( fis );
		} finally {
			try {
				if ( fis != null )
					fis.close( );
			} catch ( Throwable throwable ) {}
		}
	}


	public void anadir( URL url ) throws IOException {
		InputStream is = null;
		try {
			is = url.openStream( );
			anadir( is );
		} finally {
			try {
				if ( is != null )
					is.close( );
			} catch ( Throwable throwable ) {}
		}
	}


	protected class ElementoFirmableImpl implements ElementoFirmable {

		private static final String DIGEST_ALG = "SHA1";

		protected MessageDigest digest;

		protected ElementoFirmableImpl() throws NoSuchAlgorithmException {
			digest = MessageDigest.getInstance( DIGEST_ALG );
		}

		@Override
		public String getDatosAFirmar( ) {
			// MessageDigest.digest() resets the digest. A second call therefore returns the hash
			// of whatever was added after the first call, not the same value again.
			return new BASE64Encoder( ).encode( digest.digest( ) );
		}
	}

}
