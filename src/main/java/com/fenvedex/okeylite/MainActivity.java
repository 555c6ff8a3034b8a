/*
 * Runs an Okey game whose interface is a WebView page loaded from the app's assets, and connects
 * that page to native networking, sound, chat, avatar and Facebook login code. The page sends
 * commands through the JsBridge object, exposed as "android", mostly as ",,"-separated strings
 * that handleJsCall parses. A TCP socket opened by openConnection exchanges \0-terminated text
 * with the game server. Incoming chunks go to the page's onNativeData and also to dispatchCommand
 * for ping and chat messages. Outgoing messages queue in the synchronized sendBuffer and leave
 * through flushSendBuffer, both on each send and from a one-second timer. Page loading starts from
 * initDeviceId, which runs once the phone-state permission is available.
 */
package com.fenvedex.okeylite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.LoginStatusCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import storage.CacheCleaner;

/**
 * Fields here are read and written from several threads: the UI thread, the WebView's
 * JavaScript-interface thread, the socket reader thread and the buffer Timer thread. Only
 * sendBuffer and flushSendBuffer are synchronized.
 */
public class MainActivity extends AppCompatActivity {
	public WebView webView;
	public JsBridge jsBridge;
	public Boolean pickerReady = false;
	public Boolean sendFailed = false;
	
	/**
	 * onCreate sets this to ANDROID_ID and initDeviceId may replace it with a telephony id. It
	 * reaches the page through setKeyNo, both after index.html loads and in loadGameWithUser.
	 */
	public String deviceId = "";
	/**
	 * Raw JSON text of the Facebook profile. While it is non-empty, onPageFinished sends it and
	 * authToken back to the page on every load of index.html, so a reload keeps the login.
	 */
	public String facebookInfo = "";
	/**
	 * Token that loadGameWithUser reads from the adapter's "pass" field, or that the page sets
	 * with onFacebookHash. The page receives it through onFacebookHash.
	 */
	public String authToken = "";
	/**
	 * When true, the login paths also call the page's onFacebookInfo with the stored user JSON.
	 */
	public boolean logEnabled; 
	
	
	/**
	 * Filled in initDeviceId. enableChatMode places the chat text at half of webViewHeight.
	 */
	public int webViewWidth = 0;
	public int webViewHeight = 0;
	public MediaPlayer mediaPlayer = new MediaPlayer();
	public Object facebookUser;
	/**
	 * Maximum number of chars taken per socket read. One read can hold several \0-ended messages,
	 * or only part of one.
	 */
	public int readBufferSize = 4096;
	public String lastReceived = "";
	public String pendingText = "";
	public String pendingMessage;
	/**
	 * Host and port come from the page's "socket.connect,,host,,port" command. The reader thread
	 * connects to them.
	 */
	public String serverHost = "";
	/**
	 * The three avatar fields hold fields 1 to 3 of an "uploadAvatar" command.
	 */
	public String avatarPartA = "";
	public String adUrl = "";
	public String avatarPartB = "";
	/**
	 * Cleared when a back press ends a backPressListening state.
	 */
	public String guestName = "";
	public String avatarPath = "";
	
	/**
	 * Shared between threads and set to null after a close. The reader thread in openConnection
	 * creates a new socket only when this is null.
	 */
	public Socket socket;
	public BufferedReader socketReader;
	public int serverPort = 0;
	/**
	 * True while a close is deliberate (replacing a connection, onDestroy), so the reader thread
	 * does not toast "Connection Problem" for the exception that the close causes.
	 */
	public Boolean socketClosed;
	/**
	 * Set by the page's "backPressListen,," command. While true, the next back press reloads
	 * index.html instead of calling the page's onBackPress().
	 */
	public boolean backPressListening = false;
	/**
	 * True while the native chat overlay is shown. onBackPressed closes the overlay first, before
	 * anything else happens.
	 */
	public boolean chatModeActive= false;
	/**
	 * The cache fields carry downloadCache's arguments into the posted runnable that calls
	 * sendCachedFile.
	 */
	public String cacheName = "";
	public long cacheMaxAge = 0;
	public String cacheUrl = "";
	/**
	 * There are two effect players, so a new sound can start while the previous one is still
	 * playing (see playSoundEffect).
	 */
	MediaPlayer effectPlayer = new MediaPlayer();
	MediaPlayer soundPlayer = new MediaPlayer();
	public CallbackManager callbackManager;
	/**
	 * When true, loginWithFacebook reuses the SDK's current access token instead of starting the
	 * login activity.
	 */
	public boolean facebookTokenReady;
	public MediaPlayer radioPlayer = new MediaPlayer();
	/**
	 * Asset path of the next sound. Both play methods read this field rather than their path
	 * argument, so it must be set before calling them, as handleJsCall does.
	 */
	public String soundAssetPath = "";
	final Activity activity = this;
	/**
	 * Kept so that onDestroy can remove the keyboard layout listener from the same view tree.
	 */
	private ViewGroup rootLayout;
	
