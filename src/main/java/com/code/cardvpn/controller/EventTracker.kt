/*
 * Formats tracking events as text lines and hands each line to AppLogger.log. Callers reach the
 * single shared instance through getInstance or the instance field. Every method only builds a
 * string starting with "event" from its arguments, so the class keeps no state and needs no call
 * order. Null arguments print as "null" in the line.
 */
package com.code.cardvpn.controller

import util.AppLogger

/** 事件记录入口，各方法把事件写入 AppLogger */
class EventTracker {

    companion object {
        @JvmField
        val instance=EventTracker()

        @JvmStatic
        fun getInstance():EventTracker=instance
    }
    fun logKey(key: String) {
        AppLogger.log("event $key")
    }

    /**
     * Every optional field defaults to null and still appears in the line, so an absent value
     * shows as code=null rather than being left out.
     */
    fun logKeyWithCodes(
        key: String, code: Int?=null, stage: Int?=null,
        progress: Int?=null, count: Int?=null, extra: String?=null,
    ) {
        AppLogger.log("event $key code=$code stage=$stage progress=$progress count=$count extra=$extra")
    }

    fun logKeyWithUrl(
        key: String,
        url: String,
        code: Int,
        extra: String?
    ) {
        AppLogger.log("event $key url=$url code=$code extra=$extra")
    }


    fun logKeyWithId(key: String, id: String, flag: Boolean, location: Int) {
        AppLogger.log("event $key id=$id flag=$flag location=$location")
    }

    /**
     * startTime is printed unchanged after time=, so the line carries whatever value the caller
     * passes.
     */
    fun logFailure(id: String, selfAd: Boolean, location: Int, startTime: Long, failMsg: String) {
        AppLogger.log("event failure id=$id selfAd=$selfAd location=$location time=$startTime msg=$failMsg")
    }

    fun logCode(code: Int) {
        AppLogger.log("event code=$code")
    }

    fun logStage(stage: Int) {
        AppLogger.log("event stage=$stage")
    }

    fun logProgress(progress: Int) {
        AppLogger.log("event progress=$progress")
    }

    fun logStart() {
        AppLogger.log("event start")
    }

    fun logEnd() {
        AppLogger.log("event end")
    }

    fun logMessage(msg: String) {
        AppLogger.log("event message=$msg")
    }

    fun logCount(count: Int) {
        AppLogger.log("event count=$count")
    }

    fun logMainOpen() {
        AppLogger.log("event main_open")
    }

    fun logNodeListOpen(source: Int) {
        AppLogger.log("event node_list_open source=$source")
    }

    fun setConnectSource(source: Int) {
        AppLogger.log("event connect_source=$source")
    }

    fun logError(msg: String) {
        AppLogger.log("event error $msg")
    }

    fun logConnectionRequest(connect: String, node: String, ip: String) {
        AppLogger.log("event connection $connect node=$node ip=$ip")
    }

    /**
     * Same format as logConnectionRequest, plus a time field.
     */
    fun logConnectionCancel(connect: String, node: String, ip: String, time: Long) {
        AppLogger.log("event connection $connect node=$node ip=$ip time=$time")
    }
    /**
     * Puts key before the connection text, unlike the two connection methods above.
     */
    fun logConnectionDetail(
        key: String, connect: String, node: String, ip: String,
        time: Long, extra: String?=null
    ) {
        AppLogger.log("event $key connection $connect node=$node ip=$ip time=$time extra=$extra")
    }

}
