/*
 * Displays the user's event menu as a grid of up to 29 buttons, lets the user reorder them by drag
 * and drop, and saves the new order to the user profile. onViewCreated builds the entry list from
 * the profile (or local defaults), filters it by template availability and keeper permissions,
 * inserts the "other" entry 11 when there are more than twelve entries, binds one button per entry
 * and trims mEventButtons to the visible buttons. A one-shot layout listener then sizes the cells,
 * and the touch listener swaps buttons and their slots in mEventButtons. onClickDone reads that
 * array order back through the button tags, splits it into a main list of twelve and an other
 * list, and submits both. The local lists are updated only after the server accepts them.
 */
package com.velvivex.toddlercare.setting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridLayout;
import android.widget.ScrollView;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.data.KeeperPermission;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.toddlercare.R;
import com.velvivex.toddlercare.data.UserInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInterfaceFragment extends ZFragment {

    /**
     * Elevation given to a picked-up button, in dp; it is multiplied by mDensity before use, so on
     * a density of 3.0 the button rises 30 px.
     */
    private static final float MAX_Z_DP = 10.0f;

    float mDensity;
    GridLayout mGridLayout;
    /**
     * Buttons in display order, where index i is grid cell i. After onViewCreated it holds only
     * the visible buttons, and a swap exchanges two slots. onDestroyView sets it to null, which
     * the posted layout callback checks.
     */
    EventButton[] mEventButtons;
    ScrollView mScrollView;
    /**
     * Captured once when the view is built; onClickDone relies on it to decide whether entry 26
     * must be kept in the other list.
     */
    boolean mIsEventTemplateExists;

    /**
     * Arguments are an empty bundle; the fragment reads everything it needs from UserProfile,
     * UserInterface and EventTemplate singletons.
     */
    public static UserInterfaceFragment newInstance() {
        UserInterfaceFragment fragment = new UserInterfaceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty public constructor
     */
    public UserInterfaceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout attributes on the root of user_interface are not
        // applied against the container.
        return inflater.inflate(R.layout.user_interface, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.person_event_menu_title);
        // The right-hand title button is the save action; nothing is persisted until it is
        // pressed.
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });

        // Screen density, used to turn MAX_Z_DP into pixels for the lift animation.
        mDensity = getResources().getDisplayMetrics().density;

        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
        mGridLayout = (GridLayout) view.findViewById(R.id.gridLayout);

        // Cell sizes can only be computed once the grid has a real width. The listener removes
        // itself on the first layout after mEventButtons is set, so sizing happens once, and it
        // posts the work so that changing layout params happens outside the current layout pass.
        mGridLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mEventButtons == null) {
                    return;
                }

                mGridLayout.removeOnLayoutChangeListener(this);
                final int w = right - left;
                final int h = bottom - top;
                mGridLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may be destroyed between posting and
                        // running, which nulls mEventButtons.
                        if (mEventButtons == null) {
                            return;
                        }
                        layoutChildren(w, h);
                    }
                });
            }
        });

        // Per-gesture drag state. idxDown stays -1 when no drag is in progress and idxOver marks
        // the button currently highlighted as a drop target. oldX/oldY hold the dragged button's
        // position at pickup, and downX/downY hold the pointer minus the existing translation.
        mGridLayout.setOnTouchListener(new View.OnTouchListener() {
            int idxDown = -1;
            int idxOver = -1;
            float downX;
            float downY;
            float oldX;
            float oldY;
            long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // idxDown is cleared only when the release animation ends, so a new touch
                        // during that animation is not consumed here.
                        if (idxDown != -1)
                            return false;
                        // getClickedButton returns -1 both for empty space and for the "other"
                        // button, so that button can never be picked up.
                        idxDown = getClickedButton(event.getX(), event.getY());
                        if (idxDown != -1) {
                            idxOver = -1;
                            EventButton button = mEventButtons[idxDown];
                            oldX = button.getX();
                            oldY = button.getY();
                            // Subtracting the current translation makes later moves set
                            // translation to pointer offset. For example, a touch at x=200 with
                            // translation 0 gives downX=200, and a move to x=260 sets translationX
                            // to 60.
                            downX = event.getX() - button.getTranslationX();
                            downY = event.getY() - button.getTranslationY();
                            downTime=event.getDownTime();
                            // Lifting is animated as a raise in elevation plus a fade to 70%
                            // alpha, both over 100 ms.
                            ObjectAnimator animTransalte = ObjectAnimator.ofFloat(button, "translationZ", MAX_Z_DP * mDensity);
                            animTransalte.setDuration(100);
                            animTransalte.setInterpolator(new DecelerateInterpolator());
                            ObjectAnimator animFade = ObjectAnimator.ofFloat(button, "alpha", 0.7f);
                            animFade.setDuration(100);
                            AnimatorSet animSetbounceDown = new AnimatorSet();
                            animSetbounceDown.play(animTransalte).with(animFade);
                            animSetbounceDown.start();

                            // Stops the enclosing ScrollView from taking over the MOVE events
                            // while a button is being dragged.
                            beginDrag();
                            // Consuming ACTION_DOWN is what keeps the following MOVE and UP events
                            // coming to this listener.
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (idxDown != -1)
                        {
                            EventButton buttonDown = mEventButtons[idxDown];
                            buttonDown.setTranslationX(event.getX() - downX);
                            buttonDown.setTranslationY(event.getY() - downY);
                            // Only the button currently under the dragged one is hovering; the
                            // previous target is reset to normal first.
                            if (idxOver != -1)
                                mEventButtons[idxOver].setEventStatus(EventButton.EVENT_STATUS_NORMAL);
                            // The target is found from the dragged button's centre, not from the
                            // finger position.
                            idxOver = getDropedButtonByDownButton(idxDown);
                            if (idxOver != -1)
                            {
                                mEventButtons[idxOver].setEventStatus(EventButton.EVENT_STATUS_HOVERING);
                            }
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // The highlight is cleared first, and the drop target is then found again
                        // from the final position rather than taken from idxOver.
                        if (idxDown != -1)
                        {
                            final EventButton buttonDown = mEventButtons[idxDown];
                            if (idxOver != -1)
                                mEventButtons[idxOver].setEventStatus(EventButton.EVENT_STATUS_NORMAL);
                            // A cancelled gesture puts the button back instead of swapping.
                            int idxDrop = event.getAction() == MotionEvent.ACTION_CANCEL ? -1 : getDropedButtonByDownButton(idxDown);
                            if (idxDrop == -1)
                            {
                                // The button snaps straight back to its pickup position; only its
                                // elevation and alpha are animated back.
                                buttonDown.setX(oldX);
                                buttonDown.setY(oldY);
                                ObjectAnimator animTransalteUp = ObjectAnimator.ofFloat(buttonDown, "translationZ", 0);
                                animTransalteUp.setDuration(100);
                                animTransalteUp.setInterpolator(new AccelerateInterpolator());
                                ObjectAnimator animFadeUp = ObjectAnimator.ofFloat(buttonDown, "alpha", 1.0f);
                                animFadeUp.setDuration(100);
                                AnimatorSet animSetRestoreUp = new AnimatorSet();
                                animSetRestoreUp.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The drag counts as finished only once the restore
                                        // animation ends, which is what blocks new pickups until
                                        // then.
                                        idxDown=-1;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                animSetRestoreUp.play(animTransalteUp).with(animFadeUp);
                                animSetRestoreUp.start();
                            }
                            else
                            {
                                final EventButton buttonOver = mEventButtons[idxDrop];
                                // The dropping status marks the swap target until the swap animation ends.
                                buttonOver.setEventStatus(EventButton.EVENT_STATUS_DROPING);
                                // The target moves to where the dragged button sat at pickup
                                // (pickX/pickY), and the dragged button moves to the target's
                                // current position.
                                final float dropX = buttonOver.getX();
                                final float dropY = buttonOver.getY();
                                final float pickX = oldX;
                                final float pickY = oldY;
                                // The slots are swapped at once, before any animation, so
                                // mEventButtons already matches the final layout if save is
                                // pressed mid-animation.
                                mEventButtons[idxDown] = buttonOver;
                                mEventButtons[idxDrop] = buttonDown;
                                ObjectAnimator animTranslateX = ObjectAnimator.ofFloat(buttonDown, "x", dropX);
                                ObjectAnimator animTranslateY = ObjectAnimator.ofFloat(buttonDown, "y", dropY);
                                ObjectAnimator animTranslateX2 = ObjectAnimator.ofFloat(buttonOver, "x", pickX);
                                ObjectAnimator animTranslateY2 = ObjectAnimator.ofFloat(buttonOver, "y", pickY);
                                // Only the dragged button's X move is given 200 ms; the other
                                // three moves keep the animator's default duration.
                                animTranslateX.setDuration(200);
                                ObjectAnimator animTransalteUp = ObjectAnimator.ofFloat(buttonDown, "translationZ", 0);
                                animTransalteUp.setDuration(100);
                                animTransalteUp.setInterpolator(new AccelerateInterpolator());
                                ObjectAnimator animFadeUp = ObjectAnimator.ofFloat(buttonDown, "alpha", 1.0f);
                                animFadeUp.setDuration(100);
                                AnimatorSet animSetChange = new AnimatorSet();
                                animSetChange.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Clears the dropping status on the target and ends the
                                        // drag, allowing the next pickup.
                                        buttonOver.setEventStatus(EventButton.EVENT_STATUS_NORMAL);
                                        idxDown=-1;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        // If the swap animation is cancelled, both buttons are
                                        // placed directly at their final positions so the screen
                                        // matches the already-swapped array.
                                        buttonDown.setX(dropX);
                                        buttonDown.setY(dropY);
                                        buttonOver.setX(pickX);
                                        buttonOver.setY(pickY);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                // The four position moves run together. The lowering and fade-in
                                // start after them, because they are scheduled after the moves and
                                // with each other.
                                animSetChange.play(animTranslateX).with(animTranslateY).with(animTranslateX2).with(animTranslateY2).before(animTransalteUp);
                                animSetChange.play(animTransalteUp).with(animFadeUp);
                                animSetChange.start();
                            }

                            // The ScrollView regains control as soon as the finger lifts, even
                            // though idxDown stays set until the animation finishes.
                            endDrag();
                            return true;
                        }
                        break;
                }
                return false;
            }

            private void beginDrag() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }

            private void endDrag() {
                mScrollView.requestDisallowInterceptTouchEvent(false);
            }
        });

        // Slot order is not identifier order for the last three slots: slot 26 gets ev_27, slot 27
        // gets ev_28 and slot 28 gets ev_26.
        mEventButtons = new EventButton[29];
        mEventButtons[0] = (EventButton) mGridLayout.findViewById(R.id.ev_0);
        mEventButtons[1] = (EventButton) mGridLayout.findViewById(R.id.ev_1);
        mEventButtons[2] = (EventButton) mGridLayout.findViewById(R.id.ev_2);
        mEventButtons[3] = (EventButton) mGridLayout.findViewById(R.id.ev_3);
        mEventButtons[4] = (EventButton) mGridLayout.findViewById(R.id.ev_4);
        mEventButtons[5] = (EventButton) mGridLayout.findViewById(R.id.ev_5);
        mEventButtons[6] = (EventButton) mGridLayout.findViewById(R.id.ev_6);
        mEventButtons[7] = (EventButton) mGridLayout.findViewById(R.id.ev_7);
        mEventButtons[8] = (EventButton) mGridLayout.findViewById(R.id.ev_8);
        mEventButtons[9] = (EventButton) mGridLayout.findViewById(R.id.ev_9);
        mEventButtons[10] = (EventButton) mGridLayout.findViewById(R.id.ev_10);
        mEventButtons[11] = (EventButton) mGridLayout.findViewById(R.id.ev_11);
        mEventButtons[12] = (EventButton) mGridLayout.findViewById(R.id.ev_12);
        mEventButtons[13] = (EventButton) mGridLayout.findViewById(R.id.ev_13);
        mEventButtons[14] = (EventButton) mGridLayout.findViewById(R.id.ev_14);
        mEventButtons[15] = (EventButton) mGridLayout.findViewById(R.id.ev_15);
        mEventButtons[16] = (EventButton) mGridLayout.findViewById(R.id.ev_16);
        mEventButtons[17] = (EventButton) mGridLayout.findViewById(R.id.ev_17);
        mEventButtons[18] = (EventButton) mGridLayout.findViewById(R.id.ev_18);
        mEventButtons[19] = (EventButton) mGridLayout.findViewById(R.id.ev_19);
        mEventButtons[20] = (EventButton) mGridLayout.findViewById(R.id.ev_20);
        mEventButtons[21] = (EventButton) mGridLayout.findViewById(R.id.ev_21);
        mEventButtons[22] = (EventButton) mGridLayout.findViewById(R.id.ev_22);
        mEventButtons[23] = (EventButton) mGridLayout.findViewById(R.id.ev_23);
        mEventButtons[24] = (EventButton) mGridLayout.findViewById(R.id.ev_24);
        mEventButtons[25] = (EventButton) mGridLayout.findViewById(R.id.ev_25);
        mEventButtons[26] = (EventButton) mGridLayout.findViewById(R.id.ev_27);
        mEventButtons[27] = (EventButton) mGridLayout.findViewById(R.id.ev_28);
        mEventButtons[28] = (EventButton) mGridLayout.findViewById(R.id.ev_26);

        // Main entries come first and other entries after, so an entry's position in this combined
        // list becomes its grid cell.
        ArrayList<Integer> arrMain = getMainEntryArray();
        ArrayList<Integer> arrOther = getOtherEntryArray();
        ArrayList<Integer> arrAllEntries = new ArrayList<>();
        arrAllEntries.addAll(arrMain);
        arrAllEntries.addAll(arrOther);
        mIsEventTemplateExists = isEventTemplateExists();
        Iterator<Integer> it = arrAllEntries.iterator();
        while (it.hasNext())
        {
            int entry = it.next();
            // Entry 26 is dropped when no template exists, and entry 11 is always dropped so it
            // can be reinserted at a fixed cell below. Any other entry is dropped when
            // isMenuEntryVisible rejects it.
            if (!mIsEventTemplateExists && entry==26)
                it.remove();
            else if (entry==11)
                it.remove();
            else if (!isMenuEntryVisible(entry))
                it.remove();
        }

        // With more than twelve entries, entry 11 is inserted as the twelfth cell (index 11),
        // closing the main area. For example, 15 entries become 16, and the entries formerly at
        // 11..14 move to 12..15. With twelve or fewer, no "other" button appears.
        int nMaxEntries=12;
        int count = arrAllEntries.size();
        if (count > nMaxEntries)
        {
            arrAllEntries.add(nMaxEntries-1, 11);
            count = arrAllEntries.size();
        }
        for (int i=0; i<mEventButtons.length; i++)
        {
            if (i < count)
            {
                int typeIdx = arrAllEntries.get(i);
                // typeIdx indexes the UserInterface tables for icon, label and colour, so it must
                // be a valid index into each of them.
                mEventButtons[i].setCompoundDrawablesWithIntrinsicBounds(0, UserInterface.sEventDrawable[typeIdx], 0, 0);
                mEventButtons[i].setText(UserInterface.sEventRes[typeIdx]);
                mEventButtons[i].setTextColor(UserInterface.sEventColor[typeIdx]);
                mEventButtons[i].setTag(typeIdx);
                if (typeIdx == 26)
                {
                    // The template entry shows the latest template's name instead of the fixed
                    // label, but only when that name is non-empty.
                    String sTemplate = getEventTemplateLatestName();
                    if (!TextUtils.isEmpty(sTemplate))
                        mEventButtons[i].setText(sTemplate);
                }

            }
            else
                mEventButtons[i].setVisibility(View.GONE);
        }

        // Trimmed to the visible buttons, so hit testing, layout and saving never see the hidden
        // ones.
        EventButton[] buttons=new EventButton[count];
        for (int i=0; i<buttons.length; i++)
            buttons[i]=mEventButtons[i];
        mEventButtons=buttons;
    }

    /**
     * Uses the profile's server-side list when present, converted from protocol indices to entry
     * numbers; otherwise it falls back to the locally stored main menu.
     */
    private ArrayList<Integer> getMainEntryArray() {
        ArrayList<Integer> arr;
        arr = UserProfile.sInstance.getFuncadjustMain();
        if (arr == null)
            arr = UserInterface.sInstance.getMainMenuItems();
        else
            arr = UserInterface.sInstance.convertProtocolIndexToEntry(arr);
        return arr;
    }

    private ArrayList<Integer> getOtherEntryArray() {
        ArrayList<Integer> arrProtocol;
        arrProtocol = UserProfile.sInstance.getFuncadjustOther();
        if (arrProtocol == null) {
            return UserInterface.sInstance.getOtherMenuItems();
        }
        else
        {
            // checkAddEntryArray receives the raw protocol lists before arrProtocol is converted
            // to entry numbers.
            UserInterface.sInstance.checkAddEntryArray(UserProfile.sInstance.getFuncadjustMain(), arrProtocol, isEventTemplateExists());
            return UserInterface.sInstance.convertProtocolIndexToEntry(arrProtocol);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Nulling the array lets the posted layout callback detect that the view is gone.
        mEventButtons=null;
        super.onDestroyView();
    }

    public boolean isMenuEntryVisible(int entry)
    {
        // Only entries 0..28 exist, matching the 29 button slots.
        if (entry < 0 || entry > 28)
            return false;
        if (entry == 11)
            return true; //other menu
        if (entry == 26 && !isEventTemplateExists())
            return false; //event template
        ItofooProtocol.BabyEvent[] Events=UserInterface.MenuItemEventsMap[entry];
        KeeperPermission keeperRes= KeeperList.getInstance().getPermissionById(Network.getInstance().getUserId());
        // An entry is visible if any one of its mapped events is enabled for the current user.
        // With no permission record at all, the first mapped event makes it visible. An entry with
        // no mapped events is never visible.
        for (int i=0; i<Events.length; i++)
        {
            if (keeperRes==null || keeperRes.isEventEntryEnable(Events[i].getEvent()))
                return true;
        }
        return false;
    }

    /**
     * Builds the saved order from the button tags, then splits it into twelve main entries and the
     * rest as other entries.
     */
    private void onClickDone() {
        ArrayList<Integer>  arrMain=new ArrayList<>();
        ArrayList<Integer>  arrOther=new ArrayList<>();

        ArrayList<Integer> arrMainEntry;
        ArrayList<Integer> arrOtherEntry;
        arrMainEntry = getMainEntryArray();
        arrOtherEntry = getOtherEntryArray();

        ArrayList<Integer> arrAll=new ArrayList<>();
        arrAll.addAll(arrMainEntry);
        arrAll.addAll(arrOtherEntry);

        ArrayList<Integer> arrNew = new ArrayList<Integer>();
        for (int i=0; i<mEventButtons.length; i++)
        {
            Object tag=mEventButtons[i].getTag();
            if(tag!=null && tag instanceof Integer)
                arrNew.add((Integer)tag);
        }
        // Entries on screen are moved to the front in display order. Entries that were filtered
        // out (not permitted, or template missing) keep their relative order after them, so hiding
        // an entry does not delete it from the saved lists.
        arrAll.removeAll(arrNew);
        arrAll.addAll(0, arrNew);
        // The cast makes this remove the value 11, not the element at index 11.
        arrAll.remove((Integer)11);
        // Entry 11 always goes back at index 11, making it the last main entry; this needs at
        // least 11 entries in arrAll.
        arrAll.add(11, 11);
        for (int i=0; i<arrAll.size(); i++)
        {
            Integer evt=arrAll.get(i);
            // Indices 0..11 form the main list; everything after goes to the other list.
            if (i < 12)
                arrMain.add(evt);
            else
                arrOther.add(evt);
        }
        // Without a template, entry 26 is still appended to the other list so it stays stored for
        // when a template exists.
        if (!mIsEventTemplateExists && !arrOther.contains(26))
            arrOther.add(26);

        JSONObject profile = UserProfile.sInstance.getProfile();
        // The existing funcadjust object is reused when present, so only its two order keys are
        // replaced and any other fields in it are sent back unchanged.
        JSONObject jsonFuncadjust = profile.optJSONObject("funcadjust");
        if (jsonFuncadjust == null)
            jsonFuncadjust=new JSONObject();

        try {
            ArrayList<Integer>  arrMainProtocol=UserInterface.sInstance.convertEntryToProtocolIndex(arrMain);
            ArrayList<Integer>  arrOtherProtocol=UserInterface.sInstance.convertEntryToProtocolIndex(arrOther);
            jsonFuncadjust.put("mainevetids", Network.encodeArrayListInteger( arrMainProtocol ));
            jsonFuncadjust.put("otherevetids", Network.encodeArrayListInteger( arrOtherProtocol ));
        } catch (JSONException e) {
            // A JSON failure is only logged; the profile is still submitted with whatever keys
            // were set.
            e.printStackTrace();
        }

        // Shown without cancel; the result callback is the only place it is hidden.
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "UserInterfaceFragment", false);
        UserProfile.submitUserProfile("funcadjust", jsonFuncadjust, new Network.OnOpResult(){
            @Override
            public void onOpResult(final long type, final String key, final JSONObject resultJson, final int error) {
                // The result is handled through runOnResume, and the progress dialog is dismissed
                // there before the result is checked.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt()
                    {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "UserInterfaceFragment");
                        // Only on success are type lists 0 (main) and 1 (other) set and saved
                        // locally and the screen closed. On failure an alert appears and the local
                        // lists stay as they were.
                        if (error == 0)
                        {
                            UserInterface.sInstance.setTypeList(0, arrMain);
                            UserInterface.sInstance.saveTypeList(0, arrMain);
                            UserInterface.sInstance.setTypeList(1, arrOther);
                            UserInterface.sInstance.saveTypeList(1, arrOther);

                            popSelfFragment();
                        }
                        else
                            showAlert(R.string.comment_conversation_submitfail);
                    }
                });
            }
        });
    }

    private void showAlert(int msgid)
    {
        ZDialogFragment.ZAlertViewFragment alert = ZDialogFragment.ZAlertViewFragment.newInstance(msgid);
        alert.show(getFragmentManager(), "ZAlert_UserInterfaceFragment");
    }

    /**
     * Column width comes from the grid width minus the first button's horizontal margins for every
     * column. For example, w=1080 with margins 8+8 and 4 columns gives (1080-64)/4 = 254. Every
     * button then gets the smallest height currently measured among the buttons, so all rows are
     * the same height.
     */
    private void layoutChildren(int w, int h)
    {
        int count=mGridLayout.getColumnCount();
        int maxHeight=0;
        int itemWidth=0;

        for (int i = 0; i < mEventButtons.length; i++)
        {
            int row = i / count;
            int col = i % count;
            EventButton wc = mEventButtons[i];
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) wc.getLayoutParams();
            if (itemWidth == 0)
            {
                itemWidth = (int) (((float) (w - (lp.leftMargin + lp.rightMargin) * count)) / (float) count);
            }
            lp.width = itemWidth;
            wc.setLayoutParams(lp);
            if (maxHeight == 0)
                 maxHeight = wc.getHeight();
            else
                maxHeight = Math.min(maxHeight, wc.getHeight());
        }
        for (int i = 0; i < mEventButtons.length; i++)
        {
            EventButton wc = mEventButtons[i];
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) wc.getLayoutParams();
            lp.height = maxHeight;
            wc.setLayoutParams(lp);
        }
    }

    private int getClickedButton(float x, float y)
    {
        // Bounds use getX/getY, which include translation, so a moved button is hit where it is
        // drawn. The first match wins.
        for (int i = 0; i < mEventButtons.length; i++)
        {
            EventButton wc = mEventButtons[i];
            float x_ = wc.getX();
            float y_ = wc.getY();
            int w = wc.getWidth();
            int h = wc.getHeight();
            RectF r = new RectF(x_, y_, x_ + w, y_ + h);
            if (r.contains(x, y)) {
                if (!isEventButtonOther(wc))
                    return i;
                // A touch on the "other" button returns -1, the same as a touch on empty space.
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the button whose bounds contain the dragged button's centre, or -1. It refuses the
     * "other" button as a target and refuses a target at index 12 or beyond when the dragged
     * button is the "other" one. For example, a 100x80 button at (300,200) is tested by its centre
     * (350,240).
     */
    private int getDropedButtonByDownButton(int idxDown)
    {
        EventButton buttonDown = mEventButtons[idxDown];
        // getWidth()/2 is integer division, so odd widths round the centre down.
        float x1 = buttonDown.getX() + buttonDown.getWidth() / 2;
        float y1 = buttonDown.getY() + buttonDown.getHeight() / 2;
        for (int i = 0; i < mEventButtons.length; i++)
        {
            if (i == idxDown)
                continue;
            EventButton wc = mEventButtons[i];
            float x2 = wc.getX();
            float y2 = wc.getY();
            int w = wc.getWidth();
            int h = wc.getHeight();
            RectF r = new RectF(x2, y2, x2 + w, y2 + h);
            if (r.contains(x1, y1)) {
                if (isEventButtonOther(wc) || (isEventButtonOther(buttonDown) && i>=12))
                    return -1;
                if (isEventButtonOther(wc) && idxDown>=12)
                    return -1;
                return i;
            }
        }
        return -1;
    }


    private boolean isEventButtonOther(EventButton button)
    {
        Object tag = button.getTag();
        // A button counts as the "other" entry only when its tag is the Integer 11, as set in
        // onViewCreated.
        return (tag != null && tag instanceof Integer && (Integer)tag==11);
    }

    private boolean isEventTemplateExists()
    {
        // Queried on each call, so a template added or removed while the screen is open affects
        // later checks but not mIsEventTemplateExists.
        ArrayList<String> templates = EventTemplate.sInstance.getCommunityTemplates();
        return !templates.isEmpty();
    }

    private String getEventTemplateLatestName()
    {
        String sName=null;
        ArrayList<String> templates = EventTemplate.sInstance.getCommunityTemplates();
        if (!templates.isEmpty())
        {
            // The last community template in the list supplies the label; with no templates the
            // method returns null, which the caller treats as empty.
            String sText = templates.get(templates.size()-1);
            sName = EventTemplate.sInstance.getEventNameByName(sText);
        }
        return sName;
    }
}
