/*
 * Checks under Robolectric how StartupActivity handles the camera permission and the remote keys.
 * Each test builds the activity with setup() and reads the intents it started from its shadow. A
 * permission request appears as an ACTION_REQUEST_PERMISSIONS intent. The hand-off to MainActivity
 * appears as an intent with the SCAN action and HAS_CAMERA_PERMISSION_EXTRA. Work that finishes on
 * other threads is awaited with idleUntil, which keeps draining the main looper.
 */
package com.syvanex.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartupActivityTest {
    /**
     * Before each test this resets the process-wide state and starts a new stub server for the
     * app's hosts; after the test, the server is closed.
     */
    @get:Rule
    val stubs = StubServerRule()

    @Test
    fun grantedPermissionStartsTheScannerAndFetchesTheAmazonKeys() {
        // The permission is granted before setup(), so the activity never asks for it and the
        // first intent it starts is already MainActivity.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("com.syvanex.scanner.SCAN", intent.action)
        assertTrue(intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, false))

        // The keys arrive from the stub server on another thread, so the main looper is drained
        // until they are stored.
        idleUntil { PreferencesTracker.hasRemoteSecrets(context) }
        assertEquals("AKIDSTUBEXAMPLE", PreferencesTracker.getAmazonAccessKeyId(context))
        assertTrue(PreferencesTracker.areRemoteSecretsFresh(context))
    }

    @Test
    fun deniedOnceShowsTheRationaleAndDeniedTwiceStartsWithoutTheCamera() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        deny(activity)
        val rationale = ShadowDialog.getLatestDialog()
        assertNotNull(rationale)
        assertTrue(rationale.isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // Dismissing the rationale with back asks again, as its OK button does.
        rationale.cancel()
        // One pass of the main looper lets the repeated permission request be posted before deny
        // looks for it.
        idleUntil { true }

        deny(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, true))
    }

    /** Answers the newest permission request, which must be the newest started activity, with a denial. */
    private fun deny(activity: StartupActivity) {
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // A permission answer comes back as RESULT_OK with matching arrays of permission names and
        // grant results, so the denial is carried in the results, not in the result code.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
    }

    @Test
    fun rationaleBeforeTheFirstAskAsksWhenDismissed() {
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        ShadowDialog.getLatestDialog().cancel()
        idleUntil { true }
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun freshKeysAreNotFetchedAgain() {
        PreferencesTracker.saveRemoteSecrets(context, RemoteSecretsPayload("kept-id", "kept-secret"))
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        // Gives any refetch that might have started time to store new keys before the stored id is
        // checked.
        Thread.sleep(300)
        idleUntil { true }
        assertEquals("kept-id", PreferencesTracker.getAmazonAccessKeyId(context))
    }
}
