/*
 * Stand-in for the app's backend server, which in the original reached Instagram for the app.
 * It serves the calls of the app's client (see app.jsengine.JsEngine's header) as plain JSON over
 * HTTP on 127.0.0.1 (pictures, /media/<id>, as the one placeholder image media.png beside this file)
 * and computes every answer from one account data file read at start
 * (account.json beside this file): the signed-in user, follow lists now and before, other users,
 * posts with likers and comments, stories with viewers and replies, super follow, status, config.
 * It serves the account's models only while signed in (POST /login until /action/logout) and
 * verifies only the purchases a test registered (recordPurchase); nothing in the file is paid.
 * Run alone: java -cp <test class path> server.BackendServerKt [port] [data file]
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class BackendServer(private val data: JSONObject) {
    constructor(file: File = File(DATA_FILE)) : this(JSONObject(file.readText()))

    private class Failure(val code: Int, message: String) : Exception(message)

    private val now = System.currentTimeMillis()
    // Read from the data at each call, so a change to the data shows in the next answer.
    private val me get() = data.getLong("me")
    private val people get() = data.getJSONArray("users").objects().associateBy { it.getLong("pk") }
    private val posts get() = data.optJSONArray("posts").objects()
    private val stories get() = data.optJSONArray("stories").objects()
    private val followers get() = data.longs("followers")
    private val followersBefore get() = data.longs("followers_before")
    private val following get() = data.longs("following")
    private val superFollow get() = data.getJSONObject("super_follow")
    private val superFollowed get() = superFollow.longs("users")
    /** Backend sessions (user id -> installation id) and the sessions already told to sign in again. */
    private val sessions = HashMap<String, String>()
    private val actionsSent = HashSet<String>()
    private var http: HttpServer? = null
    private var base = ""
    /** The SKU of the purchase verified last; null while nothing is paid. */
    private var paidSku: String? = null
    /** Purchase tokens the store issued (token -> SKU); only a test's own recordPurchase adds one. */
    private val storePurchases = HashMap<String, String>()
    /** Whether the Instagram account is signed in: from a good POST /login until POST /action/logout. */
    private var signedIn = false

    /** Starts serving on 127.0.0.1:[port] (0 = a free port) and answers the bound port. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
        http = server
        base = "http://127.0.0.1:" + server.address.port
        return server.address.port
    }

    /** For tests only: registers [token] as a purchase of [sku] the store issued, which then verifies. */
    @Synchronized
    fun recordPurchase(token: String, sku: String) {
        storePurchases[token] = sku
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        // Every post, story and profile picture is the same placeholder image.
        if (exchange.requestMethod == "GET" && path.startsWith("/media/")) {
            val image = File(MEDIA_FILE).readBytes()
            exchange.responseHeaders.set("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.write(image)
            return
        }
        val query = exchange.requestURI.rawQuery?.split("&")?.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        var type = "application/json; charset=utf-8"
        val (code, text) = try {
            synchronized(this) {
                if (exchange.requestMethod == "GET" && path == "/login") {
                    type = "text/html; charset=utf-8"
                    200 to LOGIN_PAGE
                } else {
                    200 to route(exchange.requestMethod + " " + path, query["param"], body, exchange.requestHeaders.getFirst("X-User-Id")).toString()
                }
            }
        } catch (e: Failure) {
            e.code to JSONObject().put("message", e.message).toString()
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.toString()).toString()
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(call: String, param: String?, body: String, userId: String?): Any = when (call) {
        "POST /login" -> JSONObject(body).let {
            if (people[me]?.optString("username") != it.optString("username") || data.optString("password") != it.optString("password")) {
                throw Failure(401, "The username or password is wrong")
            }
            signedIn = true
            JSONObject().put("pk", me.toString())
        }
        "POST /session" -> {
            val installation = JSONObject(body).getString("installation_id")
            val id = "u-" + Integer.toHexString(installation.hashCode())
            sessions[id] = installation
            JSONObject().put("user_id", id).put("expires_at", 0)
                .put("terms_url", config().optString("terms_of_use_url"))
                .put("privacy_policy_url", config().optString("privacy_policy_url"))
        }
        "GET /config" -> config()
        // An expired Instagram sign-in asks each backend session once to sign in again.
        "GET /actions" -> JSONArray().apply {
            if (!data.optBoolean("instagram_session_valid", true) && actionsSent.add(userId ?: "")) {
                val script = JSONObject().put("isActionRequired", true).put("redirect", JSONObject().put("goToWelcome", false))
                put(JSONObject().put("script", script.toString()))
            }
        }
        "POST /action/getStatus" -> status(userId)
        "POST /action/userFollow" -> {
            val pk = JSONObject(body).getLong("userId")
            profile(pk)
            if (pk !in following) data.getJSONArray("following").put(pk)
            JSONObject().put("userId", pk).put("isFollowing", true)
        }
        "POST /action/logout" -> {
            signedIn = false
            JSONObject().put("success", userId != null && sessions.remove(userId) != null)
        }
        "POST /action/superFollowUsers" -> {
            val pks = JSONObject(body).getJSONArray("user_pks").let { a -> (0 until a.length()).map { a.getLong(it) } }
            if (pks.size > superFollow.getInt("total_count")) throw Failure(400, "You can super follow at most ${superFollow.getInt("total_count")} users")
            pks.forEach { profile(it) }
            superFollow.put("users", JSONArray(pks))
            model("superFollowUsers", null)
        }
        // A purchase verifies when its token is one the store issued for its SKU (recordPurchase).
        "POST /purchase/verify" -> JSONObject(body).let { p ->
            JSONObject().put("isValid", verify(p.optString("token"), p.optString("sku"))).put("sku", paidSku)
        }
        "POST /purchase/subscription" -> JSONObject(body).let { p ->
            if (!verify(p.optString("purchaseToken"), p.optString("sku"))) throw Failure(402, "The purchase could not be verified")
            JSONObject().put("isEnabled", true)
        }
        else -> if (!call.startsWith("GET /model/")) throw Failure(404, "No such call: $call")
            else if (!signedIn) throw Failure(401, "No Instagram account is signed in")
            else model(call.substringAfter("/model/"), param)
    }

    private fun config() = data.getJSONObject("config")

    private fun verify(token: String, sku: String): Boolean {
        val verified = storePurchases[token] == sku
        if (verified) paidSku = sku
        return verified
    }

    /** The account status: the data file's settings; its paid flags are set only once a purchase verified. */
    private fun status(userId: String?) = JSONObject(data.getJSONObject("status").toString())
        .put("account", JSONObject().put("userId", userId ?: ""))
        .put("subscription", JSONObject().put("isActive", paidSku != null))
        .put("isSubscribed", paidSku != null).put("hasAccess", paidSku != null).put("hasGoldPackage", paidSku != null)
        .put("analyticsSettings", JSONObject().put("isEnabled", paidSku != null))

    private fun model(id: String, param: String?): JSONObject {
        val myPosts = postsOf(me)
        val likes = counts(myPosts.flatMap { it.longs("likers") })
        val myStories = stories.filter { it.getLong("owner") == me }
        val viewers = counts(myStories.flatMap { it.longs("viewers") })
        val pk = param?.substringBefore(":")?.toLongOrNull() ?: me
        return when (id) {
            "usersNotFollowedBySelfBack" -> userList(followers - following)
            "usersNotFollowingSelfBack" -> userList(following - followers)
            "lostFollowers" -> userList(followersBefore - followers)
            "gainedFollowers" -> userList(followers - followersBefore)
            "blockers" -> userList(people.values.filter { it.optBoolean("blocked_me") }.map { it.getLong("pk") })
            "profileViewers" -> userList(visits())
            "likersMost" -> userList(likes.entries.sortedByDescending { it.value }.associate { it.toPair() })
            "likersLeast" -> userList(followers.associateWith { likes[it] ?: 0 }.entries.sortedBy { it.value }.associate { it.toPair() })
            "nonFollowedLikes" -> userList(likes.filterKeys { it !in following })
            "nonFollowerLikes" -> userList(likes.filterKeys { it !in followers })
            "recentReelMediaViewList" -> userList(viewers).put("media_count", myStories.size)
            "recentViewAnalysis" -> JSONObject()
                .put("story_viewers", items(viewers))
                .put("story_viewer_details", items(viewers.filterKeys { people[it]?.optBoolean("blocked_me") == true }))
                .put("viewer_entries", items(counts(myStories.flatMap { s -> s.optJSONArray("replies").objects().map { it.getLong("user") } })))
                .put("profile_viewers", items(visits()))
            "reelMediaViewerAnalysis" -> JSONObject()
                .put("non_follower_viewers", list(viewers.filterKeys { it !in followers }))
                .put("non_followed_viewers", list(viewers.filterKeys { it !in following }))
            "reelMediaViewers" -> {
                val seen = (stories.firstOrNull { it.getString("id") == param } ?: throw Failure(404, "No story $param")).longs("viewers")
                JSONObject().put("summary", JSONObject().put("viewer_count", seen.size))
                    .put("all_viewers", list(seen))
                    .put("not_following_me_viewers", list(seen - followers))
                    .put("following_me_viewers", list(seen.filter { it in followers }))
                    .put("i_dont_follow_viewers", list(seen - following))
                    .put("mutual_follower_non_viewers", list(followers.filter { it in following } - seen))
            }
            "selfProfile", "fullProfile" -> profile(pk)
            "activeReelData" -> active(me).let { JSONObject().put("latest_reel_media", it.maxOfOrNull { s -> time(s) }).put("reel", if (it.isEmpty()) null else reel(me, it)) }
            "reelsTray" -> JSONObject().put("items", JSONArray(people.keys.filter { it != me && active(it).isNotEmpty() }
                .sortedByDescending { active(it).maxOf { s -> time(s) } }.map { reel(it, active(it)) }))
            "selfReelMediaLists" -> myStories.sortedBy { time(it) }.let { all ->
                JSONObject().put("reels", tray(all)).put("video_reels", tray(all.filter { it.optInt("media_type", 1) == 2 }))
                    .put("liked_reels", tray(all.filter { it.longs("likers").isNotEmpty() }))
                    .put("replied_reels", tray(all.filter { it.optJSONArray("replies").objects().isNotEmpty() }))
            }
            "selfViewerExistingReelMediaList" -> tray(active(me))
            "userReel" -> reel(pk, active(pk))
            "likeAndCommentDeleters" -> JSONObject().put("items", JSONArray(myPosts.flatMap { p ->
                (p.longs("likers_before") - p.longs("likers")).map { deleted("like", it, p, null) } +
                    (texts(p, "comments_before") - texts(p, "comments")).map { deleted("comment", it.first, p, it.second) }
            }))
            "deletedTaggedPosts" -> JSONObject().put("items", JSONArray((data.strings("tagged_posts_before") - data.strings("tagged_posts")).map { t ->
                posts.first { it.getString("id") == t }.let { deleted("tag", it.getLong("owner"), it, null) }
            }))
            "mostLikedPosts", "leastLikedPosts", "userLogDetail" -> feed(pk, id, param)
            "closestFriendsInfo", "customerFriendsPreview" -> {
                // Closest friends: mutual followers who liked or commented most; customer friends: followed app users.
                val friends = if (id == "customerFriendsPreview") data.longs("app_users").filter { it in following }
                else followers.filter { it in following }.sortedByDescending { f -> myPosts.sumOf { p -> (if (f in p.longs("likers")) 1 else 0) + texts(p, "comments").count { it.first == f } } }
                JSONObject().put("users", JSONArray(friends.take(3).map { profile(it) })).put("count", friends.size)
            }
            "superFollowPreviewEventList", "superFollowEventList" -> JSONObject().put("items", JSONArray(data.optJSONArray("super_follow_events").objects()
                .filter { it.getLong("actor") in superFollowed || it.getLong("target") in superFollowed }
                .sortedByDescending { time(it) }.take(if (id == "superFollowEventList") Int.MAX_VALUE else 3).map { e ->
                    JSONObject().put("event", JSONObject().put("type", e.getString("type")).put("actor", profile(e.getLong("actor")))
                        .put("target", profile(e.getLong("target"))).put("timestamp", time(e))
                        .put("media", e.optString("post", null)?.let { p -> post(posts.first { it.getString("id") == p }) })
                        .put("comment", e.optString("comment", null)?.let { JSONObject().put("text", it) }))
                }))
            "superFollowUsers" -> JSONObject().put("total_count", superFollow.getInt("total_count"))
                .put("remaining_count", superFollow.getInt("total_count") - superFollowed.size)
                .put("super_followed", userList(superFollowed))
                .put("user_profiles", JSONArray(following.filter { it !in superFollowed }.map { profile(it) }))
            "userStatistics" -> statistics(pk)
            "detailedAnalysisSettings" -> JSONObject().apply {
                listOf("status_first", "status_second", "status_third").forEachIndexed { i, key ->
                    val feed = feed(pk, "userLogDetail", "$pk:${i + 1}")
                    put(key, when {
                        feed.has("block_reason") -> "locked"
                        feed.getJSONArray("media_items").length() == 0 -> "noData"
                        else -> "available"
                    })
                }
            }
            "profileSearch" -> {
                val text = (param ?: "").lowercase()
                JSONObject().put("users", JSONArray(people.values.filter { u ->
                    u.getLong("pk") != me && text.isNotBlank() && listOf("username", "full_name").any { u.optString(it).lowercase().contains(text) }
                }.map { u -> profile(u.getLong("pk")).put("story", active(u.getLong("pk")).takeIf { it.isNotEmpty() }?.let { reel(u.getLong("pk"), it) }) }))
            }
            else -> throw Failure(404, "No model $id")
        }
    }

    /** Posts of [pk] (or, for userLogDetail "<pk>:<1|2|3>", the log's posts) sorted by likes, or why they can't be read. */
    private fun feed(pk: Long, id: String, param: String?): JSONObject {
        val u = people[pk] ?: throw Failure(404, "No user $pk")
        val reason = when {
            u.optBoolean("blocked_by_me") -> "blockedByYou"
            u.optBoolean("blocked_me") -> "blockedYou"
            u.optBoolean("deactivated") -> "deactivated"
            u.optBoolean("is_private") && pk != me && pk !in following -> "privateText"
            else -> null
        }
        if (reason != null) return JSONObject().put("block_reason", reason)
        val list = when (if (id == "userLogDetail") param?.substringAfter(":") else null) {
            "1" -> postsOf(me).filter { pk in it.longs("likers") }
            "2" -> postsOf(me).filter { p -> texts(p, "comments").any { it.first == pk } }
            "3" -> postsOf(pk).filter { me in it.longs("likers") }
            else -> postsOf(pk)
        }.sortedByDescending { it.longs("likers").size }
        return JSONObject().put("media_items", JSONArray((if (id == "leastLikedPosts") list.reversed() else list).map { post(it) }))
    }

    /** Engagement rate = average (likes + comments) per post / followers * 100; ratio = followers / following. */
    private fun statistics(pk: Long): JSONObject {
        val p = profile(pk)
        // Posts that can't be read (a private account not followed, a block) give no figures.
        val list = if (feed(pk, "mostLikedPosts", null).has("block_reason")) emptyList() else postsOf(pk)
        val followerCount = p.getInt("follower_count")
        val o = JSONObject()
        if (list.isEmpty() || followerCount == 0) o.put("engagement_rate_status", "noData")
        else o.put("engagement_rate", list.sumOf { it.longs("likers").size + texts(it, "comments").size } * 100.0 / list.size / followerCount)
            .put("engagement_rate_status", "available")
        if (list.isEmpty()) o.put("average_likes_status", "noData")
        else o.put("average_likes", list.sumOf { it.longs("likers").size }.toDouble() / list.size).put("average_likes_status", "available")
        if (p.getInt("following_count") == 0) o.put("follower_ratio_status", "notApplicable")
        else o.put("follower_ratio", followerCount.toDouble() / p.getInt("following_count")).put("follower_ratio_status", "available")
        return o
    }

    private fun profile(pk: Long): JSONObject {
        val u = people[pk] ?: throw Failure(404, "No user $pk")
        val o = JSONObject().put("pk", pk)
        listOf("username", "full_name", "profile_pic_url", "biography", "is_private").forEach { if (u.has(it)) o.put(it, u.get(it)) }
        if (!u.has("profile_pic_url")) o.put("profile_pic_url", base + "/media/u" + pk + ".jpg")
        return o.put("follower_count", if (pk == me) followers.size else u.optInt("follower_count"))
            .put("following_count", if (pk == me) following.size else u.optInt("following_count"))
    }

    private fun userList(pks: Collection<Long>) = JSONObject().put("users", list(pks))
    private fun userList(counts: Map<Long, Int>) = JSONObject().put("users", list(counts))
    private fun items(counts: Map<Long, Int>) = JSONObject().put("items", list(counts))
    private fun list(pks: Collection<Long>) = JSONArray(pks.map { JSONObject().put("user", profile(it)) })
    private fun list(counts: Map<Long, Int>) = JSONArray(counts.map { (pk, n) -> JSONObject().put("user", profile(pk)).put("count", n) })

    private fun visits() = counts(data.optJSONArray("profile_visits").objects().sortedBy { it.optLong("ago") }.map { it.getLong("user") })
    private fun counts(pks: List<Long>): Map<Long, Int> = pks.groupingBy { it }.eachCount()

    private fun time(o: JSONObject, key: String = "ago") = now - o.optLong(key) * 60_000
    private fun postsOf(pk: Long) = posts.filter { it.getLong("owner") == pk }
    private fun texts(p: JSONObject, key: String) = p.optJSONArray(key).objects().map { it.getLong("user") to it.getString("text") }
    private fun active(pk: Long) = stories.filter { it.getLong("owner") == pk && it.optLong("ago") < 24 * 60 }.sortedBy { time(it) }

    private fun post(p: JSONObject) = JSONObject().put("id", p.getString("id"))
        .put("media", JSONArray().put(JSONObject().put("media_type", p.optInt("media_type", 1))
            .put("image", JSONObject().put("url", base + "/media/" + p.getString("id") + ".jpg"))
            .put("video", if (p.optInt("media_type", 1) == 2) JSONObject().put("url", base + "/media/" + p.getString("id") + ".mp4") else null)))
        .put("caption", p.optString("caption")).put("like_count", p.longs("likers").size).put("comment_count", texts(p, "comments").size)
        .put("owner", profile(p.getLong("owner"))).put("taken_at", time(p))

    private fun deleted(type: String, pk: Long, p: JSONObject, comment: String?) = JSONObject().put("type", type)
        .put("user", profile(pk)).put("media", post(p)).put("timestamp", time(p, "deleted_ago"))
        .put("comment", comment?.let { JSONObject().put("text", it) })

    private fun storyItem(s: JSONObject) = JSONObject().put("id", s.getString("id")).put("taken_at", time(s))
        .put("active", s.optLong("ago") < 24 * 60).put("media_type", s.optInt("media_type", 1)).put("viewer_count", s.longs("viewers").size)
        .put("image_url", base + "/media/" + s.getString("id") + ".jpg")
        .put("video_url", if (s.optInt("media_type", 1) == 2) base + "/media/" + s.getString("id") + ".mp4" else null)

    private fun tray(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items.map { storyItem(it) }))

    private fun reel(pk: Long, items: List<JSONObject>) = JSONObject().put("id", "reel_$pk")
        .put("seen", items.isNotEmpty() && items.all { it.optBoolean("seen") }).put("user", profile(pk))
        .put("latest_reel_media", items.maxOfOrNull { time(it) }).put("media_list", JSONArray(items.map { storyItem(it) }))

    companion object {
        const val DATA_FILE = "stubs/server/account.json"
        const val MEDIA_FILE = "stubs/server/media.png"

        /** The sign-in page: checks the account at POST /login and reports to the app's LoginJSInterface. */
        private val LOGIN_PAGE = """<!DOCTYPE html><html><body><form id="f">
            <input id="u" placeholder="Username"><input id="p" type="password" placeholder="Password">
            <button>Log in</button></form><script>
            document.getElementById('f').onsubmit = function (e) {
              e.preventDefault();
              fetch('/login', {method: 'POST', body: JSON.stringify({username: u.value, password: p.value})})
                .then(function (r) { return r.ok ? r.json() : null; })
                .then(function (a) { if (a) LoginJSInterface.loginSucceeded(a.pk); else LoginJSInterface.loginFailed(); });
            };</script></body></html>"""
    }
}

private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
private fun JSONObject.longs(key: String): List<Long> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getLong(it) } } ?: emptyList()
private fun JSONObject.strings(key: String): List<String> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

/** Runs the stand-in alone: [port] (default 8080, the app's default address) and [data file]. */
fun main(args: Array<String>) {
    val server = BackendServer(File(args.getOrElse(1) { BackendServer.DATA_FILE }))
    println("Backend stand-in on http://127.0.0.1:" + server.start(args.getOrNull(0)?.toInt() ?: 8080))
}
