/*
 * Stand-in for the app's servers (version check, call, search and dispatch), which can't be had
 * here. JDK only. It keeps the calls in memory and answers from its input:
 *   /was/vCheck                     the version it was started with
 *   /was42/call/recept              keeps a call for the phone: "suc", or "fai" while one is live
 *   /was42/call/state               "1/collid/spcid" while waiting, "2/..." once a driver of the
 *                                   list is matched (after MATCH_AFTER asks), "9/collid/spcid"
 *                                   once the phone's last call has ended (dropped, cancelled or
 *                                   ridden), "9" for a phone that never had a call
 *   /was42/call/driver              the matched driver's info as a JSON array; the car moves a step
 *                                   toward the start at each ask, call_process 3 on the way and 4
 *                                   once it has stood there ARRIVED_ASKS times (the ride's end);
 *                                   no car position once the driver gave the call up
 *   /was42/call/cancel              "suc" for a live call of those ids, else "fai"
 *   /was42/call/search/point(Addr)  the places of places.tsv nearest to x/y within RADIUS meters,
 *                                   {"body":{}} where none is near
 *   /operator/giveup?phone=         for tests, never sent by the app: the matched driver gives the
 *                                   call up (call_state 3) and the call waits again; once every
 *                                   driver of the list has given it up, the center ends it
 * Like an HTTP server, it answers 400 to a request target that is not URL-encoded (a space or a
 * character outside ASCII) and decodes the query's values.
 */
package callserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallServer {
    static final int MATCH_AFTER = 2, ARRIVED_ASKS = 2;
    static final double RADIUS = 500, STEP = 400;
    static final String[][] DRIVERS = {
            {"1001", "김기사", "서울31사1234", "010-1111-2222"},
            {"1002", "이기사", "서울32바5678", "010-3333-4444"},
            {"1003", "박기사", "서울33아9012", "010-5555-6666"}};

    static class Call {
        String phone, collid, spcid;
        double x, y, carX, carY;
        int asks, arrivedAsks, matches, giveups;
        String[] driver;
        boolean done;
    }

    private final String version;
    private final ServerSocket socket;
    private final List<String[]> places = new ArrayList<>();
    private final Map<String, Call> calls = new LinkedHashMap<>(); // in the order received
    private int nextId = 7001;

    public CallServer(int port, String version, Path placesFile) throws IOException {
        this.version = version;
        for (String line : Files.readAllLines(placesFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isBlank()) places.add(line.split("\t", -1));
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "CallServer");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed; the app sends no body
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length == 3 ? parts[1] : "";
            boolean encoded = !target.isEmpty() && target.chars().allMatch(c -> c > ' ' && c < 127);
            int q = target.indexOf('?');
            Map<String, String> params = new HashMap<>();
            if (encoded && q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String body = !encoded ? "Error: bad request" : answer(q >= 0 ? target.substring(0, q) : target, params);
            byte[] bytes = (body == null ? "Error: unknown request" : body).getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(((!encoded ? "HTTP/1.1 400 Bad Request" : body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized String answer(String path, Map<String, String> p) {
        Call call;
        switch (path) {
            case "/was/vCheck":
                return version;
            case "/was42/call/recept":
                if (liveCall(p.get("phone")) != null) return "fai";
                call = new Call();
                call.phone = p.get("phone");
                call.collid = "" + nextId++;
                call.spcid = "" + nextId++;
                call.x = Double.parseDouble(p.get("x0"));
                call.y = Double.parseDouble(p.get("y0"));
                calls.put(call.collid, call);
                return "suc";
            case "/was42/call/state":
                call = lastCall(p.get("phone"));
                if (call == null) return "9";
                if (call.done) return "9/" + call.collid + "/" + call.spcid;
                if (call.driver == null && ++call.asks > MATCH_AFTER) {
                    call.driver = DRIVERS[call.matches++ % DRIVERS.length];
                    // the car starts some way off, south-west of the start
                    call.carX = call.x - 0.012;
                    call.carY = call.y - 0.009;
                }
                return (call.driver == null ? "1/" : "2/") + call.collid + "/" + call.spcid;
            case "/was42/call/driver":
                call = callOf(p);
                if (call == null) return "[]";
                return driverInfo(call);
            case "/was42/call/cancel":
                call = callOf(p);
                if (call == null || call.done) return "fai";
                call.done = true;
                return "suc";
            case "/was42/call/search/point":
            case "/was42/call/search/pointAddr":
                return search(Double.parseDouble(p.get("x")), Double.parseDouble(p.get("y")), path.endsWith("Addr"));
            case "/operator/giveup":
                call = liveCall(p.get("phone"));
                if (call == null || call.driver == null) return "fai";
                call.driver = null;
                call.asks = 0;
                call.arrivedAsks = 0;
                // no driver is left to take it
                if (++call.giveups >= DRIVERS.length) call.done = true;
                return "suc";
            default:
                return null;
        }
    }

    private Call liveCall(String phone) {
        Call call = lastCall(phone);
        return call == null || call.done ? null : call;
    }

    /** The phone's latest call, live or ended; a phone has one live call at most. */
    private Call lastCall(String phone) {
        Call last = null;
        for (Call c : calls.values()) {
            if (c.phone.equals(phone)) last = c;
        }
        return last;
    }

    private Call callOf(Map<String, String> p) {
        Call call = calls.get(p.get("collid"));
        return call != null && call.spcid.equals(p.get("spcid")) ? call : null;
    }

    private String driverInfo(Call call) {
        int state = 2, process = 3;
        String[] d = call.driver;
        if (d == null) {
            state = 3; // the driver gave the call up
            d = new String[]{"", "", "", ""};
        } else {
            double dist = meters(call.carX, call.carY, call.x, call.y);
            if (dist > STEP) {
                call.carX += (call.x - call.carX) * STEP / dist;
                call.carY += (call.y - call.carY) * STEP / dist;
            } else {
                call.carX = call.x;
                call.carY = call.y;
                if (++call.arrivedAsks > ARRIVED_ASKS) {
                    process = 4;
                    call.done = true;
                }
            }
        }
        int dist = (int) meters(call.carX, call.carY, call.x, call.y);
        String carX = call.driver == null ? "" : "" + call.carX, carY = call.driver == null ? "" : "" + call.carY;
        String routes = call.driver == null ? "" : dist + "|" + dist / 8 + "|(" + call.carY + "," + call.carX + ")&("
                + (call.carY + call.y) / 2 + "," + (call.carX + call.x) / 2 + ")&(" + call.y + "," + call.x + ")";
        return "[{" + json("call_state", "" + state) + "," + json("call_process", "" + process)
                + "," + json("call_address2", "") + "," + json("call_address3", "")
                + "," + json("call_xpos", "" + call.x) + "," + json("call_ypos", "" + call.y)
                + "," + json("drvno", d[0]) + "," + json("drvseq", "1") + "," + json("termip", d[3])
                + "," + json("carno", d[2]) + "," + json("xpos", carX) + "," + json("ypos", carY)
                + "," + json("drvname", d[1]) + "," + json("userno", call.phone) + "," + json("groupid", "1042")
                + "," + json("compdrv_number", d[0]) + "," + json("cellular", "010-0000-0000")
                + "," + json("routes", routes) + "}]";
    }

    /** Places within RADIUS, nearest first; the address lookup gives the nearest one alone. */
    private String search(double x, double y, boolean addr) {
        List<String[]> near = new ArrayList<>();
        for (String[] place : places) {
            if (meters(x, y, Double.parseDouble(place[1]), Double.parseDouble(place[0])) <= RADIUS) near.add(place);
        }
        near.sort((a, b) -> Double.compare(meters(x, y, Double.parseDouble(a[1]), Double.parseDouble(a[0])),
                meters(x, y, Double.parseDouble(b[1]), Double.parseDouble(b[0]))));
        if (near.isEmpty()) return "{\"body\":{}}";
        StringBuilder features = new StringBuilder();
        for (String[] place : addr ? near.subList(0, 1) : near) {
            if (features.length() > 0) features.append(',');
            features.append("{\"properties\":{");
            if (addr) {
                features.append(json("hpnuname", place[7])).append(',').append(json("rpnuname", place[5]))
                        .append(',').append(json("pnuname", place[6]));
            } else {
                features.append(place[2].isEmpty() ? "\"buildname\":null" : json("buildname", place[2])).append(',')
                        .append(place[3].isEmpty() ? "\"builddesc\":null" : json("builddesc", place[3])).append(',')
                        .append(json("name", place[4])).append(',').append(json("rpnuname", place[5]))
                        .append(',').append(json("pnuname", place[6]));
            }
            features.append("}}");
        }
        return "{\"body\":{\"geojson\":{\"features\":[" + features + "]}}}";
    }

    private static String json(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Distance in meters between two x (longitude) / y (latitude) points, flat-earth. */
    private static double meters(double x1, double y1, double x2, double y2) {
        double dy = (y2 - y1) * 111000, dx = (x2 - x1) * 111000 * Math.cos(Math.toRadians(y1));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
