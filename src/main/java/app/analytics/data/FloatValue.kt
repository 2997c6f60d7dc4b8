/*
 * Immutable holder for one Float amount, set when it is built.
 */
package app.analytics.data

class FloatValue(val amount: Float)