	/**
	 * Value 1 is used both as the legacy image-picker request code and as the storage permission
	 * request code.
	 */
	private static int REQUEST_PICK_IMAGE = 1;
	/**
	 * Registered in onCreate. It launches both the API 33+ image picker and FacebookLoginActivity,
	 * and its single callback handles RESULT_OK results as avatar image picks.
	 */
	ActivityResultLauncher<Intent> activityResultLauncher;
	

	
	/**
	 * Code 1 answers the image permission request from pickAvatarImage. Code 112 answers the
	 * phone-state request from onCreate, where only initDeviceId runs after a grant and
	 * initFacebookLogin does not. An empty grantResults array, as when the request is interrupted,
	 * counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	    switch (requestCode) {
	        case 1:
	            // Image picker permission
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // The legacy picker's result arrives in onActivityResult, not in
	                // activityResultLauncher's callback.
	                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
				} 

	            break;
	        case 112:		
	    			
			   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        // initDeviceId also loads the game page, so nothing is shown until this point
			        // when the permission was not granted at start.
			        initDeviceId();
			    } else {
			        // Phone state permission denied: quit the app
			        showToast("Oyuna giris yapabilmek icin erisim izni vermelisiniz");
			        
					// The 3000 ms delay lets the toast appear before System.exit ends the process.
					new Handler().postDelayed(new Runnable() {
				           @Override
				           public void run() {
				              System.exit(0);
				           }
				      }, 3000);
			    }
	    	break;
	    }
	}
	/**
	 * Hides the soft keyboard attached to view's window. enableChatMode calls it before focusing
	 * the chat input.
	 */
	public static void hideSoftKeyboard(Context activityContext, View view) {
        InputMethodManager imm =
               (InputMethodManager)activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }
	/**
	 * Same window-token hide as hideSoftKeyboard. hideKeyboard calls it for the WebView.
	 */
	public static void hideInputMethod(Context context, View v){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	
	public class JsBridge {
		/**
		 * Guards pendingJs, since execJS and getPendingJS can be called from page scripts at
		 * overlapping times.
		 */
		private final Object lock = new Object();
		/**
		 * Queue of script statements that the page pulls with getPendingJS. It always starts with
		 * the "javascript: " prefix.
		 */
		private StringBuilder pendingJs = new StringBuilder("javascript: ");
		
		JsBridge(Context context) {
			
		}
		@android.webkit.JavascriptInterface
		public void addToLog(String text) {
			// Routes the text into the native chat overlay through dispatchChatCommand's
			// "addToChat:" branch, which runs on the UI thread.
			dispatchChatCommand("addToChat:"+text);
		}
		@android.webkit.JavascriptInterface
		public void downloadCache(String name, long maxAge,String url){
			cacheName = name;
			cacheMaxAge = maxAge;
			cacheUrl = url;
			
			log("downloadCache:"+name+" Url:"+url);
			
			new Handler().postDelayed(new Runnable() {
		           @Override
		           public void run() {
		        	   sendCachedFile(cacheName,cacheMaxAge,cacheUrl);
		           }
		      }, 0);
		}
		
		@android.webkit.JavascriptInterface
		public void socketSend(String fun){
			
			// Queues the message and flushes at once. If the send fails, the message stays at the
			// head of sendBuffer for the next flush.
			sendBuffer.add(fun);
			flushSendBuffer();
		}
		@android.webkit.JavascriptInterface
		public void androidPlayRadio(String url){
			
			// A network stream URL, prepared synchronously by playRadioStream.
			playRadioStream(url);
		}
		@android.webkit.JavascriptInterface
		public void androidStopRadio() {
		
			stopRadio();
		}
		@android.webkit.JavascriptInterface
		public void chatOff(){
			disableChatMode();
		}

		@android.webkit.JavascriptInterface
		public void confirm(String text){
			// Passes the command text to the same parser used for ",,"-separated page commands.
			// The WebView argument is looked up by id.
			handleJsCall(findViewById(R.id.browser),text);
		}
		@android.webkit.JavascriptInterface
		public String getPendingJS() {
			synchronized (lock) {
				String js = pendingJs.toString();
				pendingJs.setLength(0);
				pendingJs.append("javascript: ");
				return js;
			}
		}
		@Override
		@android.webkit.JavascriptInterface
	    public String toString() {
	        return super.toString();
	    }
		@android.webkit.JavascriptInterface
		public void exit(){
			// Ends the whole process, not just this activity.
			System.exit(0);
		}
		@android.webkit.JavascriptInterface
		public void flushData(){
			// Lets the page push out queued socket messages without adding a new one.
			flushSendBuffer();
		}
		@android.webkit.JavascriptInterface
		public void execJS(String js){
			synchronized (lock) {
			   pendingJs.append(js).append("; ");
			}
		}
		
	}
	/**
	 * Second player, used by playSoundEffect when effectPlayer is busy. It releases the previous
	 * soundPlayer, so a third overlapping sound cuts off the second. Preparation is synchronous,
	 * and failures are only logged.
	 */
	public void playSoundFromAsset(String path) {
		 
		try {
			          
	        if (soundPlayer.isPlaying()) {
	        	soundPlayer.release();
	            soundPlayer = new MediaPlayer();
	        }
	        if (soundPlayer!=null){
	        	
	        	soundPlayer.release();
	        }
	        
	        soundPlayer = new MediaPlayer();

	        // Opens soundAssetPath, not path. Both values are the same when called from
	        // handleJsCall.
	        AssetFileDescriptor descriptor = getAssets().openFd(soundAssetPath);
	        soundPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	        descriptor.close();

	        soundPlayer.prepare();
	        soundPlayer.setVolume(1f, 1f);
	        soundPlayer.setLooping(false);
	        soundPlayer.start();
			
	    } catch (Exception e) {
	    	log("soundPlay2 error:" +e.toString());
	        
	        e.printStackTrace();
	    }
	}
	
	/**
	 * If effectPlayer is still playing, the sound goes to soundPlayer so that both play together.
	 * Otherwise effectPlayer is replaced by a fresh player before playing. At most two sounds play
	 * at once through these players.
	 */
	public void playSoundEffect(String path) {
		try {
			if (effectPlayer.isPlaying()) {
				playSoundFromAsset(path);
				return;
			}
			effectPlayer.release();
			effectPlayer = new MediaPlayer();
			effectPlayer.release();
			effectPlayer = new MediaPlayer();

			AssetFileDescriptor descriptor = getAssets().openFd(soundAssetPath);
			effectPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			effectPlayer.prepare();
			effectPlayer.setVolume(1f, 1f);
			effectPlayer.setLooping(false);
			effectPlayer.start();
		} catch (Exception e) {
			log("soundPlay error:" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the previous radio player and prepares a new one synchronously, so the calling
	 * thread blocks until the stream is ready. If setDataSource fails, its IOException is only
	 * printed, and the later prepare call fails into the outer catch, which logs it.
	 */
	public void playRadioStream(String url) {
		 
		try {
			          
			if (radioPlayer.isPlaying()) {
				radioPlayer.stop();
			}
			if (radioPlayer!=null){
	        	radioPlayer.release();
	        	radioPlayer = null;
	        }
	        
			radioPlayer = new MediaPlayer();

			Uri myUri = Uri.parse(url);
			// Audio attributes are used from API 24; older versions fall back to the stream-type
			// call.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
				radioPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			}else{
				radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			
			try {
                radioPlayer.setDataSource(getApplicationContext(), myUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
			
			radioPlayer.prepare();
			radioPlayer.setVolume(1f, 1f);
			radioPlayer.setLooping(false);
			radioPlayer.start();
			
		} catch (Exception e) {
			log("radioPlayer error:" +e.toString());
			
			e.printStackTrace();
		}
	}
	/**
	 * Stops without releasing. The next playRadioStream releases and replaces the player.
	 */
	public void stopRadio(){
		if (radioPlayer.isPlaying()) {
        	radioPlayer.stop();
        }
	}
	/**
	 * Posts content and hash as a form body to the social handler and returns the response body
	 * with "\n" after each line. It returns null on any IOException. The caller treats null or a
	 * "FAIL" prefix as failure. The request runs on the calling thread, which onCreate's
	 * StrictMode policy allows.
	 */
	public String postFaceInfo(String content, String hash) {

        String urlBase = "https://social.game-server.example/okey_oyna/face_androidhandler.php";
        URL url;

        HttpURLConnection conn;

        String data = "faceinfo=" + content + "&hash=" + hash;
        String response = null;
        try {
            url = new URL(urlBase);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");
            OutputStreamWriter writer = new OutputStreamWriter(
                    conn.getOutputStream());
            writer.write(data);
            writer.flush();
            writer.close();

            // Reading the input stream completes the request, and throws for an error status,
            // which leaves response null.
            InputStream i = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(i);
            BufferedReader bufferedReader = new BufferedReader(
                    inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            response = stringBuilder.toString();
            inputStreamReader.close();
            bufferedReader.close();
        } catch (IOException e) {

        }
        return response;
    }
	/**
	 * Forwards each raw chunk to the page and also parses it. Worked trace: "ping||\0" followed by
	 * "47||hi\0" becomes "ping||{chr}47||hi{chr}", and the split gives "ping||" and "47||hi". A
	 * message cut across two reads is dispatched in two pieces.
	 */
	public void onSocketData(String data){
		
		data = data.replace("\0", "{chr}");
		// The page receives the whole chunk, with {chr} marking the message ends.
		notifyNativeData(data);
		// one read may bring several \0-ended messages
		for (String message : data.split("\\{chr\\}")) {
			dispatchCommand(message);
		}
		
		log("Receive:"+data);
	}
	/**
	 * Only handles messages containing "||". splitTokens drops empty fields, so "47x||a||||b"
	 * yields ["47x","a","b"].
	 */
	public void dispatchCommand(String data){
		String[] msgSplit; 
		if (!data.contains("||")){
			return;
		}
		// Server messages are "||"-separated fields, the first one is the command
		msgSplit = splitTokens(data.trim(),"||");
		
		String command = msgSplit[0].trim();
		if(command.equals("30") && msgSplit.length > 4 && msgSplit[1].equals("1")){
			
			String guest = msgSplit[2];
			String gizlilik = msgSplit[3];
			String supman1 = msgSplit[4];
			
		}
		// A reply to the server's keep-alive. It goes out on the reader thread through sendData
		// and flushSendBuffer.
		if(command.equals("ping")){
			sendData("pong||");
		}
		// A chat line, arriving percent-escaped and passed through decodeText.
		if(command.equals("47") && msgSplit.length > 1) {
			appendChatLine(decodeText(msgSplit[1]));
		}
		// Substitutes field 2 into field 1 at "<PARAM>" before decoding. For example,
		// "Hello%20<PARAM>" with "you" gives "Hello you".
		if(command.equals("47x") && msgSplit.length > 2){
			appendChatLine(decodeText(msgSplit[1].replace("<PARAM>", msgSplit[2])));
		}
		command.equals("39");
		command.equals("11");
	}
	public void addGuest(String name){
		
	}
	public void removeGuest(String name){
		
	}
	
	/**
	 * Posts the command to the UI thread because most branches touch views. It returns true before
	 * the command has run. The checks are independent ifs, and each payload offset equals its
	 * prefix length: "sendData,," and "addToChat:" are 10 chars, "addMisafir:" and "remMisafir:"
	 * are 11.
	 */
	public boolean dispatchChatCommand(final String e){
		runOnUiThread(new Runnable() {public void run() {
			
			if (e.startsWith("chatModeOn,,")){
				enableChatMode();
			}
			if (e.startsWith("sendData,,")) {
				String message;
				message = e.substring(10,e.length());
				sendData(message);
				
			}
			
			// Posts the flush to a handler on the UI thread, so this timer-triggered socket write
			// runs there.
			if (e.startsWith("bufferCheck,,")) {
				log("runOnUi BUFFER CHECK BY TIMER");
				Handler handler = new Handler();

						handler.post(new Runnable() {
					@Override
							public void run() {
								flushSendBuffer();
					}
					});
				
			}
			if (e.startsWith("chatModeOff,,")) {
                disableChatMode();
            }
            if (e.startsWith("addToChat:")) {
                
            	addToChat(e.substring(10, e.length()));
            }
            if (e.startsWith("addMisafir:")) {
            	addGuest(e.substring(11, e.length()));
            }
            if (e.startsWith("remMisafir:")) {
            	removeGuest(e.substring(11, e.length()));
            }
            if (e.startsWith("openVideo:")) {
            	openVideoAd();
            }
					
		}});
		return true;
	}
	/**
	 * Any failure sends empty content and returns false. The page still receives onFileDownload in
	 * every case. escapeEcmaScript keeps quotes and backslashes in both values from breaking the
	 * single-quoted script literals.
	 */
	public boolean sendCachedFile(String name, long maxAge,String url){
		String content;
		boolean isError = false;
		
		try{
			
			content = loadCacheOrDownload(name,maxAge,url);
		}catch(Exception e){
			log("sendCacheFileToJavascript error:"+e.toString());
			content = "";
			isError = true;
		}
		
		evaluateJavascript("javascript:onFileDownload('"+StringEscapeUtils.escapeEcmaScript(name)+"','"+StringEscapeUtils.escapeEcmaScript(content)+"');");
		return !isError;
	}
	public void addToChat(String msg){
		msg = StringEscapeUtils.unescapeJava(msg);
		System.out.println(msg);
		msg = msg.replace("<b>", "").replace("</b>", "");
		TextView textField = findViewById(R.id.editText1);
		
		 String newLine = System.getProperty("line.separator"); 
		 
		 if (lastChatMessage.equals(msg)){
			 return;
		 }
		
		 lastChatMessage = msg; 
		 String news = textField.getText().toString();
		
		 textField.setText(msg+newLine+news);
	}
	public void sendSystemMessage(String msg){
		// The message is built as "15||1||" + encoded text + "||". For example, "Hi there" is sent
		// as "15||1||Hi%20there||".
		sendData("15||1||"+encodeText(StringEscapeUtils.escapeJava(msg))+"||");
	}
	// One flush at a time: the page's bridge, the UI thread and the socket's reader thread all send
	public synchronized int flushSendBuffer(){
		// Returns 0 when a write failed, leaving that message at the head of the queue for a later
		// retry, and returns 1 in every other case. If the socket is null, nothing is written and
		// the queue is kept. If the socket never connected, the queue is dropped. It sends at most
		// as many messages as were queued when it started.
		if (socket != null) { 
			if (!socket.isConnected()) {
				sendBuffer.clear();
				return 1;
			}
			log("sendBuffer size " +sendBuffer.size());
			
			// An empty queue returns here, before lastSendTime is touched. This is why the timer
			// keeps firing every second while nothing is queued.
			if (sendBuffer.size() < 1){ return 1;}
			int limit = sendBuffer.size();
			
			
			
			try {
				// Seconds since the epoch. startBufferTimer compares against this value to decide
				// when to flush.
				lastSendTime = System.currentTimeMillis()/1000;
				
				for (int i=0;i < limit;i++){
				   // Successful messages are removed from the front, so index 0 is always the next
				   // unsent message.
				   String send = sendBuffer.get(0);
				   log("size["+i+"] = "+sendBuffer.get(0));
				   boolean success;
				 
				   if (send != ""){
					   // From API 23 the message goes through a BufferedWriter; below that it goes
					   // through a DataOutputStream with explicit UTF-8.
					   if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)success = sendViaBufferedWriter(send)==1; else success = sendViaDataStream(send)==1;
					   
				   }else {success=false;}
				   if (!success){
					  	return 0;
				   }
				   if (sendBuffer.size()>=1){
					   sendBuffer.remove(0);
				   }
				   if (sendBuffer.size() <= 0) {
				   // Sleeps 50 ms while still holding the lock, which spaces consecutive flushes
				   // once the queue has drained.
				   Thread.sleep(50);
						return 1;
				   }
				   
			 	}
			}catch(Exception e){
				// An exception here, such as an interrupted sleep, is shown as a toast, and the
				// method still returns 1.
				showToast("sendDataBufferCheck:"+e.toString());
			}
		
		    pendingMessage = "";
			return 1;
		}
		pendingMessage = "";
		return 1;
	}
	/**
	 * Writes text plus a \0 terminator through a writer using the platform default charset. On a
	 * write error it clears the whole queue and closes the socket. The close ends the reader
	 * thread's loop, which then reports the disconnect to the page. It returns 0 on failure, 1
	 * after a flushed write.
	 */
	public int sendViaBufferedWriter(String text){
		log("sendDataWithString:"+text);
		try {
			OutputStream outStream = null;
			
			try {
				outStream = socket.getOutputStream();
			} catch (IOException e1) {
				return 0;
			} 
			
			if (outStream != null){
				try {
	
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outStream));
					out.write(text+"\0");
					out.flush();
				} catch (IOException e) {
					
					showToast("Send error:"+e.toString());
					
					sendBuffer.clear();
					
					if (socket != null){
					  if (socket.isConnected()){
						try {
							socket.close();
						} catch (Exception e2) {
							
						}
					  }
					}
					return 0;
				} 
			}
			return 1;
		}catch (Exception e){
			
			return 0;
		}
	}	
	/**
	 * Writes text plus \0 as UTF-8 bytes. When the socket is null, it shows a toast and still
	 * returns 1, so a caller counts the message as sent. When text is null, it also returns 1
	 * without writing.
	 */
	public int sendViaDataStream(String text) {		
		
		if (text != null && socket != null){
			try {
				log("sendDataWithString1:"+text);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				String sendString = text+"\0";
				byte[] sendData = sendString.getBytes("UTF-8");
				out.write(sendData);
				out.flush();
				sendFailed = false;
				return 1;
			}catch(IOException e){
				return 0;
			}
		}
		if (socket == null) {
			showToast("No connection");
		}
		sendFailed = false;
		return 1;
	}
	
	/**
	 * Closes any previous connection on the calling thread, with a 100 ms pause, then starts a
	 * reader thread. That thread connects to serverHost:serverPort, tells the page
	 * onNativeConnect, and feeds each chunk to onSocketData until end of stream. At the end it
	 * calls onNativeDisconnect, clears the queue and nulls the socket. After an exception it also
	 * calls onNativeDisconnect, and toasts unless the close was deliberate.
	 */
	public void openConnection() {//servere baglanti ac
		socketClosed = false;
		sendBuffer.clear();
		
		try {
			if (socket != null){
				
			if (socket.isConnected()){//eger baglanti var ise oncekini kapat
			    // Set before close, so the old reader thread's resulting exception is silent.
			    socketClosed = true;
			    socket.close();
				Thread.sleep(100);
				socket = null;
			}
			}
		}catch(Exception e) {
			log("OpenConnection Exception:"+e.toString());
			
		}
		pendingMessage = "";
		System.out.println("openConnection :"+serverHost +":"+ serverPort);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new socket is made only when none exists. The connect blocks on this
					// background thread.
					if (socket == null) {
						log("Connect to Lan :" + serverHost);
						socket = new Socket(serverHost, serverPort);
						// No Nagle delay, so small messages go out as soon as they are written.
						socket.setTcpNoDelay(true);
						socket.setKeepAlive(true);
					}
					InputStream inputStream = socket.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					socketReader = new BufferedReader(inputStreamReader);
					int intValue;

					System.out.println("Waiting... connection:");
					onNativeConnect();
					
					String stringData;

					socketClosed = false;
					char[] inputBuffer = new char[readBufferSize];
					// read returns -1 at end of stream, which ends the loop.
					while ((intValue = socketReader.read(inputBuffer)) != -1) {
						if (intValue != -1) {
							 // Only the first intValue chars are new. The rest of the array still
							 // holds text from earlier reads, which is why the substring is
							 // needed.
							 stringData = new String(inputBuffer).substring(0, intValue);
							 onSocketData(stringData);
						}
						Thread.sleep(50);
					}
					// The return after this block keeps the end-of-stream path from reaching the
					// second onNativeDisconnect below.
					onNativeDisconnect();
					sendBuffer.clear();
					socket = null;
					return;
				} catch (IOException e) {
					e.printStackTrace();
					log("Error:" + e.toString());
					// Failures during a deliberate close are not shown to the user.
					if (socketClosed != true) {
						showToast("Connection Problem:" + e.toString());
					}
					System.out.print("" + e);
				
				}catch(Exception e) {
					e.printStackTrace();
					System.out.print("" + e);
					
					if (socketClosed != true){
						showToast("Connection Problem:"+e.toString());
					}
				}
				onNativeDisconnect();
			}
		}).start();
	}
	/**
	 * Keeps attachKeyboardListener from adding keyboardLayoutListener twice.
	 */
	private boolean layoutListenerAttached = false;
	
