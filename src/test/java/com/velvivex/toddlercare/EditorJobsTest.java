/*
 * Runs one test per row of editors(), each pairing an expected editor class simple name with a
 * BabyEvent type. The runner builds one instance per row through the constructor. Each run opens
 * the editor for its type from MIA's diary and submits it unchanged. It then waits until the
 * server's store holds an event of that type and the diary's rows show that type's label, looked
 * up by shownName.
 */
package com.velvivex.toddlercare;

import static org.junit.Assert.assertTrue;


import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.toddlercare.children.BabyEventListFragment;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each child event editor class, opened from Mia's diary as its event grid opens it, records an event that the
 * stand-in keeps and the diary then shows. The remark editor (AccidentFragment) and the arrival and leave editor
 * (SchoolFragment) are DiaryJobsTest's. Three editors record nothing new for staff: PickupKidFragment (a guardian
 * makes the authorization, staff reply to it), AskForLeaveFragment (a guardian's request, which a unit manager
 * confirms) and ChargeFragment (a charge the unit sent, shown only).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EditorJobsTest extends ProgramJobs {
    /**
     * name = "{0}" names each run after its editor class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> editors() {
        return Arrays.asList(new Object[][] {
                {"MilkFragment", BabyEvent.DRINKMILK}, {"DrinkWaterFragment", BabyEvent.DRINKWATER},
                {"Diet2Fragment", BabyEvent.LUNCH}, {"AppetiteFragment", BabyEvent.APPETITE},
                {"DefecateFragment", BabyEvent.DEFECATE}, {"Defecate2Fragment", BabyEvent.DEFECATEV2},
                {"DiaperFragment", BabyEvent.DIAPER}, {"SleepFragment", BabyEvent.SLEEP}, {"DrugFragment", BabyEvent.DRUG},
                {"CleanFragment", BabyEvent.WASHHAND}, {"TemperatureFragment", BabyEvent.TEMPERATURE},
                {"Accident2Fragment", BabyEvent.ACCIDENT}, {"AENEventFragment", BabyEvent.ACTIVITY},
                {"NeedsFragment", BabyEvent.NEEDS}, {"AbsenceFragment", BabyEvent.ABSENCE}, {"NurseFragment", BabyEvent.BREAST},
                {"BroadcastFragment", BabyEvent.BROADCAST}, {"MedicineAuthorizationFragment", BabyEvent.MEDICINE_AUTHORIZATION},
                {"GeneralAuthFragment", BabyEvent.GENERAL_AUTHORIZATION},
                {"HealthFragment", BabyEvent.HEALTH}, {"MedicineAuthorizationV2Fragment", BabyEvent.MEDICINE_AUTHORIZATION_V2},
                {"SurveyFragment", BabyEvent.QUESTIONNAIRE},
                {"ChangeDressesFragment", BabyEvent.CHANGEDRESSES}, {"PottyTrainingFragment", BabyEvent.POTTYTRAINING},
                {"ReportFragment", BabyEvent.REPORT}, {"TableFragment", BabyEvent.USERDEFINE},
                {"IntimateReminderFragment", BabyEvent.REMINDER}});
    }

    /**
     * Simple class name that EventBaseFragment.newInstance must choose for mType.
     */
    private final String mEditor;
    private final BabyEvent mType;

    public EditorJobsTest(String editor, BabyEvent type) {
        mEditor = editor;
        mType = type;
    }

    @Test
    public void recordsAnEventThatTheDiaryShows() {
        BabyEventListFragment diary = openDiary("Mia Chen");
        // The diary's event grid stands behind the licence check; its allowed branch opens the editor so.
        diary.pushZFragment(EventBaseFragment.newInstance(DiaryJobsTest.MIA, mType, null, null, diary));
        EventBaseFragment editor = waitTop(EventBaseFragment.class);
        // Checks that newInstance chose the expected editor subclass for this type, reporting the
        // full class name on failure.
        assertTrue(editor.getClass().getName(), editor.getClass().getSimpleName().equals(mEditor));
        activity().getTextButton().performClick();

        // Only the first stored event is checked, so this relies on the store holding no earlier
        // events when the run starts.
        MainActivityTest.waitFor(() -> !kept("events").isEmpty() && kept("events").get(0).optInt("type") == mType.getEvent());
        // The diary must be back on top with its view built and must list the new event's label.
        MainActivityTest.waitFor(() -> activity().findTopStackZFragment() == diary && diary.getView() != null
                && rowsText(diaryRows(diary)).contains(shownName()));
    }

    /**
     * Builds the resource name from the enum constant, e.g. DRINKMILK gives
     * protocol_event_drinkmilk. If no such string exists, getIdentifier returns 0 and getString
     * throws Resources.NotFoundException.
     */
    private String shownName() {
        String name = "protocol_event_" + mType.name().toLowerCase();
        return activity().getString(activity().getResources().getIdentifier(name, "string", activity().getPackageName()));
    }
}
