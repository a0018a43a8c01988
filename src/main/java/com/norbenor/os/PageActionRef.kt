/*
 * Exposes pageAction as a function of a string and a JSONObject, bound to this activity.
 */
package com.norbenor.os

import org.json.JSONObject

internal fun MainActivity.pageActionRef(): (String, JSONObject) -> Unit = this::pageAction
