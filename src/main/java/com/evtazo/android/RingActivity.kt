/*
 * Declares an activity that inherits CallEntryActivity's behavior without changes.
 */
package com.evtazo.android

class RingActivity : CallEntryActivity()
