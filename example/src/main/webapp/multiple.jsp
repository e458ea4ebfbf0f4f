<%@ page contentType="text/html; charset=UTF-8" import="es.telneno.firma.*" %>
<%@ taglib uri="http://telneno.es/firma" prefix="firma" %>
<%
    GeneradorDatosAFirmarMultiple documentos = new GeneradorDatosAFirmarMultiple();
    for (String texto : new String[] {"Acta de la reunion 12", "Anexo de presupuesto 12"}) {
        GeneradorDatosAFirmar datos = new GeneradorDatosAFirmar();
        datos.anadir(texto);
        ElementoFirmableMultiple documento = new ElementoFirmableMultiple();
        documento.setDatosAfirmar(datos.getElementoFirmable());
        documentos.anadirElementoFirmable(documento);
    }
%>
<html><head><title>Firma de varios documentos</title></head><body>
<h1>Firma de varios documentos</h1>
<form method="post" action="verificar_multiple.jsp">
  <firma:firmaMultiple campoFirma="firmas" elementoMultiple="<%= documentos %>"/>
  <input type="submit" value="Firmar"/>
</form>
</body></html>
