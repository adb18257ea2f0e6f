/*
 * Builds every dialog in onCreateDialog from its argument Bundle, so texts, button ids, bounds and
 * layout ids come back after recreation, while listeners and sheet items live only in fields.
 * Factories pack titles and messages through texts and put: a resource id goes under key+"Id" and
 * a string under key, and text reads them back, preferring the id. ZButtonDialogFragment turns
 * these into an AlertDialog for its subclasses; the text, menu, sheet, layout, picker and progress
 * dialogs build their own. ZProgressDialogFragment keeps static per-tag maps of delayed and
 * not-yet-attached dialogs.
 */
package com.velvivex.itofoolibrary.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The library's dialogs. Listeners are held by the dialog object and are not kept when the
 * system recreates it.
 */
public class ZDialogFragment extends DialogFragment
{
	/**
	 * In ZButtonDialogFragment, doNegativeClick also comes from a cancel by back or an outside
	 * touch, not only from the Cancel button.
	 */
	public interface OnDialogButtonClickListener
	{
		void doPositiveClick();

		void doNegativeClick();
	}

	/**
	 * OK passes the field's text as it stands at the click; Cancel passes nothing, and a back
	 * cancel calls neither method.
	 */
	public interface OnTextDialogButtonClickListener
	{
		void doPositiveClick(String text);

		void doNegativeClick();
	}

	/**
	 * Called only when the wheel is cancelled by back, never when hideProgress dismisses it.
	 */
	public interface OnProgressCancelListener
	{
		void onCancel();
	}

	/**
	 * onCancel comes from any close without a chosen date: back, an outside touch or the Cancel
	 * button.
	 */
	public interface OnDatePickerFinishListener
	{
		/** month is zero-based, as in Calendar.MONTH. */
		void onDateSet(int year, int month, int day);

		void onCancel();
	}

