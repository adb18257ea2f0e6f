/*
 * Edits an event built from a named template. It reuses the arguments and target that
 * EventBaseFragment.newInstance builds and adds the template name to them; on save, writeTo puts
 * that name into the event JSON. The name comes from the arguments. For an existing event whose
 * arguments carry no name, it comes from the stored event JSON instead. The name also picks the
 * screen title through EventTemplate.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-defined event of one of the community's templates ("template", its name): when, and a
 * note. The title is the template's event name.
 */
public class TableFragment extends DefecateFragment {
	private static final String ARG_KEY_TEMPLATE = "template";
	private String mTemplate;

	/** One child's event of template (info null for a new one). */
	public static TableFragment newInstance(int babyId, ItofooProtocol.BabyEvent eventType, EventInformation info,
			GregorianCalendar date, Fragment target, String template) {
		// The EventBaseFragment built here is only used to prepare the arguments; withTemplate
		// moves them over to a TableFragment.
		return withTemplate(EventBaseFragment.newInstance(babyId, eventType, info, date, target), template);
	}

	/** A new event of template for every child of a batch. */
	public static TableFragment newInstance(String title, int[] babies, ItofooProtocol.BabyEvent eventType, String template) {
		return withTemplate(EventBaseFragment.newInstance(title, babies, eventType), template);
	}

	/** A table editor with the arguments and target of editor, and the template. */
	private static TableFragment withTemplate(EventBaseFragment editor, String template) {
		TableFragment fragment = new TableFragment();
		// The Bundle is taken over from the throwaway editor and the template is added to it; the
		// editor itself is not used again.
		Bundle args = editor.getArguments();
		args.putString(ARG_KEY_TEMPLATE, template);
		fragment.setArguments(args);
		// Carries over the target that EventBaseFragment.newInstance set, with request code 0.
		fragment.setTargetFragment(editor.getTargetFragment(), 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTemplate = getArguments().getString(ARG_KEY_TEMPLATE);
		// For an existing event opened without a template argument, this falls back to the saved
		// event's "template" field; mEventInfo is read only after super.onCreate has run.
		if (TextUtils.isEmpty(mTemplate) && mEventInfo != null) {
			mTemplate = Network.parseStringValue(mEventInfo._event, ARG_KEY_TEMPLATE, null);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no template name, the title stays as the base class left it.
		if (!TextUtils.isEmpty(mTemplate)) {
			setCustomTitle(EventTemplate.sInstance.getEventNameByName(mTemplate));
		}
	}

	@Override
	void writeTo(JSONObject event) throws JSONException {
		// If mTemplate is null, JSONObject.put removes the "template" key rather than storing a
		// value.
		event.put(ARG_KEY_TEMPLATE, mTemplate);
	}
}
