/*
 * Stand-in for the app's backend (ApiClient's base URL: /api/**.php, JSON replies with "ok" and "msg", the token as
 * "Authorization: Bearer <token>"). An in-memory server on the JDK's HttpServer, bound to 127.0.0.1, seeded from
 * seed.json beside this class. It holds only the endpoints the app calls through ApiClient.
 * Fixed rules: license.php always answers expired; entitlement and payment answer unpaid (PENDING, a payUrl of this
 * server) until a test calls grantEntitlement / markPaid; pay.php settles a zero-amount order PAID. Ban, after-sale
 * decisions, closing a complaint and a band's authorisation request are set by the operator calls below.
 * Run alone: java top.tormelor.kuaidui.stub.StubServer [port]
 */
package top.tormelor.kuaidui.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    interface H { JSONObject h(Req r) throws Exception; }

    /** A refusal: answered as {"ok":false,"msg":…}. */
    static final class Fail extends RuntimeException { Fail(String m) { super(m); } }

    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer http;
    private final Map<String, H> routes = new HashMap<>();
    private final JSONObject config, license, versions;
    private final JSONArray products, announcements, pointsPackages;
    private final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>(), bans = new HashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>(), points = new HashMap<>();
    private final Set<String> entitled = new HashSet<>();
    private final List<JSONObject> orders = new ArrayList<>(), afterSales = new ArrayList<>(),
            complaints = new ArrayList<>(), books = new ArrayList<>(), essays = new ArrayList<>(),
            transfers = new ArrayList<>(), authRequests = new ArrayList<>();
    private final Map<String, JSONObject> bindings = new HashMap<>();
    private final Map<Integer, String[]> images = new HashMap<>();
    private int seq = 100;

    private StubServer(int port) throws Exception {
        JSONObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        config = seed.getJSONObject("config");
        license = seed.getJSONObject("license");
        versions = seed.getJSONObject("versions");
        products = seed.getJSONArray("products");
        announcements = seed.getJSONArray("announcements");
        pointsPackages = seed.getJSONArray("pointsPackages");
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    // ── public API for tests ─────────────────────────────────────────────

    public static StubServer start() { return start(0); }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public synchronized void grantEntitlement(String username) { entitled.add(username); }

    /** Marks an order PAID (by its outTradeNo); a points order credits its points once. */
    public synchronized void markPaid(String outTradeNo) {
        JSONObject o = orders.stream().filter(x -> x.optString("outTradeNo").equals(outTradeNo)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no order " + outTradeNo));
        settle(o);
    }

    /** The outTradeNo of the user's newest order (product or points), or null. */
    public synchronized String lastOrderNo(String username) {
        String no = null;
        for (JSONObject o : orders) if (o.optString("user").equals(username)) no = o.optString("outTradeNo");
        return no;
    }

    public synchronized String orderStatus(String outTradeNo) {
        for (JSONObject o : orders) if (o.optString("outTradeNo").equals(outTradeNo)) return o.optString("status");
        return null;
    }

    public synchronized void ban(String username, String reason) { bans.put(username, reason); }

    public synchronized void decideAfterSale(int id, boolean approve, String note) {
        JSONObject a = byId(afterSales, id);
        if (a == null) throw new IllegalArgumentException("no after-sale " + id);
        set(a, "status", approve ? "author_approved" : "author_rejected");
        set(a, "statusLabel", approve ? "作者已同意退款" : "作者已拒绝");
        set(a, "authorNote", note);
        if (approve) set(byId(orders, a.optInt("orderId")), "status", "REFUNDED");
    }

    public synchronized void closeComplaint(int id) {
        JSONObject c = byId(complaints, id);
        if (c == null) throw new IllegalArgumentException("no complaint " + id);
        set(c, "status", "closed");
        set(c, "statusLabel", "已关闭");
    }

    /** A band's pending authorisation request, as fetchAuthPending lists it; returns its id. */
    public synchronized int addAuthRequest(String deviceCode) {
        int id = seq++;
        authRequests.add(j("id", id, "device_code", deviceCode, "status", "pending", "created_at", now()));
        return id;
    }

    /** "pending" until the app consumes it (then the status it sent), or null. */
    public synchronized String authRequestStatus(int id) {
        JSONObject a = byId(authRequests, id);
        return a == null ? null : a.optString("status");
    }

    public synchronized int balance(String username) { return points.getOrDefault(username, 0); }

    /** The device code bound to the user, or null. */
    public synchronized String bindingOf(String username) {
        for (JSONObject b : bindings.values()) if (b.optString("user").equals(username)) return b.optString("device_code");
        return null;
    }

    // ── endpoints ────────────────────────────────────────────────────────

    private void routes() {
        routes.put("/api/health.php", r -> j("teach", teachCount() > 0));
        routes.put("/api/announcements/list.php", r -> {
            JSONArray out = new JSONArray();
            for (int i = announcements.length() - 1; i >= 0 && out.length() < r.i("limit", 5); i--) {
                out.put(announcements.getJSONObject(i));
            }
            return j("list", out);
        });
        routes.put("/api/app/config.php", r -> pick(config, "qqGroup", "qqGroupLabel", "supportUrl", "aftersaleTip"));
        routes.put("/api/app/license.php", r -> pick(license, "message", "contactLabel", "expiresAt").put("expired", true));
        routes.put("/api/app/version.php", r -> version(r.s("platform"), r.i("current", 0)));
        routes.put("/api/app/cmt_entitlement.php", r -> j("owned", entitled.contains(r.user())));

        routes.put("/api/auth/login.php", this::login);
        routes.put("/api/auth/logout.php", r -> { r.user(); tokens.remove(r.token); return j(); });
        routes.put("/api/auth/status.php", r -> {
            String u = tokens.get(r.token);
            return j("loggedIn", u != null, "banned", u != null && bans.containsKey(u),
                    "banReason", u == null ? "" : bans.getOrDefault(u, ""));
        });

        routes.put("/api/products/list.php", r -> {
            JSONArray out = new JSONArray();
            for (int i = 0; i < products.length(); i++) out.put(productView(products.getJSONObject(i)));
            return j("list", out);
        });
        routes.put("/api/products/detail.php", r -> j("product", productView(product(r.i("id", 0)))));

        routes.put("/api/orders/create.php", r -> {
            String u = r.user();
            JSONObject p = product(r.i("product_id", 0));
            JSONObject o = newOrder(u, "product", p.optDouble("price")).put("productId", p.optInt("id"))
                    .put("productName", p.optString("name")).put("isbn", p.optString("isbn"))
                    .put("productType", p.optString("productType"));
            return j("order", orderView(o));
        });
        routes.put("/api/orders/mine.php", r -> {
            String u = r.user(), st = r.s("status");
            JSONArray out = new JSONArray();
            for (JSONObject o : orders) {
                if (o.optString("user").equals(u) && o.optString("kind").equals("product")
                        && (st.isEmpty() || o.optString("status").equalsIgnoreCase(st))) out.put(orderView(o));
            }
            return j("list", out);
        });
        routes.put("/api/orders/pay.php", r -> {
            JSONObject o = myOrder(r.user(), r.s("out_trade_no"));
            if (o.optDouble("amount") <= 0) settle(o);
            boolean paid = o.optString("status").equals("PAID");
            String url = paid ? "" : baseUrl() + "/pay/" + o.optString("outTradeNo");
            return j("outTradeNo", o.optString("outTradeNo"), "status", o.optString("status"), "payUrl", url,
                    "qrcode", url, "provider", r.s("pay_type"));
        });
        routes.put("/api/orders/status.php", r -> j("status", myOrder(r.user(), r.s("out_trade_no")).optString("status")));
        routes.put("/pay/", r -> {
            String no = r.path.substring("/pay/".length());
            for (JSONObject o : orders) {
                if (o.optString("outTradeNo").equals(no)) {
                    return j("msg", "待支付", "outTradeNo", no, "amount", o.optDouble("amount"), "status", o.optString("status"));
                }
            }
            throw new Fail("订单不存在");
        });
        routes.put("/api/orders/aftersale.php", this::afterSale);

        routes.put("/api/points/balance.php", r -> j("balance", balance(r.user()),
                "uploadCost", config.optInt("uploadCost"), "packages", pointsPackages));
        routes.put("/api/points/buy.php", r -> {
            String u = r.user(), id = r.s("pack_id");
            for (int i = 0; i < pointsPackages.length(); i++) {
                JSONObject p = pointsPackages.getJSONObject(i);
                if (!p.optString("id").equals(id)) continue;
                JSONObject o = newOrder(u, "points", p.optDouble("price")).put("points", p.optInt("points"))
                        .put("packName", p.optString("name"));
                return j("order", pick(o, "outTradeNo", "amount", "status", "points", "packName"));
            }
            throw new Fail("套餐不存在");
        });

        routes.put("/api/teach/pack.php", this::teachPack);
        routes.put("/api/words/pack.php", r -> {
            String u = r.user();
            JSONObject pack = null;
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (!p.optString("productType").equals("words") || !bought(u, p)) continue;
                JSONObject w = p.getJSONObject("pack");
                if (pack == null) { pack = new JSONObject(w.toString()); continue; }
                JSONArray words = w.getJSONArray("words");
                for (int k = 0; k < words.length(); k++) pack.getJSONArray("words").put(words.get(k));
            }
            if (pack == null) throw new Fail("未购买单词包");
            return j("pack", pack);
        });
        routes.put("/api/teach/mine.php", r -> j("list", mine(books, r.user(), BOOK)));
        routes.put("/api/teach/upload.php", r -> {
            String u = r.user(), isbn = r.s("isbn"), name = r.s("book_name");
            if (isbn.isEmpty() || name.isEmpty()) throw new Fail("请填写 ISBN 与书名");
            String text = r.file();
            JSONObject b = j("id", seq++, "user", u, "isbn", isbn, "bookName", name, "stage", r.s("stage"),
                    "grade", r.s("grade"), "subject", r.s("subject"), "version", r.s("version"), "isPrivate", true,
                    "text", text);
            int cost = charge(u);
            books.add(b);
            return j("book", pick(b, BOOK), "cost", cost, "balance", balance(u), "hint", "自主上传仅自己可用，不可公布");
        });
        routes.put("/api/essay/mine.php", r -> j("list", mine(essays, r.user(), ESSAY)));
        routes.put("/api/essay/upload.php", r -> {
            String u = r.user(), title = r.s("title");
            if (title.isEmpty()) throw new Fail("请填写标题");
            String text = r.file();
            JSONObject e = j("id", seq++, "user", u, "title", title, "category", r.s("category"), "text", text);
            charge(u);
            essays.add(e);
            return j("essay", pick(e, ESSAY), "balance", balance(u), "hint", "作文仅自己可用，不可公布");
        });
        routes.put("/api/essay/pack.php", r -> {
            JSONObject e = owned(essays, r.user(), r.i("id", 0), "作文不存在");
            return j("pack", j("title", e.optString("title"), "category", e.optString("category"),
                    "content", e.optString("text")));
        });

        routes.put("/api/transfer/log.php", r -> {
            transfers.add(j("user", r.user(), "type", r.s("type"), "title", r.s("title"),
                    "item_count", r.i("item_count", 0), "meta", r.s("meta"), "createdAt", now()));
            return j();
        });
        routes.put("/api/transfer/stats.php", r -> {
            String u = r.user();
            int words = 0, teach = 0;
            for (JSONObject t : transfers) {
                if (!t.optString("user").equals(u)) continue;
                if (t.optString("type").equals("words")) words++;
                else if (t.optString("type").equals("teach")) teach++;
            }
            return j("stats", j("wordUploadCount", words, "teachTransferCount", teach));
        });

        routes.put("/api/device/bind.php", r -> {
            String u = r.user(), code = r.s("device_code");
            if (code.length() < 4) throw new Fail("设备码无效");
            if (!entitled.contains(u)) throw new Fail("未授权：请先在官方下单后再绑定手环");
            JSONObject b = bindings.get(code);
            if (b != null && !b.optString("user").equals(u)) throw new Fail("该设备码已被其他账号绑定");
            if (b == null) {
                bindings.values().removeIf(x -> x.optString("user").equals(u));
                b = j("user", u, "device_code", code, "activation_code", String.format("%06d", RND.nextInt(1_000_000)),
                        "bound_at", now());
                bindings.put(code, b);
            }
            return pick(b, "device_code", "activation_code", "bound_at").put("msg", "已绑定");
        });
        routes.put("/api/device/unbind.php", r -> {
            String u = r.user(), code = r.s("device_code");
            JSONObject b = bindings.get(code);
            if (b == null || !b.optString("user").equals(u)) throw new Fail("该设备码未绑定到当前账号");
            bindings.remove(code);
            return j("msg", "已解绑");
        });
        routes.put("/api/device/auth_pending.php", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : authRequests) {
                if (a.optString("status").equals("pending") && a.optInt("id") > r.i("since", 0)) out.put(a);
            }
            return j("list", out);
        });
        routes.put("/api/device/auth_consume.php", r -> {
            JSONObject a = byId(authRequests, r.i("id", 0));
            if (a == null || !a.optString("device_code").equals(r.s("device_code"))) throw new Fail("授权请求不存在");
            a.put("status", r.s("status").isEmpty() ? "done" : r.s("status"));
            return j();
        });
        routes.put("/api/device/auth_deliver.php", r -> {
            JSONObject b = bindings.get(r.s("device_code"));
            if (b == null || !b.optString("activation_code").equals(r.s("activation_code"))) {
                throw new Fail("激活码与设备码不匹配");
            }
            b.put("delivered", true);
            return j("msg", "已下发");
        });

        routes.put("/api/complaints/index.php", this::complaints);
    }

    private static final String[] BOOK = {"id", "isbn", "bookName", "stage", "grade", "subject", "version", "isPrivate"};
    private static final String[] ESSAY = {"id", "title", "category"};

    private JSONObject login(Req r) throws Exception {
        String u = r.s("username"), pw = r.body.optString("password");
        if (u.isEmpty() || pw.isEmpty()) throw new Fail("请输入账号密码");
        if (!passwords.containsKey(u)) {
            passwords.put(u, pw);
            userIds.put(u, seq++);
        } else if (!passwords.get(u).equals(pw)) {
            throw new Fail("账号或密码错误");
        }
        byte[] t = new byte[16];
        RND.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte b : t) token.append(String.format("%02x", b));
        tokens.put(token.toString(), u);
        boolean owned = entitled.contains(u);
        return j("token", token.toString(), "user", j("id", userIds.get(u), "username", u), "vip", owned,
                "cmtOwned", owned, "adminLogin", false, "banned", bans.containsKey(u),
                "banReason", bans.getOrDefault(u, ""), "msg", "登录成功");
    }

    private JSONObject version(String platform, int current) throws Exception {
        JSONArray list = versions.optJSONArray(platform);
        if (list == null) throw new Fail("未知平台");
        JSONObject latest = null;
        boolean force = false;
        JSONArray history = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            if (latest == null || v.optInt("versionCode") > latest.optInt("versionCode")) latest = v;
            if (v.optInt("versionCode") > current && v.optBoolean("force")) force = true;
            history.put(pick(v, "versionCode", "versionName", "changelog", "downloadUrl", "createdAt"));
        }
        boolean has = latest != null && latest.optInt("versionCode") > current;
        return j("hasUpdate", has, "forceUpdate", has && force, "latest",
                latest == null ? null : pick(latest, "versionCode", "versionName", "changelog", "downloadUrl"),
                "history", history);
    }

    private JSONObject teachPack(Req r) throws Exception {
        String u = r.user();
        int id = r.i("id", 0);
        if (id > 0) return j("pack", bookPack(owned(books, u, id, "教辅不存在")));
        String isbn = r.s("isbn");
        JSONObject product = null;
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.optString("productType").equals("teach") && p.optString("isbn").equals(isbn)) product = p;
        }
        if (product != null && bought(u, product)) return j("pack", product.getJSONObject("pack"));
        for (JSONObject b : books) {
            if (b.optString("user").equals(u) && b.optString("isbn").equals(isbn)) return j("pack", bookPack(b));
        }
        throw new Fail(product != null ? "未购买该教辅，无法查看资源包" : "教辅不存在");
    }

    private static JSONObject bookPack(JSONObject b) {
        return j("isbn", b.optString("isbn"), "bookName", b.optString("bookName"), "grade", b.optString("grade"),
                "subject", b.optString("subject"), "rawText", b.optString("text"));
    }

    private JSONObject afterSale(Req r) throws Exception {
        String u = r.user();
        if (r.method.equals("GET")) return j("list", mine(afterSales, u, null));
        String action = r.s("action");
        if (action.equals("apply")) {
            JSONObject o = byId(orders, r.i("order_id", 0));
            if (o == null || !o.optString("user").equals(u)) throw new Fail("订单不存在");
            if (!o.optString("status").equals("PAID")) throw new Fail("仅已支付订单可申请售后");
            for (JSONObject a : afterSales) if (a.optInt("orderId") == o.optInt("id")) throw new Fail("该订单已申请售后");
            if (r.s("reason").isEmpty()) throw new Fail("请填写售后理由");
            afterSales.add(j("id", seq++, "user", u, "orderId", o.optInt("id"), "outTradeNo", o.optString("outTradeNo"),
                    "productName", o.optString("productName"), "amount", o.optDouble("amount"), "reason", r.s("reason"),
                    "status", "pending", "statusLabel", "待作者处理", "createdAt", now()));
            return j("msg", "已提交售后");
        }
        if (action.equals("platform")) {
            JSONObject a = owned(afterSales, u, r.i("id", 0), "售后不存在");
            if (!a.optString("status").equals("author_rejected")) throw new Fail("作者拒绝后才能申请平台介入");
            a.put("status", "platform").put("statusLabel", "平台介入中").put("platformNote", r.s("note"));
            return j("msg", "已申请平台介入");
        }
        throw new Fail("未知操作");
    }

    private JSONObject complaints(Req r) throws Exception {
        String u = r.user();
        if (r.method.equals("GET")) {
            if (r.i("id", 0) > 0) {
                JSONObject c = owned(complaints, u, r.i("id", 0), "投诉不存在");
                return j("complaint", pick(c, "id", "title", "status", "statusLabel", "createdAt"),
                        "messages", c.getJSONArray("messages"));
            }
            JSONArray out = new JSONArray();
            for (int i = complaints.size() - 1; i >= 0; i--) {
                JSONObject c = complaints.get(i);
                if (c.optString("user").equals(u)) out.put(pick(c, "id", "title", "body", "status", "statusLabel", "createdAt"));
            }
            return j("list", out);
        }
        String action = r.s("action"), body = r.s("body");
        if (action.equals("create")) {
            String title = r.s("title");
            if (title.isEmpty() || body.isEmpty()) throw new Fail("请填写标题和内容");
            int id = seq++;
            complaints.add(j("id", id, "user", u, "title", title, "body", body, "status", "open",
                    "statusLabel", "处理中", "createdAt", now(), "messages", new JSONArray().put(message(u, body, ""))));
            return j("id", id, "msg", "已提交");
        }
        if (action.equals("reply")) {
            JSONObject c = owned(complaints, u, r.i("id", 0), "投诉不存在");
            if (c.optString("status").equals("closed")) throw new Fail("投诉已关闭");
            String img = r.s("imageBase64"), imageUrl = "";
            if (!img.isEmpty()) {
                int comma = img.indexOf(',');
                String mime = img.startsWith("data:") && img.contains(";") ? img.substring(5, img.indexOf(';')) : "image/jpeg";
                int n = seq++;
                images.put(n, new String[] {mime, img.substring(comma + 1)});
                imageUrl = baseUrl() + "/img/" + n;
            }
            if (body.isEmpty() && imageUrl.isEmpty()) throw new Fail("内容不能为空");
            c.getJSONArray("messages").put(message(u, body.isEmpty() ? "[图片]" : body, imageUrl));
            return j("msg", "已发送");
        }
        throw new Fail("未知操作");
    }

    // ── state helpers ────────────────────────────────────────────────────

    private JSONObject message(String u, String body, String imageUrl) {
        return j("id", seq++, "role", "user", "name", u, "body", body, "imageUrl", imageUrl, "createdAt", now());
    }

    private JSONObject newOrder(String u, String kind, double amount) {
        int id = seq++;
        JSONObject o = j("id", id, "user", u, "kind", kind, "amount", amount, "status", "PENDING",
                "outTradeNo", (kind.equals("points") ? "PT" : "KD") + System.currentTimeMillis() + id);
        orders.add(o);
        return o;
    }

    private void settle(JSONObject o) {
        if (o.optString("status").equals("PAID")) return;
        set(o, "status", "PAID");
        if (o.optString("kind").equals("points")) {
            String u = o.optString("user");
            points.put(u, balance(u) + o.optInt("points"));
        }
    }

    private int charge(String u) {
        int cost = config.optInt("uploadCost"), bal = balance(u);
        if (bal < cost) throw new Fail("点数不足：上传需 " + cost + " 点，当前 " + bal + " 点");
        points.put(u, bal - cost);
        return cost;
    }

    private boolean bought(String u, JSONObject p) {
        for (JSONObject o : orders) {
            if (o.optString("user").equals(u) && o.optString("kind").equals("product")
                    && o.optInt("productId") == p.optInt("id") && o.optString("status").equals("PAID")) return true;
        }
        return false;
    }

    private JSONObject myOrder(String u, String outTradeNo) {
        for (JSONObject o : orders) {
            if (o.optString("user").equals(u) && o.optString("outTradeNo").equals(outTradeNo)) return o;
        }
        throw new Fail("订单不存在");
    }

    private JSONObject product(int id) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optInt("id") == id) return products.getJSONObject(i);
        }
        throw new Fail("商品不存在");
    }

    private int teachCount() {
        int n = 0;
        for (int i = 0; i < products.length(); i++) if (products.optJSONObject(i).optString("productType").equals("teach")) n++;
        return n;
    }

    private static JSONObject productView(JSONObject p) {
        return pick(p, "id", "name", "isbn", "price", "coverUrl", "description", "productType");
    }

    private static JSONObject orderView(JSONObject o) {
        return pick(o, "id", "outTradeNo", "amount", "status", "productId", "productName", "isbn", "productType");
    }

    private static JSONObject byId(List<JSONObject> list, int id) {
        for (JSONObject o : list) if (o.optInt("id") == id) return o;
        return null;
    }

    private static JSONObject owned(List<JSONObject> list, String u, int id, String missing) {
        JSONObject o = byId(list, id);
        if (o == null) throw new Fail(missing);
        if (!o.optString("user").equals(u)) throw new Fail("仅本人可查看");
        return o;
    }

    private static JSONArray mine(List<JSONObject> list, String u, String[] names) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) if (o.optString("user").equals(u)) out.put(names == null ? o : pick(o, names));
        return out;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** Builds an object from key/value pairs (org.json's put may throw a checked exception on Android). */
    private static JSONObject j(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void set(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject pick(JSONObject o, String... names) {
        JSONObject out = new JSONObject();
        for (String n : names) if (o.has(n)) set(out, n, o.opt(n));
        return out;
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    /** One request: query, JSON body or multipart form, and the bearer token. */
    final class Req {
        final String method, path, token;
        final Map<String, String> q = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        JSONObject body = new JSONObject();

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                String all = new String(raw, StandardCharsets.ISO_8859_1);
                for (String part : all.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                    int head = part.indexOf("\r\n\r\n");
                    Matcher m = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
                    if (!m.find()) continue;
                    String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                    parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (raw.length > 0) {
                body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            }
        }

        String user() {
            String u = tokens.get(token);
            if (u == null) throw new Fail("未登录");
            return u;
        }

        String s(String k) {
            if (q.containsKey(k)) return q.get(k).trim();
            if (parts.containsKey(k)) return new String(parts.get(k), StandardCharsets.UTF_8).trim();
            return body.optString(k).trim();
        }

        int i(String k, int dflt) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /** The uploaded TXT (part "pack_txt"). */
        String file() {
            byte[] f = parts.get("pack_txt");
            if (f == null || f.length == 0) throw new Fail("请选择 TXT 文件");
            return new String(f, StandardCharsets.UTF_8);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                String[] img = path.startsWith("/img/") ? images.get(Integer.valueOf(path.substring(5))) : null;
                if (img != null) {
                    type = img[0];
                    out = Base64.getMimeDecoder().decode(img[1]);
                } else {
                    H h = routes.get(path);
                    if (h == null) h = routes.get(path.substring(0, path.indexOf('/', 1) + 1));
                    JSONObject res;
                    if (h == null) {
                        code = 404;
                        res = j("ok", false, "msg", "接口不存在");
                    } else {
                        try {
                            res = h.h(new Req(ex));
                        } catch (Fail f) {
                            res = j("ok", false, "msg", f.getMessage());
                        }
                    }
                    if (!res.has("ok")) set(res, "ok", true);
                    if (!res.has("msg")) set(res, "msg", "ok");
                    out = res.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            code = 500;
            out = j("ok", false, "msg", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