	/** A menu listener that hears the index of the chosen item. */
	public static abstract class OnMenuClickListener implements DialogInterface.OnClickListener
	{
		public abstract void onClickItem(DialogInterface dialog, int which);

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			onClickItem(dialog, which);
		}
	}

	/** Shows a message with an OK button over the fragment. */
	public static void showAlert(Fragment fragment, int msgId, String tag)
	{
		// A fragment that is not added cannot resolve the string or give a fragment manager, so
		// the call is dropped without effect.
		if (fragment == null || !fragment.isAdded())
		{
			return;
		}
		showAlert(fragment, fragment.getString(msgId), tag);
	}

	public static void showAlert(Fragment fragment, String msg, String tag)
	{
		if (fragment == null || !fragment.isAdded())
		{
			return;
		}
		// The alert goes on the fragment's parent manager, beside the fragment itself.
		ZAlertViewFragment.newInstance(msg).show(fragment.getParentFragmentManager(), tag);
	}

	/**
	 * Reads a text that put stored: a nonzero key+"Id" wins and is resolved now, formatted with
	 * key+"Arg" when that is non-null (msgId with msgArg filling %1$s); otherwise the plain
	 * CharSequence under key, or null when neither was stored.
	 */
	static CharSequence text(Context context, Bundle args, String key)
	{
		int id = args.getInt(key + "Id", 0);
		if (id != 0)
		{
			String arg = args.getString(key + "Arg");
			return arg != null ? context.getString(id, arg) : context.getText(id);
		}
		return args.getCharSequence(key);
	}

	/**
	 * Each of title and message may be an Integer resource id, any other object kept as its
	 * string, or null to leave it out.
	 */
	static Bundle texts(Object title, Object msg)
	{
		Bundle args = new Bundle();
		put(args, "title", title);
		put(args, "msg", msg);
		return args;
	}

	/**
	 * An id of 0 is stored, but text treats 0 as no id and falls back to the plain entry, which is
	 * absent, so it returns null.
	 */
	static void put(Bundle args, String key, Object value)
	{
		if (value instanceof Integer)
		{
			args.putInt(key + "Id", (Integer) value);
		}
		else if (value != null)
		{
			args.putCharSequence(key, value.toString());
		}
	}

	/** Base of the alerts: a title, a message and up to two buttons that reach the listener. */
	public static class ZButtonDialogFragment extends ZDialogFragment
	{
		/**
		 * May be null; every button and onCancel check it before calling.
		 */
		OnDialogButtonClickListener mListener;

		public void setListener(OnDialogButtonClickListener listener)
		{
			mListener = listener;
		}

		int positiveText()
		{
			// okId 0, which every plain alert factory passes, falls back to R.string.ok.
			int id = requireArguments().getInt("okId", 0);
			return id != 0 ? id : R.string.ok;
		}

		/** 0 leaves the dialog with one button. */
		int negativeText()
		{
			return requireArguments().getInt("cancelId", 0);
		}

		/**
		 * Returned as a Builder rather than a Dialog so a subclass can add buttons before create,
		 * as ZAlertCopyFragment adds its neutral one.
		 */
		AlertDialog.Builder buildAlert()
		{
			Context context = requireContext();
			Bundle args = requireArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			CharSequence title = text(context, args, "title");
			// An empty or absent title is not set at all.
			if (!TextUtils.isEmpty(title))
			{
				builder.setTitle(title);
			}
			builder.setMessage(text(context, args, "msg"));
			builder.setPositiveButton(positiveText(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mListener != null)
					{
						mListener.doPositiveClick();
					}
				}
			});
			// The second button exists only for a nonzero cancelId; ZAlertViewFragment and the
			// other single-button factories pass 0.
			if (negativeText() != 0)
			{
				builder.setNegativeButton(negativeText(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mListener != null)
						{
							mListener.doNegativeClick();
						}
					}
				});
			}
			return builder;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			return buildAlert().create();
		}

		/**
		 * A cancel by back or an outside touch presses no button; it is mapped to doNegativeClick,
		 * so even a one-button alert's listener hears it.
		 */
		@Override
		public void onCancel(@NonNull DialogInterface dialog)
		{
			super.onCancel(dialog);
			if (mListener != null)
			{
				mListener.doNegativeClick();
			}
		}

		/**
		 * Shared by all alert factories: the button ids go into args before setArguments so they
		 * survive recreation, while the listener is set on the field only; the dialog comes back
		 * typed as its own subclass.
		 */
		static <T extends ZButtonDialogFragment> T create(T dialog, Bundle args, int okId, int cancelId, OnDialogButtonClickListener listener)
		{
			args.putInt("okId", okId);
			args.putInt("cancelId", cancelId);
			dialog.setArguments(args);
			dialog.mListener = listener;
			return dialog;
		}
	}

	/** A message with OK. */
	public static class ZAlertViewFragment extends ZButtonDialogFragment
	{
		public static ZAlertViewFragment newInstance(int msgId)
		{
			return create(new ZAlertViewFragment(), texts(null, msgId), 0, 0, null);
		}

		public static ZAlertViewFragment newInstance(String msg)
		{
			return create(new ZAlertViewFragment(), texts(null, msg), 0, 0, null);
		}
	}

	/** A message with OK; the listener hears OK. */
	public static class ZAlertDialogFragment extends ZButtonDialogFragment
	{
		public static ZAlertDialogFragment newInstance(int msgId, OnDialogButtonClickListener listener)
		{
			return create(new ZAlertDialogFragment(), texts(null, msgId), 0, 0, listener);
		}

		/**
		 * The message with OK; a url, when given, fills the message's %1$s. Its type is Object so
		 * that newInstance(msgId, null) means the more specific listener form above.
		 */
		public static ZAlertDialogFragment newInstance(int msgId, Object url)
		{
			Bundle args = texts(null, msgId);
			if (url != null)
			{
				// Stored as msgArg so text formats msgId with it; a non-null url is rendered
				// through toString.
				args.putString("msgArg", url.toString());
			}
			return create(new ZAlertDialogFragment(), args, 0, 0, null);
		}

		public static ZAlertDialogFragment newInstance(String msg, OnDialogButtonClickListener listener)
		{
			return create(new ZAlertDialogFragment(), texts(null, msg), 0, 0, listener);
		}
	}

	/** A titled message with OK. */
	public static class ZAlertFragment extends ZButtonDialogFragment
	{
		public static ZAlertFragment newInstance(String title, String msg)
		{
			return create(new ZAlertFragment(), texts(title, msg), 0, 0, null);
		}
	}

	/** A titled message with OK and a button that copies the message. */
	public static class ZAlertCopyFragment extends ZButtonDialogFragment
	{
		public static ZAlertCopyFragment newInstance(String title, String msg)
		{
			return create(new ZAlertCopyFragment(), texts(title, msg), 0, 0, null);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Read once here so the copy button copies exactly the message buildAlert shows,
			// formatted argument included.
			final CharSequence msg = text(requireContext(), requireArguments(), "msg");
			return buildAlert().setNeutralButton(R.string.copy, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The neutral button closes the dialog after copying, as every AlertDialog
					// button does.
					ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText(null, msg));
				}
			}).create();
		}
	}

	/** A message with a given action button and Cancel. */
	public static class ZAlertMsgButtonFragment extends ZButtonDialogFragment
	{
		public static ZAlertMsgButtonFragment newInstance(int msgId, int buttonId, OnDialogButtonClickListener listener)
		{
			// buttonId takes the OK slot; both Cancel and a back cancel reach doNegativeClick.
			return create(new ZAlertMsgButtonFragment(), texts(null, msgId), buttonId, R.string.cancel, listener);
		}
	}

	/** A message with OK and Cancel. */
	public static class ZConfirmDialogFragment extends ZButtonDialogFragment
	{
		public static ZConfirmDialogFragment newInstance(int msgId, OnDialogButtonClickListener listener)
		{
			return create(new ZConfirmDialogFragment(), texts(null, msgId), R.string.ok, R.string.cancel, listener);
		}
	}

	/** A titled message with OK and Cancel, or with the given button texts. */
	public static class ZAlertOkCancelFragment extends ZButtonDialogFragment
	{
		public static ZAlertOkCancelFragment newInstance(int titleId, int msgId, OnDialogButtonClickListener listener)
		{
			return newInstance(titleId, msgId, R.string.ok, R.string.cancel, listener);
		}

		public static ZAlertOkCancelFragment newInstance(int titleId, String msg, OnDialogButtonClickListener listener)
		{
			return newInstance(titleId, msg, R.string.ok, R.string.cancel, listener);
		}

		/** The message is msgId formatted with arg. */
		public static ZAlertOkCancelFragment newInstance(int titleId, int msgId, String arg, OnDialogButtonClickListener listener)
		{
			// Both title and message are ids; a null arg still puts the key, but getString then
			// gives null and text uses the unformatted getText.
			Bundle args = texts(titleId, msgId);
			args.putString("msgArg", arg);
			return create(new ZAlertOkCancelFragment(), args, R.string.ok, R.string.cancel, listener);
		}

		public static ZAlertOkCancelFragment newInstance(int titleId, int msgId, int okId, int cancelId, OnDialogButtonClickListener listener)
		{
			return create(new ZAlertOkCancelFragment(), texts(titleId, msgId), okId, cancelId, listener);
		}

		public static ZAlertOkCancelFragment newInstance(int titleId, String msg, int okId, int cancelId, OnDialogButtonClickListener listener)
		{
			return create(new ZAlertOkCancelFragment(), texts(titleId, msg), okId, cancelId, listener);
		}

		public static ZAlertOkCancelFragment newInstance(String title, String msg, int okId, int cancelId, OnDialogButtonClickListener listener)
		{
			return create(new ZAlertOkCancelFragment(), texts(title, msg), okId, cancelId, listener);
		}
	}

	/** A text field with OK and Cancel; OK hands on the text. */
	public static class ZEditTextDialogFragment extends ZDialogFragment
	{
		OnTextDialogButtonClickListener mListener;
		/**
		 * Kept so filters set before onCreateDialog are applied once the field is built.
		 */
		InputFilter[] mFilters;
		/**
		 * Null until onCreateDialog runs, and replaced by a new EditText each time the dialog is
		 * built.
		 */
		EditText mEditText;

		public static ZEditTextDialogFragment newInstance(int titleId, String text)
		{
			return newInstance(titleId, text, null);
		}

		public static ZEditTextDialogFragment newInstance(int titleId, String text, String hint)
		{
			ZEditTextDialogFragment dialog = new ZEditTextDialogFragment();
			Bundle args = texts(titleId, null);
			args.putString("text", text);
			args.putString("hint", hint);
			dialog.setArguments(args);
			return dialog;
		}

		/** The field takes input of the type (e.g. InputType.TYPE_CLASS_PHONE). */
		public static ZEditTextDialogFragment newInstance(int titleId, String text, int inputType)
		{
			// The call above has set the arguments, so getArguments is not null here.
			ZEditTextDialogFragment dialog = newInstance(titleId, text, null);
			dialog.getArguments().putInt("inputType", inputType);
			return dialog;
		}

		public void setListener(OnTextDialogButtonClickListener listener)
		{
			mListener = listener;
		}

		public void setInputFilters(InputFilter[] filters)
		{
			// Works before or after the dialog is built: the field is stored for onCreateDialog
			// and applied at once to an existing EditText.
			mFilters = filters;
			if (mEditText != null)
			{
				mEditText.setFilters(filters);
			}
		}

		/**
		 * The base dialog is always single-line; ZTextDialogFragment overrides this to read its
		 * argument.
		 */
		boolean singleLine()
		{
			return true;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Context context = requireContext();
			Bundle args = requireArguments();
			mEditText = new EditText(context);
			// A fixed id lets the field's state be saved with the dialog's views; the preset text
			// below is set only when savedInstanceState is null so it does not overwrite restored
			// typing.
			mEditText.setId(android.R.id.edit);
			mEditText.setSingleLine(singleLine());
			if (mFilters != null)
			{
				mEditText.setFilters(mFilters);
			}
			mEditText.setHint(args.getString("hint"));
			// Tested with containsKey because only the inputType factory puts the key; without it
			// the EditText keeps its own input type.
			if (args.containsKey("inputType"))
			{
				mEditText.setInputType(args.getInt("inputType"));
			}
			String value = args.getString("text");
			if (value != null && savedInstanceState == null)
			{
				mEditText.setText(value);
				// Puts the cursor after the last character of the preset text.
				mEditText.setSelection(mEditText.getText().length());
			}
			FrameLayout frame = new FrameLayout(context);
			// 20 dp converted to pixels: at density 2.0, pad is 40, giving 40 px at the sides and
			// 20 px at the top.
			int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
			frame.setPadding(pad, pad / 2, pad, 0);
			frame.addView(mEditText);
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(frame);
			CharSequence title = text(context, args, "title");
			if (!TextUtils.isEmpty(title))
			{
				builder.setTitle(title);
			}
			CharSequence msg = text(context, args, "msg");
			if (!TextUtils.isEmpty(msg))
			{
				builder.setMessage(msg);
			}
			// Reads the field at click time, so the listener gets the text after any filters and
			// edits.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mListener != null)
					{
						mListener.doPositiveClick(mEditText.getText().toString());
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mListener != null)
					{
						mListener.doNegativeClick();
					}
				}
			});
			return builder.create();
		}
	}

	/** A titled text field with a message; singleLine false lets the text run over lines. */
	public static class ZTextDialogFragment extends ZEditTextDialogFragment
	{
		public static ZTextDialogFragment newInstance(int titleId, int msgId, String text, boolean singleLine, OnTextDialogButtonClickListener listener)
		{
			ZTextDialogFragment dialog = new ZTextDialogFragment();
			// A msgId of 0 becomes null so no message is stored; a titleId of 0 is stored, and
			// text then finds no title and the builder skips it.
			Bundle args = texts(titleId, msgId == 0 ? null : msgId);
			args.putString("text", text);
			args.putBoolean("singleLine", singleLine);
			dialog.setArguments(args);
			dialog.mListener = listener;
			return dialog;
		}

		@Override
		boolean singleLine()
		{
			// newInstance always puts the flag; without it getBoolean gives false, a multi-line
			// field.
			return requireArguments().getBoolean("singleLine");
		}
	}

	/** A list of items; the listener hears the index of the chosen one. */
	public static class MenuDialogFragment extends ZDialogFragment
	{
		/**
		 * Any DialogInterface.OnClickListener, such as OnMenuClickListener; it may be null, and
		 * then choosing an item only closes the menu.
		 */
		DialogInterface.OnClickListener mListener;

		public static MenuDialogFragment newInstance(String title, int arrayId, DialogInterface.OnClickListener listener)
		{
			Bundle args = texts(title, null);
			args.putInt("arrayId", arrayId);
			return create(args, listener);
		}

		public static MenuDialogFragment newInstance(int titleId, int arrayId, DialogInterface.OnClickListener listener)
		{
			// titleId 0 means no title, since null makes put store nothing.
			Bundle args = texts(titleId == 0 ? null : titleId, null);
			args.putInt("arrayId", arrayId);
			return create(args, listener);
		}

		public static MenuDialogFragment newInstance(int titleId, int[] itemIds, DialogInterface.OnClickListener listener)
		{
			Bundle args = texts(titleId == 0 ? null : titleId, null);
			args.putIntArray("itemIds", itemIds);
			return create(args, listener);
		}

		public static MenuDialogFragment newInstance(int titleId, CharSequence[] items, DialogInterface.OnClickListener listener)
		{
			Bundle args = texts(titleId == 0 ? null : titleId, null);
			args.putCharSequenceArray("items", items);
			return create(args, listener);
		}

		static MenuDialogFragment create(Bundle args, DialogInterface.OnClickListener listener)
		{
			MenuDialogFragment dialog = new MenuDialogFragment();
			dialog.setArguments(args);
			dialog.mListener = listener;
			return dialog;
		}

		/**
		 * Picks the source by what the factory stored: an explicit items array first, then itemIds
		 * resolved one by one, and otherwise the arrayId text array.
		 */
		CharSequence[] items(Context context)
		{
			Bundle args = requireArguments();
			if (args.containsKey("items"))
			{
				return args.getCharSequenceArray("items");
			}
			int[] ids = args.getIntArray("itemIds");
			if (ids == null)
			{
				return context.getResources().getTextArray(args.getInt("arrayId"));
			}
			CharSequence[] items = new CharSequence[ids.length];
			for (int i = 0; i < ids.length; i++)
			{
				items[i] = context.getText(ids[i]);
			}
			return items;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Context context = requireContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			CharSequence title = text(context, requireArguments(), "title");
			if (!TextUtils.isEmpty(title))
			{
				builder.setTitle(title);
			}
			// which is the chosen item's index in the array returned by items.
			builder.setItems(items(context), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mListener != null)
					{
						mListener.onClick(dialog, which);
					}
				}
			});
			return builder.create();
		}
	}

	/** A sheet of coloured items at the bottom of the screen with Cancel under them. */
	public static class BottomMenuDialog extends ZDialogFragment
	{
		public interface OnSheetItemClickListener
		{
			void onClick(int which);
		}

		public enum SheetItemColor
		{
			/**
			 * ARGB values passed straight to setTextColor.
			 */
			Blue(0xFF037BFF), Red(0xFFFD4A2E);

			final int color;

			SheetItemColor(int color)
			{
				this.color = color;
			}
		}

		static class SheetItem
		{
			final String name;
			final SheetItemColor color;
			final OnSheetItemClickListener listener;

			SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener)
			{
				this.name = name;
				this.color = color;
				this.listener = listener;
			}
		}

		/**
		 * Filled by addSheetItem after newInstance and held only in this object, so a sheet
		 * recreated by the system has no items and shows only Cancel.
		 */
		final ArrayList<SheetItem> mItems = new ArrayList<>();

		public static BottomMenuDialog newInstance()
		{
			return new BottomMenuDialog();
		}

		/** which is the index of the item, from 0 in the order added. */
		public BottomMenuDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener)
		{
			// A null colour becomes Blue; returning this lets calls be chained.
			mItems.add(new SheetItem(name, color == null ? SheetItemColor.Blue : color, listener));
			return this;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Context context = requireContext();
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			list.setBackgroundColor(Color.WHITE);
			for (int i = 0; i < mItems.size(); i++)
			{
				final SheetItem item = mItems.get(i);
				// Copied per pass so each row's click hands on its own index.
				final int which = i;
				TextView tv = sheetText(context, item.name, item.color.color, density);
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (item.listener != null)
						{
							item.listener.onClick(which);
						}
						// The item's listener runs first, then the sheet closes whether or not a
						// listener was given.
						dismiss();
					}
				});
				list.addView(tv);
			}
			TextView cancel = sheetText(context, context.getString(R.string.cancel), Color.DKGRAY, density);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			list.addView(cancel);
			// A plain untitled Dialog whose window is pinned to the bottom and stretched to the
			// full width once the content is set.
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(list);
			Window window = dialog.getWindow();
			if (window != null)
			{
				window.setGravity(Gravity.BOTTOM);
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			return dialog;
		}

		static TextView sheetText(Context context, String text, int color, float density)
		{
			TextView tv = new TextView(context);
			tv.setText(text);
			tv.setTextColor(color);
			tv.setTextSize(18);
			tv.setGravity(Gravity.CENTER);
			// 48 dp minimum row height in pixels; the text size 18 is in sp, setTextSize's default
			// unit.
			tv.setMinHeight((int) (48 * density));
			return tv;
		}
	}

	/** A dialog made of a layout; the listener hears clicks on each of its views that has an id. */
	public static class CustomViewDialog extends ZDialogFragment
	{
		public interface OnGetView
		{
			void onGetView(View view);
		}

		View.OnClickListener mListener;
		OnGetView mOnGetView;

		public static CustomViewDialog newInstance(int layoutId)
		{
			CustomViewDialog dialog = new CustomViewDialog();
			Bundle args = new Bundle();
			args.putInt("layoutId", layoutId);
			dialog.setArguments(args);
			return dialog;
		}

		public void setListener(View.OnClickListener listener)
		{
			mListener = listener;
		}

		public void setOnGetView(OnGetView onGetView)
		{
			mOnGetView = onGetView;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Context context = requireContext();
			// Inflated with a null root, so the layout's root keeps no layout_ attributes from a
			// parent.
			View view = LayoutInflater.from(context).inflate(requireArguments().getInt("layoutId"), null);
			// Click listeners are wired before onGetView, so the callback can replace any of them
			// on the views it gets.
			setClickListener(view);
			if (mOnGetView != null)
			{
				mOnGetView.onGetView(view);
			}
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			return dialog;
		}

		/**
		 * Walks the tree depth-first; any view with an id that is clickable or a TextView, Buttons
		 * included, gets a listener forwarding to mListener. mListener is read at click time, so
		 * setListener may come after the dialog is built.
		 */
		void setClickListener(View view)
		{
			if (view.getId() != View.NO_ID && (view.isClickable() || view instanceof TextView))
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mListener != null)
						{
							mListener.onClick(v);
						}
					}
				});
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++)
				{
					setClickListener(group.getChildAt(i));
				}
			}
		}
	}

	/** A date picker between optional bounds. */
	public static class ZDatePickerFragment extends ZDialogFragment
	{
		OnDatePickerFinishListener mListener;
		/**
		 * Set by OK before the dialog closes, so onDismiss can tell a chosen date from a back, an
		 * outside touch or Cancel.
		 */
		boolean mDateSet;

		public static ZDatePickerFragment newInstance(GregorianCalendar date, GregorianCalendar minDate, GregorianCalendar maxDate, OnDatePickerFinishListener listener)
		{
			ZDatePickerFragment dialog = new ZDatePickerFragment();
			Bundle args = new Bundle();
			// A null date starts at now; the time is stored as epoch millis and turned back into
			// fields in the device's time zone.
			args.putLong("date", (date != null ? date : new GregorianCalendar()).getTimeInMillis());
			if (minDate != null)
			{
				args.putLong("minDate", minDate.getTimeInMillis());
			}
			if (maxDate != null)
			{
				args.putLong("maxDate", maxDate.getTimeInMillis());
			}
			dialog.setArguments(args);
			dialog.mListener = listener;
			return dialog;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle args = requireArguments();
			GregorianCalendar date = new GregorianCalendar();
			date.setTimeInMillis(args.getLong("date"));
			DatePickerDialog dialog = new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
				{
					mDateSet = true;
					if (mListener != null)
					{
						mListener.onDateSet(year, month, dayOfMonth);
					}
				}
			}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			// Bounds are applied only when the factory was given them.
			if (args.containsKey("minDate"))
			{
				dialog.getDatePicker().setMinDate(args.getLong("minDate"));
			}
			if (args.containsKey("maxDate"))
			{
				dialog.getDatePicker().setMaxDate(args.getLong("maxDate"));
			}
			return dialog;
		}

		@Override
		public void onDismiss(@NonNull DialogInterface dialog)
		{
			super.onDismiss(dialog);
			// Calls onCancel only when no date was chosen before this dismissal.
			if (!mDateSet && mListener != null)
			{
				mListener.onCancel();
			}
		}
	}

	/** A time picker that starts at the given time. */
	public static class TimePickerFragment extends ZDialogFragment
	{
		TimePickerDialog.OnTimeSetListener mListener;

		public static TimePickerFragment newInstance(GregorianCalendar time, TimePickerDialog.OnTimeSetListener listener)
		{
			TimePickerFragment dialog = new TimePickerFragment();
			Bundle args = new Bundle();
			// A null time starts at now; only the hour and minute are used.
			args.putLong("time", (time != null ? time : new GregorianCalendar()).getTimeInMillis());
			dialog.setArguments(args);
			dialog.mListener = listener;
			return dialog;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			GregorianCalendar time = new GregorianCalendar();
			time.setTimeInMillis(requireArguments().getLong("time"));
			// Uses the device's 12- or 24-hour setting; there is no cancel callback for this
			// picker.
			return new TimePickerDialog(requireContext(), mListener, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(requireContext()));
		}
	}

	/** A spinning wheel shown under a tag while work runs. */
	public static class ZProgressDialogFragment extends ZDialogFragment
	{
		/**
		 * Main-looper handler that runs the delayed shows for every tag.
		 */
		private static final Handler sHandler = new Handler(Looper.getMainLooper());
		/**
		 * At most one scheduled show per tag, kept so a later request or a hide can take it off
		 * sHandler.
		 */
		private static final HashMap<String, Runnable> sDelayed = new HashMap<>();
		/** Shown dialogs whose show transaction has not run yet, so findFragmentByTag cannot see them. */
		private static final HashMap<String, ZProgressDialogFragment> sPending = new HashMap<>();

		OnProgressCancelListener mCancelListener;

		public static void showProgress(FragmentManager fm, String tag, boolean cancelable)
		{
			show(fm, tag, cancelable, null);
		}

		public static void showProgress(FragmentManager fm, String tag, OnProgressCancelListener listener)
		{
			show(fm, tag, true, listener);
		}

		static void show(FragmentManager fm, String tag, boolean cancelable, OnProgressCancelListener listener)
		{
			// Skips when state is saved, since show commits a transaction that would then throw,
			// and when this tag is already added or still pending, so repeated calls give one
			// wheel per tag.
			if (fm == null || fm.isStateSaved() || fm.findFragmentByTag(tag) != null || sPending.containsKey(tag))
			{
				return;
			}
			ZProgressDialogFragment dialog = new ZProgressDialogFragment();
			dialog.setCancelable(cancelable);
			dialog.mCancelListener = listener;
			dialog.show(fm, tag);
			// show only queues its transaction, so the dialog waits in sPending until onAttach
			// removes it.
			sPending.put(tag, dialog);
		}

		public static void hideProgress(FragmentManager fm, String tag)
		{
			if (fm == null)
			{
				return;
			}
			// The pending entry is taken first so a dialog whose show has not run yet can still be
			// found and dismissed; dismissAllowingStateLoss still works after state is saved.
			Fragment pending = sPending.remove(tag);
			Fragment f = fm.findFragmentByTag(tag);
			if (f == null)
			{
				f = pending;
			}
			if (f instanceof DialogFragment)
			{
				((DialogFragment) f).dismissAllowingStateLoss();
			}
		}

		/** Shows the progress only if the work is still running after delay milliseconds. */
		public static void showProgressDelay(final Fragment fragment, final String tag, final boolean cancelable, long delay)
		{
			// Replaces any earlier delayed show for this tag, so only the latest delay counts.
			cancelDelayed(tag);
			Runnable show = new Runnable()
			{
				@Override
				public void run()
				{
					// Removed as it runs, so a later cancelDelayed finds nothing to remove.
					sDelayed.remove(tag);
					// The fragment may have gone while waiting; then nothing is shown.
					if (fragment.isAdded())
					{
						showProgress(fragment.getParentFragmentManager(), tag, cancelable);
					}
				}
			};
			sDelayed.put(tag, show);
			// With delay 500 the wheel appears only if hideDelayedProgress has not run for this
			// tag within 500 ms.
			sHandler.postDelayed(show, delay);
		}

		public static void hideDelayedProgress(FragmentManager fm, String tag)
		{
			// Both steps are needed, because the show may still be waiting on sHandler or may
			// already have run.
			cancelDelayed(tag);
			hideProgress(fm, tag);
		}

		static void cancelDelayed(String tag)
		{
			Runnable pending = sDelayed.remove(tag);
			if (pending != null)
			{
				sHandler.removeCallbacks(pending);
			}
		}

		@Override
		public void onAttach(@NonNull Context context)
		{
			super.onAttach(context);
			// Once attached, findFragmentByTag can see the dialog, so its pending entry is
			// dropped.
			sPending.values().remove(this);
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Dialog dialog = new Dialog(requireContext());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(new ProgressBar(requireContext()));
			// Back cancels only when cancelable is true; outside touches never cancel.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onCancel(@NonNull DialogInterface dialog)
		{
			super.onCancel(dialog);
			// Only showProgress with a listener sets this, and that form is always cancelable.
			if (mCancelListener != null)
			{
				mCancelListener.onCancel();
			}
		}
	}
}
