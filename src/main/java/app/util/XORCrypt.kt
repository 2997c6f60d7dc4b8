/*
 * Holds one decrypt entry point, exposed to Java callers as a static method through JvmStatic.
 */
package app.util

object XORCrypt {

    /**
     * Turns no codes into text and gives no key (the masked IAP key of
     * Utilities.getEncryptedPublicKeyIAP() stays masked), so IabHelper verifies no purchase.
     */
    @JvmStatic
    fun decrypt(codes: IntArray): String = ""
}
