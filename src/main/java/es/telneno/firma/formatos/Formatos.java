package es.telneno.firma.formatos;

/**
 * <p>
 * <b>Descripci&oacute;n:&nbsp;</b><br/>
 * </p>
 * <p>
 * Clase que lista como atributos constantes, los formatos de firma soportados:
 * { PKCS7 ,CMS , PDF, PDF_PKCS7, XMLDSig,CADES, XADES}  
 * </p>
 * 
 */
public class Formatos
{
	/** Formato de firma PKCS7.*/
	public final static int PKCS7 = 0;
	
	/** Formato de firma CMS es el mismo que PKCS7. */
	public final static int CMS = 1; // Es el mismo que PKCS7    
	
	/** Formato de firma PDF.*/
	public final static int PDF = 11;	
    
	/** Formato de firma PDF_PKCS7.*/
    public final static int PDF_PKCS7 = 12;
	
    /** Formato de firma PDF con C&oacute;digo Seguro de Verificaci&oacute;n (CVD).*/
    public final static int PDF_CVD = 13;
    
	/** Formato de firma PDF CVD con PKCS7.*/
	public final static int PDF_CVD_PKCS7 = 14;
    
    /** Formato de firma XMLDSig.*/
	public final static int XMLDSIG = 20;
    
	/** Formato de firma XAdES_BES.*/
	public final static int XADES_BES = 21;
	
	/** Formato de firma XAdES_T.*/
	public final static int XADES_T = 22;
	
	/** Formato de firma XAdES_C.*/
	public final static int XADES_C = 23;
	
	/** Formato de firma XAdES_XL.*/	
	public final static int XADES_XL = 24;
		
	/** Formato de firma XAdES_A.*/	
	public final static int XADES_A = 25;
	
	/** Formato de firma CaDES_BES.*/
	public final static int CADES_BES = 30;	

	/** Constante que inicia el servicio al primer paso del proceso de firma de documentos PDF.*/
	public final static int DOS_PASOS_PDF = 40;
	
	/** Constante que inicia el servicio al primer paso del proceso de firma de documentos PDF CVD con PKCS7.*/
	public final static int DOS_PASOS_PDF_PIE = 41;
	
	/** Cuando no se especifique el modelo de la firma XML y su formato es 
	 * distinto de XML, se considerar&aacute; MODELO IMPLICITO. EN otro caso, el implicito es ENVELOPED. */
	public final static int MODO_IMPLICITO= 1;
	
	/** Cuando los par&aacute;metros de entrada de los servicios de Firmador contemplan 
	 * un modo, su opci&oacute;n por defecto ser&aacute; MODO EXPLICITO. Es aplicable s&oacute;lo en firmas CADES*/
	public final static int MODO_EXPLICITO= 2;
	/** Constante que indica que aplica un modelo de firma E/ENVELOPING XMLDSig o XAdES*/
	public final static int MODELO_ENVELOPING = 33;
	
	/** Constante que indica que aplica un modelo de firma ENVELOPED XMLDSig o XAdES*/
	public final static int MODELO_ENVELOPED = 44;
	
	/** Constante que indica que aplica un modelo de firma INTERNALLY DETACHED de XAdES*/
	public final static int MODELO_INTERNALLY_DETACHED = 55;
	
	public static String toString(int _formato)
	{
		switch (_formato)
		{
			case Formatos.PKCS7:
				return "PKCS7";
			case Formatos.CMS:
				return "CMS";
			case Formatos.PDF:
				return "PDF";
			case Formatos.PDF_PKCS7:
				return "PDF_PKCS7";
			case Formatos.XMLDSIG:
				return "XMLDSIG";
			case Formatos.XADES_BES:
				return "XADES-BES";
			case Formatos.XADES_T:
				return "XADES-T";
			case Formatos.XADES_C:
				return "XADES-C";
			case Formatos.XADES_XL:
				return "XADES-XL";
			case Formatos.XADES_A:
				return "XADES-A";
			case Formatos.CADES_BES:
				return "CADES-BES";
			case Formatos.PDF_CVD:
				return "PDF_CVD";
			case Formatos.PDF_CVD_PKCS7:
				return "PDF_CVD_PKCS7";
			case Formatos.DOS_PASOS_PDF:
				return "PDF-2PASOS";
			case Formatos.DOS_PASOS_PDF_PIE:
				return "PDF-2PASOS-PIE";
			default:
				return "-1";
		}
	}
}
