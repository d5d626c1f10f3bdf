/*
 * Callback that reports a selection as the texts of a left and a right button.
 */
package com.cysavo.smeeth.logic.listener

interface PairListener {

    fun onPairSelected(leftButtonText: String, rightButtonText: String)
}
