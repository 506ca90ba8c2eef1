/*
 * Stand-in for an Android device with running apps, since no device can be had here. It listens on
 * 127.0.0.1:PORT as a device's adbd does; after `adb connect 127.0.0.1:PORT` the real adb server
 * lists it with serial 127.0.0.1:PORT. Its apps show on track-jdwp and answer, over jdwp:<pid>, the
 * JDWP handshake and the DDM requests HELO, FEAT, MPRQ, REAQ, HPIF, VULW and VURT; VURT encodes the window's
 * view tree from the layout file in the V2 view-hierarchy encoding. JDK only.
 *
 * Start: java -cp target/classes DeviceStandIn <layout.xml> <port>
 *
 * The layout file: <device> holds <app package=".." pid="..">, each app its <window name="..">,
 * each window one view tree. An app with responding="false" answers no VULW or VURT, as a hung
 * one. A view element is named by its class and its attributes are its properties ("true"/"false"
 * a boolean, a whole number an int, a decimal a float, else a string); a <layoutParams> child
 * holds the view's LayoutParams properties.
 */

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParserFactory;

public class DeviceStandIn {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257,
            CLSE = 0x45534c43;
    static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

    static class View {
        String className;
        Map<String, String> properties = new LinkedHashMap<>();
        Map<String, String> layoutParams = null;
        List<View> children = new ArrayList<>();
    }

    static class Window {
        String name;
        View root;
    }

    static class App {
        String packageName;
        int pid;
        boolean responding;
        List<Window> windows = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: DeviceStandIn <layout.xml> <port>");
            System.exit(2);
        }
        List<App> apps = readLayout(new File(args[0]));
        int port = Integer.parseInt(args[1]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Device stand-in listening on 127.0.0.1:" + port + " with " + apps.size() + " apps");
            while (true) {
                Socket socket = server.accept();
                Thread t = new Thread(new Connection(socket, apps), "adb-connection");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    static List<App> readLayout(File file) throws Exception {
        List<App> apps = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
            Deque<View> open = new ArrayDeque<>();
            Window window;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                if (qName.equals("app")) {
                    App app = new App();
                    app.packageName = attrs.getValue("package");
                    app.pid = Integer.parseInt(attrs.getValue("pid"));
                    app.responding = !"false".equals(attrs.getValue("responding"));
                    apps.add(app);
                } else if (qName.equals("window")) {
                    window = new Window();
                    window.name = attrs.getValue("name");
                    apps.get(apps.size() - 1).windows.add(window);
                } else if (qName.equals("layoutParams")) {
                    open.peek().layoutParams = attributes(attrs);
                } else if (!qName.equals("device")) {
                    View view = new View();
                    view.className = qName;
                    view.properties = attributes(attrs);
                    if (open.isEmpty()) {
                        window.root = view;
                    } else {
                        open.peek().children.add(view);
                    }
                    open.push(view);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                if (!qName.matches("device|app|window|layoutParams")) {
                    open.pop();
                }
            }
        });
        return apps;
    }

