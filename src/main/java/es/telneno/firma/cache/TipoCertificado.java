package es.telneno.firma.cache;

import java.io.Serializable;

/**
 * Clase enumeradora que define los tipos de certificados
 */
public enum TipoCertificado implements Serializable {
    FISICO("0", "Persona física"),
    JURIDICO("1", "Persona jurídica"),
    COMPONENTES("2", "Componentes"),
    SEDE("3", "Certificado de Sede"),
    SELLO("4", "Certificado de Sello"),
    EMPLEADO("5", "Empleado público");

    /**
     * El tipo de certificado
     */
    private String tipo = "";
    /**
     * La denominación del tipo de certificado
     */
    private String tipoDen = "";

    //construcción
    private TipoCertificado(String _tipo, String _tipoDen) {
        tipo = _tipo;
        this.tipoDen = _tipoDen;
    }

    /**
     * Getter del tipo de certificado
     *
     * @return String
     */
    public String getTipo() {
        return tipo;
    }

    /**
     * Setter del tipo de certificado
     *
     * @param tipo String
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Getter de la denominación del tipo de certificado
     *
     * @return String
     */
    public String getTipoDen() {
        return tipoDen;
    }

    /**
     * Setter de la denominación del tipo de certificado
     *
     * @param tipoDen String
     */
    public void setTipoDen(String tipoDen) {
        this.tipoDen = tipoDen;
    }

    /**
     * Permite recuperar el enumerado para el tipo de certificado introducido
     *
     * @param _tipo the tipo of the certificado
     * @return el enumerado correspondiente al tipo
     */
    public static TipoCertificado getDenominacionFromTipo(String _tipo) {
        TipoCertificado oTipo = null;
        for (TipoCertificado o : values()) {
            if (o.getTipo().equalsIgnoreCase(_tipo)) {
                oTipo = o;
                break;
            }
        }
        return oTipo;
    }
}
