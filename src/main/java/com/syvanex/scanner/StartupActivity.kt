/*
 * Holds back MainActivity until the camera permission question is settled, and meanwhile queues a
 * refresh of remote secrets when they are missing or stale. If the permission is already granted,
 * MainActivity starts at once. Otherwise the request flow runs, with the rationale dialog shown
 * between attempts, until the user grants it or askCount reaches MAX_TIMES_TO_ASK_FOR_PERMISSION.
 * After that limit, MainActivity starts anyway with the extra set to false. MainActivity is
 * launched through a result launcher, so this activity stays underneath and finishes only when
 * MainActivity returns.
 */
package com.syvanex.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * This activity mostly exists to wait for the camera permission to be granted before starting
 * the MainActivity, so that it can use the camera after it has started.
 */
class StartupActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		setContentView(R.layout.activity_startup_wait_for_permissions)

		// The secrets fetch runs independently of the permission flow, and its listener gets the
		// application context rather than this activity.
		if (!PreferencesTracker.hasRemoteSecrets(this) || !PreferencesTracker.areRemoteSecretsFresh(this)) {
			VolleySingleton.getInstance(this)
					.addToRequestQueue(RemoteSecretsRequest(RemoteSecretsRequest.saveOnlyListener(applicationContext)))
		}

		if (ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
			startMainActivity(true)
		} else {
			prepareToAskForPermission()
		}
	}

	/**
	 * Counts denials. With a limit of 2, the first denial shows the rationale (1 < 2) and the
	 * second starts MainActivity without permission (2 < 2 is false).
	 */
	private var askCount = 0

	private fun prepareToAskForPermission() {
		// True when the system judges the user has already denied once. The OK button, or dismissing
		// the dialog, then asks again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA_PERMISSION)) {
			AlertDialog.Builder(this)
					.setMessage(R.string.msg_permission_rationale)
					.setPositiveButton(R.string.button_ok) { dialog, which -> askForPermission() }
					.setOnCancelListener { askForPermission() }
					.create()
					.show()
		} else {
			askForPermission()
		}
	}

	private fun askForPermission() {
		ActivityCompat.requestPermissions(this, arrayOf(CAMERA_PERMISSION), PERMISSIONS_REQUEST_CODE)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// This activity issues only PERMISSIONS_REQUEST_CODE, so any other code throws.
		when (requestCode) {
			PERMISSIONS_REQUEST_CODE -> {
				// An empty grantResults, as for an interrupted request, is treated the same as a
				// denial.
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startMainActivity(true)
				} else if (++askCount < MAX_TIMES_TO_ASK_FOR_PERMISSION) {
					AlertDialog.Builder(this)
							.setMessage(R.string.msg_permission_rationale)
							.setPositiveButton(R.string.button_ok) { dialog, which -> askForPermission() }
							.setOnCancelListener { askForPermission() }
							.create()
							.show()
				} else {
					startMainActivity(false)
				}
			}
			else -> throw UnsupportedOperationException()
		}
	}

	/**
	 * Registered in a property initializer so registration happens before the activity starts, as
	 * the result API requires. Whatever result MainActivity returns, this wait screen then
	 * finishes.
	 */
	private val mainActivityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { finish() }

	private fun startMainActivity(hasCameraPermission: Boolean) {
		val intent = Intent().setClass(this, MainActivity::class.java)
		intent.putExtra(HAS_CAMERA_PERMISSION_EXTRA, hasCameraPermission)
		intent.action = "com.syvanex.scanner.SCAN"

		mainActivityLauncher.launch(intent)
	}

	companion object {
		@Suppress("JAVA_CLASS_ON_COMPANION")
		val TAG = javaClass.enclosingClass!!.simpleName

		const val CAMERA_PERMISSION = Manifest.permission.CAMERA
		const val PERMISSIONS_REQUEST_CODE = 100
		const val MAX_TIMES_TO_ASK_FOR_PERMISSION = 2
		val HAS_CAMERA_PERMISSION_EXTRA = "has_camera_permission_extra"
	}
}
