/*
 * Shows a FAQ page by reading an HTML raw resource into a scrollable TextView. onCreateView
 * inflates the layout and keeps the content view, then calls loadDoc, so the field must be set
 * before loadDoc runs.
 */
package com.braravel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braravel.R;
import com.braravel.until.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class FragmentFAQ extends BaseFragmentWithResponse {

	TextView m_contentView;

	public FragmentFAQ(Context context) {
		super(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_faq, container, false);

		m_contentView = (TextView) v.findViewById(R.id.faq_content);

		loadDoc();
		return v;
	}

	/**
	 * Scanner.next splits on whitespace, so the resource is rebuilt with one token per line;
	 * Html.fromHtml treats those newlines as ordinary spaces, so visible line breaks come only
	 * from the markup.
	 */
	private void loadDoc() {

		InputStream input = getResources().openRawResource(R.raw.faq);
		Scanner scan = new Scanner(input);
		StringBuffer buf = new StringBuffer();
		Logger.getLogger().d("input(" + input + ");scan( " + scan + ")");
		while (scan.hasNext()) {

			buf.append(scan.next()).append("\n");
			Logger.getLogger().d("read content(" + buf.length() + "); ");
		}

		scan.close();
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A scrolling movement method lets the TextView scroll its own text when the content is
		// longer than the view.
		m_contentView.setMovementMethod(new ScrollingMovementMethod());
		m_contentView
				.setText(Html.fromHtml(buf.toString(), null, null));

	}
}
