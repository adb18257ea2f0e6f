/*
 * Shows the replies to one event. query() asks PhotoCommentData for the comments of the
 * EventInformation found in the arguments, and its answer is handed to runOnResume, where show()
 * refills both mComments and the adapter from the result's "contents" array. The two lists stay
 * index-aligned, so a long-pressed row position maps straight to its JSON reply. Only the
 * signed-in user's own replies, matched by "userid", react to a long press: they ask for
 * confirmation, delete by "commentid" and "type", and then query again. onCreateView must run
 * before show(), because show() uses the adapter it creates.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The replies to an event (args "event_info"), each as "who: text", read from the server. A long
 * press on one's own reply deletes it.
 */
public class PhotoCommentDetailFragment extends ZFragment {
	ListView mListView;
	/**
	 * Raw reply objects, kept in the same order as mAdapter's strings so that one list position
	 * indexes both.
	 */
	private final ArrayList<JSONObject> mComments = new ArrayList<JSONObject>();
	private ArrayAdapter<String> mAdapter;

	/**
	 * The caller's fragment becomes the target fragment. args must carry the event under
	 * PhotoCommentFragment.ARG_KEY_EVENT_INFO, or query() loads nothing.
	 */
	public static PhotoCommentDetailFragment newInstance(Bundle args, Fragment target) {
		PhotoCommentDetailFragment fragment = new PhotoCommentDetailFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(target, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(inflater.getContext());
		mAdapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mComments because show() adds to both lists only for the same
				// non-null entries.
				final JSONObject comment = mComments.get(position);
				// A reply by another user is not consumed (false), so no dialog opens. optInt
				// gives 0 when "userid" is missing.
				if (comment.optInt("userid") != Network.getInstance().getUserId()) {
					return false;
				}
				ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.comment_suredelete_events2, new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
						// Once the delete answers, the list is read again from the server; result
						// and rc are not looked at here.
						PhotoCommentData.getInstance().deleteComment(comment.optInt("commentid"), comment.optString("type"), new Network.OnOpResult() {
							@Override
							public void onOpResult(long requestId, String command, JSONObject result, int rc) {
								query();
							}
						});
					}

					@Override
					public void doNegativeClick() {
					}
				}).show(getParentFragmentManager(), "deleteComment");
				// true consumes the long press, so no item click follows it.
				return true;
			}
		});
		return mListView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
		setCustomTitle(R.string.comment_detail);
		// Loads each time the view is created, so returning to this screen re-reads the replies.
		query();
	}

	private void query() {
		// Without an event there is no request and the list stays as it is.
		EventInformation info = requireArguments().getParcelable(PhotoCommentFragment.ARG_KEY_EVENT_INFO);
		if (info == null) {
			return;
		}
		PhotoCommentData.getInstance().queryComment(info._eventId, new Network.OnOpResult() {
			@Override
			public void onOpResult(long requestId, String command, final JSONObject result, final int rc) {
				// The update goes through runOnResume rather than touching the views directly from
				// the network callback.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						// A non-zero rc keeps the rows already shown.
						if (rc == 0) {
							show(result);
						}
					}
				});
			}
		});
	}

	private void show(JSONObject data) {
		// Both lists are cleared together to keep positions aligned. A null data or a missing
		// "contents" leaves the list empty.
		mComments.clear();
		mAdapter.clear();
		JSONArray contents = data == null ? null : data.optJSONArray("contents");
		for (int i = 0; contents != null && i < contents.length(); i++) {
			JSONObject comment = contents.optJSONObject(i);
			// Non-object entries are skipped in both lists at once. For example, contents [obj, 5,
			// obj] gives two rows, at positions 0 and 1.
			if (comment != null) {
				mComments.add(comment);
				// Row text is the name BabyUtility gives for the user id, then ": ", then
				// "content" (empty when absent).
				mAdapter.add(BabyUtility.getToddlerUserString(getActivity(), comment.optInt("userid")) + ": " + comment.optString("content"));
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
