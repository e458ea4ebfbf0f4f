<%@ page contentType="text/html; charset=UTF-8"
    import="es.telneno.firma.*, es.telneno.certificados.DatosUsuario" %>
<html><head><title>Firma recibida</title></head><body>
<h1>Firma recibida</h1>
<%
    GeneradorDatosAFirmar datos = new GeneradorDatosAFirmar();
    datos.anadir(request.getParameter("expediente"));
    datos.anadir(request.getParameter("importe"));
    try {
        Firmador firmador = FirmadorFactory.getInstance(request.getParameter("firma"));
        firmador.verifica(datos.getElementoFirmable());
        for (DatosUsuario firmante : firmador.getDatosFirmantes()) {
%>
<p class="firmante">Firma válida de <span class="nombre"><%= firmante.getNombre() %></span>,
   NIF <span class="nif"><%= firmante.getNif() %></span></p>
<%
        }
    } catch (Exception e) {
%>
<p class="error">Firma no válida: <%= e.getMessage() %></p>
<%
    }
%>
</body></html>
