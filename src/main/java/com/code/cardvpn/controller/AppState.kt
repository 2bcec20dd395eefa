package com.code.cardvpn.controller

import com.code.cardvpn.module.AdData
import com.code.cardvpn.module.DataInfo
import com.code.cardvpn.module.Information

class AppState {
    var statusCode=-1
    var isLoaded=false
    /** Set by a native-ad click; read when the hot splash returns. */
    var isHotLaunch=false
    var isUpdating=false
    /** Written by MainActivity on the home key. */
    var inBackground=false
    var homePressed=false

    var timestamp:Long=0
    var cachedConfig:String=""
    var token:String?=""
    var informations:MutableList<Information>?=ArrayList()
    /** When the cached US config was fetched, -1 when none is cached. */
    var startTime:Long=-1
    var dataInfo:DataInfo?=DataInfo()
    var ads:List<AdData>?= ArrayList()

    companion object {
        @JvmField
        val instance=AppState()

        @JvmStatic
        fun getInstance():AppState=instance
    }
}
