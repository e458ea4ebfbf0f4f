package es.telneno.firma;

import Telneno.Infra.Navegador;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import sun.misc.BASE64Decoder;

/**
 *	Clase auxiliar que agrupa varios elementos firmables junto con sus firmas.
 */
public class GeneradorDatosAFirmarMultiple implements Serializable {

	/** Id de Serializable */
	private static final long serialVersionUID = 6909004785024205720L;
	
	/** Objetos que representan los datos a firmar */
	Vector<ElementoFirmableMultiple> elementosFirmables = new Vector<ElementoFirmableMultiple>( );


	/**
	 *	Constructor por defecto
	 */
	public GeneradorDatosAFirmarMultiple( ) { }
	
	/**
	 *	Constructor a partir de los parámetros del request
	 */
	public GeneradorDatosAFirmarMultiple( final String _campoFirma, final HttpServletRequest _request ) throws ExcepcionCriptografica, IOException {
		boolean bSalir = false;
		int nContador = 0;
		BASE64Decoder oDec = new BASE64Decoder( );
		boolean isMovil = new Navegador(_request).isMovil( );
		while(!bSalir){
			String cRespuesta = _request.getParameter( _campoFirma + "_" + nContador);
			String cEntrada = _request.getParameter( "original_" +_campoFirma + "_" + nContador);
			if(cRespuesta != null){
				ElementoFirmableMultiple oEle = new ElementoFirmableMultiple();
				if(cEntrada != null){
					GeneradorDatosAFirmar oGen = new GeneradorDatosAFirmar();
					oGen.anadir( isMovil? new String( oDec.decodeBuffer( cEntrada ) ) : cEntrada );
					oEle.setDatosAfirmar( oGen.getElementoFirmable( ) );
				}
				oEle.setFormato( Integer.parseInt( _request.getParameter( "formato_" + nContador) ) );
				oEle.setDatosFirmados( cRespuesta );
				elementosFirmables.add( oEle );
			} else {
				bSalir = true;
			}							
			nContador++;
		}
	}


	/**
	 *	Añade el ElementoMultiple
	 *
	 *@param  _elemento objeto a firmar
	 */
	public void anadirElementoFirmable( final ElementoFirmableMultiple _elemento ) throws IOException {
		elementosFirmables.add(_elemento );
	}


	/**
	 *	Obtiene el vector de ElementoMultiple
	 *
	 */
	public Vector<ElementoFirmableMultiple> getElementoMultiple( ){
		return elementosFirmables;
	}


	/**
	 *	Asigna el vector de ElementoMultiple
	 *
	 */
	public void setElementoMultiple( final Vector<ElementoFirmableMultiple> _elementosFirmables) {
		this.elementosFirmables = _elementosFirmables;
	}

}
