/*
 * Drives the editor for a "needs" event: a list of options that can each be checked with an
 * amount, a free-text "else" row, a header switch for whether a reply is needed, and a footer that
 * shows whether a reply has arrived. resetUI builds a fresh UIAggregateNeed and runs parse,
 * initWidget, flush and updateRelationShip in that order. parse fills the option list and the
 * reply unit from the stored event. initWidget attaches the inflated header and footer to the
 * list. writeTo serialises the checked names, their amounts and the reply fields back into the
 * event JSON, and also stores the switch state as the default for new events.
 */
package com.velvivex.toddlercare.event;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.toddlercare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class NeedsFragment extends AENEventFragment
{
	@Override
	public void setEventEditable()
	{
		super.setEventEditable();
		// An event whose JSON already carries "replyrelation" has been answered, so it stays
		// read-only even when the base class would allow editing.
		if (mEventEditable && isEventHasReplyed())
		{
			mEventEditable = false;
		}
	}

	private boolean isEventHasReplyed()
	{
		return (mEventInfo != null && mEventInfo._event != null
				&& mEventInfo._event.has("replyrelation"));
	}

	@Override
	protected void resetUI()
	{
		// The previous aggregate's header and footer are detached first, because initWidget below
		// adds a new pair to the list view.
		if (mCurrentData != null && mCurrentData instanceof UIAggregateNeed)
		{
			((UIAggregateNeed) mCurrentData).removeHeaderAndFooterBeforeResetUI();
		}
		// The order matters: parse must fill arrList and the reply flags before initWidget and
		// flush read them, and updateRelationShip needs the widgets to exist.
		mCurrentData = new UIAggregateNeed();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}

	public class UIAggregateNeed extends UIAggregate
	{
		public Unit_IfNeedReply unitIfNeedReply = new Unit_IfNeedReply();

		public UIAggregateNeed()
		{
			super();
			unitListView = new MultiCheckedWithAmountElseListView();
		}

		@Override
		public void parse(EventInformation info)
		{
			super.parse(info);
			unitIfNeedReply.parse(info);
		}

		@Override
		public void initWidget(View view)
		{
			super.initWidget(view);
			LayoutInflater inflater = getActionBarBaseActivity().getLayoutInflater();
			View headerView = inflater.inflate(R.layout.event_needs_layout_top, null);
			View footerView = inflater.inflate(R.layout.event_needs_layout_bottom, null);
			unitIfNeedReply.initWidget(headerView, footerView);
			// Because of these views the list's positions are offset by the header count, which
			// onItemClick and showView subtract.
			unitListView.listView.addHeaderView(headerView);
			unitListView.listView.addFooterView(footerView);
		}

		public void removeHeaderAndFooterBeforeResetUI()
		{
			unitListView.listView.removeHeaderView(unitIfNeedReply.headerView);
			unitListView.listView.removeFooterView(unitIfNeedReply.footerView);
		}

		@Override
		public void flush()
		{
			super.flush();
			unitIfNeedReply.flush();
		}

		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
			unitIfNeedReply.updateRelationShip();
			if (mEventEditable)
			{
				MultiCheckedWithAmountElseListView innerListView = (MultiCheckedWithAmountElseListView) unitListView;
				// The send button is enabled only when at least one option has an amount or the
				// "else" text is non-empty.
				enableRightTextButton(innerListView.mapCheckedAmount.size() > 0
						|| !TextUtils.isEmpty(unitListView.unitListItemElse.strText));
			}
		}

		@Override
		public void writeTo(EventInformation info)
		{
			super.writeTo(info);
			// Saves the switch state as the default that parse reads for the next new event.
			setIfNeedReply(unitIfNeedReply.unitSwitch._isChecked);
			try
			{
				// With org.json, putting null removes the key, so any stale content is cleared
				// before the rebuilt array is written.
				info._event.put("content", null);
				MultiCheckedWithAmountElseListView innerListView = (MultiCheckedWithAmountElseListView) unitListView;
				// Keys come back in ascending order, so contentArray and amountArray stay parallel
				// in list order. For example, checked indices {4, 1} give names [arrList[1],
				// arrList[4]] with their amounts in the same order.
				ArrayList<Integer> indices = innerListView.getCheckedAmountKeys();
				JSONArray contentArray = new JSONArray();
				JSONArray amountArray = new JSONArray();
				Double amount;
				for (Integer ind : indices)
				{
					contentArray.put(innerListView.arrList.get(ind));
					amount = innerListView.mapCheckedAmount.get(ind);
					amountArray.put(amount.doubleValue());
				}
				info._event.put("content", contentArray);
				info._event.put("amount", amountArray);
				info._event.put("needreply", unitIfNeedReply.unitSwitch._isChecked);
				// When no reply relation is known, any existing "replyrelation" value in the event
				// is left untouched.
				if (!TextUtils.isEmpty(unitIfNeedReply.strReplyRelation))
				{
					info._event.put("replyrelation", unitIfNeedReply.strReplyRelation);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		public class MultiCheckedWithAmountElseListView extends InnerMultiCheckedElseListView implements
				AdapterView.OnItemClickListener
		{
			public ArrayList<Double> arrAmount = new ArrayList<Double>();
			public InnerNumberDialog unitNumberDialog;
			public SparseArray<Double> mapCheckedAmount;

			public MultiCheckedWithAmountElseListView()
			{
				super();
				unitNumberDialog = new InnerNumberDialog();
				mapCheckedAmount = new SparseArray<Double>();
			}

			/**
			 * Copies the SparseArray keys, which are list indices of checked rows, into a list
			 * sorted ascending.
			 */
			public ArrayList<Integer> getCheckedAmountKeys()
			{
				ArrayList<Integer> array = new ArrayList<Integer>();
				for (int i = 0; i < mapCheckedAmount.size(); i++)
				{
					array.add(mapCheckedAmount.keyAt(i));
				}
				Collections.sort(array, new Comparator<Integer>()
				{
					@Override
					public int compare(Integer lhs, Integer rhs)
					{
						return lhs.compareTo(rhs);
					}
				});
				return array;
			}

			@Override
			public void initWidget(View view, int resListView)
			{
				super.initWidget(view, resListView);
				listView.setOnItemClickListener(this);
			}

			@Override
			public void initAdapter()
			{
				mAdapter = new MultiCheckedWithAmountElseAdapter();
			}

			@Override
			public void initArraySubFromInformation(EventInformation info)
			{
				super.initArraySubFromInformation(info);
				// Amounts are matched to the saved names in arrSub by position in updateEvent.
				arrAmount = EventBaseFragment.parseDoubleArrayValue(mEventInfo._event, "amount");
			}

			@Override
			public void updateEvent(ArrayList<CoreDataOption> inputOptions)
			{
				// arrList is rebuilt from the option names, and saved names that are not among the
				// options are appended after them. Each saved name's index then maps to its
				// amount. For example, options [A, B], arrSub [B, C] and arrAmount [2] give
				// arrList [A, B, C] and the map {1: 2.0, 2: 1.0}.
				arrList.clear();
				if (inputOptions != null && !inputOptions.isEmpty())
				{
					for (CoreDataOption option : inputOptions)
					{
						arrList.add(option.getName());
					}
				}
				if (arrSub != null && !arrSub.isEmpty())
				{
					String strName;
					Double amount;
					int ind;
					for (int i = 0; i < arrSub.size(); i++)
					{
						strName = arrSub.get(i);
						// When the stored amount array is shorter than the name list, the missing
						// amounts default to 1.
						if (i < arrAmount.size())
						{
							amount = arrAmount.get(i);
						}
						else
						{
							amount = 1d;
						}
						// A name already in the list reuses its existing index instead of being
						// added again.
						if (!arrList.contains(strName))
						{
							arrList.add(strName);
							mapCheckedAmount.put(arrList.size() - 1, amount);
						}
						else
						{
							ind = arrList.indexOf(strName);
							mapCheckedAmount.put(ind, amount);
						}
					}
				}
				notifyChanged();
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				if (editable)
				{
					// Converts the list view position to an adapter index. For example, with one
					// header, position 3 becomes index 2.
					index -= listView.getHeaderViewsCount();
					// the last item is the "else" entry, handled separately
					if (index != mAdapter.getCount() - 1)
					{
						Object object = view.getTag();
						if (object != null && object instanceof MultiCheckedWithAmountElseAdapter.ViewHolder)
						{
							MultiCheckedWithAmountElseAdapter.ViewHolder viewHolder = (MultiCheckedWithAmountElseAdapter.ViewHolder) object;
							// Clicking toggles the row. A checked row is unchecked. An unchecked
							// row is checked with amount 1 and the amount dialog opens,
							// remembering which index it edits.
							if (mapCheckedAmount.get(index) != null)
							{
								mapCheckedAmount.remove(index);
							}
							else
							{
								mapCheckedAmount.put(index, 1d);
								unitNumberDialog.currentIndex = index;
								unitNumberDialog.showDialog(R.string.event_need_amount, arrList.get(index), "1", 1d);
							}
							showViewHolder(viewHolder, index);
							UIAggregateNeed.this.updateRelationShip();
						}
					}
				}
			}

			public void showViewHolder(MultiCheckedWithAmountElseAdapter.ViewHolder viewHolder, int index)
			{
				Double obj = mapCheckedAmount.get(index);
				if (obj == null)
				{
					viewHolder.title.setText(arrList.get(index));
					viewHolder.title.setTextColor(getResources().getColor(R.color.listitem_title));
					viewHolder.amount.setVisibility(View.INVISIBLE);
					viewHolder.checked.setVisibility(View.INVISIBLE);
					viewHolder.checked.setChecked(false);
				}
				else
				{
					viewHolder.title.setText(arrList.get(index));
					viewHolder.title.setTextColor(getResources().getColor(R.color.actionbar_bg));
					viewHolder.amount.setText(formatDoubleString(obj));
					viewHolder.amount.setVisibility(View.VISIBLE);
					viewHolder.checked.setChecked(true);
					viewHolder.checked.setVisibility(View.VISIBLE);
				}
			}
			
			public String formatDoubleString(double value)
			{
				// Locale.US keeps '.' as the decimal separator, so modifyNumber can parse the
				// result back with Double.parseDouble. For example, 2.46 gives "2.5" and 2.0 gives
				// "2.0".
				String number = String.format(Locale.US, "%.1f", value);
				if (number.endsWith(".0"))
				{ // 1.0格式的重新更改成1
					// Turns "2.0" into "2" and "10.0" into "10".
					number = number.replace(".0", "");
				}
				return number;
			}
			
			// refreshes the row of the given item if it is currently visible
			public void showView(int index)
			{
				int lvIndex = listView.getHeaderViewsCount();
				int firstItemIndex = listView.getFirstVisiblePosition();
				// Maps the adapter index to a child of the visible rows. For example, with one
				// header and first visible position 3, index 5 is child 3. getChildAt returns null
				// when the row is off-screen, and then nothing is redrawn, because getView redraws
				// the row when it scrolls in.
				int childIndex = index - (firstItemIndex - lvIndex);
				View view = listView.getChildAt(childIndex);
				if (view != null)
				{
					Object object = view.getTag();
					if (object != null && object instanceof MultiCheckedWithAmountElseAdapter.ViewHolder)
					{
						MultiCheckedWithAmountElseAdapter.ViewHolder viewHolder = (MultiCheckedWithAmountElseAdapter.ViewHolder) object;
						showViewHolder(viewHolder, index);
					}
				}
			}

			public class InnerNumberDialog extends EventModelBaseTemplate.Unit_NumberDialog
			{
				public int currentIndex;

				@Override
				public void modifyNumber(Double value)
				{
					// 保留一位小数
					Double doubleValue = Double.parseDouble(formatDoubleString(value));
					// The value is first rounded to one decimal, so for example 0.04 becomes 0 and
					// unchecks the row instead of storing a zero amount.
					if (doubleValue == 0)
					{
						mapCheckedAmount.remove(currentIndex);
						showView(currentIndex);
					}
					else
					{
						mapCheckedAmount.put(currentIndex, doubleValue);
						showView(currentIndex);
					}
				}

				@Override
				public void cancelNumber()
				{
					// Cancelling the dialog unchecks the row that onItemClick had just checked,
					// and refreshes the send button state.
					mapCheckedAmount.remove(currentIndex);
					showView(currentIndex);
					UIAggregateNeed.this.updateRelationShip();
				}
			}

			public class MultiCheckedWithAmountElseAdapter extends EventModelBaseTemplate.MultiCheckedElseListView.MultiCheckedElseAdapter
			{
				@Override
				public View getView(int i, View view, ViewGroup viewgroup)
				{
					// The final adapter position is the "else" row, which renders itself. All
					// other positions use the amount row layout.
					if (i == getCount() - 1)
					{
						return unitListItemElse.getView(view);
					}
					MultiCheckedWithAmountElseAdapter.ViewHolder viewHolder;
					// New rows are inflated with a ViewHolder stored as the tag. Recycled rows
					// reuse that tag, which onItemClick and showView also read.
					if (view == null)
					{
						view = getActivity().getLayoutInflater().inflate(R.layout.listitem_amount_checked, null);
						viewHolder = new MultiCheckedWithAmountElseAdapter.ViewHolder();
						viewHolder.title = (TextView) view.findViewById(R.id.title);
						viewHolder.amount = (TextView) view.findViewById(R.id.amount);
						viewHolder.checked = (CheckedTextView) view.findViewById(R.id.checkedTextView);
						view.setTag(viewHolder);
					}
					else
					{
						viewHolder = (MultiCheckedWithAmountElseAdapter.ViewHolder) view.getTag();
					}
					showViewHolder(viewHolder, i);
					return view;
				}

				public final class ViewHolder
				{
					TextView title;
					TextView amount;
					CheckedTextView checked;
				}

			}
		}

		private class Unit_IfNeedReply
		{
			public LinearLayout layoutIfNeedReply;
			public LinearLayout layoutReplyRead, layoutReplyUnRead;
			public View headerView, footerView;
			public TextView tv_need_reply, tvReplyRead, tvReplyUnRead;

			public boolean bNeedReply, bInit;
			public String strReplyRelation;
			public EventModelBaseTemplate.Unit_Switch unitSwitch = new EventModelBaseTemplate.Unit_Switch()
			{
				@Override
				public void modifySwitch(boolean isChecked)
				{
					if (!UIAggregateNeed.this.mReseting)
					{
						_isChecked = isChecked;
						if (!isChecked)
						{
							// Turning the switch off asks for confirmation. The negative button
							// switches it back on, and the positive button keeps it off. Changes
							// made while the aggregate is resetting are ignored.
							ZDialogFragment.ZAlertOkCancelFragment dialog = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
									R.string.event_need_reply_tips, new ZDialogFragment.OnDialogButtonClickListener()
									{

										@Override
										public void doPositiveClick()
										{
										}

										@Override
										public void doNegativeClick()
										{
											unitSwitch._switch.setChecked(true);
										}
									});
							dialog.show(getFragmentManager(), TAG_NEED_REPLY_TIPS);
						}
					}
				}
			};

			public void parse(EventInformation info)
			{
				// A null info means a new event. bInit is then set, and the switch starts from the
				// saved default setting.
				if (info == null)
				{
					bInit = true;
					bNeedReply = getIfNeedReply();
					unitSwitch._isChecked = bNeedReply;
				}
				else
				{
					// For a stored event, needreply defaults to false when absent, and
					// replyrelation is read as the reply marker used by flush and writeTo.
					bInit = false;
					bNeedReply = false;
					if (info._event != null && info._event.has("needreply"))
					{
						bNeedReply = Network.parseBooleanExValue(info._event, "needreply", false);
					}
					strReplyRelation = Network.parseStringValue(info._event, "replyrelation", null);
					unitSwitch._isChecked = bNeedReply;
				}
			}

			public void initWidget(View headerView, View footerView)
			{
				this.headerView = headerView;
				this.footerView = footerView;
				layoutIfNeedReply = (LinearLayout) headerView.findViewById(R.id.layoutIfNeedReply);
				tv_need_reply = (TextView) headerView.findViewById(R.id.tv_need_reply);

				layoutReplyRead = (LinearLayout) footerView.findViewById(R.id.layoutReplyRead);
				layoutReplyUnRead = (LinearLayout) footerView.findViewById(R.id.layoutReplyUnRead);
				tvReplyRead = (TextView) footerView.findViewById(R.id.replyRead);
				tvReplyUnRead = (TextView) footerView.findViewById(R.id.replyUnRead);
				unitSwitch.initWidget(headerView, R.id.switchCheck);
			}

			public void flush()
			{
				// A new event only shows the "if reply" prompt. A stored event that needs a reply
				// shows either the replied row, with the switch hidden, or the not-yet-replied
				// row.
				if (bInit)
				{
					layoutIfNeedReply.setVisibility(View.VISIBLE);
					tv_need_reply.setText(R.string.event_need_ifreply);

					layoutReplyRead.setVisibility(View.GONE);
					layoutReplyUnRead.setVisibility(View.GONE);

				}
				else
				{
					if (bNeedReply)
					{
						layoutIfNeedReply.setVisibility(View.VISIBLE);
						tv_need_reply.setText(R.string.event_need_needreply);
					}
					else
					{
						layoutIfNeedReply.setVisibility(View.VISIBLE);
						tv_need_reply.setText(R.string.event_need_ifreply);
					}
					if (bNeedReply)
					{
						if (!TextUtils.isEmpty(strReplyRelation))
						{
							layoutReplyRead.setVisibility(View.VISIBLE);
							layoutReplyUnRead.setVisibility(View.GONE);
							tvReplyRead.setText(formatRead());
							unitSwitch._switch.setVisibility(View.GONE);
						}
						else
						{
							layoutReplyRead.setVisibility(View.GONE);
							layoutReplyUnRead.setVisibility(View.VISIBLE);
							tvReplyUnRead.setText(formatUnRead());
						}
					}
					else
					{
						layoutReplyRead.setVisibility(View.GONE);
						layoutReplyUnRead.setVisibility(View.GONE);
					}
				}

				unitSwitch.flush();
			}

			public void updateRelationShip()
			{
				// The switch follows mEventEditable, which setEventEditable turns off once a reply
				// exists.
				unitSwitch._switch.setEnabled(mEventEditable);
			}

			private String formatRead()
			{
				// Fills the reply text with the baby's name and the guardian relation resolved
				// from strReplyRelation.
				return String.format(getString(R.string.event_need_replyinfo), getBabyNameNotNull(),
						BabyUtility.getGuardianRelation(getActionBarBaseActivity(), strReplyRelation));
			}

			private String formatUnRead()
			{
				return String.format(getString(R.string.event_need_noreply), getBabyNameNotNull());
			}
		}
	}

	private static final String TAG_NEED_REPLY_TIPS = "TAG_NEED_REPLY_TIPS";

	private boolean getIfNeedReply()
	{
		// The value defaults to true, so new needs events request a reply until the user saves one
		// with the switch off.
		return Setting.sInstance.getBooleanSettingByKeyJSONObject("TODDLER",
				"TODDLER_EVENT_NEEDS_REPLY_SWITCH", true);
	}

	private void setIfNeedReply(boolean isReply)
	{
		Setting.sInstance.setBooleanSettingByKeyJSONObject("TODDLER",
				"TODDLER_EVENT_NEEDS_REPLY_SWITCH", isReply);
	}
}
