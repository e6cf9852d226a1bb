// Stand-in for the dash-cam recorder (a device, not rebuilt): it answers the app's HTTP commands on
// port 80 from its own state, streams MJPEG frames that it draws on port 8192, and tells the
// clients of port 3333 of the events typed on its standard input (lock, start, stop). Like a
// real recorder it refuses setting changes (1002, 2002, 2003, 2011) while it records.
// Run by itself: java standin.Recorder [ADDRESS] [--no-card]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Recorder {
    /** One file on the card: its folder (MOVIE, PHOTO or RO), name, time and content. */
    public static class CardFile {
        public final String folder, name, time;
        public final byte[] data;

        CardFile(String folder, String name, String time, byte[] data) {
            this.folder = folder;
            this.name = name;
            this.time = time;
            this.data = data;
        }
    }

    private final String address;
    public volatile boolean card;
    public volatile int mode = 1, audio, movieSize, cyclic, gsensor, capture, camera;
    public volatile boolean recording, locked;
    public volatile long recordingSince;
    public volatile String date, time;
    /** Recorder clock minus the machine's, set by 3005 and 3006. */
    private long clockOffset;
    private int frameCount, fileCount;
    public final List<CardFile> files = Collections.synchronizedList(new ArrayList<CardFile>());
    /** Every command query received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The open connections to port 3333; one the app closes is dropped. */
    public final List<Socket> listeners = Collections.synchronizedList(new ArrayList<Socket>());
    private HttpServer http, mjpeg;
    private ServerSocket notifications;
    private ExecutorService threads;
    private volatile boolean running;

    public Recorder(String address, boolean card) {
        this.address = address;
        this.card = card;
        factoryReset();
    }

    private void factoryReset() {
        audio = 1;
        movieSize = 0;
        cyclic = 1;
        gsensor = 2;
        capture = 0;
        camera = 0;
    }

    public void start() throws IOException {
        running = true;
        threads = Executors.newCachedThreadPool();
        InetAddress ip = InetAddress.getByName(address);
        http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
        http.createContext("/", this::serveHttp);
        http.setExecutor(threads);
        http.start();
        mjpeg = HttpServer.create(new InetSocketAddress(ip, 8192), 50);
        mjpeg.createContext("/", this::serveMjpeg);
        mjpeg.setExecutor(threads);
        mjpeg.start();
        notifications = new ServerSocket();
        notifications.setReuseAddress(true);
        notifications.bind(new InetSocketAddress(ip, 3333));
        threads.execute(() -> {
            while (running) {
                try {
                    Socket client = notifications.accept();
                    listeners.add(client);
                    threads.execute(() -> {
                        try (Socket closing = client) {
                            while (closing.getInputStream().read() != -1) {
                            }
                        } catch (IOException ignored) {
                        }
                        listeners.remove(client);
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() {
        if (!running) return;
        running = false;
        http.stop(0);
        mjpeg.stop(0);
        try {
            notifications.close();
        } catch (IOException ignored) {
        }
        synchronized (listeners) {
            for (Socket s : listeners) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        threads.shutdownNow();
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private static String xml(int cmd, int status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
                + "</Status>\n" + extra + "</Function>\n";
    }

    /** The reply to one command query such as custom=1&cmd=2001&par=1. */
    public synchronized String answer(String query) {
        received.add(query);
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int cmd, par;
        try {
            cmd = Integer.parseInt(q.get("cmd"));
        } catch (NumberFormatException e) {
            return xml(0, -1, "");
        }
        try {
            par = q.containsKey("par") ? Integer.parseInt(q.get("par")) : -1;
        } catch (NumberFormatException e) {
            return xml(cmd, -1, "");
        }
        String str = q.get("str");
        boolean ok = true;
        String extra = "";
        switch (cmd) {
            case 1001:
                ok = mode == 0 && card;
                if (ok) {
                    addFile("PHOTO", ".JPG", frame());
                }
                break;
            case 1002:
                ok = !recording && (par >= 0 && par <= 2);
                if (ok) capture = par;
                break;
            case 2001:
                ok = par == 0 || (par == 1 && card && mode == 1);
                if (ok) setRecording(par == 1);
                break;
            case 2002:
                ok = !recording && (par == 0 || par == 1);
                if (ok) movieSize = par;
                break;
            case 2003:
                ok = !recording && (par >= 0 && par <= 3);
                if (ok) cyclic = par;
                break;
            case 2007:
                ok = par == 0 || par == 1;
                if (ok) audio = par;
                break;
            case 2011:
                ok = !recording && (par >= 0 && par <= 3);
                if (ok) gsensor = par;
                break;
            case 2016:
                extra = "<Value>" + (recording ? (System.currentTimeMillis() - recordingSince) / 1000 : 0) + "</Value>\n";
                break;
            case 3001:
                ok = par == 0 || par == 1;
                if (ok) {
                    if (par == 0) setRecording(false);
                    mode = par;
                }
                break;
            case 3005:
                ok = setClock(str, "yyyy-MM-dd", true);
                break;
            case 3006:
                ok = setClock(str, "HH:mm:ss", false);
                break;
            case 3010:
                ok = card;
                if (ok) {
                    setRecording(false);
                    files.clear();
                }
                break;
            case 3011:
                factoryReset();
                break;
            case 3012:
                extra = "<String>STANDIN-DVR-1.0</String>\n";
                break;
            case 3014:
                StringBuilder pairs = new StringBuilder();
                int[] values = {capture, recording ? 1 : 0, movieSize, cyclic, 0, 0, 0, audio, 0, 0, 0, gsensor};
                int[] cmds = {1002, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011};
                for (int i = 0; i < cmds.length; i++) {
                    pairs.append("<Cmd>").append(cmds[i]).append("</Cmd>\n<Status>").append(values[i]).append("</Status>\n");
                }
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n" + pairs + "</Function>\n";
            case 3015:
                return listing();
            case 3024:
                extra = "<Value>" + (card ? 1 : 0) + "</Value>\n";
                break;
            case 3028:
                ok = par >= 0 && par <= 3;
                if (ok) camera = par;
                break;
            default:
                ok = false;
        }
        return xml(cmd, ok ? 0 : -1, extra);
    }

    private boolean setClock(String value, String pattern, boolean isDate) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            if (value == null || !format.format(format.parse(value)).equals(value)) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        if (isDate) {
            date = value;
        } else {
            time = value;
            if (date != null) {
                try {
                    Date set = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
                    clockOffset = set.getTime() - System.currentTimeMillis();
                } catch (ParseException ignored) {
                }
            }
        }
        return true;
    }

    private void setRecording(boolean on) {
        if (on && !recording) {
            recordingSince = System.currentTimeMillis();
            locked = false;
        } else if (!on && recording) {
            // A finished recording leaves a file of 1024 zero bytes, where a real dash-cam stores
            // the recorded video.
            addFile(locked ? "RO" : "MOVIE", ".MP4", new byte[1024]);
        }
        recording = on;
    }

    private void addFile(String folder, String ext, byte[] data) {
        Date t = now();
        String name = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(t) + String.format("_%03d", ++fileCount) + ext;
        files.add(new CardFile(folder, name, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(t), data));
    }

    private String listing() {
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        synchronized (files) {
            for (CardFile f : files) {
                list.append("<ALLFile><File>\n<NAME>").append(f.name).append("</NAME>\n<FPATH>A:\\CARDV\\").append(f.folder)
                        .append('\\').append(f.name).append("</FPATH>\n<SIZE>").append(f.data.length).append("</SIZE>\n<TIME>")
                        .append(f.time).append("</TIME>\n</File></ALLFile>\n");
            }
        }
        return list.append("</LIST>\n").toString();
    }

    /** An event on the device itself: lock, start or stop. */
    public void event(String name) {
        int status;
        synchronized (this) {
            switch (name.trim()) {
                case "lock":
                    if (!recording) return;
                    locked = true;
                    status = 14;
                    break;
                case "start":
                    if (!card || mode != 1) return;
                    setRecording(true);
                    status = 9;
                    break;
                case "stop":
                    setRecording(false);
                    status = 10;
                    break;
                default:
                    return;
            }
        }
        byte[] block = ("<Function>\n<Cmd>3020</Cmd>\n<Status>" + status + "</Status>\n</Function>\n").getBytes(StandardCharsets.UTF_8);
        synchronized (listeners) {
            for (Socket s : new ArrayList<>(listeners)) {
                try {
                    s.getOutputStream().write(block);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    listeners.remove(s);
                }
            }
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.startsWith("/CARDV/")) {
            body = null;
            synchronized (files) {
                for (CardFile f : files) {
                    if (path.equals("/CARDV/" + f.folder + "/" + f.name)) body = f.data;
                }
            }
            if (body == null) {
                code = 404;
                body = new byte[0];
            }
        } else {
            body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveMjpeg(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                byte[] jpeg = frame();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the stream
        }
    }

    /** The camera's picture: a counter, the recorder's time, the camera and a REC mark. */
    synchronized byte[] frame() {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 60 + camera * 40, 110));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString("CAM " + camera + "  #" + (++frameCount), 16, 40);
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now()), 16, 200);
        if (recording) {
            g.setColor(Color.RED);
            g.fillOval(260, 20, 24, 24);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.1";
        boolean card = true;
        for (String arg : args) {
            if (arg.equals("--no-card")) card = false;
            else address = arg;
        }
        System.setProperty("java.awt.headless", "true");
        Recorder recorder = new Recorder(address, card);
        recorder.start();
        System.err.println("stand-in recorder on " + address + " (80, 8192, 3333), card " + (card ? "in" : "out"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            recorder.event(line);
        }
        Thread.currentThread().join();
    }
}
