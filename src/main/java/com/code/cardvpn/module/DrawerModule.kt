/*
 * Serializable record pairing an icon id with a name; both fields are mutable.
 */
package com.code.cardvpn.module

import java.io.Serializable

data class DrawerModule(var iconId:Int,var name:String):Serializable
