package com.code.cardvpn.controller

/** 事件记录入口，当前版本中各方法均为空实现 */
class EventTracker {

    companion object {
        private var mInstance:EventTracker?=null
        @Synchronized
        fun getInstance():EventTracker=mInstance?:EventTracker().apply {
            mInstance=this
        }
    }
    fun logKey(key: String) {

    }

    /**
     * Optional arguments default to null, so callers pass only the key and whichever values apply.
     */
    fun logKeyWithCodes(
        key: String, code: Int?=null, stage: Int?=null,
        progress: Int?=null, count: Int?=null, extra: String?=null,
    ) {

    }

    fun logKeyWithUrl(
        key: String,
        valueUrl: String,
        index: Int,
        extra: String?
    ) {

    }


    fun logKeyWithId(key: String, id: String, flag: Boolean, selfAd: Int) {

    }

    fun logFailure(id: String, selfAd: Boolean, swift: Int, code: Long, failMsg: String) {

    }

    fun logCode(code: Int) {

    }

    fun logStage(stage: Int) {

    }

    fun logProgress(progress: Int) {

    }

    fun logStart() {
    }

    fun logEnd() {
    }

    fun logMessage(msg: String) {
    }

    fun logCount(count: Int) {
    }

    fun logConnection(connect: String, node: String, ip: String) {

    }

    fun logConnectionTime(connect: String, node: String, ip: String, time: Long) {

    }
    fun logConnectionDetail(
        key: String, connect: String, node: String, ip: String,
        time: Long, extra: String?=null
    ) {

    }

}
