/*
 * Maps the paywall's integer settings to enums. Each from scans the constants for a matching
 * rawValue and returns null for a number no constant carries, such as 3 for either type, so
 * callers must handle an unknown value.
 */
package app.models

/** How the paywall shows prices (UserSettings.subscriptionPage().settings().priceDisplay()). */
enum class PriceDisplayOption(val rawValue: Int) {
    showPrice(0),
    showRouncedPrice(1);

    companion object {
        fun from(rawValue: Int): PriceDisplayOption? = values().firstOrNull { it.rawValue == rawValue }
    }
}

/** Which paywall screen opens (UserSettings.subscriptionPage().settings().screenType()). */
enum class SubscriptionScreenType(val rawValue: Int) {
    tripleSubNonPerType(0),
    tripleSubWithPerType(1),
    tripleSubWithPerTypeAlternative(2);

    companion object {
        fun from(rawValue: Int): SubscriptionScreenType? = values().firstOrNull { it.rawValue == rawValue }
    }
}
