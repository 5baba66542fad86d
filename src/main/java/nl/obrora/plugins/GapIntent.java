/*
 * Turns one JSON options object from JavaScript into an Android intent that opens a calendar event
 * editor, a video player, a Facebook or WhatsApp share, an email chooser or navigation to an
 * address. execute reads the "type" field and hands the other fields to one private helper. Each
 * helper builds its intent and launches it through cordova.startActivityForResult with request
 * code 0. The callback gets success once that launch call returns, except for social sharing,
 * which reports an error when no matching app is found. A missing argument or field ends in
 * "Invalid type" and false.
 */
package nl.obrora.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GapIntent extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // The requested intent is chosen by the "type" field; the action name is not used
        try {
            // Only the first argument is read; if it is absent or not an object, the JSONException
            // leads to the "Invalid type" error.
            JSONObject options = args.getJSONObject(0);
            if(options.getString("type").equals("calendar")){
                addToCalendar(options.getString("title"), options.getString("description"), options.getString("start"), options.getString("end"));
            } else {
                // Both "video" and "YouTube" go to playVideo, which uses the type to decide
                // whether to force an mp4 MIME type.
                if(options.getString("type").equals("video") || options.getString("type").equals("YouTube")){ // video
                    playVideo(options.getString("url"), options.getString("type"));
                } else if (options.getString("type").equals("Facebook") || options.getString("type").equals("WhatsApp")) {
                 // Success is reported only when a matching app was found; otherwise the error is
                 // sent. Either way the action was handled, so true is returned.
                 if(socialShare(options.getString("subject"), options.getString("text"), options.getString("type"))){
                     callbackContext.success();
                     return true;
                 } else {
                     callbackContext.error("Not installed");
                     return true;
                 }

                } else if(options.getString("type").equals("Email")){
                    emailShare(options.getString("subject"), options.getString("text"));
                } else {
                    // Any type not matched above, including unknown ones, is treated as navigation
                    // and so needs an "address" field.
                    addressNavigation(options.getString("address"));
                }
            }
            callbackContext.success();
            return true;
        } catch (JSONException e){
            callbackContext.error("Invalid type");
            return false;
        }
    }
    private void playVideo(String path, String type){
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        // For plain video, setDataAndType adds the "video/mp4" type so a video player handles the
        // URL; a YouTube link keeps its bare URI, so the handler is picked from the link alone.
        if(!type.equals("YouTube")){
            sendIntent.setDataAndType(Uri.parse(path), "video/mp4");
        }
        cordova.startActivityForResult(this, sendIntent, 0);
    }

    private void addToCalendar(String title, String message, String start, String end){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_EDIT);
        sendIntent.setType("vnd.android.cursor.item/event");
        // start and end are given in seconds
        sendIntent.putExtra("beginTime", Long.valueOf(start)*1000);
        // Multiplying by 1000 gives the milliseconds these extras take, so "60" becomes 60000;
        // Long.valueOf needs a plain integer string.
        sendIntent.putExtra("endTime", Long.valueOf(end)*1000);
        sendIntent.putExtra("allDay", false);
        sendIntent.putExtra("title", title);
        sendIntent.putExtra("eventTimezone", TimeZone.getDefault().getID());
        sendIntent.putExtra("description", message);

        cordova.startActivityForResult(this, sendIntent, 0);
    }

    private boolean socialShare(String subject, String message, String type){
        boolean shared = false;
        Intent sendIntent = new Intent();
        String packageName = "";
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // check if package is installed
        final PackageManager pm = cordova.getActivity().getPackageManager();
        // Lists every installed activity that accepts a plain-text ACTION_SEND, so the loops below
        // can search them for the target app.
        final List<ResolveInfo> matches = pm.queryIntentActivities(sendIntent, 0);
        if(type.equals("WhatsApp")){
            for (final ResolveInfo info : matches) {
                if (info.activityInfo.packageName
                        .contains("com.whatsapp")) {
                    packageName =  info.activityInfo.packageName;
                    break;
                }
            }
        } else if(type.equals("Facebook")){
            for (final ResolveInfo info : matches) {
                // Picks the first package containing "com.facebook" whose name contains neither
                // "pages" nor "chat".
                if (info.activityInfo.packageName.contains("com.facebook")
                        && !info.activityInfo.packageName
                        .contains("pages")
                        && !info.activityInfo.packageName
                        .contains("chat")) {
                    packageName =  info.activityInfo.packageName;
                    break;
                }
            }
        }

        // packageName stays empty when no match was found; then nothing is launched and false
        // makes execute report "Not installed".
        if(!packageName.equals("")) {
        // Setting the package sends the intent straight to the matched app rather than letting the
        // system ask which app to use.
        sendIntent.setPackage(packageName);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        cordova.startActivityForResult(this, sendIntent, 0);
        shared = true;
        } else {
            shared = false;
        }
      return shared;
    }

    private void emailShare(String subject, String message){
       Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
       sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
       sendIntent.setData(Uri.parse("mailto:"));
       // The "message/rfc822" type limits the chooser to apps that take email messages; the
       // chooser title is the prompt shown to the user.
       sendIntent.setType("message/rfc822");
       cordova.startActivityForResult(this, Intent.createChooser(sendIntent, "Selecteer een e-mail app"), 0);
    }

    private void addressNavigation(String address){
       // The address is URI-encoded into the navigation query.
       Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+Uri.encode(address)));
       // With the encoding above, "Main St 1" becomes "Main%20St%201" in the query.
       cordova.startActivityForResult(this, sendIntent, 0);
    }
}
