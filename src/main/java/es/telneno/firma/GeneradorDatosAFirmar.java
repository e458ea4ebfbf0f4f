package es.telneno.firma;

import es.telneno.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.tsa.impl.TSAAfirmaImpl;

import sun.misc.BASE64Encoder;

/**
 *	Clase auxiliar en la generación de los datos de negocio que serán firmados:
 *  concatena los valores añadidos separándolos con el carácter '|'.
 *  Los datos binarios se codifican en base64.<br>
 *
 *  @see ElementoFirmable<br>
 */
public class GeneradorDatosAFirmar implements Serializable {

    private static Logger oLog;

	/**
	 *	Constructor por defecto
	 */
	public GeneradorDatosAFirmar() { }

    static{
        oLog = null;
        try {
            LoggerFactory.configura("es/telneno/firma/properties/log4j.properties", TSAAfirmaImpl.class.getClassLoader());
            oLog = LoggerFactory.getLogger("MODULOFIRMA");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

	/**  	Caracter Separador */
	protected static final char separador = '|';

	/** Objeto que representa los datos a firmar */
	ElementoFirmableImpl elemento = new ElementoFirmableImpl( );


	/**
	 *	Recupera la referencia al elemento
	 *  que debe ser firmado
	 *
	 *@return  La referencia al elemento a ser firmado
	 */
	public ElementoFirmable getElementoFirmable( ) {
		return this.elemento;
	}


	/**
	 *	Añade datos al resto de la secuencia
	 *
	 *@param  cadena       valor a añadir
	 */
	public void anadir( String cadena ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( cadena );
	}


	/**
	 *	Añade datos al resto de la secuencia
	 *
	 *@param  entero       valor a añadir
	 */
	public void anadir( int entero ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( entero );
	}


	/**
	 *	Añade datos al resto de la secuencia
	 *
	 *@param  largo        valor a añadir
	 */
	public void anadir( long largo ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( largo );
	}


	/**
	 *	Añade datos al resto de la secuencia
	 *
	 *@param  doble        valor a añadir
	 */
	public void anadir( double doble ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( doble );
	}


	/**
	 *	Añade datos al resto de la secuencia
	 *
	 *@param  flotante     valor a añadir
	 */
	public void anadir( float flotante ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( flotante );
	}


	/**
	 *	Añade datos al resto de la secuencia (milisegundos de la fecha)
	 *
	 *@param  fecha        valor a añadir
	 */
	public void anadir( Date fecha ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( fecha.getTime( ) );
	}


	/**
	 *	Añade datos al resto de la secuencia (milisegundos de la fecha)
	 *
	 *@param  fecha        valor a añadir
	 */
	public void anadir( java.sql.Date fecha ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( fecha.getTime( ) );
	}


	/**
	 *	Añade datos al resto de la secuencia, codificados en base64
	 *
	 *@param  bytes        valor a añadir
	 */
	public void anadir( byte[] bytes ) throws IOException {
		anadeSeparador( );
		elemento.buffer.append( codifica64( bytes ) );
	}


	/**
	 *	Añade el contenido del stream al resto de la secuencia
	 *
	 *@param  stream           stream a leer
	 */
	public void anadir( InputStream stream ) throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream( );
			StreamUtil.copy( stream, baos );
			anadir( baos.toByteArray( ) );
		} finally {
			if ( baos != null ) {
				baos.close( );
				baos.reset( );
				baos = null;
			}
		}
	}


	/**
	 *	Añade el contenido del archivo al resto de la secuencia
	 *
	 *@param  archivo                archivo a leer
	 */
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


	/**
	 *	Añade el contenido de la URL al resto de la secuencia
	 *
	 *@param  url              url a leer
	 */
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


	/**
	 *	Añades el campo separador a la secuencia que será firmada
	 */
	protected void anadeSeparador( ) {
		if ( elemento.buffer.length( ) > 0 ) {
			try {
				elemento.buffer.append( separador );
			} catch ( Throwable t ) {
				// No se ha separado, continuar sin interrumpir
			}
		}
	}


	/**
	 *	Codifica los bytes en base64 "quitando saltos de linea"
	 *
	 *@param  bytes  bytes a codificar
	 *@return        StringBuffer
	 */
	protected StringBuffer codifica64( byte[] bytes ) {
		String CLRF = System.getProperty( "line.separator" );

		String cadena = new BASE64Encoder( ).encode( bytes );
		StringBuffer buf = new StringBuffer( ( int ) ( cadena.length( ) * 0.95 ) );
		int pos = 0;
		int oldpos = 0;
		while ( ( pos = cadena.indexOf( CLRF, oldpos ) ) >= 0 ) {
			buf.append( cadena.substring( oldpos, pos ) );
			oldpos = pos + CLRF.length( );
		}
		if ( cadena.length( ) > oldpos )
			buf.append( cadena.substring( oldpos ) );

		return buf;
	}


	/**
	 *  Implementación de la clase ElementoFirmableImpl
	 */
	protected class ElementoFirmableImpl implements ElementoFirmable {

		/** Buffer  interno de los datos a firmar */
		StringBuffer buffer;


		/**
		 *	Constructor por defecto
		 */
		public ElementoFirmableImpl( ) {
			buffer = new StringBuffer( );
		}


		/**
		 *	Devuelve en formato String los DATOS AFIRMAR
		 *
		 *@return    los datos a firmar
		 */
		@Override
		public String getDatosAFirmar( ) {
            if( oLog.isDebugEnabled() ) oLog.debug("Datos originales asignados" + buffer.toString());
			return buffer.toString( );
		}
	}

}
