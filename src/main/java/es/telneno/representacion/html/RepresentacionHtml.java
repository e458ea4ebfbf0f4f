/*
 * Contract for objects that can render themselves as an HTML string.
 */
package es.telneno.representacion.html;

public interface RepresentacionHtml {
	public String getHtml();
}
