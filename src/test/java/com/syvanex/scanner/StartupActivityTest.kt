package com.syvanex.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.app.Application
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
    @get:Rule
    val stubs = StubServerRule()

    @Test
    fun grantedPermissionStartsTheScannerAndFetchesTheAmazonKeys() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("com.syvanex.scanner.SCAN", intent.action)
        assertTrue(intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, false))

        idleUntil { PreferencesTracker.hasRemoteSecrets(context) }
        assertEquals("AKIDSTUBEXAMPLE", PreferencesTracker.getAmazonAccessKeyId(context))
        assertTrue(PreferencesTracker.areRemoteSecretsFresh(context))
    }

    @Test
    fun deniedOnceShowsTheRationaleAndDeniedTwiceStartsWithoutTheCamera() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        val permissions = arrayOf(Manifest.permission.CAMERA)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

        activity.onRequestPermissionsResult(StartupActivity.PERMISSIONS_REQUEST_CODE, permissions, denied)
        val rationale = ShadowDialog.getLatestDialog()
        assertNotNull(rationale)
        assertTrue(rationale.isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        activity.onRequestPermissionsResult(StartupActivity.PERMISSIONS_REQUEST_CODE, permissions, denied)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra(StartupActivity.HAS_CAMERA_PERMISSION_EXTRA, true))
    }

    @Test
    fun freshKeysAreNotFetchedAgain() {
        PreferencesTracker.saveRemoteSecrets(context, RemoteSecretsPayload("kept-id", "kept-secret"))
        Robolectric.buildActivity(StartupActivity::class.java).setup()
        Thread.sleep(300)
        idleUntil { true }
        assertEquals("kept-id", PreferencesTracker.getAmazonAccessKeyId(context))
    }
}
