/*
 * Robolectric tests for the library's dialog fragments and its ZListView adapter. Each dialog test
 * opens an activity through FragmentStackTest.open and shows a ZDialogFragment subclass on that
 * activity's fragment manager. It then idles the main looper so the show transaction runs, clicks
 * the real AlertDialog buttons and checks what the listener received. The list test wraps a plain
 * ListView in ZListView and forces measure and layout so rows exist, then drives an item click, a
 * switch toggle and a data change.
 */
package com.velvivex.itofoolibrary.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.BaseReflectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZDialogAndListTest
{
	@Test
	public void okCancelButtonsReachTheListener()
	{
		FragmentActivity activity = FragmentStackTest.open("root").get();
		final ArrayList<String> clicks = new ArrayList<>();
		// One listener serves both dialogs, so the single clicks list records positive and
		// negative callbacks in the order they happen across the two dialogs.
		ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				clicks.add("ok");
			}

			@Override
			public void doNegativeClick()
			{
				clicks.add("cancel");
			}
		};
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				com.velvivex.itofoolibrary.R.string.app_name, "Delete?", listener);
		dlg.show(activity.getSupportFragmentManager(), "ask");
		// The show transaction runs only when the main looper is idled, so the dialog and its
		// message view are read after this call.
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) dlg.getDialog();
		assertEquals("Delete?", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled again so the work the click posts finishes before the second dialog is shown.
		ShadowLooper.idleMainLooper();

		ZDialogFragment.ZAlertOkCancelFragment dlg2 = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				com.velvivex.itofoolibrary.R.string.app_name, "Delete?", listener);
		// A different tag makes the second dialog a separate fragment rather than a lookup of the
		// first.
		dlg2.show(activity.getSupportFragmentManager(), "ask2");
		ShadowLooper.idleMainLooper();
		((AlertDialog) dlg2.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Exactly one callback per click, in click order: positive from the first dialog, then
		// negative from the second.
		assertEquals("[ok, cancel]", clicks.toString());
	}

	@Test
	public void textDialogHandsOnTheText()
	{
		FragmentActivity activity = FragmentStackTest.open("root").get();
		final String[] got = new String[1];
		ZDialogFragment.ZEditTextDialogFragment dlg = ZDialogFragment.ZEditTextDialogFragment.newInstance(
				com.velvivex.itofoolibrary.R.string.app_name, "Ann");
		dlg.setListener(new ZDialogFragment.OnTextDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick(String text)
			{
				got[0] = text;
			}

			@Override
			public void doNegativeClick()
			{
			}
		});
		dlg.show(activity.getSupportFragmentManager(), "name");
		ShadowLooper.idleMainLooper();
		AlertDialog shown = (AlertDialog) dlg.getDialog();
		((TextView) shown.findViewById(android.R.id.edit)).append(" Lee");
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Ann Lee", got[0]);
	}

	/**
	 * Row for the list test: it fills the inherited title and detail fields and records its detail
	 * string on click, so clicks can be checked by content.
	 */
	static class Row extends ZListView.ZListSingleLineItem
	{
		final ArrayList<String> clicks;

		Row(String detail, ArrayList<String> clicks)
		{
			mTitleId = com.velvivex.itofoolibrary.R.string.app_name;
			mDetail = detail;
			this.clicks = clicks;
		}

		@Override
		public void onClick()
		{
			clicks.add(mDetail);
		}
	}

	/**
	 * ListView creates child rows only during layout; an exact 480 by 800 size gives room for all
	 * three rows to become children.
	 */
	static void layout(ListView listView)
	{
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
	}

	@Test
	public void listShowsItemsAndReportsClicks()
	{
		BaseReflectActivity activity = FragmentStackTest.open("root").get();
		ListView listView = new ListView(activity);
		activity.setContentView(listView);
		final ArrayList<String> clicks = new ArrayList<>();
		ArrayList<ZListView.ZListItem> items = new ArrayList<>();
		items.add(new Row("first", clicks));
		items.add(new ZListView.ZListSwitchItem(com.velvivex.itofoolibrary.R.string.ok)
		{
			@Override
			public void onSwitchChange(boolean value)
			{
				clicks.add("switch " + value);
			}
		});
		items.add(new Row("third", clicks));
		ZListView zListView = new ZListView(listView, items, 1);
		layout(listView);

		// All three items fit, so child index equals item position.
		assertEquals(3, listView.getChildCount());
		View third = listView.getChildAt(2);
		// The row's tag holds the ViewHolder the adapter bound, so its detail text shows which
		// item now sits at position 2.
		assertEquals("third", ((ZListView.ZListSingleLineItem.ViewHolder) third.getTag()).detail.getText().toString());
		// performItemClick returns true only when an item click listener is set, and the click at
		// position 2 must reach the third Row's onClick.
		assertTrue(listView.performItemClick(third, 2, 2));
		assertEquals("[third]", clicks.toString());

		ZListView.ZListSwitchItem.ViewHolder sw = (ZListView.ZListSwitchItem.ViewHolder) listView.getChildAt(1).getTag();
		// The switch starts off, so the click turns it on and onSwitchChange receives true.
		sw.switchBtn.performClick();
		assertEquals("[third, switch true]", clicks.toString());

		items.remove(0);
		// The adapter is told about the removal before the new layout, so rows are rebound to the
		// shortened list.
		zListView.notifyDataSetChanged();
		layout(listView);
		assertEquals(2, listView.getChildCount());
		// The switch row took the first row's place, and the recycled rows show the items now there.
		assertEquals("third", ((ZListView.ZListSingleLineItem.ViewHolder) listView.getChildAt(1).getTag()).detail.getText().toString());
		// The ternary yields a message only when the switch item has no view, so assertNull fails
		// and reports that text exactly in that case.
		assertNull(items.get(0).getItemView() == null ? "switch row not shown" : null);
	}

	@Test
	public void progressHiddenBeforeItsShowHasRunStaysHidden()
	{
		FragmentActivity activity = FragmentStackTest.open("root").get();
		// Hide is called before the looper has run the show, so this checks that no fragment is
		// left under the tag once both have run.
		ZDialogFragment.ZProgressDialogFragment.showProgress(activity.getSupportFragmentManager(), "work", false);
		ZDialogFragment.ZProgressDialogFragment.hideProgress(activity.getSupportFragmentManager(), "work");
		ShadowLooper.idleMainLooper();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("work"));
	}
}
