package es.telneno.firma.properties;

/**
 * Declares no fields or methods.
 */
public class Prop {
}
