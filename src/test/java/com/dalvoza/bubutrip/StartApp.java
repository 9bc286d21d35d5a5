/*
 * Plays one scripted session of the app under Robolectric, driven by system properties. It builds
 * the launch intent from the screen and extras properties and opens it through Phone. Each step
 * then acts on the current activity, which a "next" step may replace. Finally it prints what the
 * session produced and saves a screenshot. The head unit paired by a "headunit" step is kept until
 * the end, so its frames can be printed.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Starts the app as a phone would, in Robolectric, on the stand-in servers (README, "Start"):
 * the launcher, or -Dscreen=SomeActivity with -Dextras="key=text;key:int=5;key:long=5;key:list=1,2;key:array=1,2", then -Dsteps="..." played
 * as a user's taps (text:id=value, click:id, click:id/n, scroll:id, refresh:id, dialog:positive|negative|N, next, back, push:messageId,
 * location:lat,lng, headunit:name), then prints the visible texts, the intents that leave the app, the notifications and what the head
 * unit received, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Phone.ShadowHeadUnit.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before the intent is built or opened, so the servers are up when the activity is
		// created.
		StubServer.start();
		// The screen name is a simple class name in the app package; an unknown name makes
		// Class.forName throw, which fails the run.
		Intent intent = Phone.intent(Class.forName("com.dalvoza.bubutrip." + System.getProperty("screen", "MainActivity")));
		// An empty "extras" property splits to a single empty string, which the next line skips.
		for (String extra : System.getProperty("extras", "").split(";")) {
			if (extra.isEmpty()) continue;
			// Splits at the first '=' only, so a value may itself contain '='; an extra with no
			// '=' gives indexOf -1 and substring throws.
			String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
			if (key.endsWith(":int")) {
				// Strips the 4-character suffix, e.g. "seats:int=5" puts the int 5 under "seats".
				intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
			} else if (key.endsWith(":long")) {
				intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
			} else if (key.endsWith(":list")) {
				// ":list" yields an ArrayList<String> extra, while ":array" below yields a
				// String[]; "ids:list=1,2" gives ["1","2"] under "ids".
				intent.putStringArrayListExtra(key.substring(0, key.length() - 5), new ArrayList<>(java.util.Arrays.asList(value.split(","))));
			} else if (key.endsWith(":array")) {
				intent.putExtra(key.substring(0, key.length() - 6), value.split(","));
			} else {
				intent.putExtra(key, value);
			}
		}
		Activity activity = Phone.open(intent);
		BluetoothDevice headUnit = null;
		// With no "steps" property the split yields one empty step, whose empty verb falls to the
		// default case and does nothing.
		for (String step : System.getProperty("steps", "").split(";")) {
			// Splits at the first ':'. For example, "click:list/2" gives verb "click" and arg
			// "list/2", while "next" gives verb "next" and an empty arg.
			String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step, arg = step.substring(verb.length()).replaceFirst("^:", "");
			switch (verb) {
				case "text": Phone.type(Phone.view(activity, arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1)); break;
				case "click":
					String[] target = arg.split("/");
					View view = Phone.view(activity, target[0]);
					// With "/n" the n-th tappable view inside the named view is clicked instead of
					// the view itself.
					Phone.click(target.length > 1 ? Phone.tappable(view, Integer.parseInt(target[1])) : view);
					break;
				case "scroll": Phone.scroll(Phone.view(activity, arg)); break;
				case "refresh": Phone.refresh(Phone.view(activity, arg)); break;
				// The arg is "lat,lng", e.g. "25.03,121.56"; a missing part throws.
				case "location": Phone.location(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
				// Only the last paired head unit is kept for the output below.
				case "headunit": headUnit = Phone.pairHeadUnit(arg); break;
				case "dialog": Phone.tapDialog(arg); break;
				// A null from Phone.next leaves the current activity in place, so later steps
				// still act on it.
				case "next": Activity next = Phone.next(activity); if (next != null) activity = next; break;
				case "back": activity.onBackPressed(); Phone.idle(); break;
				case "push": Phone.push(activity, Long.parseLong(arg)); break;
				// Unknown verbs are ignored without error.
				default: break;
			}
		}
		System.out.println("== " + activity.getClass().getSimpleName());
		// Waiting happens before the texts are read, and only on a BluetoothActivity.
		if (headUnit != null && activity instanceof BluetoothActivity) {
			Phone.waitForHeadUnit(activity);
		}
		for (String text : Phone.texts(activity)) {
			System.out.println(text);
		}
		for (Intent out : Phone.outside()) {
			System.out.println("[intent] " + Phone.describe(out));
		}
		for (String notification : Phone.notifications()) {
			System.out.println("[notification] " + notification);
		}
		if (headUnit != null) {
			for (Phone.Frame frame : Phone.frames(headUnit)) {
				System.out.println("[head unit] " + frame);
			}
		}
		// The "screenshot" property overrides the default path.
		Phone.screenshot(activity, new File(System.getProperty("screenshot", "target/screen.png")));
	}

}
