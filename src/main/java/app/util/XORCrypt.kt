package app.util

/**
 * Turns a key kept in the code as XOR-masked character codes back into its text. Each code is
 * XOR-ed with the mask character at the same position (the mask repeats). The masked key itself
 * lives in Utilities.getEncryptedPublicKeyIAP().
 */
object XORCrypt {

    // The mask of this build; the first commit does not carry the original one.
    private const val MASK = "com.tech.analytics"

    @JvmStatic
    fun decrypt(codes: IntArray): String {
        val text = StringBuilder(codes.size)
        for (i in codes.indices) {
            text.append((codes[i] xor MASK[i % MASK.length].code).toChar())
        }
        return text.toString()
    }
}
