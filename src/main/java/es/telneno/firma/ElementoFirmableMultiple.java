package es.telneno.firma;

import es.telneno.firma.formatos.SignatureConfiguration;

  /**
   * Clase auxiliar contenedora de la información de un elemento firmable,
   * para ser utilizado con el componente de firma múltiple
   *
   */
  public class ElementoFirmableMultiple {
    /**
     * The fields are public, so the setters, including the null check on the data to sign, can be
     * bypassed. formato starts at 0 and the rest start at null.
     */
    public int formato=0;
    public ElementoFirmable contenidoAfirmar=null;
    public String resultadoFirmado=null;
    public SignatureConfiguration miConfiguracion=null;

    public ElementoFirmableMultiple() {
    }

    /**
     * Asigna el formato en el que se debe firmar el elemento
     * @param _formato int
     */
    public void setFormato(int _formato) {
      this.formato=_formato;
    }

    /**
     * Getter del formato de firma
     * @return int
     */
    public int getFormato() {
      return this.formato;
    }

    /**
     * Asigna los datos del elemento firmable que va a ser firmado
     * @param _contenidoAfirmar ElementoFirmable
     */
    public void setDatosAfirmar(ElementoFirmable _contenidoAfirmar) throws ExcepcionCriptografica{
      // A null value is rejected with ExcepcionCriptografica, and the previously assigned data is
      // kept.
      if (_contenidoAfirmar==null) {
        throw new ExcepcionCriptografica("Error al procesar los datos a firmar. No se puede completar el lanzamiento del componente de firma");
      }
      this.contenidoAfirmar = _contenidoAfirmar;
    }

    /**
     * getter de los datos a afirmar
     * @return ElementoFirmable
     */
    public ElementoFirmable getDatosAfirmar() {
      return this.contenidoAfirmar;
    }

    /**
     * Setter de los datos firmados que son devueltos por el componente de firma
     * @param _resultadoFirmado String
     */
    public void setDatosFirmados(String _resultadoFirmado) {
      // Stored as given, with no null check.
      this.resultadoFirmado = _resultadoFirmado;
    }

    /**
     * getter de los datos firmados
     * @return String
     */
    public String getDatosFirmados() {
      return this.resultadoFirmado;
    }

    /**
     * No validation is done here, and null is accepted.
     */
    public void setSignatureConfiguration(SignatureConfiguration _miConfiguracion) {
      this.miConfiguracion = _miConfiguracion;
    }

    public SignatureConfiguration getSignatureConfiguration() {
      return this.miConfiguracion;
    }
  }
