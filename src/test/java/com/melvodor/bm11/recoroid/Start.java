package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: its launcher activity as Android opens it, and what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void mainScreen() {
		Activity main = new Host().launch();
		System.out.println(main.getClass().getSimpleName() + " shows:\n"
				+ Host.screen(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)));
	}
}
