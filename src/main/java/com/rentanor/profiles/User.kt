/*
 * Holds a user's profile fields and a list of permission strings, all defaulting to empty.
 */
package com.rentanor.profiles

data class User(var id: String = "", var username: String = "", var name: String = "", var warehouseName: String = "", var email: String = "", var imageString: String = "", var permissions: ArrayList<String> = ArrayList(), var company: String = "")
