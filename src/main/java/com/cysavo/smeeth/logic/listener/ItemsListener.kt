/*
 * Callback that delivers a list of user profiles together with an integer request code.
 */
package com.cysavo.smeeth.logic.listener

import api.model.UserProfile

interface ItemsListener {
    fun onItemsLoaded(requestCode: Int, items: ArrayList<UserProfile>)
}
