package es.telneno.util;

public class StringUtil
{
	//************************************************************************
	// Funcion para sustituir un texto por otro dentro de otra cadena de texto 
	public static String sustiTexto(String cCadena,String cSusti,String cPor)
	{
		int nLonSusti = cSusti.length();
		int nLonPor = cPor.length(); 
		int nPos = 0;

		StringBuffer cResul = new  StringBuffer(cCadena);

		// An empty search string returns the input unchanged, since it would match at every
		// position.
		if (!cSusti.equals("")) {
			do { // ....hasta que no hayamos recorrido toda la cadena
				nPos = cResul.toString().indexOf(cSusti, nPos);
				if (nPos > -1) {
					cResul.replace( nPos, nPos +  nLonSusti,  cPor);
					// The search resumes after the inserted text, so a replacement containing the
					// search text is not replaced again: "a" to "aa" in "ab" gives "aab".
					nPos = nPos + nLonPor;
				}
			}  while (nPos > -1); 
			return  cResul.toString();
		}
		else 
			return  cCadena;
	}

	public static String limpiarCaracteresEscape(String _cadena) 
	{
		String cResultado ="";
		
		cResultado = sustiTexto(_cadena, "&lt;", "<");
		cResultado = sustiTexto(cResultado, "&gt;", ">");
		// &amp; se sustituye el ultimo para no deshacer dos veces un texto como &amp;lt;
		cResultado = sustiTexto(cResultado, // cadena a procesar 
								"&amp;", // buscar 
								"&"); // y sustituir por  
		
		return cResultado;
	}
	
	
}
