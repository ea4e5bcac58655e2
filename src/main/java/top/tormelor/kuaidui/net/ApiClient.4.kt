package top.tormelor.kuaidui.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
  private val json = "application/json; charset=utf-8".toMediaType()

  /**
   * Every path below starts with '/', so the default carries no trailing slash to avoid a doubled
   * separator.
   */
  var baseUrl: String = "https://kd.nsof.top".trimEnd('/')

  fun checkAppVersion(platform: String, currentCode: Int): AppVersionInfo {
    val req = Request.Builder()
      .url("$baseUrl/api/app/version.php?platform=$platform&current=$currentCode")
      .get().build()
    val o = requestJson(req)
    // Every call treats a missing or false "ok" as failure and throws with the server's "msg", or
    // a fixed fallback text when "msg" is absent.
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "版本检查失败"))
    val latest = o.optJSONObject("latest")
    // A missing "history" array yields an empty list rather than an error.
    val histArr = o.optJSONArray("history") ?: JSONArray()
    val history = (0 until histArr.length()).map { i ->
      val it = histArr.getJSONObject(i)
      VersionHistoryItem(
        it.optInt("versionCode"), it.optString("versionName"),
        it.optString("changelog"), it.optString("downloadUrl"),
        it.optString("createdAt")
      )
    }
    // When "latest" is absent, the version code becomes 0 and the name, URL and changelog become
    // empty strings.
    return AppVersionInfo(
      o.optBoolean("hasUpdate"),
      o.optBoolean("forceUpdate"),
      latest?.optInt("versionCode") ?: 0,
      latest?.optString("versionName") ?: "",
      latest?.optString("downloadUrl") ?: "",
      latest?.optString("changelog") ?: "",
      history
    )
  }

  fun fetchPointsInfo(token: String): PointsInfo {
    val req = Request.Builder().url("$baseUrl/api/points/balance.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "点数查询失败"))
    val arr = o.optJSONArray("packages") ?: JSONArray()
    val packages = (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      PointsPackage(it.optString("id"), it.optString("name"), it.optDouble("price"), it.optInt("points"))
    }
    // The upload cost falls back to 10 points when the server omits "uploadCost".
    return PointsInfo(o.optInt("balance"), o.optInt("uploadCost", 10), packages)
  }

  fun buyPoints(token: String, packId: String): PointsBuyOrder {
    val body = JSONObject().put("pack_id", packId).toString()
    val req = Request.Builder().url("$baseUrl/api/points/buy.php")
      .post(body.toRequestBody(json)).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "下单失败"))
    // Unlike the list calls, a missing "order", "outTradeNo", "amount" or "status" throws
    // JSONException. "points" and "packName" default to 0 and "".
    val order = o.getJSONObject("order")
    return PointsBuyOrder(
      order.getString("outTradeNo"),
      order.getDouble("amount"),
      order.getString("status"),
      order.optInt("points"),
      order.optString("packName")
    )
  }

  fun myTeachUploads(token: String): List<UserTeachBook> {
    val req = Request.Builder().url("$baseUrl/api/teach/mine.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "列表失败"))
    val arr = o.optJSONArray("list") ?: JSONArray()
    return (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      // A book is treated as private unless the server explicitly sends "isPrivate": false.
      UserTeachBook(
        it.optInt("id"), it.optString("isbn"), it.optString("bookName"),
        it.optString("stage"), it.optString("grade"), it.optString("subject"),
        it.optString("version"), it.optBoolean("isPrivate", true)
      )
    }
  }

  fun uploadTeachTxt(
    token: String,
    isbn: String,
    bookName: String,
    grade: String,
    subject: String,
    stage: String,
    version: String,
    fileName: String,
    fileBytes: ByteArray
  ): TeachUploadResult {
    // The file goes in the "pack_txt" part. A blank file name falls back to "answers.txt".
    val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
      .addFormDataPart("isbn", isbn)
      .addFormDataPart("book_name", bookName)
      .addFormDataPart("grade", grade)
      .addFormDataPart("subject", subject)
      .addFormDataPart("stage", stage)
      .addFormDataPart("version", version)
      .addFormDataPart("pack_txt", fileName.ifBlank { "answers.txt" }, fileBytes.toRequestBody("text/plain".toMediaType()))
      .build()
    val req = Request.Builder().url("$baseUrl/api/teach/upload.php")
      .post(mp).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "上传失败"))
    // A missing "book" object throws JSONException even when "ok" is true.
    val bk = o.getJSONObject("book")
    // "cost" and "balance" default to 0. "hint" falls back to the fixed private-use notice.
    return TeachUploadResult(
      UserTeachBook(
        bk.optInt("id"),
        bk.optString("isbn"),
        bk.optString("bookName"),
        bk.optString("stage"),
        bk.optString("grade"),
        bk.optString("subject"),
        bk.optString("version"),
        bk.optBoolean("isPrivate", true)
      ),
      o.optInt("cost"),
      o.optInt("balance"),
      o.optString("hint", "自主上传仅自己可用，不可公布")
    )
  }

  fun myEssays(token: String): List<UserEssay> {
    val req = Request.Builder().url("$baseUrl/api/essay/mine.php").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "列表失败"))
    val arr = o.optJSONArray("list") ?: JSONArray()
    return (0 until arr.length()).map { i ->
      val it = arr.getJSONObject(i)
      UserEssay(it.optInt("id"), it.optString("title"), it.optString("category"))
    }
  }

  fun uploadEssayTxt(
    token: String,
    title: String,
    category: String,
    fileName: String,
    fileBytes: ByteArray
  ): Triple<UserEssay, Int, String> {
    // A blank file name falls back to "essay.txt".
    val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
      .addFormDataPart("title", title)
      .addFormDataPart("category", category)
      .addFormDataPart("pack_txt", fileName.ifBlank { "essay.txt" }, fileBytes.toRequestBody("text/plain".toMediaType()))
      .build()
    val req = Request.Builder().url("$baseUrl/api/essay/upload.php")
      .post(mp).let { auth(it, token) }.build()
    val o = requestJson(req)
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "上传失败"))
    val e = o.getJSONObject("essay")
    // The result holds the essay, the remaining balance (0 if absent) and the hint ("" if absent).
    return Triple(
      UserEssay(e.optInt("id"), e.optString("title"), e.optString("category")),
      o.optInt("balance"),
      o.optString("hint")
    )
  }

  fun fetchEssayPack(id: Int, token: String): String {
    val req = Request.Builder().url("$baseUrl/api/essay/pack.php?id=$id").get()
    val o = requestJson(auth(req, token).build())
    if (!o.optBoolean("ok", false)) throw RuntimeException(o.optString("msg", "作文包失败"))
    // The pack is returned re-serialized as JSON text. A missing "pack" object throws.
    return o.optJSONObject("pack")?.toString() ?: throw RuntimeException("作文包为空")
  }

  data class AfterSaleItem(
    val id: Int,
    val orderId: Int,
    val outTradeNo: String,
    val productName: String,
    val amount: Double,
    val reason: String,
    val status: String,
    val statusLabel: String
  )

}
