/*
 * Shows the about screen: it fills in a fixed version string and a coupon row that opens a web
 * page, and on each resume decides whether to show the ad-removal row from billing and ad flags
 * inherited from AdmobAdsActivity. The row label is first set to plain or priced text in onResume
 * and is replaced by onAdRemovalPriceAvailable once a price is delivered, so onCreate must have
 * bound the views before either of them runs.
 */
package com.syvanex.scanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.pellafen.shared.AdmobAdsActivity

class AboutActivity : AdmobAdsActivity() {

    lateinit var removeAdsTextView: TextView
    lateinit var removeAdsView: LinearLayout
    lateinit var adSettingsViewButton: LinearLayout
    lateinit var versionTextView: TextView
    lateinit var couponTextView: TextView
    lateinit var couponLayoutView: LinearLayout

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        versionTextView = findViewById(R.id.versionTextView)
        couponTextView = findViewById(R.id.couponText)
        couponLayoutView = findViewById(R.id.couponLayout)
        removeAdsView = findViewById(R.id.remove_ads)
        removeAdsTextView = findViewById(R.id.removeAdsTextView)
        adSettingsViewButton = findViewById(R.id.adSettingsView)

        versionTextView.text = "3.15.6"

        val couponName = "Amazon coupons"
        // With a blank name the coupon row keeps the visibility set in the layout and gets no
        // click handler.
        if (couponName.isNotBlank()) {
            couponTextView.text = couponName
            couponLayoutView.visibility = View.VISIBLE
            couponLayoutView.setOnClickListener {
                try {
                    val uri = Uri.parse("https://www.amazon.com/coupons?&_encoding=UTF8&tag=YOUR_ASSOCIATE_TAG")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@AboutActivity, R.string.error_opening_url, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Both rows appear only when ads are still on and billing works; the consent button also
        // needs a consent form to be available.
        if (mIsAdvertisingDisabled == false && mIsBillingAvailable == true) {
            removeAdsView.visibility = View.VISIBLE
            // A null or empty price falls back to the unpriced label; the callback below swaps in
            // the priced one once it arrives.
            removeAdsTextView.text = if (adRemovalPrice.isNullOrEmpty())
                getString(R.string.remove_ads)
            else
                getString(R.string.upgrade_with_price, adRemovalPrice)
            if (isConsentFormAvailable) {
                adSettingsViewButton.visibility = View.VISIBLE
            }
        }
    }

    override fun onAdRemovalPriceAvailable(price: String) {
        super.onAdRemovalPriceAvailable(price)
        removeAdsTextView.text = getString(R.string.upgrade_with_price, price)
    }
}
