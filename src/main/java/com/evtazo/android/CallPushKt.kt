@file:JvmName("CallPushKt")

package com.evtazo.android

import android.content.Context

/**
 * Changing this id creates a new channel; user settings stay with the old one.
 */
internal const val channelId = "evtazo_incoming_calls_v1"

/**
 * matches() needs the whole string: prefix plus 32 lowercase hex digits.
 */
internal val callPattern = Regex("PC-[a-f0-9]{32}")

internal val devicePattern = Regex("PD-[a-f0-9]{32}")

internal fun binding(context: Context) = context.getSharedPreferences("call_device_v1", Context.MODE_PRIVATE)
