/*
 * Gson fills these fields from the action script; keys absent from the JSON leave isActionRequired
 * false and redirect null, so a bare {} is read as not required.
 */
package com.tech.analytics.config.models

/**
 * The JSON config of an action the backend queued for the user (parsed with Gson by
 * ActionConfigParser): {"isActionRequired": true, "redirect": {"goToWelcome": false}}.
 * When it is required, MainActivity opens the welcome screen (goToWelcome) or the login screen.
 */
class jsActionRequiredConfig(
    val isActionRequired: Boolean = false,
    val redirect: Redirect? = null
) {
    class Redirect(val goToWelcome: Boolean = false)
}
