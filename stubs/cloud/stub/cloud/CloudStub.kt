// Stand-in for the app's cloud backend (a sign-in and billing service, not rebuilt here): a small HTTP
// server on loopback that answers the actions of /user-center, /product-center and /subscribe-center
// with {"code", "message", "data"}. Accounts, codes, orders and memberships live in memory. Its billing
// answers unpaid: an order is paid, or an account made a member, only by a test's own call (markPaid,
// grantMembership).
package stub.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(port: Int = 0, private val plansFile: File = File("stubs/cloud/plans.json")) {

    private class Account(val email: String, var passwordHash: String, var nickname: String = "") {
        var paysOrders = false          // set only by a test's own call
        var planId: String? = null
        var memberUntil: Long? = null   // null: not a member; Long.MAX_VALUE: lifetime
    }

    private class SentCode(val code: String, val sentAt: Long)

    private class Order(val id: String, val no: String, val email: String, val planId: String, var paid: Boolean = false)

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, SentCode>()
    private val orders = mutableMapOf<String, Order>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        for (path in listOf("/user-center", "/product-center", "/subscribe-center")) {
            server.createContext(path) { exchange -> respond(exchange) }
        }
    }

    fun start(): CloudStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** The last code sent to [email] for [scene], as the log shows it. */
    @Synchronized fun lastCode(email: String, scene: String): String? = codes[codeKey(email, scene)]?.code

    /** A test's own call: [email]'s orders, open and later ones, count as paid. */
    @Synchronized fun markPaid(email: String) {
        accounts[email.lowercase()]?.paysOrders = true
        orders.values.filter { it.email == email.lowercase() }.forEach { it.paid = true }
    }

    /** A test's own call: makes [email] a member of [planId] without an order. */
    @Synchronized fun grantMembership(email: String, planId: String = "yearly") {
        accounts[email.lowercase()]?.let { activate(it, planId) }
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { handle(exchange.requestURI.path, body.optString("action"), body, token) }
        } catch (e: Exception) {
            error(400, "请求格式错误")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun handle(path: String, action: String, p: JSONObject, token: String?): JSONObject {
        val user = token?.let { tokens[it] }?.let { accounts[it] }
        return when ("$path:$action") {
            "/user-center:sendEmailCode" -> sendCode(p.optString("scene"), if (p.optString("scene") == "deleteAccount") user?.email else p.optString("email"))
            "/user-center:register" -> register(p)
            "/user-center:login" -> login(p)
            "/user-center:resetPassword" -> resetPassword(p)
            "/user-center:deleteAccount" -> user?.let { deleteAccount(it, p.optString("verifyCode")) } ?: unauthorized()
            "/product-center:getPlans" -> ok(JSONObject().put("plans", plans()))
            "/subscribe-center:createOrder" -> user?.let { createOrder(it, p.optString("plan_id")) } ?: unauthorized()
            "/subscribe-center:confirmPay" -> user?.let { confirmPay(it, p.optString("order_id")) } ?: unauthorized()
            "/subscribe-center:getSubscription", "/subscribe-center:restorePurchase" -> user?.let { ok(subscription(it)) } ?: unauthorized()
            else -> error(404, "未知操作")
        }
    }

    private fun sendCode(scene: String, email: String?): JSONObject {
        if (email.isNullOrBlank()) return unauthorized()
        val key = email.trim().lowercase()
        val registered = accounts.containsKey(key)
        if (scene == "register" && registered) return error(1001, "该邮箱已注册")
        if (scene == "resetPassword" && !registered) return error(1002, "该邮箱未注册")
        val last = codes[codeKey(key, scene)]
        val waited = last?.let { (System.currentTimeMillis() - it.sentAt) / 1000 } ?: CODE_INTERVAL_SEC
        if (waited < CODE_INTERVAL_SEC) return error(1003, "请${CODE_INTERVAL_SEC - waited}秒后再获取")
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[codeKey(key, scene)] = SentCode(code, System.currentTimeMillis())
        println("[cloud-stub] code for $key ($scene): $code")
        return ok(JSONObject(), "验证码已发送")
    }

    private fun checkCode(email: String, scene: String, code: String): JSONObject? {
        val sent = codes[codeKey(email, scene)] ?: return error(1004, "请先获取验证码")
        if (System.currentTimeMillis() - sent.sentAt > CODE_LIFETIME_MS) return error(1005, "验证码已过期")
        if (sent.code != code) return error(1006, "验证码错误")
        codes.remove(codeKey(email, scene))
        return null
    }

    private fun register(p: JSONObject): JSONObject {
        val email = p.optString("email").trim().lowercase()
        if (accounts.containsKey(email)) return error(1001, "该邮箱已注册")
        checkCode(email, "register", p.optString("verifyCode"))?.let { return it }
        val account = Account(email, hash(p.optString("password")))
        accounts[email] = account
        return session(account, "注册成功")
    }

    private fun login(p: JSONObject): JSONObject {
        val account = accounts[p.optString("email").trim().lowercase()]
        if (account == null || account.passwordHash != hash(p.optString("password"))) return error(1007, "邮箱或密码错误")
        return session(account, "登录成功")
    }

    private fun resetPassword(p: JSONObject): JSONObject {
        val account = accounts[p.optString("email").trim().lowercase()] ?: return error(1002, "该邮箱未注册")
        checkCode(account.email, "resetPassword", p.optString("verifyCode"))?.let { return it }
        account.passwordHash = hash(p.optString("password"))
        tokens.values.removeAll { it == account.email }
        return ok(JSONObject(), "密码重置成功")
    }

    private fun deleteAccount(account: Account, code: String): JSONObject {
        checkCode(account.email, "deleteAccount", code)?.let { return it }
        accounts.remove(account.email)
        tokens.values.removeAll { it == account.email }
        return ok(JSONObject(), "账号已注销")
    }

    private fun createOrder(account: Account, planId: String): JSONObject {
        val plan = findPlan(planId) ?: return error(2001, "套餐不存在")
        val order = Order(UUID.randomUUID().toString(), "NO" + System.nanoTime(), account.email, planId, account.paysOrders)
        orders[order.id] = order
        val orderInfo = "out_trade_no=${order.no}&subject=${plan.optString("name")}&total_amount=${plan.optDouble("price")}"
        return ok(JSONObject().put("order_id", order.id).put("order_no", order.no).put("orderInfo", orderInfo))
    }

    private fun confirmPay(account: Account, orderId: String): JSONObject {
        val order = orders[orderId]?.takeIf { it.email == account.email } ?: return error(2002, "订单不存在")
        if (!order.paid) return error(2003, "订单未支付")
        activate(account, order.planId)
        return ok(subscription(account))
    }

    private fun activate(account: Account, planId: String) {
        val days = findPlan(planId)?.optInt("duration_days") ?: return
        val from = maxOf(System.currentTimeMillis(), account.memberUntil ?: 0L)
        account.planId = planId
        account.memberUntil = if (days <= 0) Long.MAX_VALUE else from + days * DAY_MS
    }

    private fun subscription(account: Account): JSONObject {
        val until = account.memberUntil?.takeIf { it > System.currentTimeMillis() }
            ?: return JSONObject().put("is_vip", false)
        val info = JSONObject().put("is_vip", true).put("plan_id", account.planId)
        if (until == Long.MAX_VALUE) return info.put("remaining_days_text", "永久有效")
        val days = ((until - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS).toInt()
        return info.put("remaining_days", days).put("remaining_days_text", "剩余${days}天")
    }

    private fun session(account: Account, message: String): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        val userInfo = JSONObject().put("email", account.email).put("nickname", account.nickname)
        return ok(JSONObject().put("token", token).put("userInfo", userInfo), message)
    }

    private fun plans(): JSONArray = JSONArray(plansFile.readText())

    private fun findPlan(planId: String): JSONObject? =
        plans().let { all -> (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.optString("plan_id") == planId } }

    private fun codeKey(email: String, scene: String) = "${email.trim().lowercase()}:$scene"

    private fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun ok(data: JSONObject, message: String = "") = JSONObject().put("code", 0).put("message", message).put("data", data)

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private fun unauthorized() = error(401, "登录已失效，请重新登录")

    companion object {
        const val CODE_INTERVAL_SEC = 60L
        const val CODE_LIFETIME_MS = 10 * 60 * 1000L
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
