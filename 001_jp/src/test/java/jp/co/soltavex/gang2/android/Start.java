/*
 * Builds chaos through Robolectric's full setup and prints its title and view tree, making no
 * assertions.
 */
package jp.co.soltavex.gang2.android;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Starts the game's main activity as Android would, and prints what it shows. */
@RunWith(GameTestRunner.class)
public class Start {

	@Test
	public void start() {
		chaos activity = Robolectric.buildActivity(chaos.class).setup().get();
		System.out.println("title: " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Prints one line per view, depth first: the class name, the resource entry name when the view
	 * has an id, and width x height. Each child is indented two spaces more than its parent.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName()
				+ (view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "")
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
