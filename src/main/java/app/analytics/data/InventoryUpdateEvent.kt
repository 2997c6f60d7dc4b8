package app.analytics.data

import app.purchase.Inventory

/**
 * Sent by finishInventoryUpdate after each update; inv is null on failure.
 */
class InventoryUpdateEvent internal constructor(inv: Inventory?) {
}
