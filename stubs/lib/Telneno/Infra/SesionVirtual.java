/*
 * Stand-in for the maker's web infrastructure class Telneno.Infra.SesionVirtual (not served): the itinerant
 * signing session of a user, kept in the HTTP session under ATRIBUTO.
 */
package Telneno.Infra;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SesionVirtual implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the HTTP session attribute that holds the itinerant session. */
    public static final String ATRIBUTO = "Telneno.Infra.SesionVirtual";

    private final Contexto contexto;

    public SesionVirtual(Contexto contexto) {
        this.contexto = contexto;
    }

    /** The itinerant session of the request's HTTP session, or null when it has none. */
    public static SesionVirtual getSesion(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (SesionVirtual) session.getAttribute(ATRIBUTO);
    }

    public Contexto getContexto() {
        return contexto;
    }

    /** The itinerant session's identifier and whether the remote signer asks for and announces the PIN. */
    public static class Contexto implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String sesionItinerante;
        private final String solicitarPIN;
        private final String avisarPIN;

        public Contexto(String sesionItinerante, String solicitarPIN, String avisarPIN) {
            this.sesionItinerante = sesionItinerante;
            this.solicitarPIN = solicitarPIN;
            this.avisarPIN = avisarPIN;
        }

        public String getSesionItinerante() {
            return sesionItinerante;
        }

        public String getSolicitarPIN() {
            return solicitarPIN;
        }

        public String getAvisarPIN() {
            return avisarPIN;
        }
    }
}
