package app.jsengine.model

/**
 * Whether the account may see the full analytics (lists, super-follow log, other profiles'
 * details). Part of UserSettings, and the answer of a subscription update (parsed with Gson from
 * {"isEnabled": true}).
 */
class AnalyticsSettings(val isEnabled: Boolean = false)
