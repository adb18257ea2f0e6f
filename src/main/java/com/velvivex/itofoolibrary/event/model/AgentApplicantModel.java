/*
 * Child fragment with two labelled text fields whose values live in the public fields agentName
 * and applicantTitle. The parent sets the labels with setAgentApplicantId and the values with
 * setAgentApplicant, then calls flush to show the values in the fields; typing copies the text
 * back. The views exist only after onCreateView, so every method except setAgentApplicant needs
 * the view to have been created first.
 */
package com.velvivex.itofoolibrary.event.model;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.event.EventBaseFragment;

/**
 * Who asks on a child's behalf (agentName) and as what (applicantTitle), two labelled texts of an
 * event screen, as a child fragment. The screen sets the labels and values, then calls flush.
 */
public class AgentApplicantModel extends Fragment {
	public String agentName = "";
	public String applicantTitle = "";
	TextView mAgentLabel;
	TextView mApplicantLabel;
	EditText mAgentText;
	EditText mApplicantText;
	/**
	 * True only while flush is writing into the text fields, so the watchers do not copy the shown
	 * text back.
	 */
	private boolean mFlushing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mAgentLabel = new TextView(inflater.getContext());
		mAgentText = new EditText(inflater.getContext());
		mApplicantLabel = new TextView(inflater.getContext());
		mApplicantText = new EditText(inflater.getContext());
		layout.addView(mAgentLabel);
		layout.addView(mAgentText);
		layout.addView(mApplicantLabel);
		layout.addView(mApplicantText);
		mAgentText.addTextChangedListener(new EventBaseFragment.AfterTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// During flush the watcher skips the copy. The field already holds the value, and
				// a null value would otherwise become "".
				if (!mFlushing) {
					agentName = s.toString();
				}
			}
		});
		mApplicantText.addTextChangedListener(new EventBaseFragment.AfterTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!mFlushing) {
					applicantTitle = s.toString();
				}
			}
		});
		return layout;
	}

	/** The labels of the two texts. */
	public void setAgentApplicantId(int agentLabelId, int applicantLabelId) {
		mAgentLabel.setText(agentLabelId);
		mApplicantLabel.setText(applicantLabelId);
	}

	/**
	 * Only sets the fields; nothing on screen changes until flush is called.
	 */
	public void setAgentApplicant(String agent, String applicant) {
		agentName = agent;
		applicantTitle = applicant;
	}

	public void flush() {
		mFlushing = true;
		// Null values show as empty text, while the fields themselves stay null.
		mAgentText.setText(agentName == null ? "" : agentName);
		mApplicantText.setText(applicantTitle == null ? "" : applicantTitle);
		mFlushing = false;
	}

	public void setEditable(boolean editable) {
		mAgentText.setEnabled(editable);
		mApplicantText.setEnabled(editable);
	}
}