	// Moves the chat text up while the soft keyboard is shown
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {   

		// Treats any difference between the visible frame's bottom and the WebView height as an
		// open keyboard, and lifts the chat text to half the height minus 30 px. For example, a
		// height of 1080 and a visible bottom of 600 give setY(510). Immersive flags are reapplied
		// in both branches.
		@Override
		public void onGlobalLayout() {
		
		  Rect windowVisibleSize = new Rect();	    	  
		  getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleSize);
		  int appHeightdisp = webView.getHeight();
		  int appHeightstatus = windowVisibleSize.bottom;
		
		  log("Status Bar:"+appHeightstatus+" Disp:"+appHeightdisp);
		  if(appHeightstatus != appHeightdisp){
				   
			   log("Klavye a??k");
			   enableImmersiveMode();
			   TextView editText1 = findViewById(R.id.editText1);
			   editText1.setY(appHeightdisp/2-30);
		  }else{
			  log("Klavye kapal?");
			  TextView editText1 = findViewById(R.id.editText1);
			  editText1.setY(0);
			  enableImmersiveMode();
		  }  
		  
		 }
	};
	/**
	 * Attaches the listener once. The rootLayout reference is kept for removal in onDestroy.
	 */
	protected void attachKeyboardListener() {
		 if (layoutListenerAttached) {
	            return;
	        }

	        rootLayout = findViewById(R.id.rootLayout);
	        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
	        layoutListenerAttached = true;
	}
	
	
	
	/**
	 * Once facebookVerified is true, loginWithToken and initFacebookLogin's onSuccess return
	 * early.
	 */
	public Boolean facebookLoggedIn = false;
	public Boolean facebookVerified = false;
	/**
	 * The last chat line shown, used by addToChat to skip duplicates.
	 */
	public String lastChatMessage = "";
	public long lastSendTime = 0;
	/**
	 * Wires the chat overlay's controls. initDeviceId calls it after the layout has been set. The
	 * views start hidden and unclickable until enableChatMode.
	 */
	public void setupListeners(){
		ImageView chatClear = findViewById(R.id.imageView2);
		ImageView chatClose = findViewById(R.id.imageView1);
		Button btnTebrik = findViewById(R.id.Button02);
		Button btnFul = findViewById(R.id.Button01);
		Button btnSans = findViewById(R.id.button3);
		
		Button btnChatSend = findViewById(R.id.button2);
		TextView editable = findViewById(R.id.editText2);
		
		editable.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    
				// The keyboard's send key triggers the same handler as the send button. Returning
				// false leaves the action's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					Button btnChatSend = findViewById(R.id.button2);
					btnChatSend.callOnClick();
			    }
			    return false;
			}
		});
		
		
		TextView editText1 = findViewById(R.id.editText1);
		editText1.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // Tapping the chat text closes the overlay.
		        if (v.getId() == R.id.editText1) {
		        	disableChatMode();
		        }
		    }
		});
		
		View.OnClickListener onClick = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	
		    	log("on click :"+v.getId());
		        // imageView2 clears the chat text and imageView1 closes the overlay.
		        if (v.getId() == R.id.imageView2) {
		        	TextView editText1 = findViewById(R.id.editText1);
		        	editText1.setText("");
		        }
		        if (v.getId() == R.id.imageView1) {
		        	disableChatMode();
		        }
		    }
		};
		
		chatClear.setOnClickListener(onClick);
		chatClose.setOnClickListener(onClick);
		
		// Btn Tebrik, Ful and Sans each send a fixed phrase as a chat message.
		btnTebrik.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        
		        		sendSystemMessage("Tebrikler");
		        	
		    }
		});
		btnFul.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        
		        		sendSystemMessage("Seri L\u00fctfen");
		        
		    }
		});
		btnSans.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        
		        		sendSystemMessage("Bol \u015eans");
		        
		    }
		});
		
		/*
		 * send button
		 */
		btnChatSend.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        
		    	try {
			      
		    	TextView editText2 = findViewById(R.id.editText2);
		    	String text = editText2.getText().toString();
		    	
		    		// Input shorter than two chars is not sent and stays in the field.
		    		if (text.length() >= 2){
		    			
		    			sendSystemMessage(text);
		    			
		    			editText2.setText("");	
		    		}
		    	}catch (Exception e){
		    		e.printStackTrace();
		    	}
		        		    	
		        	
		    }
		});
		
		
		TextView editText2 = findViewById(R.id.editText2);
		editText2.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// On focus loss the chat text moves back to the top, undoing the keyboard offset.
				if (!hasFocus){
					TextView editText1 = findViewById(R.id.editText1);
					log("LOST FOCUS");
					editText1.setY(0);
				
				}
			}
		});
		
	}
	
	
	final Handler mainHandler = new Handler();
	final Runnable dataNotifier = new Runnable(){
		public void run() {
			notifyNativeData(lastReceived);
		}
	};
	/**
	 * Parses ",,"-separated commands from the page's confirm calls and always returns true.
	 * Unknown commands are ignored. Substring offsets match prefix lengths: "openLink,," is 10,
	 * "showReklam,," 12, "playSound,," 11, "toast,," 7, and "onFacebookInfo,," and
	 * "onFacebookHash,," are 16 each. It runs on the bridge thread, so network calls here do not
	 * block the UI.
	 */
	public boolean handleJsCall(WebView view, String message){
		System.out.println("JSCalling:"+message);
		String[] spliter;
		if (message.startsWith("backPressListen,,")){
			backPressListening = true;
			return true;
		}
		// This command uses ",,," instead: "ajaxRequest,,,url,,,callback" splits into
		// [ajaxRequest, url, callback]. The request runs synchronously on this thread.
		if (message.startsWith("ajaxRequest")){
			spliter = message.split(",,,");
			log("ajaxRequest...."+spliter[2]);
			handleAjaxRequest(spliter[1],spliter[2]);
			return true;
		}
		if (message.startsWith("chatModeOn,,")){
			dispatchChatCommand(message);
			return true;
		}
		if (message.startsWith("chatModeOff,,")){
			dispatchChatCommand(message);
			return true;
		}
		// Forces the soft keyboard open with SHOW_FORCED.
		if (message.startsWith("openKeyboard,,")){
			EditTextPreference dialog = new EditTextPreference(activity);
			dialog.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEND|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			 
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0); 
			
			return true;
		}
		if (message.startsWith("uploadAvatar,,")){
			// The command needs at least four fields, for example "uploadAvatar,,p,,a,,b". Fewer
			// fields throw out of this method.
			spliter = message.split(",,");
			avatarPath = spliter[1];
			avatarPartA = spliter[2];
			avatarPartB = spliter[3];
			pickAvatarImage();
			return true;
		}
		if (message.startsWith("socket.")){
			
			spliter = message.split(",,");
			
			System.out.println("Socket MESSAGE Com:"+spliter[0]);
			// "socket.connect,,host,,port". A non-numeric port makes Integer.parseInt throw out of
			// this method.
			if (spliter[0].equals("socket.connect")){
				System.out.println("Socket connect call");
				
				serverHost = spliter[1];
				serverPort = Integer.parseInt(spliter[2]);
				reconnectSocket();
				return true;
			}
			
			if (spliter[0].equals("socket.send")){
				System.out.println("Socket send call");
				// Only the text between the first and second ",," is sent. Anything after a second
				// ",," is dropped.
				sendData(spliter[1]);
				return true;
			}
			if (spliter[0].equals("socket.close")){
	
				closeSocket();
				return true;
			}
		}
		
		
		if (message.startsWith("openLink,,")){
			
			// Opens any URL in an outside app via ACTION_VIEW.
			String url = message.substring(10, message.length());
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			return true;
		}
		if (message.startsWith("showReklam,,")){
			adUrl =  message.substring(12, message.length());
			dispatchChatCommand("openVideo:");
			
			return true;
		}
		if (message.startsWith("exitApp,,")){
			// Calls the superclass onDestroy directly, so this class's own onDestroy cleanup does
			// not run before System.exit ends the process.
			super.onDestroy();
			this.finish();
			System.exit(0);
			return true; 
		}
		if (message.startsWith("playSound,,")){
			String path =  message.substring(11, message.length());
			// Asset paths are relative to the www folder. For example, "playSound,,snd/a.mp3"
			// plays "www/snd/a.mp3". The field is set first because the players read it.
			path = "www/"+path;
			soundAssetPath = path;
			playSoundEffect(path);
	        return true; 
		}

		if (message.startsWith("toast,,")){
			
			String toast =  message.substring(7, message.length());
			showToast(toast);
			return true;
		}
		
		if (message.startsWith("onFacebookInfo,,")){
			
			// Hashes the profile id with md5Hex four times and posts the profile together with
			// that hash. A null or "FAIL" response clears the token and profile. Either way
			// index.html is reloaded through the "file:" branch of evaluateJavascript, and
			// onPageFinished then resends whatever facebookInfo holds.
			String json = message.substring(16, message.length());
			facebookInfo = json;
			String md5;
			JSONObject jsonJava = null;
			try {
				jsonJava = new JSONObject(facebookInfo);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			String userId = jsonJava.optString("id");
			// Each round hashes the trimmed 32-char hex output of the previous round.
			md5 = md5Hex(md5Hex(md5Hex(md5Hex(userId))));
			
			System.out.println("Encode It:"+md5+" MD5:"+md5);
			String response = postFaceInfo(facebookInfo,md5);
			System.out.println("Face response !!! ");
			
			if (response == null || response.startsWith("FAIL")){
				authToken	= "";
				facebookInfo = "";
				evaluateJavascript("file:///android_asset/www/index.html");
				showToast("Okey-Face G\u00fcvenlik \u015fifresi al\u0131namad\u0131. L\u00fctfen daha sonra tekrar deneyiniz");
				
			}else{
				authToken = response;
				evaluateJavascript("file:///android_asset/www/index.html");
			}
			return true;
		}
		// Has no return, so the checks below still run. The result is true either way.
		if (message.startsWith("onFacebookHash,,")){
			String hash = message.substring(16, message.length());
			authToken = hash;
		}
		if (message.startsWith("gotoGame,,")){
					
					// Clears the back-press state and reloads the game page.
					backPressListening = false;
					evaluateJavascript("file:///android_asset/www/index.html");
				
		}
			
		if (message.startsWith("faceLogin,,")){
			
			loginWithFacebook();
			return true;
		}
				
		return true;
	}
	
	/**
	 * Trims the input, hashes its UTF-8 bytes with MD5 and returns 32 lowercase hex chars. Bytes
	 * below 16 get a leading '0', so 0x0a becomes "0a" rather than "a".
	 */
	public static String md5Hex (String message) {
		  message = message.trim();
		  try {
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    byte[] b = md.digest(message.getBytes("UTF-8"));
		    int size = b.length;
		    StringBuilder h = new StringBuilder(size * 2);
		    for (int i = 0; i < size; i++) {
		      int u = b[i] & 255;
		      if (u < 16) {
		        h.append('0');
		      }
		      h.append(Integer.toHexString(u));
		    }
		    return h.toString();
		  } catch (NoSuchAlgorithmException e) {
		    throw new RuntimeException("Huh, MD5 should be supported?", e);
		  } catch (UnsupportedEncodingException e) {
		    throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		  }
		}
	/**
	 * Never calls super, so back never finishes the activity. An open chat overlay is closed
	 * first. After backPressListen the page is reloaded, because "reset" becomes
	 * "javascript:reset", which evaluateJavascript turns into a load of index.html. Otherwise the
	 * page's onBackPress() runs.
	 */
	@Override
	public void onBackPressed() {
		String url;
		log("ON BACK PESS");
		if (chatModeActive == true) {
			url = "chatModeOff,,";
			dispatchChatCommand(url);
			
			return;
		}else{
        if (backPressListening == true){
        	backPressListening = false;
        guestName = "";
        url = "reset";
        }else{
        	url = "onBackPress();";
        }
        
		runJavascript(url);
        return;
		}
	}

	public void runJavascript(String code){
		evaluateJavascript("javascript:"+code);
	}
	
	/**
	 * URL-encodes the part so Base64 '+', '/', '=' and line breaks fit inside the double-quoted
	 * script string. For example, "ab+/" becomes "ab%2B%2F".
	 */
	public void sendAvatarPart(String data){
		String encoded = URLEncoder.encode(data);
		evaluateJavascript("javascript:nativeAvatarPart(\""+encoded+"\");");
	}
	public void startAvatarPart(){
		evaluateJavascript("javascript:nativeAvatarPartStart();");
	}
	public void endAvatarPart(){
		evaluateJavascript("javascript:nativeAvatarPartEnd();");
	}
	
	
	/**
	 * From API 33 it needs READ_MEDIA_IMAGES and uses activityResultLauncher. Below that it needs
	 * READ_EXTERNAL_STORAGE and uses the legacy startActivityForResult path that ends in
	 * onActivityResult. A missing permission triggers request code 1, and a grant reaches
	 * onRequestPermissionsResult.
	 */
	public void pickAvatarImage() {
	       
	      try {
	    	   
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    		if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
	    			 log("Request Permission....");
	                 ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_EXTERNAL_STORAGE},1);
	            } else {
	            	 launchImagePicker();
	            }
			} else {
				 if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
		            } else {
		            	startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
		            }
			}
	       
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	}
	/**
	 * The result lands in the ActivityResult callback registered in onCreate.
	 */
	public void launchImagePicker() {
	    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    activityResultLauncher.launch(intent);
	}

	public void openVideoAd() {
		pickerReady.booleanValue();
	}

	
	/**
	 * Replaces a fixed list of percent sequences, from the innermost call outward: Turkish letters
	 * first, then punctuation, the euro sign and finally "%23". It is not general URL decoding,
	 * since unlisted sequences such as "%40" stay as they are. For example, "x%3D1%26y%3D2"
	 * becomes "x=1&y=2".
	 */
	public String decodeText(String data){
		
		data = replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(
				replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(
				replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(
				replaceText(replaceText(replaceText(replaceText(data,"%C4%9F","\u011f"),"%C4%9E","\u011e"),"%C3%BC","\u00fc"),
				"%C3%9C","\u00dc"),"%C5%9F","\u015f"),"%C5%9E","\u015e"),"%C4%B0","\u0130"),"%C4%B1","\u0131"),
				"%C3%B6","\u00f6"),"%C3%96","\u00d6"),"%C3%A7","\u00e7"),"%C3%A9","\u00e9"),"%C3%87","\u00c7"),
				"%2A","*"),"%2F","/"),"%2E","."),"%3A",":"),"%2C",","),"%3B",";"),"%27","'"),
				"%22","\""),"%20"," "),"%5F","_"),"%2D","-"),"%26","&"),"%3D","="),
				"%3C","<"),"%3E",">"),"%2B","+"),"%24","$"),"%3F","?"),"%21","!"),"%E2%82%AC","\u20ac"),
				"%23","#");
		return data;	
	}
	/**
	 * Escapes the Turkish letters and / . : , ; ' " space _ - & = + into the same percent forms
	 * that decodeText reverses. '%' itself is not escaped, so a typed "%20" is later decoded to a
	 * space. For example, "a b" becomes "a%20b" and "ç" becomes "%C3%A7".
	 */
	public String encodeText(String data){
		data = replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(
				replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(
				replaceText(replaceText(replaceText(replaceText(replaceText(data,"\u011f","%C4%9F"),"\u011e","%C4%9E"),"\u00fc","%C3%BC"),"\u00dc","%C3%9C"),
				"\u015f","%C5%9F"),"\u015e","%C5%9E"),"\u0130","%C4%B0"),"\u0131","%C4%B1"),"\u00f6","%C3%B6"),
				"\u00d6","%C3%96"),"\u00e7","%C3%A7"),"\u00c7","%C3%87"),"/","%2F"),".","%2E"),":","%3A"),
				",","%2C"),";","%3B"),"'","%27"),"\"","%22")," ","%20"),"_","%5F"),"-","%2D"),
				"&","%26"),"=","%3D"),"+","%2B");	
		return data;
	}
	public String urlEncode(String str){
		
		try {
			// Form encoding turns spaces into '+' and a literal '+' into "%2B". The replace below
			// therefore only changes spaces, so "a b+c" becomes "a%20b%2Bc".
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str.replace("+","%20");
		
		
	}
	
	/*
    * Get curent time seconds
    */
	public long currentTimeSeconds() {
      return System.currentTimeMillis() / 1000;
  }
	
	/**
	 * Uses the copy in the cache dir while it is younger than maxAge seconds. For example, with
	 * maxAge 3600, a file modified 600 s ago is read, while one modified 4000 s ago is downloaded
	 * again. Read and downloaded text both lose their line breaks. A failed read or failed
	 * download returns "". A stale file is kept when the download fails.
	 */
	public String loadCacheOrDownload(String fileName , long maxAge, String url){
		 // Attempt to load the cached content
        File file = new File(this.getApplicationContext().getCacheDir(),fileName);
       
       
        if (file.exists() && file.length() > 0) {
        	long ftime = file.lastModified()/1000;
        	
        	log("Cache file time:"+ftime);
        	log("Ne kadar once:"+(currentTimeSeconds() - ftime));
            // Using cache file
            if ((currentTimeSeconds() - ftime) < maxAge  && ftime != 0){
            	log("File loading from cache:"+fileName);
            	try {
            	    FileInputStream fis = new FileInputStream(new File(this.getApplicationContext().getCacheDir(),fileName));

            	   StringBuilder sb = new StringBuilder();
            	    BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            	    String text;
            	    while ((text = br.readLine()) != null) {
            	        sb.append(text);
            	    }
            	    log("Cache load Success:"+fileName);
            	    fis.close();
            	    return sb.toString();
            	}
            	catch (Exception e) {
            		log("Cache file not found in disk.... :"+fileName);
            		return "";
            	}
            }
            // Cache expired: download again and replace the file
            String lineData = downloadText(url);
            if (lineData != null && !lineData.isEmpty()){
            	try{
            		file.delete();
            	}catch(Exception e){
            		log("Cache file delete error:"+e.toString());
            	}
            	log("Cache file created:"+fileName);
            	writeCacheFile(fileName,lineData);
            	return lineData;
            }
            return "";
        }
        log("Cache file not found.. Downloading");
        
   	    String lineData = downloadText(url);
   	    if (lineData != null && !lineData.isEmpty()){
   	    	log("Cache file created :"+fileName);
   	    	log(writeCacheFile(fileName,lineData) ? " Cache file write OK" : " Cache file write FAIL");
   	    	return lineData;
   	    }
   	    return "";
	}
	
	/*
	* create Short cache file
	*/
	public boolean writeCacheFile(String name,String content){
		// The name must contain a dot. Without one, nameParts[1] throws before the try blocks.
		// CacheCleaner.clean runs over the whole cache dir before each write. The method returns
		// true after a successful write and false on failure.
		String[] nameParts = name.split("\\.");
		CacheCleaner.clean(getApplicationContext().getCacheDir());
		log(" Create cache file ["+nameParts[0]+"."+nameParts[1]+"] ");
		File file;
		try {
			file = new File(getApplicationContext().getCacheDir(),name);
		} catch (Exception e) {
			log("create cache file error:"+e.toString());
			return false;
		}
        try {
        	    // Overwrites any existing file, using the platform default charset.
        	    FileWriter fstream = new FileWriter(file.getAbsoluteFile()); 
        	    BufferedWriter out = new BufferedWriter(fstream);
        	    out.write(content);
        	    out.close();
        	    log("Cache File: Write OK["+content.length()+"]");
        	    return true;
        	} catch (Exception e) {
        	    log("createCacheFile error:"+e.toString());
        	}
        return false;
	}
	
	
	/**
	 * A plain GET on the calling thread. Body lines are joined without separators. A non-200
	 * status returns "", while an IOException returns null, so callers check for both.
	 */
	public String downloadText(String url) {
	    try {
	    	StringBuilder builder = new StringBuilder();
	    	
	    	 HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	    		
	    	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    	    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
	    		String line;
	    	    while ((line = reader.readLine()) != null) {
	    	        builder.append(line);
	    	    }
	    	    reader.close();
	    	} 
	    	return builder.toString();
	    } catch(UnsupportedEncodingException |ClientProtocolException e) {
	        e.printStackTrace();
	        
	    } catch(IOException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
		
	/**
	 * Fetches like downloadText, then turns the body into one escaped line: encodeText, then \0,
	 * CR, LF and TAB become tokens. For example, "a b\nc" becomes "a%20b{chr10}c". With a
	 * non-empty callJs, the page receives onRequestResult(response, callJs).
	 */
	public String requestUrl(String url, String callJs){
		String response = null;
		try {
	    	StringBuilder builder = new StringBuilder();
			
	    	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	    	
	    	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    	    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
	    		String line;
	    	    while ((line = reader.readLine()) != null) {
	    	        builder.append(line);
	    	    }
	    	    reader.close();
	    	} 
	    	response = builder.toString();
	    } catch(UnsupportedEncodingException | ClientProtocolException e) {
	        e.printStackTrace();
	        
	    } catch(IOException e) {
	        e.printStackTrace();
	    }
		
		if (response != null){
			 response = encodeText(response);
			
			 response = response.replace("'", "{trk}");
			 response = response.replace("\0", "{chr}");
			 response = response.replace("{chr}{chr}", "{chr}");
			 response = response.replace("\"", "{trk2}");
			 response = response.replace("\r", "");
			 response = response.replace("\n", "{chr10}");
			 response = response.replace("\t", "{chr9}");
		}
		
	   if (callJs != ""){
		   evaluateJavascript("javascript:onRequestResult('"+StringEscapeUtils.escapeEcmaScript(response)+"','"+StringEscapeUtils.escapeEcmaScript(callJs)+"');");
	   }
	   return response;
	}
	/**
	 * Any exception shows a toast and returns "".
	 */
	public String handleAjaxRequest(String url, String callback){
		String response = "";
		try {
			
			response = requestUrl(url, callback);
            
		} catch (Exception e) {
			showToast(e.toString());
			
		}
		log("getUrlRequest:"+response);
		return response;
	}
	/**
	 * The view must be a TextView. The send action and no-extract flags give a send key and keep
	 * the landscape full-screen editor from opening.
	 */
	public void showSoftKeyboard(View view) {
	      
	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		  ((TextView)view).setImeOptions(EditorInfo.IME_ACTION_SEND|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		  view.requestFocus();
		  
	  imm.showSoftInput(view,0);
	}
	/**
	 * Hides the keyboard for the focused view, if any, and also for the WebView, which may hold
	 * the input without being the current focus.
	 */
	public void hideKeyboard(){//klaviyeyi gizle
		if (getCurrentFocus() != null){
			InputMethodManager inputManager = (InputMethodManager)
			 getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
			 0);
		}
	
		hideInputMethod(this.getApplicationContext(), webView);
		
	}
	/**
	 * Registers login callbacks on a new CallbackManager. initDeviceId later replaces
	 * callbackManager with another one, and onActivityResult forwards results to whichever
	 * instance the field holds. onSuccess checks the token with the login adapter and revokes the
	 * app's permissions afterwards.
	 */
	public void initFacebookLogin() {
		callbackManager = CallbackManager.Factory.create(); 
		
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		
		    @Override
		    public void onSuccess(final LoginResult loginResult) {
		    	AccessToken accessToken = loginResult.getAccessToken();

		    	facebookLoggedIn = (accessToken != null) && (!accessToken.isExpired());
		    	
		    	System.out.println("Face Login Status:"+facebookLoggedIn);
		    	if (facebookLoggedIn){
		    		// A repeated success after verification changes nothing.
		    		if (facebookVerified)return;
		    		
				    	showToast("LoginOK:"+accessToken.getUserId());
		
						String facebookIdURL = "https://www.game-portal.example/winphone/facebookLoginAdapter.php" + "?access_token="
					            + accessToken.getToken();
						
						// A blocking network call on the callback's thread, allowed by onCreate's
						// StrictMode policy.
						String response = downloadText(facebookIdURL);
						
						
						try {
							JSONObject jsonObject = new JSONObject(response);
					
							// An "err" key with text shows that text. An empty "err" still loads
							// the game. No "err" greets the user, stores the profile and loads the
							// game.
							if (jsonObject.has("err")){
								if (!jsonObject.getString("err").isEmpty()){
									showToast(jsonObject.getString("err"));
								}else{
					    	    	
									loadGameWithUser(jsonObject,response);
					    	    }
								}else{
								showToast("Welcome "+jsonObject.getString("first_name")+" "+jsonObject.getString("last_name"));
					    	    
					    	    facebookUser = jsonObject;
					    	    facebookVerified = true;
					    	    loadGameWithUser(jsonObject,response);
					    	  if (logEnabled){
						    	     evaluateJavascript("javascript:onFacebookInfo('"+StringEscapeUtils.escapeEcmaScript(facebookUser.toString())+"');");
						    	     facebookVerified = true;
						    	}
					    	    
							}
							}catch (JSONException e) {
								showToast("Facebook Login Json error:"+e.getMessage());
							}
		    	}else{
		    		revokeFacebookPermissions();
		       
		    	}
		    	    	
		    	System.out.println("AccesTokenRead:"+accessToken.toString());
		    	
		    	revokeFacebookPermissions();
		    }
		
		    @Override
		    public void onCancel() {
		        System.out.println("Face Login CANCEL");
		    }
		    
		
		    @Override
		    public void onError(FacebookException error) {
		        System.out
		                .println("Face Login  error:" + facebookLoggedIn);
		        
		        	showToast("Facebook API  - Login Error");
		    }
		});  
		    
		
		// The status result is only logged. Login itself starts from loginWithFacebook.
		LoginManager.getInstance().retrieveLoginStatus(this, new LoginStatusCallback() {
		
		    @Override
		    public void onFailure() {
		        log("Login manager Failure");
		
		    }
		
		    @Override
		    public void onError(Exception e) {
		        log("Login manager :" + e.toString());
		
		    }
		
		    @Override
		    public void onCompleted(AccessToken accessToken) {
		    	log("Login manager Login retrivied");	     		
		    }
		
		});
	}
	
	/**
	 * With facebookTokenReady set, it verifies the current token directly. Otherwise it launches
	 * FacebookLoginActivity through activityResultLauncher.
	 */
	public void loginWithFacebook(){
		log("apiLoginFacebook...");
		
		if (facebookTokenReady){
			String token = AccessToken.getCurrentAccessToken().getToken();
			loginWithToken(token);
		}else{
			
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			
			  Intent loginIntent = new Intent(this, FacebookLoginActivity.class);
			  activityResultLauncher.launch(loginIntent);	
		}
		
	}	
	public Timer bufferTimer = new Timer();
	/**
	 * Synchronized list of outgoing messages, in send order. Index 0 is the next to send.
	 */
	public List<String> sendBuffer = Collections.synchronizedList(new ArrayList<String>(1000));
	
	// Flushes the send buffer when nothing was sent for two seconds
	public void startBufferTimer() {

	    // Runs every 1000 ms on the Timer's thread. While a socket exists and at least 2 s have
	    // passed since lastSendTime, it posts a flush and clears the chat duplicate filter. For
	    // example, a last send at second 100 flushes at the tick at second 102. Exceptions are
	    // swallowed, because one escaping would stop the Timer.
	    bufferTimer.scheduleAtFixedRate(new TimerTask() {

	        @Override
	        public void run() {
	           try{
	        	if (socket != null){
	        	   
	        	 long ctime = (System.currentTimeMillis() / 1000);
	        	 long ltime = lastSendTime;
	        	 
	        	 long diff = ctime - ltime;
	        	 if (diff >= 2){
	        	    log("send Data from TIMER");
	        	    dispatchChatCommand("bufferCheck,,1");
	        	    lastChatMessage = "";
	        	    
	        	 }
	        	}
	           }catch (Exception e){
	           }
	        }
	    }, 0 , 1000);
	}
	/**
	 * Logging goes to standard output only.
	 */
	public void log(String text){
		System.out.println(text);
	}
	/**
	 * Safe to call from any thread; it posts to the UI thread and uses the application context.
	 */
	public void showToast(final String msg) {
		final Context context = getApplicationContext();
	   
	  runOnUiThread(new Runnable() {
	        public void run() {
	        	Toast.makeText(context, msg ,Toast.LENGTH_SHORT).show();
	        }
	   });
	    
	}
	/**
	 * Hides and disables the eight chat views, drops input focus and the keyboard, and reapplies
	 * immersive mode. It must run on the UI thread, which dispatchChatCommand guarantees for page
	 * and socket callers.
	 */
	public void  disableChatMode(){
		
		chatModeActive = false;
		TextView editText1 = findViewById(R.id.editText1);
		EditText editText2 = findViewById(R.id.editText2);
		Button btnChatSend = findViewById(R.id.button2);
		ImageView chatClose = findViewById(R.id.imageView1);
		editText2.clearFocus();
		
		ImageView chatClear = findViewById(R.id.imageView2);
		Button btnTebrik = findViewById(R.id.Button02);
		Button btnFul = findViewById(R.id.Button01);
		Button btnSans = findViewById(R.id.button3);
		
		chatClear.setClickable(false);
		btnTebrik.setClickable(false);
		btnFul.setClickable(false);
		btnSans.setClickable(false);
		
		editText1.setClickable(false);
		editText2.setClickable(false);
		chatClose.setClickable(false);
		btnChatSend.setClickable(false);
		
		editText1.setVisibility(View.INVISIBLE);
		editText2.setVisibility(View.INVISIBLE);
		chatClose.setVisibility(View.INVISIBLE);
		btnChatSend.setVisibility(View.INVISIBLE);
		
		chatClear.setVisibility(View.INVISIBLE);
		btnTebrik.setVisibility(View.INVISIBLE);
		btnFul.setVisibility(View.INVISIBLE);
		btnSans.setVisibility(View.INVISIBLE);
		
		
		
		hideKeyboard();
		enableImmersiveMode();
	}
	/**
	 * Sticky immersive flags hide the status and navigation bars. Keyboard and focus changes call
	 * this again because they can bring the bars back.
	 */
	private void enableImmersiveMode() {
    // This snippet hides the system bars.
		
		ActionBar actionBar = getActionBar();
		
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    
    getWindow().getDecorView().setSystemUiVisibility(flags);
}
	
	/**
	 * Shows and enables the eight chat views, places the chat text at half of webViewHeight and
	 * opens the keyboard on the input. The focus, keyboard and immersive steps are repeated after
	 * 500 ms.
	 */
	public void  enableChatMode(){
		
		chatModeActive = true;
		TextView editText1 = findViewById(R.id.editText1);
		final EditText editText2 = findViewById(R.id.editText2);
		Button btnChatSend = findViewById(R.id.button2);
		ImageView chatClose = findViewById(R.id.imageView1);
		
		ImageView chatClear = findViewById(R.id.imageView2);
		Button btnTebrik = findViewById(R.id.Button02);
		Button btnFul = findViewById(R.id.Button01);
		Button btnSans = findViewById(R.id.button3);
	
		
		webView.clearFocus();
		editText1.setY(webViewHeight/2);
		
		editText1.setVisibility(View.VISIBLE);
		editText2.setVisibility(View.VISIBLE);
		chatClose.setVisibility(View.VISIBLE);
		btnChatSend.setVisibility(View.VISIBLE);
		
		chatClear.setVisibility(View.VISIBLE);
		btnTebrik.setVisibility(View.VISIBLE);
		btnFul.setVisibility(View.VISIBLE);
		btnSans.setVisibility(View.VISIBLE);
		
		editText1.setClickable(true);
		editText2.setClickable(true);
		chatClose.setClickable(true);
		btnChatSend.setClickable(true);
		
		chatClear.setClickable(true);
		btnTebrik.setClickable(true);
		btnFul.setClickable(true);
		btnSans.setClickable(true);
		
		
		hideSoftKeyboard(getApplicationContext(), webView);
		editText2.requestFocus();
		log("Chat a? go");
		showSoftKeyboard(editText2);
		enableImmersiveMode();
		
		new Handler().postDelayed(new Runnable() {
	           @Override
	           public void run() {
	        	  
	        	   EditText editText2 = findViewById(R.id.editText2);
	        	   editText2.requestFocus();
	        	   showSoftKeyboard(editText2);
	        	   enableImmersiveMode();
	        	   
	           }
	      }, 500);
	}
	/**
	 * Closing unblocks the reader thread. socketClosed is not set here, so that thread may still
	 * show a "Connection Problem" toast.
	 */
	public void closeSocket(){
		if (socket != null){
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}
	/**
	 * Closes and clears the old socket, then posts openConnection, whose reader thread connects to
	 * the serverHost and serverPort set just before.
	 */
	public void reconnectSocket(){
		
		if (socket != null){
		   try {
			 if(socket.isConnected())
			socket.close();
		    } catch (IOException e) {
		   }
		   socket = null;
		}
		
		new Handler().postDelayed(new Runnable() {
	           @Override
	           public void run() {
	        	   openConnection();
	        	   System.out.println("OpenConnection call");
	        	  
	           }
	      }, 0);
	}
	public void appendChatLine(String text){
		
		text = text.replace("<b>", "").replace("</b>", "");
		// The overlay update is posted to the UI thread because callers include the socket reader
		// thread.
		dispatchChatCommand("addToChat:"+text);
	}
	
	/**
	 * With a closed socket, the page is told of the disconnect and the data is dropped. When
	 * socket is null, the resulting exception is caught and shown as a "sendError" toast, and
	 * nothing is queued.
	 */
	public void sendData(String data){
	
	try{
	if (!socket.equals(null))
	{
		
	if(socket.isClosed()) {
		onNativeDisconnect();
		return;
	}
		sendBuffer.add(data);
		flushSendBuffer();
	}
	}catch(Exception e){
		showToast("sendError:"+e.toString());
	}
	}
	public String replaceText(String str, String token, String tokenReplacement) {

	    // Literal replacement of every occurrence; no regex is involved.
	    return str.replace(token, tokenReplacement);

	}
	
	/**
	 * StringTokenizer treats each char of separator as a delimiter and skips empty tokens. So
	 * "a||b||" gives ["a","b"], and a single '|' inside a field splits it too.
	 */
	public String[] splitTokens(String str, String separator) {    
	    StringTokenizer st = new StringTokenizer(str, separator);
	    ArrayList<String> arrayString = new ArrayList<String>();     
	    while (st.hasMoreTokens()) {

	      arrayString.add(st.nextToken());

	    }
	    return arrayString.toArray(new String[arrayString.size()]);
	}
	
	
	/**
	 * Same adapter check as the login callbacks, without revoking permissions. It runs on the
	 * calling thread, which is the bridge thread when reached from a page command.
	 */
	public void loginWithToken(String token){
		if (facebookVerified) return;
		log("onFace login status...");
		
		String facebookIdURL = "https://www.game-portal.example/winphone/facebookLoginAdapter.php" + "?access_token="
	            + token;
		
		String response = downloadText(facebookIdURL);
		
		try {
			JSONObject jsonObject = new JSONObject(response);
	
			if (jsonObject.has("err")){
				if (!jsonObject.getString("err").isEmpty()){
					showToast(jsonObject.getString("err"));
				}else{
	    	    	
					loadGameWithUser(jsonObject,response);
	    	    }
				}else{
				showToast("Welcome "+jsonObject.getString("first_name")+" "+jsonObject.getString("last_name"));
	    	    
	    	    facebookUser = jsonObject;
	    	    facebookVerified = true;
	    	    loadGameWithUser(jsonObject,response);
	    	  if (logEnabled){
		    	     evaluateJavascript("javascript:onFacebookInfo('"+StringEscapeUtils.escapeEcmaScript(facebookUser.toString())+"');");
		    	}
	    	    
			}
			}catch (JSONException e) {
				showToast("Facebook Login Json error:"+e.getMessage());
		}
	}
	
	/**
	 * Reads the token from "pass". If it is missing, a toast appears and the previous token is
	 * kept. Then it calls setKeyNo, onFacebookInfo, onFacebookHash and startConnection in that
	 * order, so the page has its id and credentials before it connects. These WebView calls are
	 * made directly rather than through evaluateJavascript.
	 */
	public void loadGameWithUser(JSONObject jsonObject, String response){
		try {
			
			authToken = jsonObject.getString("pass");
		
		}catch (JSONException e) {
			showToast("Auth token al\u0131namad\u0131...");
		}
		
		WebView browser = findViewById(R.id.browser);
		browser.loadUrl("javascript:setKeyNo('"+StringEscapeUtils.escapeEcmaScript(deviceId)+"');");
		browser.loadUrl("javascript:onFacebookInfo('"+StringEscapeUtils.escapeEcmaScript(response)+"');");
		browser.loadUrl("javascript:onFacebookHash('"+StringEscapeUtils.escapeEcmaScript(authToken)+"');");
		browser.loadUrl("javascript:startConnection();");
		
	}
	
	/**
	 * Reports the raw touch position, the WebView size and the API level to the page's
	 * onTouchMoveFromAndroid. The WebView's touch listener calls this for each ACTION_MOVE.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int APIVersion = android.os.Build.VERSION.SDK_INT;
	    
	    if (APIVersion >= Build.VERSION_CODES.KITKAT){
	    	webView.evaluateJavascript("onTouchMoveFromAndroid(\'"+String.valueOf((int)event.getRawX())+
	        		"\',\'"+String.valueOf((int)event.getRawY())+"\',\'"+String.valueOf(webView.getWidth())+"\',\'"+String.valueOf(webView.getHeight())+"\',\'"+String.valueOf(APIVersion)+"\');",null);	
	    }else{
	    	webView.loadUrl("onTouchMoveFromAndroid(\'"+String.valueOf((int)event.getRawX())+
	    			"\',\'"+String.valueOf((int)event.getRawY())+"\',\'"+String.valueOf(webView.getWidth())+"\',\'"+String.valueOf(webView.getHeight())+"\',\'"+String.valueOf(APIVersion)+"\');");
	    }
	return true;
	}

	public void onTouchEnd(MotionEvent event){
		    log("END TOUCH...");
	}
	/**
	 * Tries getImei, then getDeviceId, then getMeid. onCreate already set deviceId to ANDROID_ID,
	 * so a SecurityException leaves that value, and a fallback only runs when a telephony call
	 * returned null. The last fallback is "35" followed by 13 digits, each a Build field length
	 * mod 10; for example, a BRAND length of 12 gives the digit 2.
	 */
	public void initDeviceId(){
		
		
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        
        // Try the IMEI, then the device id, then the MEID
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	try {
        		deviceId = telephonyManager.getImei();
        	} catch (SecurityException e) {
        	}
        	if (deviceId == null) {
        		try {
        			deviceId = telephonyManager.getDeviceId();
        		} catch (SecurityException e) {
        		}
        	}
        }else{
        	try {
        		deviceId = telephonyManager.getDeviceId();
        	} catch (SecurityException e) {
        	}
        }
        if (deviceId == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	try {
        		deviceId = telephonyManager.getMeid();
        	} catch (SecurityException e) {
        	}
        }
        if (deviceId == null){
	        deviceId = "35" +
	          Build.BOARD.length() % 10+
	          Build.BRAND.length() % 10 +
	          Build.CPU_ABI.length() % 10 +
	          Build.DEVICE.length() % 10 +
	          Build.DISPLAY.length() % 10+
	          Build.HOST.length() % 10 +
	          Build.ID.length() % 10 +
	          Build.MANUFACTURER.length() % 10 +
	          Build.MODEL.length() % 10 +
	          Build.PRODUCT.length() % 10 +
	          Build.TAGS.length() % 10 +
	          Build.TYPE.length() % 10 +
	          Build.USER.length() % 10; //13 digits
        }
          
          log("Android_id:"+deviceId);
          
          WebView view = findViewById(R.id.browser);
          webView = view;
          setupListeners();
          System.out.println("Android Id:"+deviceId);
          // Starts the game page. onPageFinished then sends the device id to it.
          view.loadUrl("file:///android_asset/www/index.html");
          System.out.println("Runed");
          disableChatMode();
          ((TextView)findViewById(R.id.editText1)).setMovementMethod(new ScrollingMovementMethod());
          getWindowManager().getDefaultDisplay();
          webViewWidth = view.getWidth();
          webViewHeight = view.getHeight();
          attachKeyboardListener();
          
          // Replaces the CallbackManager from initFacebookLogin, so Facebook results forwarded by
          // onActivityResult reach these callbacks.
          callbackManager = CallbackManager.Factory.create();
          LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
        	  @Override
        	  public void onError(FacebookException error) {
        		  showToast("Facebook API  - Login Error");
        	  }

        	  @Override
        	  public void onSuccess(LoginResult loginResult) {
        		  AccessToken accessToken = loginResult.getAccessToken();
        		  facebookLoggedIn = (accessToken != null) && (!accessToken.isExpired());
        		  if (facebookLoggedIn) {
        			  System.out.println("LoginOK ID:"+accessToken.getUserId());
        			  String response = downloadText("https://www.game-portal.example/winphone/facebookLoginAdapter.php" + "?access_token="
        					  + accessToken.getToken());
        			  System.out.println("accessVerified");
        			  try {
        				  JSONObject jsonObject = new JSONObject(response);
        				  if (jsonObject.has("err")) {
        					  if (!jsonObject.getString("err").isEmpty()) {
        						  showToast(jsonObject.getString("err"));
        					  } else {
        						  loadGameWithUser(jsonObject, response);
        					  }
        				  } else {
        					  showToast("Ho\u015f Geldiniz, "+jsonObject.getString("first_name")+" "+jsonObject.getString("last_name"));
        					  facebookUser = jsonObject;
        					  // Unlike the other login paths, this one stores the token and
        					  // profile text, so onPageFinished resends them after later reloads.
        					  authToken = jsonObject.getString("pass");
        					  facebookInfo = response;
        					  facebookVerified = true;
        					  loadGameWithUser(jsonObject, response);
        				  }
        			  } catch (JSONException e) {
        				  showToast("Facebook Login Json error:"+e.getMessage());
        			  }
        		  }
        		  System.out.println("ACCESS:"+accessToken.toString());
        	  }

        	  @Override
        	  public void onCancel() {
        		  revokeFacebookPermissions();
        	  }
          });
          
          Bundle extras = getIntent().getExtras();
          // This intent extra sends the task to the background at start.
          if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
        	  moveTaskToBack(true);
          }
          enableImmersiveMode();
          getWindow().getDecorView().setSystemUiVisibility(8);
          // This replaces the flags set just above, leaving only hide-navigation and fullscreen
          // until the next enableImmersiveMode call.
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}
	
	/**
	 * After index.html finishes loading, it passes the device id, the API level and any stored
	 * Facebook data to the page. API 28 gets setAndroidVersion('28'), loadSettings() and
	 * setAndroidVersion('28') again. API 33 gets only setAndroidVersion('33'), and API 26 gets
	 * neither.
	 */
	private class GameWebViewClient extends WebViewClient {
		 @Override
		 public void onLoadResource(WebView view, String url) {
		
			
		 }
		 @Override
		 public void onPageFinished(WebView view, String url) {
			 if (url.endsWith("/index.html")){
				 
				 log("Load OK2");
				 view.loadUrl("javascript:setKeyNo('"+StringEscapeUtils.escapeEcmaScript(deviceId)+"');");
				 int APILevel = android.os.Build.VERSION.SDK_INT;
				 if (APILevel == Build.VERSION_CODES.P){
					view.loadUrl("javascript:setAndroidVersion('"+APILevel+"');");
					view.loadUrl("javascript:loadSettings();");	
				 }
				 if (APILevel >= Build.VERSION_CODES.P){
					view.loadUrl("javascript:setAndroidVersion('"+APILevel+"');");
				 }
				 if (facebookInfo.isEmpty() == false){
					 String fInf = StringEscapeUtils.escapeEcmaScript(facebookInfo);
					 view.loadUrl("javascript:onFacebookInfo('"+fInf+"');");
					 System.out.println("Wallah cagirdim:"+fInf);
				 }
				 if (!facebookInfo.isEmpty()){
					 view.loadUrl("javascript:onFacebookHash('"+StringEscapeUtils.escapeEcmaScript(authToken)+"');");
				 }
			 }
		 }
		 /**
		  * Returns true, so the WebView never follows a link by itself. Asset URLs are loaded
		  * again explicitly.
		  */
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // Only the game's own pages get the native bridge; outside links open in the browser
			 if (url.startsWith("file:///android_asset/")) {
				 view.loadUrl(url);
			 } else {
				 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			 }
			 return true;
		 }
	}
	/**
	 * Sets up the WebView and bridge, then either continues setup or asks for READ_PHONE_STATE.
	 * activityResultLauncher is registered first, because registration must happen before the
	 * activity starts.
	 */
	@Override
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		/*
		 * Facebook login and image picker activity result
		 */
		activityResultLauncher = registerForActivityResult(
		        new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		            @Override
					public void onActivityResult(ActivityResult result) {
			        	// Any RESULT_OK is handled as an image pick. It reads the file path from
			        	// the DATA column, scales the image to 100x100, encodes it as JPEG at
			        	// quality 95 and then as Base64, and streams the result to the page.
			        	log("onActivityResult :"+result.getResultCode()+" Req:"+result.toString()+" Data:"+result.getData());
			        	if (result.getResultCode() == Activity.RESULT_OK) {
			        		log("onActivityResult RETURNEDD:"+result.getResultCode());
			        		Uri chosenImageUri = result.getData().getData();
	 			        	
	 			        	   String realPathFromURI = null;
	 			        	   String[] filePathColumn = {MediaStore.Images.Media.DATA};
	 			        	   Cursor cursor = getContentResolver().query(chosenImageUri, filePathColumn, null, null, null);
	 			        	   cursor.moveToFirst();
	 			       			        
	 			        	   int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	 			        	   realPathFromURI = cursor.getString(columnIndex);
	 			        	   cursor.close();
	 			        	   
	 			        	   
	 			        	    BitmapFactory.Options options = new BitmapFactory.Options();
	 			        	    options.outWidth = 100;
	 			        	    options.outHeight = 100;
	 			        	    options.inSampleSize = 1;
	 			        	    Bitmap bitmap = BitmapFactory.decodeFile(realPathFromURI, options);
	 			        	    Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
	 			        	   
	 			     		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	 			      		   bmp.compress(Bitmap.CompressFormat.JPEG, 95, baos);
	 			      		   String imageBase64 = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
	 			      		   
	 			      		   System.out.println("Avatar selected report to JS:"+imageBase64.length()+" Path:"+realPathFromURI+" Uri:"+chosenImageUri.toString());
	 			      		   
	 			      		   // Send the image to JavaScript in 50-character parts
	 			      		   startAvatarPart();
	 			      		   // Sends 50-char parts. A remainder shorter than 50 is the last
	 			      		   // part. For a 100-char string, the parts are 50, 50 and then an
	 			      		   // empty string.
	 			      		   for (int i=0;i<=10000;i++){
	 			      			   
	 			      			   if (imageBase64.length() < 50){
	 			      				   sendAvatarPart(imageBase64);
	 			      				   break;
	 			      			   }
	 			      				
	 			      			   String send = imageBase64.substring(0, 50);
	 			      			   imageBase64 = imageBase64.substring(50,imageBase64.length());
	 			      			   sendAvatarPart(send);
	 			      		   }
	 			      		   endAvatarPart();
	 			      		   
	 			          return;
	 			      }
			        	
			        	
		            }});
		
		
		// Permits network and disk access on the UI thread, which the Facebook callbacks and
		// postFaceInfo rely on.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);   
				
			
				try {
			        PackageInfo info = getPackageManager().getPackageInfo(
			                "com.fenvedex.okeylite",
			                PackageManager.GET_SIGNATURES);
			        // Logs the Base64 SHA-1 digest of each signing certificate under "KeyHash:".
			        for (Signature signature : info.signatures) {
			            MessageDigest md = MessageDigest.getInstance("SHA");
			            md.update(signature.toByteArray());
			            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			        }
			    } catch (PackageManager.NameNotFoundException e) {
			    	
			    	Log.d("KeyHash:", e.toString());
			    } catch (NoSuchAlgorithmException e) {
			    	
			    	Log.d("KeyHash:", e.toString());
			    }
		log("Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
		setContentView(R.layout.activity_main); 
	      
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try{
			         getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
			               WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					
			}catch (Exception e){
			}
	
	      
		InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard at start.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS); 
		
		jsBridge = new JsBridge(this); 
		
		
		webView = findViewById(R.id.browser);
		RelativeLayout rootView = findViewById(R.id.rootLayout);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalFadingEdgeEnabled(false);
		
		rootView.setHorizontalFadingEdgeEnabled(false);
		rootView.setVerticalFadingEdgeEnabled(false);
		rootView.setFadingEdgeLength(0);
		
	     webView.setWebViewClient(new GameWebViewClient());

		WebSettings settings = webView.getSettings();
		
		settings.setAllowFileAccess(true);
		settings.setTextZoom(100);
		int APIVersion = android.os.Build.VERSION.SDK_INT;	
		
		if(APIVersion>=Build.VERSION_CODES.KITKAT){
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}else{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	
		settings.setSupportMultipleWindows(true);
		settings.setBuiltInZoomControls(false);
		
		settings.setAllowFileAccess(true);
		
		webView.getSettings().setDomStorageEnabled(true); 
		webView.getSettings().setDatabaseEnabled(true);
		settings.setJavaScriptEnabled(true);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollContainer(false);
		// Page scripts reach JsBridge as window.android.
		webView.addJavascriptInterface(jsBridge, "android");
		webView.getSettings().setEnableSmoothTransition(true);
	    settings.setAllowContentAccess(true);
	    
	    	webView.focusableViewAvailable(webView);
	    	webView.setPadding(0, 0, 0, 0);
	    	String databasePath = webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
	    	webView.getSettings().setDatabasePath(databasePath);
	    	webView.setAlwaysDrawnWithCacheEnabled(true);
	    	webView.getSettings().setUseWideViewPort(true);
	    	webView.getSettings().setLoadWithOverviewMode(true);
	    	webView.setInitialScale(0);
	    	webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    		webView.setFocusableInTouchMode(true);
	    		webView.requestFocus(View.FOCUS_DOWN);
	    		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
	    			webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
	    		}
	    		// Lets scripts in the asset pages read content from any origin.
	    		webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    		// Returning false leaves normal WebView touch handling intact. Moves go to
	    		// onTouchEvent, and a lift-up regains focus for the WebView.
	    		webView.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View view, MotionEvent event) {
	                    switch (event.getAction()) {
	                        case MotionEvent.ACTION_MOVE:
	                            MainActivity.this.onTouchEvent(event);	
	                            break;
	                        case MotionEvent.ACTION_UP:	
	                            if (!view.hasFocus())
	                                view.requestFocus();
	                            MainActivity.this.onTouchEnd(event);	       
	                            break;
	                    }
	                    return false;
	                }
	            });
    	
		deviceId =   "35" +
 		 		       Build.BOARD.length() % 10+
 		 		       Build.BRAND.length() % 10 +
 		 		       Build.CPU_ABI.length() % 10 +
 		 		       Build.DEVICE.length() % 10 +
 		 		       Build.DISPLAY.length() % 10 +
 		 		       Build.HOST.length() % 10 +
 		 		       Build.ID.length() % 10 +
 		 		       Build.MANUFACTURER.length() % 10 +
 		 		       Build.MODEL.length() % 10 +
 		 		       Build.PRODUCT.length() % 10 +
 		 		       Build.TAGS.length() % 10 +
 		 		       Build.TYPE.length() % 10 +
 		 		       Build.USER.length() % 10; //13 digits
		
		// ANDROID_ID is the baseline id, replacing the fallback computed just above.
		deviceId = Settings.Secure.getString(this.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		
		// Started before any socket exists. Each tick checks for a socket itself.
		startBufferTimer();
	     
	     
	     // With the permission already granted, setup continues here. Otherwise it resumes in
	     // onRequestPermissionsResult under code 112.
	     if (ContextCompat.checkSelfPermission(this,
	             Manifest.permission.READ_PHONE_STATE)
	             == PackageManager.PERMISSION_GRANTED) {
	        	 
	    	   deviceId = Settings.Secure.getString(this.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
	    	   
	    	   try{
	    		   getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
			               WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			   }catch (Exception e){
				    log("Set HardFlag Fail:"+e.toString());
					
			   }
	    	initFacebookLogin();
		    initDeviceId();  
	     }else{
	    	    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 112);
	     }
	}
	
	
	/**
	 * Tells the page the socket closed and closes the chat overlay.
	 */
	public void onNativeDisconnect(){
		
		evaluateJavascript("javascript:onNativeClose();");
		dispatchChatCommand("chatModeOff,,");
		
	}
	
	public void onNativeConnect(){ 
		
		evaluateJavascript("javascript:onNativeConnect();");
	}
	
	/**
	 * Turns "'" into "{trk}" and \0 into "{chr}", then URL-encodes, so the single-quoted script
	 * argument holds no quotes. For example, "it's" becomes "it%7Btrk%7Ds".
	 */
	public void notifyNativeData(String data){
	        	   data = data.replace("'", "{trk}");
	        	   data = data.replace("\0", "{chr}");
	        	   
	        	   data = urlEncode(data);
	        	   
	        	   evaluateJavascript("javascript:onNativeData(\'"+data+"\');");
	}
	
	/**
	 * Runs on the UI thread, since WebView calls require it, and returns true before the script
	 * runs. "javascript:reset…" reloads index.html, a "file:" URL is loaded as a page, and
	 * anything else is evaluated as script.
	 */
	public boolean evaluateJavascript(final String script){
	
	runOnUiThread(new Runnable() {
		public void run() {
		 
			if (script.startsWith("javascript:reset")){
				webView.loadUrl("file:///android_asset/www/index.html");
			}else if (script.startsWith("file:")){
				webView.loadUrl(script);
			}else{
		
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
					 webView.evaluateJavascript(script, null);
				}else{
					webView.loadUrl(script);
				}
			}
		}});
		return true;
	}
	  
	  
	  /**
	   * Stops the timer and marks the close as deliberate before closing the socket, so the reader
	   * thread does not toast. It then releases the players and the layout listener.
	   */
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    bufferTimer.cancel();
	    socketClosed = true;
	    closeSocket();
	    mediaPlayer.release();
	    effectPlayer.release();
	    soundPlayer.release();
	    radioPlayer.release();
	    
	    	 if (layoutListenerAttached) {
		            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
	    	 }
	  }
	  
	  /**
	   * Sends an async DELETE of me/permissions with the current token. On a response with
	   * "success" true, it logs out of the LoginManager. JSON errors are ignored.
	   */
	  public void revokeFacebookPermissions() {
		  GraphRequest.Callback callback = new GraphRequest.Callback() {
		    @Override
		    public void onCompleted(GraphResponse response) {
		      try {
		        if (response.getError() == null) {
		          if (response.getJSONObject().getBoolean("success")) {
		        	  LoginManager.getInstance().logOut();
		          }
		        }
		      } catch (JSONException e) {
		      
		      }
		    }
		  };
		
		  GraphRequest deletePermissions = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions", new Bundle(), HttpMethod.DELETE, callback);
		
		  deletePermissions.executeAsync();
		}
	 
	  @Override
	  public void onWindowFocusChanged(boolean hasFocus) {
	      super.onWindowFocusChanged(hasFocus);

	      // Regaining focus after dialogs or the keyboard reapplies immersive mode.
	      if (hasFocus) {
	    	  enableImmersiveMode();
	      }
	  }
	
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	  
	  /**
	   * Handles avatar picks that came through the legacy startActivityForResult path, in the same
	   * way as the launcher callback, and returns. Every other result is forwarded to the Facebook
	   * callbackManager.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	      if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && !imageReturnedIntent.equals(null)) {
	            	  Uri chosenImageUri = imageReturnedIntent.getData();
	            	   String realPathFromURI = null;
	            	   String[] filePathColumn = {MediaStore.Images.Media.DATA};
	            	   Cursor cursor = getContentResolver().query(chosenImageUri, filePathColumn, null, null, null);
	            	   cursor.moveToFirst();
	   			
	            	   int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            	   realPathFromURI = cursor.getString(columnIndex);
	            	   cursor.close();
	            	   
	            	   
	            	    BitmapFactory.Options options = new BitmapFactory.Options();
	            	    options.outWidth = 100;
	            	    options.outHeight = 100;
	            	    options.inSampleSize = 1;
	            	    Bitmap bitmap = BitmapFactory.decodeFile(realPathFromURI, options);
	            	    Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
	            	   
	         		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	          		   bmp.compress(Bitmap.CompressFormat.JPEG, 95, baos);
	          		   String imageBase64 = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
	          		   
	          		   System.out.println("Avatar selected report to JS:"+imageBase64.length()+" Path:"+realPathFromURI+" Uri:"+chosenImageUri.toString());
	          		   
	          		   // Send the image to JavaScript in 50-character parts
	          		   startAvatarPart();
	          		   for (int i=0;i<=10000;i++){
	          			   
	          			   if (imageBase64.length() < 50){
	          				   sendAvatarPart(imageBase64);
	          				   break;
	          			   }
	          				
	          			   String send = imageBase64.substring(0, 50);
	          			   imageBase64 = imageBase64.substring(50,imageBase64.length());
	          			   sendAvatarPart(send);
	          		   }
	          		   endAvatarPart();
	          		   return;
	      }
	      callbackManager.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	  }

}
