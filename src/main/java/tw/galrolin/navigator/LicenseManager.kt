/*
 * Manages a device-bound license: a signing key pair kept in the Android Keystore identifies the
 * phone, and signed grant tokens from a server are stored in private preferences and checked
 * offline. Activation, phone requests, adopting an existing license and refresh all run through
 * exchange, which posts a challenge, signs the returned nonce with the device key, posts the
 * completion, then verifies and saves the grant. local only reads the saved grant and checks it
 * against a clock that cannot run backwards. The preferences hold the shared state: grant,
 * licenseId, phoneRequestId and the last trusted clock readings.
 */
package tw.galrolin.navigator

import android.content.Context
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

class LicenseManager(context: Context) {
  /**
   * Built from the application context, so every instance shares the same stored grant and clock
   * baseline.
   */
  private val prefs = context.applicationContext.getSharedPreferences("cnav_license", Context.MODE_PRIVATE)
  private val alias = "cnav-android-device-key-v1"
  /**
   * Carries the HTTP status so callers can map 401 and 403 to their own messages.
   */
  private class Rejected(val code: Int, message: String) : Exception(message)
  data class Status(val permitted: Boolean, val message: String, val expiry: Long = 0L, val permanent: Boolean = false, val migrationRequired: Boolean = false)

  private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  /**
   * Creates the key pair under the alias on the first call and reuses it afterwards; only the
   * encoded public key is returned, while the private key stays in the keystore.
   */
  private fun devicePublic(): ByteArray {
    if (!store().containsAlias(alias)) KeyPairGenerator.getInstance("", "AndroidKeyStore").run {
      initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("")).setDigests(KeyProperties.DIGEST_SHA256).build())
      generateKeyPair()
    }
    return store().getCertificate(alias).publicKey.encoded
  }
  private fun b64(x: ByteArray) = Base64.encodeToString(x, Base64.NO_WRAP)
  private fun decode(x: String, url: Boolean = false) = Base64.decode(x, Base64.NO_WRAP or if (url) Base64.URL_SAFE else 0)
  /**
   * Hash of the device public key; it stays stable while the keystore key exists, and a new key
   * gives a new value that no longer matches deviceHash in saved grants.
   */
  private fun fingerprint() = MessageDigest.getInstance("SHA-256").digest(devicePublic()).joinToString("") { "".format(it) }
  fun migrationDeviceFingerprint(): String = fingerprint()

  private fun proof(challengeId: String, nonce: String): String {
    // The signed text joins challenge id, nonce and fingerprint with pipes, so the server has to
    // rebuild the same string to check the signature.
    val payload = "$challengeId|$nonce|${fingerprint()}"
    val sig = Signature.getInstance("")
    sig.initSign(store().getKey(alias, null) as PrivateKey)
    sig.update(payload.toByteArray(StandardCharsets.UTF_8))
    return b64(sig.sign())
  }

  // A grant is a two-part token: payload and its signature; the payload must be bound to this device
  // and its offline window must not exceed seven days (plus a small tolerance).
  private fun verified(token: String): JSONObject? = try {
    // The token must split into exactly two parts; any parse, key or decode failure below lands in
    // the catch and gives null.
    val parts = token.split(*charArrayOf()); if (parts.size != 2) null else {
      val key = KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(decode("")))
      // The signature covers the ASCII bytes of the still-encoded first part, and the payload is
      // decoded only after the signature checks out.
      val s = Signature.getInstance(""); s.initVerify(key); s.update(parts[0].toByteArray(StandardCharsets.US_ASCII))
      if (!s.verify(decode(parts[1], true))) null else JSONObject(String(decode(parts[0], true), StandardCharsets.UTF_8)).takeIf {
        // The window limit works out to 604,800,000 + 120,000 = 604,920,000 ms; issuedAt of 0 or
        // offlineUntil past expiresAt also rejects the grant.
        it.optInt("") == 1 && it.optString("deviceHash") == fingerprint() && it.getLong("issuedAt") > 0 &&
          it.getLong("offlineUntil") > it.getLong("issuedAt") && it.getLong("offlineUntil") <= it.getLong("expiresAt") &&
          it.getLong("offlineUntil") - it.getLong("issuedAt") <= 7L * 24 * 60 * 60 * 1000 + 120_000
      }
    }
  } catch (_: Exception) { null }

  // Monotonic "now": never earlier than the last trusted reading, advanced by elapsed realtime;
  // returns null when the wall clock has been set back noticeably.
  private fun trustedNow(): Long? {
    val wall = System.currentTimeMillis(); val lastWall = prefs.getLong("lastWall", 0); val lastElapsed = prefs.getLong("lastElapsed", 0); val elapsed = SystemClock.elapsedRealtime()
    // Allows 60 s of drift: with lastWall 1,070,000 and wall 1,000,000, 1,060,000 < 1,070,000
    // returns null.
    if (lastWall > 0 && wall + 60_000 < lastWall) return null
    // Example: lastWall 1,000,000, lastElapsed 5,000, elapsed 65,000, wall 1,010,000 gives
    // max(1,010,000, 1,060,000) = 1,060,000; after a reboot elapsed is below lastElapsed and only
    // max(wall, lastWall) is used.
    val trusted = if (lastElapsed > 0 && elapsed >= lastElapsed) max(wall, lastWall + elapsed - lastElapsed) else max(wall, lastWall)
    // Saved only when moving forward, so the stored baseline never decreases.
    if (trusted > lastWall) prefs.edit().putLong("lastWall", trusted).putLong("lastElapsed", elapsed).apply()
    return trusted
  }

  fun local(): Status {
    val grant = verified(prefs.getString("grant", "").orEmpty()) ?: return Status(false, "此手機尚未授權，請輸入手機門號")
    val now = trustedNow() ?: return Status(false, "偵測到手機時間異常，請連線重新驗證")
    // A grant issued more than 2 minutes after the trusted time means the phone clock is behind.
    if (now + 120_000 < grant.getLong("issuedAt")) return Status(false, "手機時間不正確")
    if (now >= grant.getLong("expiresAt")) {
      val permanent = grant.optBoolean("permanent")
      return Status(false, if (permanent) "" else "授權已到期，請洽管理員延長")
    }
    // Expiry is checked before the offline deadline, so an expired license reports expiry even
    // when offline time has also run out.
    if (now >= grant.getLong("offlineUntil")) return Status(false, "離線 7 天期限已到，需要重新連線")
    // The offline deadline, formatted for Taiwan, is appended to the success message.
    val day = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(Date(grant.getLong("offlineUntil")))
    return Status(true, "${if (grant.optBoolean("permanent")) "永久授權有效" else ""}$day", grant.getLong("expiresAt"), grant.optBoolean("permanent"))
  }

  private fun post(path: String, data: JSONObject): JSONObject {
    val base = "https://license-api.example".trimEnd(*charArrayOf())
    require(base.startsWith("https://") && !base.contains('@')) { "" }
    val connection = (URL(base + path).openConnection() as HttpsURLConnection).apply {
      // Redirects are not followed, so a 3xx reply ends up as Rejected with that code.
      instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 10_000; requestMethod = "POST"; doOutput = true
      setRequestProperty("Content-Type", "application/json")
    }
    try {
      connection.outputStream.use { it.write(data.toString().toByteArray(StandardCharsets.UTF_8)) }
      val code = connection.responseCode
      // Any non-2xx status throws Rejected; 403 gets its own message, others carry the bare code.
      if (code !in 200..299) throw Rejected(code, if (code == 403) "授權已失效或手機不符合" else "$code")
      return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
    } finally {
      connection.disconnect()
    }
  }

  private fun exchange(purpose: String, code: String = "", licenseIdOverride: String? = null, phoneRequestId: String? = null): Status {
    val publicBase64 = b64(devicePublic())
    val start = JSONObject().put("purpose", purpose).put("devicePublicKey", publicBase64)
    // Purpose decides the identifying field: activate sends the trimmed, upper-cased code, phone
    // sends the request id, anything else sends the override or the stored licenseId.
    if (purpose == "activate") start.put("licenseCode", code.trim().uppercase(Locale.US)) else if (purpose == "phone") start.put("requestId", phoneRequestId) else start.put("licenseId", licenseIdOverride ?: prefs.getString("licenseId", ""))
    val challenge = post("/api/challenge", start)
    // A pending reply at the challenge step stops before signing and returns the request code.
    if (challenge.optBoolean("pending")) return Status(false, "${challenge.optString("requestCode")}")
    val id = challenge.getString("challengeId")
    val completePayload = JSONObject().put("challengeId", id).put("devicePublicKey", publicBase64).put("signature", proof(id, challenge.getString("nonce")))
    val completion = post("/api/complete", completePayload)
    if (completion.optBoolean("pending", false)) { val requestCode = completion.optString("requestCode"); return Status(false, "裝置授權申請已送出（識別碼 $requestCode），請管理員核准後再按啟用") }
    val grant = completion.getString("grant"); val payload = verified(grant) ?: throw IllegalStateException("授權簽章無法驗證")
    // The grant must name the same license the challenge was issued for.
    if (payload.getString("licenseId") != challenge.getString("licenseId")) throw IllegalStateException("授權識別碼不一致")
    val now = trustedNow() ?: throw IllegalStateException("手機時間異常")
    // Rejects the grant when trusted time and issuedAt differ by more than 300,000 ms.
    if (abs(now - payload.getLong("issuedAt")) > 5 * 60 * 1000) throw IllegalStateException("請啟用手機自動日期與時間")
    // Resets the clock baseline to this moment and clears phoneRequestId, so hasPhoneRequest turns
    // false after success.
    prefs.edit().putString("grant", grant).putString("licenseId", payload.getString("licenseId")).putLong("lastWall", now).putLong("lastElapsed", SystemClock.elapsedRealtime()).remove("phoneRequestId").apply()
    // The result goes through the same checks as offline use.
    return local()
  }

  fun hasPhoneRequest() = !prefs.getString("phoneRequestId", "").isNullOrBlank()
  fun requestPhone(raw: String): Status {
    // Example: "+886 912-345-678" becomes "0912345678".
    val phone = raw.trim().replace(" ", "").replace("-", "").let { if (it.startsWith("+886")) "0" + it.drop(4) else it }
    if (!phone.matches(Regex("^09[0-9]{8}$"))) return Status(false, "請輸入正確的台灣手機門號")
    return try {
      val result = post("/api/phone-request", JSONObject().put("phone", phone).put("devicePublicKey", b64(devicePublic())))
      // The request id is saved first so later checkPhoneRequest calls can poll it.
      prefs.edit().putString("phoneRequestId", result.getString("requestId")).apply()
      checkPhoneRequest()
    } catch (error: Exception) { Status(false, error.message ?: "") }
  }

  fun checkPhoneRequest(): Status {
    // With no pending request this only reports the offline status.
    val id = prefs.getString("phoneRequestId", "").orEmpty(); if (id.isBlank()) return local()
    return try { exchange("phone", phoneRequestId = id) }
    catch (error: Rejected) { Status(false, if (error.code == 403) "申請未獲核准、已停用或已到期，請洽管理員" else "暫時無法連線，稍後自動重試") }
    catch (_: Exception) { Status(false, "暫時無法連線，稍後自動重試") }
  }

  /**
   * 403 gets a dedicated message; other failures, including a require failure in post, surface
   * their own message.
   */
  fun activate(code: String): Status = try { exchange("activate", code) } catch (error: Rejected) { Status(false, if (error.code == 403) "授權碼無效、已失效或已由其他手機申請" else error.message.orEmpty()) } catch (error: Exception) { Status(false, error.message.orEmpty()) }
  fun adoptExistingLicense(id: String): Status {
    val normalized = id.trim().lowercase(Locale.US); if (!normalized.matches(Regex(""))) return Status(false, "")
    // On success exchange stores this id as the licenseId for later refreshes.
    return try { exchange("refresh", licenseIdOverride = normalized) } catch (error: Rejected) { Status(false, if (error.code == 403) "" else error.message.orEmpty()) } catch (error: Exception) { Status(false, error.message.orEmpty()) }
  }
  fun refresh(): Status {
    // Without a stored licenseId there is nothing to refresh, so the offline status is returned
    // without network use.
    val current = local(); if (prefs.getString("licenseId", "").isNullOrBlank()) return current
    return try { exchange("refresh") } catch (error: Rejected) {
      // Only 401 or 403 drop the saved grant, which makes later local calls report unauthorized;
      // network and other errors keep the current offline status.
      if (error.code == 403 || error.code == 401) { prefs.edit().remove("grant").apply(); Status(false, error.message.orEmpty()) } else current
    } catch (_: Exception) { current }
  }
}
