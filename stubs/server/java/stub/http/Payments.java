/*
 * Stand-in for the HTTP server's store top-up and share commands (the server can't be had): the
 * coin products sold through the store (payPlatform 1, the products of the billing stand-in's
 * play-store.json; "coins_<n>" is worth n coins), the orders the app opens before a purchase (state
 * key "payOrders"), the purchases it finishes, each purchase token once, crediting the caller's
 * coins ("payFinished") for a purchase that the store recorded (BillingService.recorded) for
 * such an order, once an order, and the share of a live room, told to the room as
 * BFbShareRoomBroadcast.
 */
package stub.http;

import static stub.http.Accounts.caller;
import static stub.http.Accounts.number;
import static stub.http.HttpStandIn.find;
import static stub.http.HttpStandIn.list;
import static stub.http.HttpStandIn.now;
import static stub.http.HttpStandIn.ok;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.billing.BillingService;
import stub.http.HttpStandIn.Failure;
import stub.rcshow.Room;

final class Payments {
    private Payments() {
    }

    static void register(Map<String, HttpStandIn.Command> commands) {
        commands.put("PGetMobilePayProductList", Payments::products);
        commands.put("PCreateMobilePayOrder", Payments::createOrder);
        commands.put("PFinishMobilePayOrder", Payments::finishOrder);
        commands.put("PFbShareRoomBroadcast", Payments::shareRoom);
    }

    /** The store's product ids, as data[].productId. */
    static JSONObject products(Map<String, String> p) throws Exception {
        JSONArray ids = store(p);
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            out.put(new JSONObject().put("productId", ids.getJSONObject(i).getString("productId")));
        }
        return ok(out);
    }

    /** A new order of the caller for a product of the store; its id comes back as orderId. */
    static JSONObject createOrder(Map<String, String> p) throws Exception {
        long uid = caller(p).optLong("uid");
        String product = product(p);
        JSONArray orders = list("payOrders");
        String id = "M" + now() + "-" + (orders.length() + 1);
        orders.put(new JSONObject().put("orderId", id).put("uid", uid).put("productId", product).put("time", now()));
        return new JSONObject().put("result", 0).put("orderId", id);
    }

    /**
     * The store's purchase of a product finished: the caller gets its coins, once a token and once an
     * order, when the store recorded the purchase and its developer payload is an order that the
     * caller opened here for that product.
     */
    static JSONObject finishOrder(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        String product = product(p);
        String token = p.get("purchaseToken");
        if (token == null || token.isEmpty() || p.get("orderId") == null || p.get("orderId").isEmpty()) {
            throw new Failure(1004, "params illegal");
        }
        if (find("payFinished", "purchaseToken", token) != null) {
            throw new Failure(1007, "purchase finished already");
        }
        String bought = BillingService.recorded(token);
        JSONObject purchase = bought == null ? null : new JSONObject(bought);
        JSONObject order = purchase == null ? null : find("payOrders", "orderId", purchase.optString("developerPayload"));
        if (order == null || order.optLong("uid") != u.optLong("uid") || !product.equals(order.optString("productId"))
                || !product.equals(purchase.optString("productId")) || !p.get("orderId").equals(purchase.optString("orderId"))) {
            throw new Failure(1008, "no such order");
        }
        if (order.optBoolean("finished")) {
            throw new Failure(1007, "order finished already");
        }
        order.put("finished", true);
        list("payFinished").put(new JSONObject().put("purchaseToken", token).put("orderId", p.get("orderId"))
                .put("uid", u.optLong("uid")).put("productId", product).put("time", now()));
        u.put("coins", u.optLong("coins") + number(product.substring(product.lastIndexOf('_') + 1)));
        return ok(null);
    }

    /**
     * The caller shared the live room of singerUid (session sid, channel cid) to share_type (the
     * RcShare target code); the room hears it.
     */
    static JSONObject shareRoom(Map<String, String> p) throws Exception {
        JSONObject u = caller(p);
        long sid = number(p.get("sid"));
        long cid = number(p.get("cid"));
        JSONObject show = find("shows", "uid", number(p.get("singerUid")));
        long type = number(p.get("share_type"));
        if (show == null || show.optLong("sid") != sid || show.optLong("cid") != cid || type <= 0) {
            throw new Failure(1004, "params illegal");
        }
        Room.broadcast(sid, cid, new JSONObject().put("cmd", "BFbShareRoomBroadcast").put("uid", u.optLong("uid"))
                .put("nick", u.optString("nick")).put("share_type", type).toString());
        return ok(null);
    }

    /** The store's products (payPlatform 1 only). */
    private static JSONArray store(Map<String, String> p) throws Exception {
        if (number(p.get("payPlatform")) != 1) {
            throw new Failure(1004, "no such pay platform");
        }
        String path = System.getProperty(BillingService.SEED_PROPERTY, "stubs/server/play-store.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getJSONArray("products");
    }

    private static String product(Map<String, String> p) throws Exception {
        JSONArray ids = store(p);
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getJSONObject(i).getString("productId").equals(p.get("productId"))) {
                return p.get("productId");
            }
        }
        throw new Failure(1004, "no such product");
    }
}
