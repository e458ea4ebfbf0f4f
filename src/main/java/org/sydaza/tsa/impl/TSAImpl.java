package org.sydaza.tsa.impl;

import org.sydaza.tsa.DatosTSA;
import org.sydaza.tsa.TSA;
import org.sydaza.tsa.excepciones.TSAValidationException;
import org.sydaza.tsa.util.TSAUtil;

/**
 * Clase abstracta de la que heredan las implementaciones concretas de la
 * interfaz TSA para la Generación y Validación de Selladores de Tiempo.
 *
 */
public abstract class TSAImpl
    implements TSA
{

    /**
     * Valida un sellado de tiempo.
     *
     * @param _tokenBase64 Blob en formato Base64 que contiene el sellado de
     *                     tiempo.
     * @param _bytesOriginales   Bytes originales sobre los que se ha generado
     *                     el sellado de tiempo.
     * @return DatosTSA
     * @throws TSAValidationException
     */
    @Override
    public DatosTSA validarSelladoTiempo(String _tokenBase64,
                                         byte[] _bytesOriginales)
    throws TSAValidationException
    {
        if (_tokenBase64.toUpperCase().indexOf("TIMESTAMP") != -1)
        {
            return TSAUtil.validarSelladoTiempoXML(_tokenBase64,
                                                   _bytesOriginales);
        }
        else
        {
            return TSAUtil.validarSelladoTiempoRFC3161(_tokenBase64,
                                                       _bytesOriginales);
        }
    }


}
