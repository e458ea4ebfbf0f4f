<%@ page contentType="text/html; charset=UTF-8"
    import="es.telneno.firma.*, es.telneno.certificados.DatosUsuario" %>
<html><head><title>Firmas recibidas</title></head><body>
<h1>Firmas recibidas</h1>
<%
    GeneradorDatosAFirmarMultiple recibidos = new GeneradorDatosAFirmarMultiple("firmas", request);
    for (ElementoFirmableMultiple documento : recibidos.getElementoMultiple()) {
        String texto = documento.getDatosAfirmar().getDatosAFirmar();
        try {
            Firmador firmador = FirmadorFactory.getInstance(documento.getDatosFirmados(), documento.getFormato());
            firmador.verifica(documento.getDatosAfirmar());
            DatosUsuario firmante = firmador.getDatosFirmantes()[0];
%>
<p class="documento">"<%= texto %>": firma válida de <%= firmante.getNombre() %>, NIF <%= firmante.getNif() %></p>
<%
        } catch (Exception e) {
%>
<p class="error">"<%= texto %>": firma no válida: <%= e.getMessage() %></p>
<%
        }
    }
%>
</body></html>
