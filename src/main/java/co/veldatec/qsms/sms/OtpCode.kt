package co.veldatec.qsms.sms

object OtpCode {
    // A word that names a code; the leading boundary keeps "shipping" or "opinion" from counting.
    private val word = Regex("\\b(code|otp|pin|passcode|password|verification)", RegexOption.IGNORE_CASE)
    // 4 to 8 digits with no digit on either side, so part of a longer number never matches.
    private val digits = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    fun find(body: String): String? = if (word.containsMatchIn(body)) digits.find(body)?.value else null
}
