/*
 * Shows a measurement screen for one IP address: a default node flag, an animation, packet and
 * latency figures from DeviceInfo.measure, two PermissionChecker results, and a native ad for
 * placement 26. initViews registers the ad broadcast receiver, reads the "ip" extra into
 * ipAddress, then starts the measurement, the two checks and the ad load. Each background job runs
 * on Dispatchers.IO and posts its view update through a nested Main launch. canShowAd, the
 * AdmobController caches and the PrefsStore counters decide whether a cached ad is shown, a load
 * is requested or the ad view is cleared.
 */
package com.code.cardvpn.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.cardvpn.CardApp
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.module.Information
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import permission.PermissionChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.DeviceInfo
import util.FlagHelper
import util.PrefsStore
import presenter.AdLoaderContract
import app.objects.ObjectHolder
import ui.binding.MeasureBinding

class MeasureActivity : BaseActivity<MeasureBinding, Any, ObjectHolder>(), AdLoaderContract {

    /**
     * Registered in initViews and unregistered in onDestroy, so both stay paired over the
     * activity's life.
     */
    private val adShowReceiver = AdShowReceiver()
    /**
     * Set to false once an ad is shown, which stops AdShowReceiver from loading another one on
     * this screen.
     */
    var canShowAd = true
        private set
    override fun createBinding(): MeasureBinding = MeasureBinding.inflate(LayoutInflater.from(this))
    override fun createPresenter(): ObjectHolder = ObjectHolder()

    private var nativeAdEnabled = false

    private fun finishOnClick(activity: MeasureActivity, view: View) {
        activity.finish()
    }

    override fun bindListeners() {
        val activity = this
        binding.closeButton.setOnClickListener { view: View ->
            finishOnClick(
                activity,
                view
            )
        }
    }

    /**
     * Filled from the launch intent before setDelay runs, because measure and loadNativeLink both
     * read it.
     */
    var ipAddress = ""
        private set

    companion object {
        /**
         * Puts the IP under the "ip" key that initViews reads back.
         */
        fun start(context: Context, ip: String) {
            val intent = Intent(context, MeasureActivity::class.java)
            intent.putExtra("ip", ip)
            context.startActivity(intent)
        }
    }

    override fun initViews() {
        registerReceiver(
            adShowReceiver,
            IntentFilter().apply {
                addAction("com.openVPN.card:speed")
            }
        )
        // With no saved node, or one Gson cannot parse into a value, no flag is loaded and the
        // icon stays as laid out.
        val information = Gson().fromJson(PrefsStore.getString("def_node"), Information::class.java)
        if (information != null) {
            Glide.with(this)
                .load(FlagHelper.getFlagUrl(information.enReadyDefinition))
                .apply(RequestOptions().circleCrop())
                .into(binding.iconImage)
        }
        with(binding.lottieView) {
            setAnimation("measure.json")
            setImageAssetsFolder("measure")
            playAnimation()
        }
        val extras = intent.extras
        if (extras != null) {
            // If extras exist but hold no "ip" string, the non-null assertion throws here.
            ipAddress = extras.getString("ip")!!
            binding.nameText.text = ipAddress
        }
        // Called after ipAddress is set, so the measurement targets the passed address and not an
        // empty string.
        setDelay()

        lifecycleScope.launch(Dispatchers.IO) {
            // Any result other than GRANTED is shown as "failure".
            val result = when (PermissionChecker.check(
                this@MeasureActivity,
                PermissionChecker.FACEBOOK
            )) {
                PermissionChecker.GRANTED -> "success"
                else -> "failure"
            }
            // Views may only be touched on the main thread, so the IO result is posted back
            // through a Main launch.
            lifecycleScope.launch(Dispatchers.Main) {
                binding.facebookText.text = result
            }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val result = when (PermissionChecker.check(
                this@MeasureActivity,
                PermissionChecker.GOOGLE
            )) {
                PermissionChecker.GRANTED -> "success"
                else -> "failure"
            }
            lifecycleScope.launch(Dispatchers.Main) {
                binding.googleText.text = result
            }
        }
        loadNativeAd()
    }