    static Map<String, String> attributes(Attributes attrs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < attrs.getLength(); i++) {
            map.put(attrs.getQName(i), attrs.getValue(i));
        }
        return map;
    }

    /**
     * V2 encoding, big-endian: each value is a type byte and its bytes; a view is a map of short
     * property ids, ended by id 0; after the root comes the index that names every id.
     */
    static class Encoder {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final Map<String, Short> ids = new LinkedHashMap<>();

        byte[] encode(View root) throws IOException {
            view(root);
            out.writeByte('M');
            key("__name__");
            string("propertyIndex");
            for (Map.Entry<String, Short> e : ids.entrySet()) {
                out.writeByte('S');
                out.writeShort(e.getValue());
                string(e.getKey());
            }
            end();
            return bytes.toByteArray();
        }

        void view(View view) throws IOException {
            out.writeByte('M');
            key("meta:__name__");
            string(view.className);
            key("meta:__hash__");
            out.writeByte('I');
            out.writeInt(System.identityHashCode(view));
            properties(view.properties);
            if (view.layoutParams != null) {
                key("layoutParams");
                out.writeByte('M');
                properties(view.layoutParams);
                end();
            }
            if (!view.children.isEmpty()) {
                key("meta:__childCount__");
                out.writeByte('S');
                out.writeShort(view.children.size());
                for (int i = 0; i < view.children.size(); i++) {
                    key("meta:__child__" + i);
                    view(view.children.get(i));
                }
            }
            end();
        }

        void properties(Map<String, String> properties) throws IOException {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                key(e.getKey());
                String text = e.getValue();
                // Types come only from the attribute text: up to nine digits give an int, digits
                // with a point give a float, and longer numbers or exponents stay strings in this
                // stub, unlike a real view, whose encoder types each property by its Java type.
                if (text.equals("true") || text.equals("false")) {
                    out.writeByte('Z');
                    out.writeBoolean(Boolean.parseBoolean(text));
                } else if (text.matches("-?\\d{1,9}")) {
                    out.writeByte('I');
                    out.writeInt(Integer.parseInt(text));
                } else if (text.matches("-?\\d*\\.\\d+")) {
                    out.writeByte('F');
                    out.writeFloat(Float.parseFloat(text));
                } else {
                    string(text);
                }
            }
        }

        void key(String name) throws IOException {
            out.writeByte('S');
            out.writeShort(ids.computeIfAbsent(name, n -> (short) (ids.size() + 1)));
        }

        void string(String text) throws IOException {
            byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
            out.writeByte('R');
            out.writeShort(utf8.length);
            out.write(utf8);
        }

        void end() throws IOException {
            out.writeByte('S');
            out.writeShort(0);
        }
    }

    /** One adb transport connection from the adb server. */
    static class Connection implements Runnable {
        final Socket socket;
        final List<App> apps;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int maxData = 4096;
        int nextId = 1;

        Connection(Socket socket, List<App> apps) {
            this.socket = socket;
            this.apps = apps;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                while (true) {
                    ByteBuffer header = ByteBuffer.wrap(readFully(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
                    int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                    byte[] payload = readFully(in, header.getInt());
                    Stream stream = streams.get(arg1);
                    if (command == CNXN) {
                        maxData = arg1;
                        // features= is left empty, so the adb server assumes no optional transport
                        // features, such as shell v2, for this device.
                        send(CNXN, 0x01000001, maxData, ("device::ro.product.name=standin;"
                                + "ro.product.model=standin;ro.product.device=standin;features=")
                                .getBytes(StandardCharsets.UTF_8));
                    } else if (command == OPEN) {
                        String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                        open(arg0, service);
                    } else if (command == WRTE && stream != null) {
                        send(OKAY, stream.localId, arg0, new byte[0]);
                        stream.received(payload);
                    } else if (command == OKAY && stream != null) {
                        stream.acknowledged.release();
                    } else if (command == CLSE && stream != null) {
                        streams.remove(arg1);
                        stream.closed = true;
                        stream.acknowledged.release();
                        stream.writer.shutdown();
                    }
                }
            } catch (EOFException e) {
                System.out.println("adb server disconnected");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void open(int remoteId, String service) throws IOException {
            App app = null;
            if (service.startsWith("jdwp:")) {
                for (App a : apps) {
                    if (service.equals("jdwp:" + a.pid)) {
                        app = a;
                    }
                }
            }
            if (!service.equals("track-jdwp") && !service.startsWith("shell:") && app == null) {
                System.out.println("Refused service " + service);
                send(CLSE, 0, remoteId, new byte[0]);
                return;
            }
            Stream stream = new Stream(nextId++, remoteId, app);
            streams.put(stream.localId, stream);
            send(OKAY, stream.localId, remoteId, new byte[0]);
            if (service.equals("track-jdwp")) {
                StringBuilder pids = new StringBuilder();
                for (App a : apps) {
                    pids.append(a.pid).append('\n');
                }
                // The pid list is sent once and never updated in this stub, whereas a real adbd
                // sends a new list whenever a debuggable process starts or ends.
                stream.write(String.format("%04x%s", pids.length(), pids).getBytes(StandardCharsets.US_ASCII));
            } else if (service.startsWith("shell:")) {
                stream.write(shell(service.substring("shell:".length()).trim()).getBytes(StandardCharsets.UTF_8));
                stream.close();
            }
        }

        /** The stand-in has a few properties and no other commands: their output is empty. */
        String shell(String command) {
            if (command.startsWith("getprop")) {
                return "[ro.product.model]: [standin]\n[ro.product.name]: [standin]\n"
                        + "[ro.build.version.sdk]: [28]\n[ro.product.cpu.abi]: [x86_64]\n";
            }
            return "";
        }

        synchronized void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            int check = 0;
            for (byte b : payload) {
                check += b & 0xff;
            }
            ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(check)
                    .putInt(command ^ 0xffffffff);
            OutputStream out = socket.getOutputStream();
            out.write(header.array());
            out.write(payload);
            out.flush();
        }

        /** A stream the server opened. Each WRTE waits for the OKAY of the one before. */
        class Stream {
            final int localId, remoteId;
            final App app;
            final Semaphore acknowledged = new Semaphore(1);
            final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "adb-stream-writer");
                t.setDaemon(true);
                return t;
            });
            volatile boolean closed = false;
            ByteBuffer pending = ByteBuffer.allocate(0);
            boolean handshaken = false;

            Stream(int localId, int remoteId, App app) {
                this.localId = localId;
                this.remoteId = remoteId;
                this.app = app;
            }

            void write(byte[] data) {
                writer.execute(() -> {
                    for (int from = 0; from < data.length; from += maxData) {
                        acknowledged.acquireUninterruptibly();
                        if (closed) {
                            return;
                        }
                        byte[] part = Arrays.copyOfRange(data, from, Math.min(data.length, from + maxData));
                        try {
                            send(WRTE, localId, remoteId, part);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            void close() {
                writer.execute(() -> {
                    acknowledged.acquireUninterruptibly();
                    streams.remove(localId);
                    try {
                        if (!closed) {
                            send(CLSE, localId, remoteId, new byte[0]);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    writer.shutdown();
                });
            }

            /** JDWP data arrives split or joined across WRTEs: it is buffered and cut by length. */
            void received(byte[] data) throws IOException {
                if (app == null) {
                    return;
                }
                ByteBuffer joined = ByteBuffer.allocate(pending.remaining() + data.length);
                joined.put(pending).put(data).flip();
                pending = joined;
                if (!handshaken) {
                    if (pending.remaining() < HANDSHAKE.length) {
                        return;
                    }
                    pending.position(pending.position() + HANDSHAKE.length);
                    handshaken = true;
                    write(HANDSHAKE);
                }
                while (pending.remaining() >= 11 && pending.remaining() >= pending.getInt(pending.position())) {
                    byte[] packet = new byte[pending.getInt(pending.position())];
                    pending.get(packet);
                    packet(ByteBuffer.wrap(packet));
                }
            }

            void packet(ByteBuffer packet) throws IOException {
                packet.getInt();
                int id = packet.getInt();
                byte flags = packet.get();
                if ((flags & 0x80) != 0) {
                    return;
                }
                int commandSet = packet.get() & 0xff, command = packet.get() & 0xff;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(reply);
                out.writeInt(0);
                out.writeInt(id);
                out.writeByte(0x80);
                if (commandSet == 0xC7 && command == 0x01) {
                    out.writeShort(0);
                    int type = packet.getInt();
                    packet.getInt();
                    byte[] answer = ddm(type, packet);
                    if (answer != null) {
                        out.writeInt(type);
                        out.writeInt(answer.length);
                        out.write(answer);
                    }
                } else {
                    // Plain JDWP commands are not served: error NOT_IMPLEMENTED.
                    out.writeShort(99);
                }
                byte[] bytes = reply.toByteArray();
                ByteBuffer.wrap(bytes).putInt(0, bytes.length);
                write(bytes);
            }

            /** Answers one DDM chunk; null for what the stand-in does not serve. */
            byte[] ddm(int type, ByteBuffer payload) throws IOException {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                String name = new String(ByteBuffer.allocate(4).putInt(type).array(), StandardCharsets.US_ASCII);
                switch (name) {
                    case "HELO":
                        out.writeInt(1);
                        out.writeInt(app.pid);
                        out.writeInt("standin".length());
                        out.writeInt(app.packageName.length());
                        out.writeChars("standin");
                        out.writeChars(app.packageName);
                        out.writeInt(0);
                        ddmString(out, "x86_64");
                        ddmString(out, "");
                        out.writeByte(0);
                        ddmString(out, app.packageName);
                        break;
                    case "FEAT":
                        // An empty feature list in this stub, whereas a real VM lists the features
                        // it supports.
                        out.writeInt(0);
                        break;
                    case "MPRQ":
                    case "REAQ":
                        // Method profiling and allocation tracking are always reported off.
                        out.writeByte(0);
                        break;
                    case "HPIF":
                        out.writeInt(0);
                        break;
                    case "VULW":
                        // For a non-responding app the JDWP reply still goes out, with error 0 and
                        // no chunk in it, unlike a hung app, which sends no reply at all.
                        if (!app.responding) {
                            return null;
                        }
                        out.writeInt(app.windows.size());
                        for (Window w : app.windows) {
                            ddmString(out, w.name);
                        }
                        break;
                    case "VURT":
                        // Only VURT operation 1, the hierarchy dump, is served, and the flags
                        // after the root name are not read: this stub always sends the whole tree
                        // with every property in the V2 encoding, whatever the request asks.
                        if (!app.responding || payload.getInt() != 1) {
                            return null;
                        }
                        char[] root = new char[payload.getInt()];
                        for (int i = 0; i < root.length; i++) {
                            root[i] = payload.getChar();
                        }
                        for (Window w : app.windows) {
                            if (w.name.equals(new String(root))) {
                                return new Encoder().encode(w.root);
                            }
                        }
                        return null;
                    default:
                        System.out.println("Not served: DDM " + name);
                        return null;
                }
                return bytes.toByteArray();
            }

            void ddmString(DataOutputStream out, String s) throws IOException {
                out.writeInt(s.length());
                out.writeChars(s);
            }
        }

        static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] data = in.readNBytes(length);
            if (data.length < length) {
                throw new EOFException();
            }
            return data;
        }
    }
}
