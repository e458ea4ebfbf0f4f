package es.telneno.firma.properties;

/**
 * Clase de referencia para cargar los ficheros de propiedades de este paquete.
 */
public class Prop {
}
