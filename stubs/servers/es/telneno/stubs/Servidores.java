/*
 * Starts every stand-in server of the project on this machine (see README) and keeps them running.
 */
package es.telneno.stubs;

public class Servidores {

    public static void main(String[] args) throws Exception {
        new Dns().start();
        new Revocacion().start();
        new Afirma().start();
        new Tsa().start();
        System.out.println("Stand-in servers running: DNS udp 127.0.0.1:" + Dns.PUERTO + ", CRLs http://localhost:" + Revocacion.PUERTO_CRL
                + ", OCSP http://localhost:" + Revocacion.PUERTO_OCSP + "/ocsp, LDAP localhost:"
                + Revocacion.PUERTO_LDAP_FNMT + " and " + Revocacion.PUERTO_LDAP_CAR
                + ", @firma http://localhost:" + Afirma.PUERTO + "/afirmaws/services/, TSAs http://localhost:"
                + Tsa.PUERTO_HTTP + "/tsa/, tcp localhost:" + Tsa.PUERTO_TCP + ", DSS http://localhost:" + Tsa.PUERTO_DSS + "/TSA/");
        Thread.currentThread().join();
    }
}
