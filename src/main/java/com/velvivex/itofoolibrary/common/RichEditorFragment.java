/*
 * Shows a full-screen RichEditor built in code and filled from its arguments. The result goes back
 * through the target fragment set by newInstance: on Done, the editor's HTML is passed to that
 * fragment and this fragment pops itself. When "editable" is false the content is shown with input
 * disabled and no Done button.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;

import jp.wasabeef.richeditor.RichEditor;

/**
 * A full-screen rich text editor. Its arguments: "title", "richcontent" (HTML), "placeholder" and
 * "editable". Done hands the HTML to the fragment that opened it and closes the editor.
 */
public class RichEditorFragment extends ZFragment
{
	public interface OnEditorRichTextListener
	{
		void onEditorRichText(String text);
	}

	private RichEditor mEditor;

	/**
	 * The type bound makes the caller pass a fragment that also implements the listener, so the
	 * target can receive the HTML.
	 */
	public static <T extends Fragment & OnEditorRichTextListener> RichEditorFragment newInstance(Bundle args, T listener)
	{
		RichEditorFragment fragment = new RichEditorFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(listener, 0);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mEditor = new RichEditor(inflater.getContext());
		// A view id lets Android save and restore the editor's view state.
		mEditor.setId(R.id.rich_editor);
		return mEditor;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// requireArguments throws if the fragment was made without arguments.
		Bundle args = requireArguments();
		String title = args.getString("title");
		setCustomTitle(title != null ? title : "");
		setBackButton();
		// A missing "editable" reads as false.
		boolean editable = args.getBoolean("editable");
		mEditor.setPlaceholder(args.getString("placeholder"));
		mEditor.setHtml(args.getString("richcontent"));
		mEditor.setInputEnabled(editable);
		if (editable)
		{
			setRightTextButton(R.string.done, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Fragment target = getTargetFragment();
					// The target is checked because it may not implement the listener; the editor
					// closes either way.
					if (target instanceof OnEditorRichTextListener)
					{
						((OnEditorRichTextListener) target).onEditorRichText(mEditor.getHtml());
					}
					popSelfFragment();
				}
			});
			mEditor.focusEditor();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Cleared so the fragment does not hold the destroyed view.
		mEditor = null;
		super.onDestroyView();
	}
}
