package com.fenvedex.okeylite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/*
 * The start: runs MainActivity in Robolectric as a device would, and plays the WebView, the page and the person.
 * Each line of standard input is one of
 *   <JsBridge method> <arguments>   e.g. confirm socket.connect,,127.0.0.1,,7000 / downloadCache a.txt 600 <url>
 *   click <view id name> / type <view id name> <text> / back / signIn <token> <user id> (at Facebook's login screen)
 * It prints what the app hands the page, toasts, the chat panel's text and the activities it starts,
 * and exits at the end of its input. Usage: Start [port of the stand-in web server, for the code's fixed https URLs]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {
	// The stand-in web server's key and certificate (stubs/StandInServer.java makes them at its start)
	static final File STAND_IN_STORE = new File(System.getProperty("java.io.tmpdir"), "okey-standin.p12");
	static final char[] STORE_PASSWORD = "standin".toCharArray();

	public static void main(String[] args) throws Exception {
		// As in the tests (surefire's argLine): use the android-all jar that Maven resolved, fetch none
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (args.length > 0) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", args[0]);
		}
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1); // MainActivity's Timer thread never stops by itself
	}

	/* Plays the WebView: prints what it is handed, and finishes loading each page it is asked to load. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		@RealObject
		WebView view;

		@Implementation
		protected void loadUrl(final String url) {
			System.out.println("page: " + url);
			super.loadUrl(url);
			if (!url.startsWith("javascript:")) {
				new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(view, url));
			}
		}

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			System.out.println("page: " + script);
			super.evaluateJavascript(script, callback);
		}
	}

	MainActivity activity;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("0102")};
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Robolectric's MediaPlayer plays nothing unless told how long a source lasts
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// made here, in Robolectric's security providers, as the tests make theirs
		if (STAND_IN_STORE.exists()) {
			HttpsURLConnection.setDefaultSSLSocketFactory(tls(STAND_IN_STORE).getSocketFactory());
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int toasts = 0;
		String chat = "";
		while (true) {
			while (!looper.isIdle()) {
				looper.runOneTask();
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			String shown = ((TextView) activity.findViewById(R.id.editText1)).getText().toString();
			if (!shown.equals(chat)) {
				chat = shown;
				System.out.println("chat:\n" + chat);
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + started);
				if (started.getComponent() != null) {
					Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
				}
			}
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if (line != null) {
				play(line.trim());
			} else if (!reader.isAlive() && lines.isEmpty()) {
				return;
			}
		}
	}

	// Plays the page (a JsBridge call) or the person (a tap, typing, the back key, a Facebook sign-in)
	void play(String line) throws Exception {
		String[] words = line.split(" ", 3);
		if (words[0].equals("back")) {
			activity.onBackPressed();
		} else if (words[0].equals("click")) {
			activity.findViewById(viewId(words[1])).performClick();
		} else if (words[0].equals("type")) {
			((TextView) activity.findViewById(viewId(words[1]))).setText(words.length > 2 ? words[2] : "");
		} else if (words[0].equals("signIn")) {
			AccessToken.setCurrentAccessToken(new AccessToken(words[1], words[2], new Date(System.currentTimeMillis() + 3600_000)));
		} else {
			for (Method method : MainActivity.JsBridge.class.getMethods()) {
				if (method.getName().equals(words[0]) && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
					Class<?>[] types = method.getParameterTypes();
					String[] given = types.length == 0 ? new String[0] : line.substring(words[0].length()).trim().split(" ", types.length);
					Object[] arguments = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						arguments[i] = types[i] == long.class ? (Object) Long.parseLong(given[i]) : given[i];
					}
					Object returned = method.invoke(activity.jsBridge, arguments);
					if (returned != null) {
						System.out.println("returned: " + returned);
					}
					return;
				}
			}
			System.out.println("unknown: " + line);
		}
	}

	// TLS that serves with the store's key and trusts the store's certificate
	static SSLContext tls(File store) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory own = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		own.init(keys, STORE_PASSWORD);
		TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trusted.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(own.getKeyManagers(), trusted.getTrustManagers(), null);
		return tls;
	}

	int viewId(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
