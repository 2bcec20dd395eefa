package com.code.cardvpn.controller

import com.code.cardvpn.module.AdData
import com.code.cardvpn.module.DataInfo
import com.code.cardvpn.module.Information

class AppState {
    var statusCode=-1
    var loaded=false
    var active=false
    var updating=false

    var timestamp:Long=0
    var version:String?=""
    var token=""
    var informations:MutableList<Information>?=ArrayList()
    var duration:Long=-1
    var dataInfo:DataInfo?=DataInfo()
    var ads:MutableList<AdData>?= ArrayList()

    companion object {
        private var mInstance:AppState?=null
        @Synchronized
        fun getInstance():AppState=mInstance?:AppState().apply {
            mInstance=this
        }
    }
}
