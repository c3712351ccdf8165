/*
 * Stand-in for the tracking server (a server that commands other machines is not rebuilt here).
 * It speaks the app's side of the protocol as the client code expects it (ConnectionManager,
 * AndroidConnectionSetup, ObmeLioConnectionInformation, OutgoingSentenceProcessor):
 * - $FRPAIR is answered with $FRPRS;
 * - every $FRCMD is answered with one $FRRET,<field 1>,<action>,Inline; $FRRET and $FRERR get
 *   no answer;
 * - each sentence received is printed, and for a _SendMessage fix its position, time, validity
 *   and signals, for a _SendPicture the picture's size;
 * - each line typed on standard input goes to the app as a sentence, with the checksum and CRLF
 *   added; "$FRTUN,<hex>" sends the hex bytes as the tunnelled binary field.
 *
 * Start: java -cp target/classes standin.TrackingServer [port]   (default port 30175)
 */
package standin;

import com.obmelio.core.nmea.NmeaFormatException;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;
import com.obmelio.core.nmea.SentenceParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    private final ServerSocket serverSocket;
    private final PrintStream out;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    public TrackingServer(int port, PrintStream out) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 30175, System.out);
        server.start();
        System.out.println("Tracking server stand-in listening on port " + server.getPort());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                server.send(line.trim());
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        clients.add(client);
                        print("client connected from " + client.getRemoteSocketAddress());
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the listening socket and every client connection, as a server that goes away.
     */
    public void stop() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /**
     * Sends a typed line to every connected client, e.g. "$FRCMD,1,_Ping,Inline".
     */
    public void send(String line) throws IOException {
        String[] fields = line.split(",", -1);
        SentenceBuilder builder = new SentenceBuilder();
        builder.setCommand(fields[0]);
        if (fields[0].equals("$FRTUN") && fields.length > 1) {
            builder.setBinaryField(1, hex(fields[1]));
        } else {
            for (int i = 1; i < fields.length; i++) {
                builder.setField(i, fields[i]);
            }
        }
        for (Socket client : clients) {
            write(client, builder);
        }
        print("--> " + line);
    }

    private void serve(Socket client) {
        SentenceParser parser = new SentenceParser();
        byte[] buffer = new byte[2048];
        try {
            InputStream in = client.getInputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                parser.write(buffer, 0, read);
                Sentence sentence;
                while ((sentence = parser.nextSentence()) != null) {
                    handle(client, sentence);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(client);
            print("client disconnected");
        }
    }

    private void handle(Socket client, Sentence sentence) throws IOException {
        String command = sentence.getCommand();
        if (command.equals("$FRTUN")) {
            print("<-- $FRTUN " + hex(sentence.getBinaryField(1)));
            return;
        }
        print("<-- " + sentence.toString().trim());

        if (command.equals("$FRPAIR")) {
            SentenceBuilder answer = new SentenceBuilder();
            answer.setCommand("$FRPRS");
            write(client, answer);
        } else if (command.equals("$FRCMD")) {
            String action = sentence.getField(2);
            if ("_SendMessage".equals(action)) {
                printFix(sentence);
            } else if ("_SendPicture".equals(action)) {
                printPicture(sentence.getBinaryField(4));
            }
            SentenceBuilder answer = new SentenceBuilder();
            answer.setCommand("$FRRET");
            answer.setField(1, sentence.getField(1));
            answer.setField(2, action);
            answer.setField(3, "Inline");
            write(client, answer);
        }
    }

    private void printFix(Sentence fix) throws IOException {
        StringBuilder text = new StringBuilder("fix: ");
        try {
            text.append(SentenceParser.parseNmeaCoordinate(fix.getField(4), fix.getField(5))).append(", ")
                    .append(SentenceParser.parseNmeaCoordinate(fix.getField(6), fix.getField(7)));
        } catch (NmeaFormatException e) {
            text.append("no position (").append(e.getMessage()).append(")");
        }
        text.append(", time ").append(fix.getField(11)).append(" ").append(fix.getField(12))
                .append(" UTC, valid ").append(fix.getField(13)).append(", signals:");
        for (int i = 14; i < fix.getFieldCount(); i++) {
            text.append(" ").append(fix.getField(i));
        }
        print(text.toString());
    }

    private void printPicture(byte[] picture) {
        String size = picture.length + " bytes";
        // A PNG names its width and height in its IHDR header, bytes 16 to 23.
        if (picture.length > 24 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G') {
            size = "PNG " + int32(picture, 16) + "x" + int32(picture, 20) + ", " + size;
        }
        print("picture: " + size);
    }

    private static int int32(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Each answer goes out in one write, so the client reads it whole.
     */
    private void write(Socket client, SentenceBuilder sentence) throws IOException {
        try {
            OutputStream stream = client.getOutputStream();
            stream.write(sentence.toSentence().toByteArray());
            stream.flush();
        } catch (com.obmelio.core.nmea.NmeaBuildException e) {
            throw new IOException(e.getMessage());
        }
    }

    private synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
