/*
 * Wires the buttons of a debug layout to click listeners that drive the web bridge from the native
 * side. The constructor stores the view binding and attaches one listener per button. The play,
 * video play and stop listeners build a jQuery ajax POST to an AppBridge path of the form
 * <command>.<subcommand> and run it in the binding's WebView through a javascript: URL. The other
 * listeners only show a toast. All listeners read the shared binding field when clicked, so they
 * act on whatever binding it holds at that moment.
 */
package de.pelrivo.webapp.library.web.testing;

import android.view.View;
import android.widget.Toast;

import de.pelrivo.webapp.library.databinding.ActivityMainBinding;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeDebugCalls {
    /**
     * Public and reassignable; the listeners read this field on every click rather than capturing
     * a copy, so replacing it sends later clicks to the new WebView.
     */
    public ActivityMainBinding binding;



    public WebBridgeDebugCalls(ActivityMainBinding binding) {

        this.binding = binding;

        // The listener fields are already set here, although they appear later in the source,
        // because Java runs instance field initializers before the constructor body.
        this.binding.layoutDebug.debugBtnPlayerPlay.setOnClickListener(this.playListener);
        this.binding.layoutDebug.debugBtnPlayerStop.setOnClickListener(this.stopListener);
        this.binding.layoutDebug.debugBtnPlayerPause.setOnClickListener(this.pauseListener);
        this.binding.layoutDebug.debugBtnPlayerSeek.setOnClickListener(this.seekListener);
        this.binding.layoutDebug.debugBtnPlayerSkipSec.setOnClickListener(this.skipSecListener);
        this.binding.layoutDebug.debugBtnPlayerGetPosition.setOnClickListener(this.getPositionListener);
        this.binding.layoutDebug.debugBtnPlayerGetLength.setOnClickListener(this.getLengthListener);
        this.binding.layoutDebug.debugBtnPlayerCanSeek.setOnClickListener(this.canSeekListener);
        this.binding.layoutDebug.debugBtnPlayerGetStatus.setOnClickListener(this.getStatusListener);

        this.binding.layoutDebug.debugBtnPlayerPlayVideo.setOnClickListener(this.playVideoListener);

    }

    public View.OnClickListener playListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
          Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();

          String url = "https://stream.radio-station.example/live/mp3/128/stream.mp3";

          // The request body becomes {"url": ..., "pos": "0"}; pos is sent as the string "0", not
          // as a number.
          JSONObject json = new JSONObject();
          String post = "";

          try {
              json.put("url", url);
              json.put("pos", "0");

              // If a put throws, post stays empty and the script below ends up calling
              // JSON.stringify() with no argument.
              post = json.toString();

          } catch (JSONException e) {
              e.printStackTrace();
          }


          // The JSON text is pasted into the script as an object literal, which JavaScript accepts
          // as written; JSON.stringify turns it back into the request body inside the page. The
          // call needs the loaded page to provide $.ajax, as jQuery does, and its success handler
          // only logs the result to the page console.
          String script = "$.ajax({" +
                  "type: 'POST'," +
                  "url: 'file:///cloudant_store/RadioPrototype/AppBridge/player.play'," +
                  "contentType: 'application/json'," +
                  "data: JSON.stringify(" + post + ")," +
                  "success: function(resultData) { console.log(\"Success :: \", resultData)}});";

          if (StringUtils.isNotEmpty(script)) {
              // loadUrl with a javascript: prefix evaluates the script in the page currently
              // shown, instead of navigating away from it.
              binding.localWebview.loadUrl("javascript: " + script);
          } else {
              Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
          }



      }
    };


    public View.OnClickListener playVideoListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK VIDEO PLAY", Toast.LENGTH_SHORT).show();

            // Same request shape as the play listener, but with a fixed video source.
            String url = "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4";

            JSONObject json = new JSONObject();
            String post = "";

            try {
                json.put("url", url);
                json.put("pos", "0");

                post = json.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The path segment videoplayer.play selects the videoplayer command family instead of
            // player.
            String script = "$.ajax({" +
                    "type: 'POST'," +
                    "url: 'file:///cloudant_store/RadioPrototype/AppBridge/videoplayer.play'," +
                    "contentType: 'application/json'," +
                    "data: JSON.stringify(" + post + ")," +
                    "success: function(resultData) { console.log(\"Success :: \", resultData)}});";

            if (StringUtils.isNotEmpty(script)) {
                binding.localWebview.loadUrl("javascript: " + script);
            } else {
                Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener pauseListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener stopListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK STOP", Toast.LENGTH_SHORT).show();

            // Stop takes no arguments, so the body is the empty object literal.
            String post = "{}";


            // Targets player.stop and is otherwise built the same way as the play request,
            // including the success handler that only logs to the console.
            String script = "$.ajax({" +
                        "type: 'POST'," +
                        "url: 'file:///cloudant_store/RadioPrototype/AppBridge/player.stop'," +
                        "contentType: 'application/json'," +
                        "data: JSON.stringify(" + post + ")," +
                        "success: function(resultData) { console.log(\"Success :: \", resultData)}});";


            if (StringUtils.isNotEmpty(script)) {
                binding.localWebview.loadUrl("javascript: " + script);
            } else {
                Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener seekListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener skipSecListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener getPositionListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener getLengthListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener canSeekListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };

    public View.OnClickListener getStatusListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };





}
