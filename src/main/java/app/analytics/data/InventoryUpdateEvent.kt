/*
 * Event posted when an inventory update ends, built with null on failure.
 */
package app.analytics.data

import com.tech.analytics.purchase.Inventory

class InventoryUpdateEvent internal constructor(inv: Inventory?) {
}
