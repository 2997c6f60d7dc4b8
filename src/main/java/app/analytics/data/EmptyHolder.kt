/*
 * Class with no members or state; an instance carries only its type.
 */
package app.analytics.data

class EmptyHolder
