/*
 * Drives the GapIntent plug-in through the Cordova web view that Robolectric builds, and checks
 * the Intent each request starts. Each test passes a JSON array holding one object, and its type
 * field picks the behaviour. exec captures the PluginResult in a field, asserts its status, and
 * then takes the next activity started. install seeds the shadow package manager so that share
 * targets can be resolved. The last test checks a permission declared in the app's manifest.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;

import nl.obrora.jt.MainActivity;
import nl.obrora.jt.Manifest;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MainActivity starts as the app does, and Cordova makes GapIntent from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class GapIntentTest {
    private MainActivity activity;
    /**
     * Last result the callback received, kept in a field so tests can read its error message after
     * exec returns.
     */
    private PluginResult result;

    @Before
    public void launch() {
        // setup() runs the full create, start and resume sequence, so onCreate has already called
        // loadUrl and appView with its plugin manager exists.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls the plug-in as a page's cordova.exec does; returns the Intent started, or null. */
    private Intent exec(String args, PluginResult.Status status) throws JSONException {
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin("GapIntent");
        // The action is empty, so only the type field in args decides what the plug-in does.
        plugin.execute("", args, new CallbackContext("GapIntent1", activity.appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        // Read right after execute, so this only sees a result the plug-in sent before returning;
        // getStatus is an int, hence the ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        // Each call takes the next queued start, so a second exec in one test sees only its own
        // Intent, or null if nothing was started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private Intent exec(String args) throws JSONException {
        return exec(args, PluginResult.Status.OK);
    }

    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // Every install adds another package that resolves ACTION_SEND with text/plain.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private static Intent assertSendsRooster(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Rooster", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Vrij", intent.getStringExtra(Intent.EXTRA_TEXT));
        return intent;
    }

    @Test
    public void calendarTakesSeconds() throws JSONException {
        Intent intent = exec("[{type: 'calendar', title: 'Les', description: 'Zaal', start: '60', end: '90'}]");
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        // Start and end are seconds, multiplied into milliseconds: '60' becomes 60000 and '90'
        // becomes 90000.
        assertEquals(60000L, intent.getLongExtra("beginTime", 0));
        assertEquals(90000L, intent.getLongExtra("endTime", 0));
        assertEquals("Les", intent.getStringExtra("title"));
        assertEquals("Zaal", intent.getStringExtra("description"));
        assertFalse(intent.getBooleanExtra("allDay", true));
    }

    @Test
    public void videoIsMp4UnlessYouTube() throws JSONException {
        Intent video = exec("[{type: 'video', url: 'https://a.nl/v.mp4'}]");
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://a.nl/v.mp4", video.getDataString());
        assertEquals("video/mp4", video.getType());
        // A YouTube request still starts an Intent, but no MIME type is set on it.
        assertNull(exec("[{type: 'YouTube', url: 'https://a.nl/v'}]").getType());
    }

    @Test
    public void socialShareGoesToTheInstalledApp() throws JSONException {
        install("com.facebook.pages");
        install("com.facebook.chat");
        // Only other Facebook packages are installed, so the WhatsApp share fails, and no activity
        // is started, which makes exec return null.
        assertNull(exec("[{type: 'WhatsApp', subject: 's', text: 't'}]", PluginResult.Status.ERROR));
        assertEquals("Not installed", result.getStrMessage());

        install("com.facebook.katana");
        install("com.whatsapp");
        // Once the matching package is present, the share Intent is pinned to it.
        assertEquals("com.facebook.katana", exec("[{type: 'Facebook', subject: 's', text: 't'}]").getPackage());
        assertEquals("com.whatsapp", assertSendsRooster(exec("[{type: 'WhatsApp', subject: 'Rooster', text: 'Vrij'}]")).getPackage());
    }

    @Test
    public void emailOffersAChooser() throws JSONException {
        Intent chooser = exec("[{type: 'Email', subject: 'Rooster', text: 'Vrij'}]");
        assertEquals("Selecteer een e-mail app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        // The chooser wraps an inner ACTION_SEND whose type is message/rfc822.
        assertEquals("message/rfc822", assertSendsRooster(chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void otherTypesNavigate() throws JSONException {
        Intent intent = exec("[{type: 'route', address: 'Dam 1, Amsterdam'}]");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The address is URL-encoded: spaces become %20 and the comma becomes %2C.
        assertEquals("google.navigation:q=Dam%201%2C%20Amsterdam", intent.getDataString());
    }

    @Test
    public void missingFieldIsAnInvalidType() throws JSONException {
        // Without a title, a calendar request is rejected as "Invalid type" and nothing is
        // started.
        assertNull(exec("[{type: 'calendar', description: 'd', start: '1', end: '2'}]", PluginResult.Status.ERROR));
        assertEquals("Invalid type", result.getStrMessage());
    }

    @Test
    public void appDeclaresTheC2dMessagePermission() throws Exception {
        PermissionInfo permission = activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("nl.obrora.jt", permission.packageName);
        // Signature protection limits the permission to apps signed with the same certificate.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.protectionLevel);
    }
}
