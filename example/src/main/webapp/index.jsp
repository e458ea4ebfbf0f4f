<%@ page contentType="text/html; charset=UTF-8" import="es.telneno.firma.GeneradorDatosAFirmar" %>
<%@ taglib uri="http://telneno.es/firma" prefix="firma" %>
<%
    // The text to sign is built from the form's fields; verificar.jsp builds it again from the post.
    String expediente = "Solicitud 2026/001";
    String importe = "150.00";
    GeneradorDatosAFirmar datos = new GeneradorDatosAFirmar();
    datos.anadir(expediente);
    datos.anadir(importe);
%>
<html><head><title>Firma de una solicitud</title></head><body>
<h1>Firma de una solicitud</h1>
<form method="post" action="verificar.jsp" onsubmit="return __firmar();">
  <input type="hidden" name="expediente" value="<%= expediente %>"/>
  <input type="hidden" name="importe" value="<%= importe %>"/>
  <p>Expediente <%= expediente %>, importe <%= importe %></p>
  <firma:firma campoFirma="firma" elemento="<%= datos.getElementoFirmable() %>"/>
  <input type="submit" value="Firmar"/>
</form>
<p><a href="multiple.jsp">Firma de varios documentos</a> | <a href="https://localhost:8443/ejemplo/usuario.jsp">Mis datos (certificado de cliente)</a></p>
</body></html>
