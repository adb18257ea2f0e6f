/*
 * Lists the children from one questionnaire result, one row per entry. The factories put a title
 * (a resource id or a text) and the row type into the arguments, and putList stores the entries as
 * JSON strings, since a Bundle cannot hold JSONObject. onViewCreated parses them back with getList
 * and turns each into a row text with formatRow.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Who answered a questionnaire one way: the children of the answers
 * ({"babyid", "babyname", "event":{"questionnaire":{"intention":{...}}}}), with the family's numbers (join) or the
 * guardian's message where the answer has them.
 */
public class SurveyDetailFragment extends ZFragment {
	private static final String ARG_KEY_TITLE_ID = "title_id";
	private static final String ARG_KEY_TITLE = "title";
	private static final String ARG_KEY_TYPE = "type";
	private static final String ARG_KEY_LIST = "list";

	/** type: 0 join, 1 reject, 2 no answer, 3 chose (with the guardian's message). */
	public static SurveyDetailFragment newInstance(int titleId, int type, ArrayList<JSONObject> list) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_TITLE_ID, titleId);
		return create(args, type, list);
	}

	/** The children who chose one alternative (key) of a poll, titled with its text. */
	public static SurveyDetailFragment newInstance(String key, String text, int type, ArrayList<JSONObject> list) {
		// key is not stored; only text becomes the title.
		Bundle args = new Bundle();
		args.putString(ARG_KEY_TITLE, text);
		return create(args, type, list);
	}

	private static SurveyDetailFragment create(Bundle args, int type, ArrayList<JSONObject> list) {
		args.putInt(ARG_KEY_TYPE, type);
		putList(args, list);
		SurveyDetailFragment fragment = new SurveyDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.survey_list_bases, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		setBackButton();
		// A text title takes precedence over a resource id.
		if (args.getString(ARG_KEY_TITLE) != null) {
			setCustomTitle(args.getString(ARG_KEY_TITLE));
		} else if (args.getInt(ARG_KEY_TITLE_ID) != 0) {
			setCustomTitle(args.getInt(ARG_KEY_TITLE_ID));
		}
		int type = args.getInt(ARG_KEY_TYPE);
		ArrayList<String> rows = new ArrayList<String>();
		for (JSONObject entry : getList(args)) {
			rows.add(formatRow(entry, type));
		}
		((ListView) view.findViewById(R.id.listView)).setAdapter(
				new ArrayAdapter<String>(getActivity(), R.layout.listitem_text_bases, rows));
	}

	/** The children's entries, kept in args as their texts. */
	static void putList(Bundle args, ArrayList<JSONObject> list) {
		ArrayList<String> entries = new ArrayList<String>();
		if (list != null) {
			for (JSONObject obj : list) {
				// Each object is stored as its JSON text; a null list is stored as an empty one.
				entries.add(obj.toString());
			}
		}
		args.putStringArrayList(ARG_KEY_LIST, entries);
	}

	static ArrayList<JSONObject> getList(Bundle args) {
		ArrayList<JSONObject> entries = new ArrayList<JSONObject>();
		ArrayList<String> texts = args.getStringArrayList(ARG_KEY_LIST);
		if (texts != null) {
			for (String text : texts) {
				// Parsed back in stored order, so the rows follow the order of the list given to
				// the factory.
				entries.add(Network.parseJSONObject(text));
			}
		}
		return entries;
	}

	String formatRow(JSONObject entry, int type) {
		// A missing "babyname" gives an empty name.
		String name = Network.parseStringValue(entry, "babyname", "");
		JSONObject event = Network.parseJSONObjectValue(entry, "event");
		JSONObject intention = Network.parseJSONObjectValue(Network.parseJSONObjectValue(event, "questionnaire"), "intention");
		if (intention == null) {
			// An entry with no intention shows only the child's name.
			return name;
		}
		// Joiners show their counts, 0 when missing. For example, intention
		// {"adultnums":2,"babynums":1} gives the name with 2 and 1.
		if (type == 0) {
			return getString(R.string.bases_survey_join_detail, name,
					intention.optInt("adultnums"), intention.optInt("babynums"));
		}
		String note = intention.optString("note", null);
		// Other types append the note after ": "; a missing or empty note gives the name alone.
		return (note == null || note.isEmpty()) ? name : name + ": " + note;
	}
}
