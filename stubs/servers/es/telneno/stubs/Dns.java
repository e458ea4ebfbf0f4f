/*
 * Stand-in DNS resolver on this machine (UDP 127.0.0.1:8053, the setting servidorDNS), for DNSUtil: answers
 * A queries from a zone of this machine's names (localhost -> 127.0.0.1) and NXDOMAIN for any other name, so
 * that no query leaves this machine.
 */
package es.telneno.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public class Dns {

    public static final int PUERTO = 8053;
    private static final Map<String, byte[]> ZONA = Collections.singletonMap("localhost", new byte[] {127, 0, 0, 1});

    private DatagramSocket socket;

    public void start() throws Exception {
        socket = new DatagramSocket(PUERTO, InetAddress.getLoopbackAddress());
        Thread hilo = new Thread(this::atender, "dns");
        hilo.setDaemon(true);
        hilo.start();
    }

    public void stop() {
        socket.close();
    }

    private void atender() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket peticion = new DatagramPacket(buffer, buffer.length);
                socket.receive(peticion);
                byte[] respuesta = responder(ByteBuffer.wrap(peticion.getData(), 0, peticion.getLength()));
                socket.send(new DatagramPacket(respuesta, respuesta.length, peticion.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a malformed query: no answer
            }
        }
    }

    /** The answer to one query: the question echoed, and an A record when the name is in the zone. */
    static byte[] responder(ByteBuffer q) {
        short id = q.getShort(0);
        StringBuilder nombre = new StringBuilder();
        int p = 12;
        for (int largo = q.get(p) & 0xff; largo > 0; largo = q.get(p) & 0xff) {
            nombre.append(nombre.length() > 0 ? "." : "").append(new String(q.array(), q.arrayOffset() + p + 1, largo));
            p += largo + 1;
        }
        int finPregunta = p + 5; // terminating zero, QTYPE, QCLASS
        int tipo = q.getShort(p + 1);
        byte[] ip = tipo == 1 ? ZONA.get(nombre.toString().toLowerCase()) : null;
        boolean existe = ZONA.containsKey(nombre.toString().toLowerCase());
        ByteBuffer r = ByteBuffer.allocate(finPregunta + 16);
        r.putShort(id).putShort((short) (existe ? 0x8180 : 0x8183)).putShort((short) 1).putShort((short) (ip != null ? 1 : 0))
                .putShort((short) 0).putShort((short) 0);
        r.put(q.array(), q.arrayOffset() + 12, finPregunta - 12);
        if (ip != null) {
            r.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).put(ip);
        }
        byte[] salida = new byte[r.position()];
        r.flip();
        r.get(salida);
        return salida;
    }
}
