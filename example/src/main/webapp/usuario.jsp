<%@ page contentType="text/html; charset=UTF-8"
    import="es.telneno.certificados.DatosUsuario, es.telneno.certificados.DatosUsuarioWeb" %>
<html><head><title>Mis datos</title></head><body>
<h1>Datos del certificado de cliente</h1>
<%
    try {
        DatosUsuario usuario = DatosUsuarioWeb.getInstance(request);
        if (usuario == null) {
            throw new Exception("el navegador no ha presentado certificado");
        }
%>
<p>Nombre: <span class="nombre"><%= usuario.getNombre() %></span></p>
<p>NIF: <span class="nif"><%= usuario.getNif() %></span></p>
<%
    } catch (Exception e) {
%>
<p class="error">Sin certificado de cliente reconocido: <%= e.getMessage() %></p>
<%
    }
%>
</body></html>
