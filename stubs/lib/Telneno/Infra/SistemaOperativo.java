/*
 * Stand-in for the maker's web infrastructure class Telneno.Infra.SistemaOperativo (not served): the
 * operating system a User-Agent header names.
 */
package Telneno.Infra;

public class SistemaOperativo {

    /** Name of each type, indexed by getTipo(). */
    public static String[] caracterizacion = {"desconocido", "windows", "mac", "unix", "linux"};

    private final int tipo;

    /** 1 Windows, 2 Mac (and iOS), 3 other Unix, 4 Linux (and Android), 0 unknown. */
    public SistemaOperativo(String userAgent) {
        String ua = userAgent == null ? "" : userAgent;
        if (ua.contains("Windows") || ua.contains("Win32") || ua.contains("Win98") || ua.contains("WinNT")) {
            tipo = 1;
        } else if (ua.contains("Mac") || ua.contains("iPhone") || ua.contains("iPad")) {
            tipo = 2;
        } else if (ua.contains("Linux") || ua.contains("Android")) {
            tipo = 4;
        } else if (ua.contains("SunOS") || ua.contains("BSD") || ua.contains("X11")) {
            tipo = 3;
        } else {
            tipo = 0;
        }
    }

    public int getTipo() {
        return tipo;
    }
}
