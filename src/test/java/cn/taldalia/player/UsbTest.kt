/*
 * Robolectric tests of handing a USB DAC between the system and the engine. Tests register the
 * fake device from usbDac() with the shadow UsbManager and launch MainActivity on page (4, 1).
 * They click labelled buttons, then wait for "[usb]" lines in the activity log or tagged log
 * messages. Finally they check the kernel-driver holder, the recorded owner, the UsbSessionManager
 * state and the output-path setting. setUp puts the driver holder, the session state and the heal
 * signature back to a known start before each test. The last test drives UsbSessionManager
 * directly, with no activity.
 */
package cn.taldalia.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbTest {
    /**
     * Getters, so each access reads the current application instead of one captured when the test
     * object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val um get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    @Before fun setUp() {
        AppHost.reset()
        PlayerBridge.nativeUsbKernelDriverReattach(0)
        // Dropping and then moving to SYS makes every test begin from the system-held state.
        UsbSessionManager.drop("test"); UsbSessionManager.transition(UsbSessionManager.State.SYS, "test")
        UsbDirectProbe.lastHealSig = null
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    /**
     * The page is switched right after launch, before any button is looked up by its label.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { AppHost.pump(); PlayerBridge.nativeSetEntitlement(true); it.showPage(4, 1) }

    private fun click(a: MainActivity, label: String) = Views.text(a, label).performClick()

    /**
     * Polls for up to 8000 ms for a log line that starts with "[usb]" and contains the text. It
     * returns false on timeout, so callers assert on the result.
     */
    private fun usbLine(a: MainActivity, text: String) = AppHost.until(8000) { a.logView.text.lines().any { it.startsWith("[usb]") && it.contains(text) } }

    @Test fun takeGivesTheDacToTheEngineAndHandBackReturnsIt() {
        // true grants permission up front, so taking the DAC needs no permission request.
        shadowOf(um).addOrUpdateUsbDevice(usbDac(), true)
        AppSettings.setOutputPath(app, AppSettings.OUT_PATH_DIRECT)
        val a = launch()
        click(a, "Take USB DAC")
        assertTrue(usbLine(a, "USB DAC taken:"))
        // After the take, the engine's name is both the kernel-driver holder and the recorded
        // owner.
        assertEquals("dpdo", PlayerBridge.nativeUsbKernelDriverHolder(0))
        assertEquals("dpdo", UsbDirectProbe.recordedOwner(a))
        assertEquals(UsbSessionManager.State.TAKEN, UsbSessionManager.state)
        click(a, "Hand back to system")
        assertTrue(usbLine(a, "Handed back to the system"))
        assertEquals("system", PlayerBridge.nativeUsbKernelDriverHolder(0))
        assertEquals("system", UsbDirectProbe.recordedOwner(a))
        // Handing back also resets the output path to Auto, both the stored value and the
        // on-screen label.
        assertEquals(AppSettings.OUT_PATH_AUTO, AppSettings.load(a).outputPath)
        assertEquals("Output path: Auto", Views.text(a, "Output path:").text.toString())
        assertEquals(UsbSessionManager.State.SYS, UsbSessionManager.state)
    }

    /**
     * No device is registered here, so the take has nothing to claim.
     */
    @Test fun takeWithoutADacSaysSo() {
        val a = launch()
        click(a, "Take USB DAC")
        assertTrue(usbLine(a, "No USB DAC attached."))
    }

    @Test fun takeWhilePlayingStopsTheEngineFirst() {
        shadowOf(um).addOrUpdateUsbDevice(usbDac(), true)
        AppSettings.setOutputPath(app, AppSettings.OUT_PATH_DIRECT)
        // A 30 s WAV is saved as the only library entry, so ACTION_PLAY has a track to start.
        val f = TestFiles.wav(File(app.cacheDir, "m/a.wav"), 30.0)
        AppSettings.saveLibrary(app, listOf(AppSettings.Track(android.net.Uri.fromFile(f).toString(), "a.wav", false)))
        val a = launch()
        a.startService(Intent(a, MediaPlaybackService::class.java).setAction(MediaPlaybackService.ACTION_PLAY))
        AppHost.pump()
        assertTrue(PlayerBridge.nativeIsRunning())
        // The direct path handed the fd over before the start, so the start opened the session.
        assertEquals(UsbSessionManager.State.OPEN, UsbSessionManager.state)
        click(a, "Take USB DAC")
        assertTrue(usbLine(a, "USB DAC taken:"))
        // The take stops playback before it claims the device.
        assertTrue(!MediaPlaybackService.snapshot().engineRunning)
        assertEquals(UsbSessionManager.State.TAKEN, UsbSessionManager.state)
    }

    @Test fun usbProbeAsksPermissionThenLogsTheProbe() {
        val dev = usbDac()
        // Without permission, the probe first has to request it.
        shadowOf(um).addOrUpdateUsbDevice(dev, false)
        val a = launch()
        click(a, "USB probe")
        assertTrue(ShadowLog.getLogsForTag("DpdoUsb").any { it.msg.startsWith("requested USB permission") })
        shadowOf(um).addOrUpdateUsbDevice(dev, true)
        // The system answers through the requested PendingIntent, adding the device and grant.
        PendingIntent.getBroadcast(a, 0, Intent("cn.taldalia.player.USB_PERMISSION").setPackage(a.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).send(a, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // The probe runs only after the granted broadcast arrives, so its log line is polled for.
        assertTrue(AppHost.until(5000) {
            ShadowLog.getLogsForTag("DpdoUsb").any { it.msg.contains("probe fd=0 holder=system") } })
    }

    /**
     * Checks that launch, resume, detach and attach each move the session as expected.
     */
    @Test fun attachDetachStartAndResumeKeepTheSessionState() {
        UsbDirectProbe.recordOwner(app, "dpdo")
        shadowOf(um).addOrUpdateUsbDevice(usbDac(), true)
        val gen = UsbSessionManager.generation
        val a = launch()
        // The recorded owner reaches the engine at start; on resume, an idle DAC recorded as ours
        // with no connection is handed back to the system (preserving the record).
        assertTrue(AppHost.until(3000) { MediaPlaybackService.logSince(0).text.contains("Usb: keep-ownership 1") })
        assertTrue(AppHost.until(5000) { ShadowLog.getLogsForTag("DpdoUsb").any { it.msg.contains("held-but-not-direct") } })
        // Detach and attach are sent as bare broadcasts with no device extra.
        a.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        AppHost.run(100)
        assertEquals(UsbSessionManager.State.GONE, UsbSessionManager.state)
        a.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        AppHost.run(100)
        // Over launch, detach and attach, the generation ends two above the value read before
        // launch.
        assertEquals(gen + 2, UsbSessionManager.generation)
    }

    /**
     * The second heal on an unchanged device and owner is skipped because it matches the stored
     * signature.
     */
    @Test fun healSkipsAStateItHandledBefore() {
        UsbDirectProbe.recordOwner(app, "dpdo")
        shadowOf(um).addOrUpdateUsbDevice(usbDac(), true)
        UsbDirectProbe.selfHealIfIdle(app)
        // The heal signature is polled for rather than read at once.
        assertTrue(AppHost.until(5000) { UsbDirectProbe.lastHealSig != null })
        UsbDirectProbe.selfHealIfIdle(app)
        assertTrue(AppHost.until(5000) { ShadowLog.getLogsForTag("DpdoUsb").any { it.msg.startsWith("HOLDER heal skipped") } })
    }

    @Test fun sessionTransitionsAndDiagnoses() {
        val m = UsbSessionManager
        m.engineStarted()
        assertEquals(UsbSessionManager.State.SYS, m.state)            // nothing held: ignored
        // engineStarted moves to OPEN only once the device has been marked as handed.
        m.markHanded(true, "t"); m.engineStarted()
        assertEquals(UsbSessionManager.State.OPEN, m.state)
        m.engineStopped()
        assertEquals(UsbSessionManager.State.SYS, m.state)            // no connection kept
        m.engineStopped()
        assertEquals(UsbSessionManager.State.SYS, m.state)
        // A repeated deviceGone leaves the state at GONE.
        m.deviceGone("t"); m.deviceGone("t")
        assertEquals(UsbSessionManager.State.GONE, m.state)
        m.markHanded(false, "t")
        // classify formats "label rc=N => reason". -6 maps to BUSY, and an unlisted code such as 3
        // maps to OTHER.
        assertEquals("claim rc=-6 => BUSY(driver slot occupied)", m.classify("claim", -6))
        assertEquals("x rc=3 => OTHER", m.classify("x", 3))
    }
}
