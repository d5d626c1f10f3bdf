/*
 * Callback that receives a chosen position as an integer index.
 */
package com.cysavo.smeeth.logic.listener

interface IndexListener {
    fun onIndexSelected(index: Int)
}
