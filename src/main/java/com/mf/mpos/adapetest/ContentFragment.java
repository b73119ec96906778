/*
 * Builds the fragment's view from layout markup held as an XML string rather than a compiled
 * resource. onCreateView wraps the string in a pull parser and hands it to the inflater, giving a
 * full-size RelativeLayout with a scrolling text area above a bottom retry button.
 */
package com.mf.mpos.adapetest;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContentFragment extends Fragment {
	
	/**
	 * Layout markup inflated at runtime. The ScrollView is anchored above the button by the
	 * button's id, and the button is pinned to the parent's bottom edge.
	 */
	String layoutXml =   "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<RelativeLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
			+"    android:layout_width=\"match_parent\""
			+"    android:layout_height=\"match_parent\" " 
			+" >"
			+"    <ScrollView"
			+"        android:id=\"@+id/scrollView1\""
			+"        android:layout_width=\"match_parent\""
			+"        android:layout_height=\"match_parent\""
			+"        android:layout_above=\"@+id/btnretry\""
			+"        android:layout_below=\"@+id/ratingBar1\""
			+"        android:layout_centerHorizontal=\"true\" >"
			+"        <TextView"
			+"            android:id=\"@+id/textView1\""
			+"            android:layout_width=\"match_parent\""
			+"            android:layout_height=\"wrap_content\""
			+"            android:text=\"@string/hello_world\" />"
			+"    </ScrollView>"
			+"    <Button"
			+"        android:id=\"@+id/btnretry\""
			+"        android:layout_width=\"match_parent\""
			+"        android:layout_height=\"wrap_content\""
			+"        android:layout_alignParentBottom=\"true\""
			+"        android:text=\"重试\" />"
			+"</RelativeLayout>";


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Parser creation and input binding are kept as separate steps, each printing its own
		// XmlPullParserException.
		XmlPullParser inputDom = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			inputDom=pullParserFactory.newPullParser();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		try {
			inputDom.setInput(new StringReader(layoutXml));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// The false flag means the container only supplies layout parameters, so the fragment
		// framework attaches the returned view itself.
		View root = inflater.inflate(inputDom, container, false);
	
		return root;
	}
	
	
}
