/*
 * Stand-in radio station for the app's remote tracks (the track list points at it). It serves the
 * files of a folder and broadcasts its audio files in a loop, at a fixed bitrate, as a live stream
 * at /stream; a listener joins with the part of the current file already on air. It answers
 * Shoutcast's /7.html with "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song" from its own state: the listeners are the clients holding the stream,
 * the song is the title of the file on air.
 *
 * Run: java stubs/station/station/Station.java PORT FOLDER
 */
package station;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Station implements Runnable {

    static final int BITRATE_KBPS = 16;
    static final int MAX_LISTENERS = 32;

    private final ServerSocket server;
    private final File folder;
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;
    private String song = "";
    private byte[] onAir;
    private String onAirType;
    private int sent;

    public Station(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        Thread thread = new Thread(this, "station");
        thread.setDaemon(true);
        thread.start();
        Thread broadcaster = new Thread(this::broadcast, "station-broadcast");
        broadcaster.setDaemon(true);
        broadcaster.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new Station(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Station on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "station-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            String path = requestPath(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (path == null) {
                return;
            }
            if (path.equals("/7.html")) {
                String body = "<html><body>" + status() + "</body></html>";
                respond(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    respond(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String requestPath(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            head.append((char) c);
            if (head.toString().endsWith("\r\n\r\n")) {
                break;
            }
        }
        String[] request = head.toString().split(" ");
        return request.length >= 2 && request[0].equals("GET") ? request[1].split("\\?")[0] : null;
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> contentType(name).startsWith("audio/"));
        if (files != null) {
            Arrays.sort(files);
        }
        return files != null ? files : new File[0];
    }

    synchronized String status() {
        HashSet<InetAddress> unique = new HashSet<>();
        for (Socket listener : listeners) {
            unique.add(listener.getInetAddress());
        }
        return listeners.size() + "," + (onAir != null ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + unique.size() + "," + BITRATE_KBPS + "," + song;
    }

    /** Puts the folder's audio files on air in a loop, a tenth of a second at a time. */
    private void broadcast() {
        int bytesPerTick = BITRATE_KBPS * 1000 / 8 / 10;
        try {
            for (int track = 0; !server.isClosed(); track++) {
                File[] files = audioFiles();
                if (files.length == 0) {
                    synchronized (this) {
                        onAir = null;
                        song = "";
                    }
                    Thread.sleep(1000);
                    continue;
                }
                File file = files[track % files.length];
                byte[] data = Files.readAllBytes(file.toPath());
                synchronized (this) {
                    onAir = data;
                    onAirType = contentType(file.getName());
                    song = title(file, data);
                }
                for (int offset = 0; offset < data.length; offset += bytesPerTick) {
                    synchronized (this) {
                        sent = Math.min(offset + bytesPerTick, data.length);
                        for (Socket listener : new ArrayList<>(listeners)) {
                            try {
                                listener.getOutputStream().write(data, offset, sent - offset);
                            } catch (IOException e) {
                                listeners.remove(listener);
                            }
                        }
                    }
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // off air
        }
    }

    /** Keeps the client on the stream until it hangs up. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (onAir == null || listeners.size() >= MAX_LISTENERS) {
                respond(out, "503 Service Unavailable", "text/plain", "off air".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // A Shoutcast server asked with an Icy-MetaData: 1 header replies with icy-metaint and
            // interleaves song titles into the audio. This station never reads the request headers
            // and sends no icy-metaint, so a client can learn the song only from /7.html.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + onAirType + "\r\nicy-br: " + BITRATE_KBPS
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(onAir, 0, sent);
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            while (socket.getInputStream().read() != -1) {
                // a listener sends nothing more
            }
        } finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }

    /** The file's TITLE comment (Ogg Vorbis; the name in any case), else its name without the extension. */
    private static String title(File file, byte[] data) {
        String text = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1);
        Matcher found = Pattern.compile("TITLE=", Pattern.CASE_INSENSITIVE).matcher(text);
        int at = found.find() ? found.start() : -1;
        if (at >= 4) {
            int length = (data[at - 4] & 0xff) | (data[at - 3] & 0xff) << 8;
            return new String(data, at + 6, length - 6, StandardCharsets.UTF_8);
        }
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }
}
