/*
 * Drives the TBSIPPlugin through its Cordova actions against a real kamailio server on loopback,
 * reading each action's results from a JsCallback queue as "OK n" or "Error {...}" text. The tests
 * run in name order and share static state: one MainActivity built by the first exec, and the
 * registration and call callbacks that later tests keep reading. Each test therefore relies on
 * those before it.
 */
package com.dormeza.sipplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import io.britelio.britelio.JsCallback;
import io.britelio.britelio.MainActivity;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Set;

/** The SIP actions, in order, with one plug-in: the pjsua2 app is static. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TBSIPPluginTest {
    /**
     * Started once for the class and ended in stopServer; its merged output goes to serverLog,
     * which tests search.
     */
    private static Process kamailio;
    private static File serverLog;
    private static String domain;
    /**
     * The SIP port the plug-in is asked to bind; the last test checks that it is free again.
     */
    private static int localPort;
    private static ActivityController<MainActivity> controller;
    /**
     * Kept from dRegistration so that iHangUp can read its later results.
     */
    private static JsCallback registration;
    private static JsCallback call;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("kamailio").toFile();
        serverLog = new File(dir, "log");
        domain = "127.0.0.1:" + freePort();
        localPort = freePort();
        // -l makes kamailio listen by UDP on domain; its working, runtime and pid files stay in
        // the temporary dir.
        kamailio = new ProcessBuilder("kamailio", "-DD", "-E", "-f", new File("stubs/kamailio.cfg").getAbsolutePath(),
                "-l", "udp:" + domain, "-w", dir.getPath(), "-Y", dir.getPath(), "-P", dir + "/kamailio.pid")
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        // Polls every 100 ms, with no time limit, until kamailio logs that it listens.
        while (!serverLog().contains("Listening on")) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() {
        kamailio.destroy();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose an unused UDP port; the socket closes on return, so the
        // port is only known to be free at that moment.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String serverLog() throws Exception {
        return new String(Files.readAllBytes(serverLog.toPath()));
    }

    /**
     * Grants PERMISSIONS_WE_NEED before every action so the plug-in skips its permission request,
     * and puts the server address in for DOMAIN; the returned queue may keep filling after exec
     * returns.
     */
    private static JsCallback exec(String action, String args) throws Exception {
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtils.PERMISSIONS_WE_NEED);
        JsCallback js = new JsCallback(action);
        JsCallback.plugin(controller.get()).execute(action, new JSONArray(args.replace("DOMAIN", domain)), js);
        return js;
    }

    private static JsCallback register(String password) throws Exception {
        return exec("registration", "[\"alice\",\"" + password + "\",\"DOMAIN\"," + localPort + ",\"7\"]");
    }

    private static AudioMedia microphone() throws Exception {
        return Endpoint.instance().audDevManager().getCaptureDevMedia();
    }

    /**
     * Each result is awaited for up to 10 s in turn; one that never comes reads as null and fails
     * the comparison.
     */
    private static void assertResults(JsCallback js, String... results) throws Exception {
        for (String result : results) {
            assertEquals(result, js.next());
        }
    }

    @Test
    public void aShutdownBeforeAnyRegistrationKillsTheProcess() {
        // A fresh activity with no registration; destroying it and running the main looper's
        // queued work must still kill the process.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        JsCallback.plugin(started.get());
        started.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void bActionsBeforeRegistrationOrCallAreRefused() throws Exception {
        // Only the code at the end of the error JSON is checked: 1 for callTo, 2 for the in-call
        // actions.
        assertTrue(exec("callTo", "[\"sip:answer@DOMAIN\"]").next().endsWith("\"code\":1}"));
        for (String action : new String[] {"sendDTFM", "setMute", "setSpeakerEnable"}) {
            assertTrue(exec(action, "[true]").next().endsWith("\"code\":2}"));
        }
    }

    @Test
    public void cRegistrationWithAWrongPasswordOrNoDomainIsRefused() throws Exception {
        assertResults(register("wrong"), "OK 1", "Error {\"message\":\"Wrong password\",\"code\":0}");
        assertTrue(exec("registration", "[\"alice\",\"x\",\"\",0,\"7\"]").next().endsWith("\"code\":0}"));
    }

    @Test
    public void dRegistrationRegistersThenRenews() throws Exception {
        registration = register("secret");
        assertResults(registration, "OK 1", "OK 3", "OK 2");
    }

    @Test
    public void eCallToReportsEachStateAndConnectsTheAudio() throws Exception {
        // The four results come while the server answers the call; then the microphone's first
        // listener, the call media, must transmit to the speaker.
        call = exec("callTo", "[\"sip:answer@DOMAIN\"]");
        assertResults(call, "OK 2", "OK 4", "OK 5", "OK 6");
        AudioMedia media = microphone().listeners.iterator().next();
        assertTrue(media.listeners.contains(Endpoint.instance().audDevManager().getPlaybackDevMedia()));
    }

    @Test
    public void fSendDTFMReachesTheFarEnd() throws Exception {
        assertResults(exec("sendDTFM", "[\"19\"]"), "OK \"OK\"");
        Thread.sleep(500);
        assertTrue(serverLog().contains("Signal=1") && serverLog().contains("Signal=9"));
    }

    @Test
    public void gSetMuteStopsAndStartsTheMicrophone() throws Exception {
        // Muting empties the microphone's listeners; unmuting restores exactly one link.
        assertResults(exec("setMute", "[true]"), "OK 4");
        assertTrue(microphone().listeners.isEmpty());
        assertResults(exec("setMute", "[false]"), "OK 2");
        assertEquals(1, microphone().listeners.size());
    }

    @Test
    public void hSetSpeakerEnableSwitchesTheAudioMode() throws Exception {
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        assertResults(exec("setSpeakerEnable", "[true]"), "OK 4");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertResults(exec("setSpeakerEnable", "[false]"), "OK 2");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void iHangUpSendsByeAndUnregisters() throws Exception {
        assertResults(exec("hangUp", "[]"), "OK \"OK\"");
        assertResults(call, "OK 7");
        // Results equal to OK 2 are skipped until another one arrives, which must be OK 4.
        String result;
        do {
            result = registration.next();
        } while ("OK 2".equals(result));
        assertEquals("OK 4", result);
    }

    @Test
    public void jNewCallOrHangUpWhileRingingCancels() throws Exception {
        register("secret");
        call = exec("callTo", "[\"sip:ringing@DOMAIN\"]");
        assertResults(call, "OK 2", "OK 4");
        call = exec("callTo", "[\"sip:ringing@DOMAIN\"]");
        // Both results come on the new callback in either order; Set.of throws on two equal
        // results, so a repeated result also fails.
        assertEquals(Set.of("OK 2", "OK 7"), Set.of(call.next(), call.next()));
        assertResults(call, "OK 4");
        assertResults(exec("hangUp", "[]"), "OK \"OK\"");
        assertResults(call, "OK 7");
    }

    @Test
    public void kShutdownStopsTheStackAndKillsTheProcess() throws Exception {
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Binding localPort again throws if the SIP transport still holds it.
        new DatagramSocket(localPort, InetAddress.getLoopbackAddress()).close();
    }
}