    @SuppressLint("SetTextI18n")
    private fun setDelay() {
        lifecycleScope.launch(Dispatchers.IO) {
            // A null result leaves both text views unchanged.
            val pingInfo = DeviceInfo.measure(ipAddress)
            lifecycleScope.launch(Dispatchers.Main) {
                pingInfo?.let {
                    if (it.isNotEmpty()) {
                        val info = it[0]
                        // Without a first entry the text stays as it was
                        binding.packetText.text = (info?.let { text ->
                            when {
                                // "duplicates," is 11 characters long, so only the text after it
                                // is kept; for example, "3 duplicates, 5" gives " 5%". A text
                                // without that marker just gets "%" appended.
                                text.contains("duplicates,") -> text.subSequence(
                                    text.indexOf("duplicates,") + 11,
                                    text.length
                                ).toString() + "%"

                                else -> "$text%"
                            }
                        } ?: binding.packetText.text).toString()
                    }
                    // The second entry, when present, is shown as latency.
                    if (it.size > 1) binding.latencyText.text = it[1]
                }
            }
        }
    }

    fun showNativeAd(nativeAd: NativeAd?, isLink: Boolean) {
        nativeAd?.let {
            // Reports the show event with the unit ID of whichever cache the ad came from, link or
            // plain.
            if (isLink) AdmobController.instance.reportAdEvent("ad_show", 26, AdmobController.instance.linkNativeAdUnitId!!)
            else AdmobController.instance.reportAdEvent("ad_show", 26, AdmobController.instance.noLinkNativeAdUnitId!!)
            canShowAd = false
            // Lowers the remaining show count for placement 26; loadNativeAd checks counters like
            // this before it shows another ad.
            decreaseAdShowCount(26)

            // Uses the last ad config entry for location 26, and 2 when there is none.
            val adKeyState = AppState.instance.ads!!.lastOrNull { it.location == 26 }?.adKeyState ?: 2
            binding.adView.setNativeAd(it, adKeyState)

            // loadNativeAd passes the cache's last ad, so removeLast drops the ad just shown
            // before a refill is requested. The plain branch requests a link ad only when the link
            // cache is empty.
            when (isLink) {
                true -> {
                    if (AdmobController.instance.linkNativeAds.size > 0) AdmobController.instance.linkNativeAds.removeLast()
                    AdmobController.instance.loadNativeLink(26, ipAddress)
                }
                else -> {
                    if (AdmobController.instance.nativeAds.size > 0) AdmobController.instance.nativeAds.removeLast()
                    if (AdmobController.instance.linkNativeAds.size <= 0) AdmobController.instance.loadNativeLink(26, ipAddress)
                }
            }
        }
    }

    fun loadNativeAd() {

        // return@run leaves the loop at the first entry for location 26, so that entry's switch
        // decides. If there is no entry, nativeAdEnabled keeps its earlier value.
        AppState.instance.ads!!.run {
            forEach {
                if (it.location == 26) {
                    nativeAdEnabled = it.switch == 1
                    return@run
                }
            }
        }

        if (nativeAdEnabled) {
            // All four counters must be positive; otherwise the ad view is cleared below.
            if (PrefsStore.getInt("adShowNum") > 0 && PrefsStore.getInt("adClickNum") > 0 &&
                PrefsStore.getInt("adLocationShowNum26") > 0 &&
                PrefsStore.getInt("adLocationClickNum26") > 0
            ) {
                // Cached link ads are preferred over plain ones.
                if (AdmobController.instance.linkNativeAds.size > 0) {
                    AdmobController.instance.linkNativeLocation = 26
                    showNativeAd(AdmobController.instance.linkNativeAds.last, true)
                    return
                }
                if (AdmobController.instance.nativeAds.size > 0) {
                    AdmobController.instance.noLinkNativeLocation = 26
                    showNativeAd(AdmobController.instance.nativeAds.last, false)
                    return
                }
                // With both caches empty, a load is requested and the current ad view is left as
                // is.
                AdmobController.instance.loadNativeLink(26)
                return
            }
        }
        binding.adView.removeAllViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(adShowReceiver)
    }

    inner class AdShowReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.hasExtra("showNative")) {
                    intent.extras?.let {
                        // Reacts only when the flag is true, no ad has been shown here yet, and
                        // this activity is the one CardApp reports as current.
                        if (it.getBoolean("showNative") && canShowAd && localClassName == CardApp.instance.currentActivityName) {
                            loadNativeAd()
                        }
                    }
                }
            }
        }
    }
}
