/* Stand-in for the app's REST server: answers `token` and the `api/...` calls from the in-memory State. */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.State.*;

public class Server {
    // every uploaded picture: a 64 px teal square
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAZElEQVR42u3QMREAAAgEoO9rAtNrDk8GCpB0zWsCBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIECAAAECBAgQIEDAfQucyTHDu6p56wAAAABJRU5ErkJggg==");
    private static final String[] ORDER_NAMES = {"图文语音咨询", "网络电话咨询", "线下预约咨询"};
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final ServerSocket socket;
    private final Thread thread;
    private final State state;

    private Server(ServerSocket socket, State state) {
        this.socket = socket;
        this.state = state;
        thread = new Thread(this::serve, "server-stand-in");
        thread.setDaemon(true);
    }

    public static Server start(int port) {
        try {
            ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            InputStream data = Server.class.getResourceAsStream("/server/data.json");
            Server server = new Server(socket, new Gson().fromJson(new InputStreamReader(data, StandardCharsets.UTF_8), State.class));
            server.thread.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public State state() {
        return state;
    }

    public static void main(String[] args) throws InterruptedException {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in at " + server.url());
        server.thread.join();
    }

    // Plain HTTP/1.1, one request per connection: the JDK's com.sun.net.httpserver refuses paths starting with "//".
    private void serve() {
        while (!socket.isClosed()) {
            try (Socket c = socket.accept()) {
                c.setSoTimeout(10000);
                exchange(c.getInputStream(), c.getOutputStream());
            } catch (Exception ignored) {
                // closed by stop(), or a broken request
            }
        }
    }

    private void exchange(InputStream raw, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b, crlf = 0; crlf < 4; crlf = b == '\r' || b == '\n' ? crlf + 1 : 0) {
            if ((b = in.read()) < 0) return;
            head.write(b);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        byte[] body = new byte[0];
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) body = new byte[Integer.parseInt(line.substring(15).trim())];
        }
        in.readFully(body);
        String target = lines[0].split(" ")[1];
        int q = target.indexOf('?');
        String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", "");
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] answerBytes;
        if (path.startsWith("upload/")) {
            type = "image/png";
            answerBytes = PNG;
        } else {
            Object answer;
            try {
                Map<String, String> p = params((q < 0 ? "" : target.substring(q + 1)) + "&" + new String(body, StandardCharsets.UTF_8));
                if (path.equals("token")) {
                    User u = null;
                    for (User each : state.users.values()) {
                        if (each.userName.equals(p.get("username")) && each.password.equals(p.get("password"))) u = each;
                    }
                    code = u == null ? 400 : 200;
                    answer = u == null ? map("error", "invalid_grant", "error_description", "用户名或密码错误")
                            : map("access_token", UUID.randomUUID().toString(), "token_type", "bearer",
                                  "refresh_token", UUID.randomUUID().toString(), "userId", u.id);
                } else {
                    String[] seg = path.split("/");
                    answer = seg.length < 3 ? null : call(seg[2], seg.length > 3 ? seg[3] : null, p);
                    if (answer == null) {
                        code = 404;
                        answer = fail("no such call: " + path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                answer = fail(e.toString());
            }
            answerBytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        }
        String status = code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 404 ? "Not Found" : "Internal Server Error";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answerBytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answerBytes);
        out.flush();
    }

    /** One `api/<Controller>/<name>[/<id>]` call; null for an unknown name. */
    private Object call(String name, String id, Map<String, String> p) throws Exception {
        String uid = p.get("uid");
        switch (name) {
            case "GetToken":
                // This token is built locally from the uid rather than issued by RongCloud's
                // server API.
                return ok(map("token", Base64.getEncoder().encodeToString(("uid:" + uid).getBytes(StandardCharsets.UTF_8))));
            case "GetUserInfo": {
                User u = state.users.get(id);
                return u == null ? fail("用户不存在") : ok(userJson(u));
            }
            case "GetUsersFriends": {
                List<Object> list = new ArrayList<>();
                for (List<String> pair : state.friends) {
                    if (pair.contains(uid)) {
                        User f = state.users.get(pair.get(pair.get(0).equals(uid) ? 1 : 0));
                        list.add(map("friendId", f.id, "friendName", f.nickName, "friendFace", abs(f.face)));
                    }
                }
                return ok(list);
            }
            case "QueryToics": {
                List<Object> list = new ArrayList<>();
                for (Membership m : state.memberships.values()) {
                    Topic t = state.topics.get(m.topicId);
                    if (m.userId.equals(uid)) list.add(map("id", m.id, "topicId", t.id, "topicContent", t.title, "topicFace", t.topicFace));
                }
                return ok(list);
            }
            case "SyncGroup": {
                Map<String, String> groups = new LinkedHashMap<>();
                String[] ids = p.get("topicId").split(","), titles = p.get("topicTitle").split(",", -1);
                for (int i = 0; i < ids.length; i++) groups.put(ids[i], i < titles.length ? titles[i] : "");
                state.groups.put(uid, groups);
                return ok(null);
            }
            case "GetUserByOpenId": {
                for (User u : state.users.values()) {
                    for (String key : new String[]{"qqId", "weixinId", "sinaId"}) {
                        if (p.get(key) != null && p.get(key).equals(openId(u, key))) return ok(userJson(u));
                    }
                }
                return ok(null);
            }
            case "AddUser": {
                User u = new User();
                u.id = nextId(state.users);
                u.qqId = p.get("qqId");
                u.weixinId = p.get("weixinId");
                u.sinaId = p.get("sinaId");
                u.userName = u.password = u.qqId != null ? u.qqId : u.weixinId != null ? u.weixinId : u.sinaId;
                u.nickName = p.get("nikeName");
                u.face = p.get("face");
                u.sex = "0";
                u.phone = "";
                u.userType = "0";
                u.isFree = "false";
                u.account = "0";
                state.users.put(u.id, u);
                return ok(userJson(u));
            }
            case "GetArticleInfo": {
                Article a = state.articles.get(id);
                if (a == null) return fail("文章不存在");
                User author = state.users.get(a.userId);
                List<Object> images = new ArrayList<>();
                for (String image : a.images) images.add(map("imagesUrl", image));
                return ok(map("id", a.id, "title", a.title, "content", a.content, "summary", a.summary,
                        "face", author == null ? "" : abs(author.face), "nickName", author == null ? null : author.nickName,
                        "userId", a.userId, "createdDate", a.createdDate, "isVideo", a.isVideo,
                        "isShortSententce", a.isShortSententce, "articleImages", images,
                        "isFavorite", a.favorites.contains(uid) ? "1" : "0", "isLike", a.likes.contains(uid) ? "1" : "0"));
            }
            case "AddArticleLike":
            case "AddArticleFavorite": {
                Article a = state.articles.get(p.get("articleId"));
                if (a == null) return fail("文章不存在");
                List<String> users = name.equals("AddArticleLike") ? a.likes : a.favorites;
                if (users.contains(p.get("userId"))) return fail(name.equals("AddArticleLike") ? "你已点赞过" : "你已收藏过");
                users.add(p.get("userId"));
                return ok(null);
            }
            case "DelArticleFavorite": {
                Article a = state.articles.get(id);
                return a == null || !a.favorites.remove(uid) ? fail("你还没有收藏该文章") : ok(null);
            }
            case "GetNearby": {
                double lat = Double.parseDouble(p.get("lat")), lon = Double.parseDouble(p.get("lon"));
                double distance = Double.parseDouble(p.get("distance"));
                int mask = Integer.parseInt(p.get("searchType"));
                List<Object> list = new ArrayList<>();
                for (Place pl : state.places) {
                    if ((Integer.parseInt(pl.searchType) & mask) != 0
                            && metres(lat, lon, Double.parseDouble(pl.latitude), Double.parseDouble(pl.longitude)) <= distance) {
                        list.add(map("id", pl.id, "searchType", pl.searchType, "latitude", pl.latitude, "longitude", pl.longitude,
                                "face", abs(pl.face), "title", pl.title, "summary", pl.summary));
                    }
                }
                return ok(list);
            }
            case "GetOrganizationAddress": {
                User c = state.users.get(p.get("consultid"));
                Organization o = c == null || c.companyId == null ? null : state.organizations.get(c.companyId);
                return o == null ? fail("该咨询师没有所属机构") : ok(map("id", o.id, "name", o.name, "address", o.address));
            }
            case "AddOrder": {
                SimpleDateFormat in = new SimpleDateFormat("yyyy.MM.dd  HH:mm");
                Date begin = in.parse(p.get("beginTime")), end = in.parse(p.get("endTime"));
                BigDecimal hours = BigDecimal.valueOf(end.getTime() - begin.getTime()).divide(BigDecimal.valueOf(3600000), 2, RoundingMode.HALF_UP);
                Order o = new Order();
                o.id = nextId(state.orders);
                o.orderNo = String.format("XL%s%03d", new SimpleDateFormat("yyyyMMddHHmm").format(new Date()), Integer.parseInt(o.id));
                o.orderType = p.get("orderType");
                o.orderName = ORDER_NAMES[Integer.parseInt(o.orderType)];
                o.price = p.get("amount");
                o.amount = plain(new BigDecimal(o.price).multiply(hours));
                o.status = "0";
                o.orderDate = now();
                o.beginTime = new SimpleDateFormat(TIME).format(begin);
                o.endTime = new SimpleDateFormat(TIME).format(end);
                o.helpReason = p.get("helpReason");
                o.otherProblems = p.get("otherProblems");
                o.orderSource = "APP";
                User booker = state.users.get(p.get("userId"));
                o.eapName = "1".equals(p.get("isEap")) && booker != null && booker.companyId != null
                        ? state.organizations.get(booker.companyId).name : "";
                o.isEap = p.get("isEap");
                o.address = p.get("address");
                o.userId = p.get("userId");
                o.consultId = p.get("consultId");
                state.orders.put(o.id, o);
                return ok(orderJson(o));
            }
            case "GetOrder": {
                Order o = state.orders.get(p.get("oid"));
                return o == null ? fail("订单不存在") : ok(orderJson(o));
            }
            case "GetConsultOrders": {
                List<Order> mine = new ArrayList<>();
                for (Order o : state.orders.values()) if (o.consultId.equals(uid)) mine.add(o);
                mine.sort((a, b) -> a.orderDate.equals(b.orderDate)
                        ? Integer.parseInt(b.id) - Integer.parseInt(a.id) : b.orderDate.compareTo(a.orderDate));
                List<Object> list = new ArrayList<>();
                for (Order o : mine) list.add(orderJson(o));
                return ok(list);
            }
            case "UpdateOrder": {
                Order o = state.orders.get(p.get("oid"));
                if (o == null) return fail("订单不存在");
                if (!o.consultId.equals(uid)) return fail("不是你的订单");
                if (!o.status.equals("0")) return fail("订单已处理");
                o.status = p.get("status");
                return ok(null);
            }
            case "TestUserPayPassoword": {
                User u = state.users.get(uid);
                return ok(map("is", u != null && u.payPassword != null && !u.payPassword.isEmpty() ? "true" : "false"));
            }
            case "UserPayOrderAmount": {
                Order o = state.orders.get(p.get("oid"));
                if (o == null) return fail("订单不存在");
                if (o.status.equals("2")) return fail("订单已支付");
                User u = state.users.get(o.userId);
                if (u.payPassword == null || !u.payPassword.equals(p.get("payPassword"))) return fail("支付密码错误");
                BigDecimal left = new BigDecimal(u.account).subtract(new BigDecimal(o.amount));
                if (left.signum() < 0) return fail("余额不足");
                u.account = plain(left);
                o.status = "2";
                return ok(null);
            }
            case "GetWxPayOrder": {
                Order o = state.orders.get(p.get("oid"));
                if (o == null) return fail("订单不存在");
                // keys in ASCII order, as WeChat signs them
                Map<String, Object> r = map("appid", "wx1234567890abcdef", "noncestr", UUID.randomUUID().toString().replace("-", ""),
                        "package", "Sign=WXPay", "partnerid", "1900000109", "prepayid", "wx" + o.orderNo,
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                // The app id and partner id are fixed, and the prepay id is made from the order
                // number rather than obtained from WeChat's order service; the signing key is a
                // fixed string.
                StringBuilder s = new StringBuilder();
                for (Map.Entry<String, Object> e : r.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
                byte[] md5 = MessageDigest.getInstance("MD5").digest(s.append("key=stand-in").toString().getBytes(StandardCharsets.UTF_8));
                r.put("sign", String.format("%032X", new BigInteger(1, md5)));
                return ok(r);
            }
            case "AddCouponOrder": {
                CouponOrder c = new CouponOrder();
                c.id = nextId(state.couponOrders);
                c.userId = uid;
                c.amount = p.get("amount");
                c.remark = p.get("remark");
                c.orderType = p.get("orderType");
                c.status = "0";
                c.orderDate = now();
                state.couponOrders.put(c.id, c);
                return ok(map("couponOrderId", c.id));
            }
            case "GetBandCarOrApliy":
                return ok(state.banks.containsKey(uid) ? state.banks.get(uid) : new Bank());
            case "BindBandCarOrApliy": {
                if (!state.users.containsKey(uid)) return fail("用户不存在");
                Bank b = state.banks.containsKey(uid) ? state.banks.get(uid) : new Bank();
                if (p.containsKey("alipay")) b.alipay = p.get("alipay");
                if (p.containsKey("bankName")) {
                    b.bankName = p.get("bankName");
                    b.bankAddress = p.get("bankAddress");
                    b.bankCardNumber = p.get("bankCardNumber");
                    b.bankCardUserName = p.get("bankCardUserName");
                }
                state.banks.put(uid, b);
                return ok(null);
            }
            case "TestIsFriends": {
                boolean friend = false;
                for (List<String> pair : state.friends) friend |= pair.contains(uid) && pair.contains(p.get("nowuid"));
                return ok(map("isFriend", String.valueOf(friend)));
            }
            case "TestPrivateletter": {
                String now = now();
                for (Order o : state.orders.values()) {
                    if (o.userId.equals(uid) && o.consultId.equals(p.get("consultId")) && o.status.equals("2")
                            && now.compareTo(o.beginTime) >= 0 && now.compareTo(o.endTime) <= 0) {
                        return ok(map("isTrue", "true", "orderId", o.id));
                    }
                }
                return ok(map("isTrue", "false", "orderId", "0"));
            }
            case "AddOrderChatLog": {
                ChatLog log = new ChatLog();
                log.orderId = p.get("orderId");
                log.beginTime = p.get("beginTime");
                log.endTime = p.get("endTime");
                state.chatLogs.add(log);
                return ok(null);
            }
            case "GetTopicsModel": {
                Topic t = state.topics.get(id);
                if (t == null) return fail("话题不存在");
                User a = state.users.get(t.userId);
                return ok(map("nickName", a.nickName, "content", t.content, "createdDate", t.createdDate,
                        "tagName", t.tagName, "face", abs(a.face), "topicFace", t.topicFace));
            }
            case "QuitTopic": {
                for (Iterator<Membership> it = state.memberships.values().iterator(); it.hasNext(); ) {
                    Membership m = it.next();
                    if (m.userId.equals(uid) && m.topicId.equals(p.get("topicId"))) {
                        it.remove();
                        return ok(null);
                    }
                }
                return fail("你不是该群成员");
            }
            default:
                return null;
        }
    }

    /** Query string and url-encoded form body, "&"-joined. */
    private static Map<String, String> params(String form) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    private JsonObject userJson(User u) {
        JsonObject json = gson.toJsonTree(u).getAsJsonObject();
        json.remove("password");
        json.remove("payPassword");
        json.addProperty("face", abs(u.face));
        return json;
    }

    private JsonObject orderJson(Order o) {
        JsonObject json = gson.toJsonTree(o).getAsJsonObject();
        User u = state.users.get(o.userId);
        json.addProperty("userNickName", u.nickName);
        json.addProperty("userSex", u.sex);
        json.addProperty("userFace", abs(u.face));
        return json;
    }

    private static String openId(User u, String key) {
        return key.equals("qqId") ? u.qqId : key.equals("weixinId") ? u.weixinId : u.sinaId;
    }

    /** "../upload/x.png" → absolute url on this server; "", null and absolute urls stay. */
    private String abs(String path) {
        return path != null && path.startsWith("../") ? url() + path.substring(3) : path;
    }

    private static Map<String, Object> ok(Object result) {
        return map("success", "true", "msg", "", "result", result);
    }

    private static Map<String, Object> fail(String msg) {
        return map("success", "false", "msg", msg);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String nextId(Map<String, ?> m) {
        int max = 0;
        for (String key : m.keySet()) max = Math.max(max, Integer.parseInt(key));
        return String.valueOf(max + 1);
    }

    private static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    private static String plain(BigDecimal d) {
        return d.stripTrailingZeros().toPlainString();
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
