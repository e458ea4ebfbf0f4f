/*
 * Stand-in for the maker's web infrastructure class Telneno.Infra.Navegador (not served): the browser, its
 * version and its operating system, worked out from the request's User-Agent header.
 */
package Telneno.Infra;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class Navegador {

    private static final String[] MOVILES = {"Mobile", "Android", "iPhone", "iPad", "Windows Phone", "BlackBerry", "Opera Mini"};

    private final String userAgent;
    private int tipo;
    private int version;
    private int release;

    public Navegador(HttpServletRequest request) {
        String ua = request.getHeader("User-Agent");
        userAgent = ua == null ? "" : ua;
        if (!leer(1, "MSIE (\\d+)\\.(\\d+)") && !(userAgent.contains("Trident/") && leer(1, "rv:(\\d+)\\.(\\d+)"))
                && !leer(4, "Opera[/ ](\\d+)\\.(\\d+)") && !leer(7, "(?:Chrome|CriOS|Edg)/(\\d+)\\.(\\d+)")
                && !leer(3, "Firefox/(\\d+)\\.(\\d+)") && !leer(2, "Netscape\\d?/(\\d+)\\.(\\d+)")
                && !leer(5, "Version/(\\d+)\\.(\\d+).*Safari") && !(userAgent.contains("Gecko/") && leer(3, "rv:(\\d+)\\.(\\d+)"))
                && !(!userAgent.contains("compatible") && leer(2, "^Mozilla/(4)\\.(\\d+)"))) {
            tipo = 0;
        }
    }

    private boolean leer(int tipoNavegador, String patron) {
        Matcher m = Pattern.compile(patron).matcher(userAgent);
        if (!m.find()) {
            return false;
        }
        tipo = tipoNavegador;
        version = Integer.parseInt(m.group(1));
        release = Integer.parseInt(m.group(2));
        return true;
    }

    /** 1 Internet Explorer, 2 Netscape, 3 Mozilla/Firefox, 4 Opera, 5 Safari, 7 Chrome/Edge, 0 unknown. */
    public int getTipo() {
        return tipo;
    }

    public Integer getVersion() {
        return Integer.valueOf(version);
    }

    /** The minor version: 7 for Mozilla rv:1.7, 5 for MSIE 5.5, 78 for Netscape 4.78. */
    public Integer getRelease() {
        return Integer.valueOf(release);
    }

    public SistemaOperativo getSistemaOperativo() {
        return new SistemaOperativo(userAgent);
    }

    public boolean isMovil() {
        for (String movil : MOVILES) {
            if (userAgent.contains(movil)) {
                return true;
            }
        }
        return false;
    }
}
