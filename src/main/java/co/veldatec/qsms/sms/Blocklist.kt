package co.veldatec.qsms.sms

import android.content.ContentValues
import android.content.Context
import android.provider.BlockedNumberContract

/**
 * Reads and writes the **platform's** blocked-number table via the public
 * [BlockedNumberContract] SDK.
 */
object Blocklist {

  /**
   * Whether [address] is on the platform block list. Any failure (for
   * example a [SecurityException] when access is not granted) reads as not
   * blocked.
   */
  fun isBlocked(context: Context, address: String): Boolean {
    // A blank address is never looked up and counts as not blocked.
    if (address.isBlank()) return false
    return runCatching { BlockedNumberContract.isBlocked(context, address) }
      .getOrDefault(false)
  }

  /**
   * Whether the platform block list has any entries; false when it cannot
   * be read.
   */
  fun any(context: Context): Boolean = try {
    context.contentResolver.query(
      BlockedNumberContract.BlockedNumbers.CONTENT_URI,
      arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ID),
      null,
      null,
      null,
    )?.use { it.count > 0 } ?: false
  } catch (_: Throwable) {
    false
  }

  /**
   * Adds or removes [address] from the platform block table. Throws when the
   * number cannot be blocked.
   */
  fun set(context: Context, address: String, on: Boolean) {
    // Unblocking runs without a prior lookup.
    if (address.isBlank()) throw IllegalArgumentException("No sender to block")
    if (!on) {
      BlockedNumberContract.unblock(context, address)
      return
    }
    // Avoids a duplicate row. Because isBlocked reads any failure as false, a failed lookup still
    // goes on to insert.
    if (isBlocked(context, address)) return
    val row = ContentValues().apply {
      put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, address)
    }
    val result = context.contentResolver.insert(
      BlockedNumberContract.BlockedNumbers.CONTENT_URI,
      row,
    )
    // A null result means the provider refused the row.
    if (result == null) {
      throw IllegalStateException(
        "This phone did not allow the number to be blocked.",
      )
    }
  }
}
